// Stand-in for the Facebook SDK's AccessToken (Facebook Login, a sign-in service, is not served here).
// Besides the token it keeps the run's account, which GraphRequest answers /me with.
package com.facebook;

public class AccessToken {
    private final String token;
    private final String userId;
    final String nombre;
    final String email;

    public AccessToken(String token, String userId, String nombre, String email) {
        this.token = token;
        this.userId = userId;
        this.nombre = nombre;
        this.email = email;
    }

    public String getToken() { return token; }

    public String getUserId() { return userId; }
}
