/*
 * Process-wide holder for the current access token, which services read when they are constructed.
 */
package com.obrilor.ebusphone.service;

public class TokenManager {
    static AccessToken accessToken = null;
    /**
     * Returns null instead of throwing when no token object has been set.
     */
    public static String getAccessToken() {
        try{
            return accessToken.getAccessToken();
        } catch (java.lang.NullPointerException e){
            return null;
        }

    }

    public static AccessToken getAccessTokenObj(){
        return accessToken;
    }
    public static void setAccessToken(AccessToken accessToken) {
        TokenManager.accessToken = accessToken;
    }
}
