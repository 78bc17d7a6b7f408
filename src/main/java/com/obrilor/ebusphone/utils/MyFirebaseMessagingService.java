/*
 * Handles Firebase Cloud Messaging for the app. Each incoming message is logged and its "title"
 * and "body" data values are collected. A broadcast with the action "FBR-IMAGE" is then sent
 * carrying them along with the notification body. A refreshed token is sent to the backend through
 * NotificationPushService, and the asynchronous result is only logged.
 */
package com.obrilor.ebusphone.utils;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obrilor.ebusphone.service.Notificaciones.NotificationPushService;
import com.obrilor.ebusphone.service.RespuestaGenerica;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Log tag for message handling; the registration code logs under its own tag.
     */
    private static final String TAG = "SAMIR";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Data-only messages have no notification part: getNotification() returns null.
        String click_action = remoteMessage.getNotification() != null ? remoteMessage.getNotification().getClickAction() : null;
        if( click_action != null ){
            Log.d(TAG, "Parece que el usuario abrió la aplicación desde una notificación push");
        }

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Notification Message Body: " + remoteMessage.getNotification().getBody());
        }

        String action = "";

        String titulo = "";
        String mensaje = "";

        // Only the "body" and "title" data keys are kept; a message without them leaves both
        // strings empty.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            if (remoteMessage.getData().entrySet() != null) {}
            for(String key: remoteMessage.getData().keySet()) {
                if(key.equals("body")){
                    mensaje = remoteMessage.getData().get(key);
                }
                if(key.equals("title")){
                    titulo = remoteMessage.getData().get(key);
                }
            }
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // The notification body is sent on as the "action" extra; "" for a data-only message.
        String url = remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : "";
        // The action is fixed, so every received message produces the same broadcast whatever it
        // contains; receivers must register for "FBR-IMAGE" to get it.
        action = "FBR-IMAGE";

        Intent notifyNotification = new Intent(action);
        notifyNotification.putExtra("action", url);
        notifyNotification.putExtra("titulo", mensaje);
        notifyNotification.putExtra("mensaje", titulo);
        sendBroadcast(notifyNotification);

    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        try{
            RegisterDevice(s);
        }catch (Exception e){
            Log.d("Samir", "Crasheo al recibir un nuevo token, probablemente no estabamos logueados: " + e.toString());
        }

    }

    /**
     * Queues the registration call and returns at once; success or failure is only written to the
     * log.
     */
    public void RegisterDevice(String id){
        Log.d("Samir", "Vamos a intentar registrar el dispositivo con esta id de firebase");

        Call<RespuestaGenerica> registro = new NotificationPushService().registraDispositivo(id);
        registro.enqueue(new Callback<RespuestaGenerica>() {
            @Override
            public void onResponse(Call<RespuestaGenerica> call, Response<RespuestaGenerica> response) {
                try {
                    // Retrofit gives a null body for unsuccessful responses. The resulting
                    // NullPointerException is caught and logged like a failed registration.
                    if (response.body().exito) {
                        Log.d("Samir", "Exito al registrar el dispositivo en firebase");
                    } else {
                        Log.d("Samir", "Ocurrió un error al registrar el dispositivo en firebase");
                    }
                } catch (NullPointerException ne) {
                    Log.d("Samir", "Ocurrió un error al registrar el dispositivo en firebase: " + ne.toString());
                }

            }

            @Override
            public void onFailure(Call<RespuestaGenerica> call, Throwable t) {
                // Network errors and failures while processing the response end here.
                Log.d("Samir", "Ocurrió un error al registrar el dispositivo en firebase: " + t.toString());
            }
        });
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
        Log.d(TAG, "ON MESSAGE SENT");
    }
}
