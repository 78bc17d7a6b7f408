// Stand-in for Firebase Messaging's entry point (firebase-messaging is not served here). It hands the
// app one device token per run, and stands for the push channel: entregarMensajes(context) takes
// what the replacement server queued for that token (servidor.ServidorEbus.mensajesPara, in the
// same process; no network) and hands each message to the app's FirebaseMessagingService, the one
// its manifest declares for com.google.firebase.MESSAGING_EVENT, as Play services would.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import servidor.ServidorEbus;

public class FirebaseMessaging {
    private static FirebaseMessaging instancia;
    /**
     * New per run; Firebase keeps a device's token across restarts.
     */
    private final String token = "dispositivo-" + UUID.randomUUID();

    public static synchronized FirebaseMessaging getInstance() {
        if (instancia == null) instancia = new FirebaseMessaging();
        return instancia;
    }

    public Task<String> getToken() {
        return new Task<>(token, null);
    }

    /** Delivers the queued messages; returns how many. Each has "title"/"body" and "data.*" keys. */
    public int entregarMensajes(Context context) throws ReflectiveOperationException {
        List<Map<String, String>> mensajes = ServidorEbus.mensajesPara(token);
        if (mensajes.isEmpty()) return 0;
        Intent evento = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        List<ResolveInfo> servicios = context.getPackageManager().queryIntentServices(evento, 0);
        if (servicios.isEmpty()) throw new IllegalStateException("No service handles com.google.firebase.MESSAGING_EVENT");
        Class<?> clase = Class.forName(servicios.get(0).serviceInfo.name);
        for (Map<String, String> m : mensajes) {
            Map<String, String> datos = new HashMap<>();
            for (Map.Entry<String, String> e : m.entrySet()) {
                if (e.getKey().startsWith("data.")) datos.put(e.getKey().substring(5), e.getValue());
            }
            RemoteMessage mensaje = new RemoteMessage(token, new RemoteMessage.Notification(m.get("title"), m.get("body"), null), datos);
            FirebaseMessagingService servicio = (FirebaseMessagingService) clase.getDeclaredConstructor().newInstance();
            // Always delivered; Firebase shows notification messages itself in background.
            servicio.recibir(context.getApplicationContext(), mensaje);
        }
        return mensajes.size();
    }
}
