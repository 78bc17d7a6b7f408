// Stand-in for Google Sign-In's GoogleSignIn (Google Sign-In, a sign-in service, is not served here).
// No Google is reached: the sign-in screen's result data (null when the user left it) is read as the
// account given for the run by usarCuenta, or as a cancelled sign-in when none was given.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    /** What Google answers a sign-in the user leaves (GoogleSignInStatusCodes.SIGN_IN_CANCELLED). */
    public static final int SIGN_IN_CANCELLED = 12501;

    private static GoogleSignInAccount cuenta;

    private GoogleSignIn() {
    }

    /** The Google account that sign-ins get during this run; null makes them cancel. */
    public static void usarCuenta(String id, String nombre, String email) {
        cuenta = id == null ? null : new GoogleSignInAccount("google-" + id, nombre, email);
    }

    /**
     * options is dropped; Play services builds the client with them.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || cuenta == null) {
            return new Task<>(null, new ApiException(SIGN_IN_CANCELLED));
        }
        return new Task<>(cuenta, null);
    }
}
