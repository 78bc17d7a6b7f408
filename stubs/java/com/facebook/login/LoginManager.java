// Stand-in for the Facebook SDK's LoginManager (Facebook Login, a sign-in service, is not served
// here). No Facebook is reached: logging in answers, through the CallbackManager's activity-result
// path the real SDK uses, with the account given for the run by usarCuenta, or is cancelled when
// none was given.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;

    private static final LoginManager INSTANCIA = new LoginManager();
    private static AccessToken cuenta;
    private CallbackManager callbackManager;

    /** The Facebook account that log-ins get during this run; null makes them cancel. */
    public static void usarCuenta(String userId, String nombre, String email) {
        cuenta = userId == null ? null : new AccessToken("fb-" + userId, userId, nombre, email);
    }

    public static LoginManager getInstance() {
        return INSTANCIA;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && cuenta != null) {
                    callback.onSuccess(new LoginResult(cuenta));
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
    }

    /**
     * Ignores the activity and permissions and opens no login screen, unlike the SDK. Without an
     * earlier registerCallback nothing answers.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callbackManager != null) {
                    callbackManager.onActivityResult(REQUEST_CODE, cuenta != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                }
            }
        });
    }
}
