// Stand-in for Twitter Kit's TwitterAuthClient (Twitter Kit, a sign-in service, is not served here).
// No Twitter is reached: authorize answers, through the activity-result path the real client uses,
// with the account given for the run by usarCuenta, or fails when none was given.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    public static final int REQUEST_CODE = 140;

    private static TwitterSession cuenta;
    private Callback<TwitterSession> callback;

    /** The Twitter account that sign-ins get during this run; null makes them fail. */
    public static void usarCuenta(long userId, String userName) {
        cuenta = new TwitterSession(new TwitterAuthToken("tw-" + userId, "secreto-" + userId), userId, userName);
    }

    public void authorize(final Activity activity, Callback<TwitterSession> callback) {
        this.callback = callback;
        // No screen opens; the result is posted to the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onActivityResult(REQUEST_CODE, cuenta != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) return;
        Callback<TwitterSession> pendiente = callback;
        callback = null;
        if (resultCode == Activity.RESULT_OK) {
            pendiente.success(new Result<>(cuenta));
        } else {
            pendiente.failure(new TwitterException("Autorización cancelada"));
        }
    }
}
