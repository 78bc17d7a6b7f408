// Stand-in for Google Sign-In's GoogleSignInAccount (Google Sign-In is not served here).
package com.google.android.gms.auth.api.signin;

/**
 * Google's class also has getId and getPhotoUrl, absent here.
 */
public class GoogleSignInAccount {
    private final String idToken;
    private final String displayName;
    private final String email;

    GoogleSignInAccount(String idToken, String displayName, String email) {
        this.idToken = idToken;
        this.displayName = displayName;
        this.email = email;
    }

    public String getIdToken() { return idToken; }

    public String getDisplayName() { return displayName; }

    public String getEmail() { return email; }
}
