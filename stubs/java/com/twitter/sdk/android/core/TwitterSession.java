// Stand-in for Twitter Kit's TwitterSession (Twitter Kit is not served here).
package com.twitter.sdk.android.core;

/**
 * Twitter Kit's class extends Session and has getId; this one does neither.
 */
public class TwitterSession {
    private final long userId;
    private final String userName;
    private final TwitterAuthToken authToken;

    public TwitterSession(TwitterAuthToken authToken, long userId, String userName) {
        this.authToken = authToken;
        this.userId = userId;
        this.userName = userName;
    }

    public long getUserId() { return userId; }

    public String getUserName() { return userName; }

    public TwitterAuthToken getAuthToken() { return authToken; }
}
