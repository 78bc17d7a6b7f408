// Stand-in for Google Sign-In's GoogleSignInClient (Google Sign-In is not served here). Its intent
// names the sign-in screen, which nothing here shows: whoever plays it returns the activity result.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

public class GoogleSignInClient {
    public static final String ACCION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Activity activity;

    GoogleSignInClient(Activity activity) {
        this.activity = activity;
    }

    /**
     * Targets this app, not Play services.
     */
    public Intent getSignInIntent() {
        return new Intent(ACCION).setPackage(activity.getPackageName());
    }
}
