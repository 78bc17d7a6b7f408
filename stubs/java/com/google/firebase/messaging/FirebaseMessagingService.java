// Stand-in for Firebase Messaging's service base class (firebase-messaging is not served here).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    public void onMessageSent(String msgId) {
    }

    /** How FirebaseMessaging's stand-in push channel hands a message to the app's service. */
    void recibir(Context contexto, RemoteMessage mensaje) {
        attachBaseContext(contexto);
        // onCreate runs per message, unlike Android.
        onCreate();
        onMessageReceived(mensaje);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
