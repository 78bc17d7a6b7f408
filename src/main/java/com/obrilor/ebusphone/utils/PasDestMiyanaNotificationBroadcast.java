/*
 * Posts a fixed-text stopover reminder played with the raw sound resource R.raw.miyana. A tap
 * opens MainActivity with no extras. The control flow mirrors NotificationBroadcast2: build a task
 * stack, pick pending intent flags by API level, then branch on Android O. The O-and-later branch
 * registers the "00_boletos" channel at high importance with vibration; the older branch uses the
 * deprecated channel-less NotificationCompat builder. It posts with id 0, the id used by the
 * departure notifications.
 */
package com.obrilor.ebusphone.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.obrilor.ebusphone.MainActivity;
import com.obrilor.ebusphone.R;

import java.text.SimpleDateFormat;

public class PasDestMiyanaNotificationBroadcast extends BroadcastReceiver {
    /**
     * Fields are reassigned on each onReceive and hold nothing between broadcasts.
     */
    CharSequence name = "Boletos";
    String description = "Notficaciones de corridas proximas a salir";
    int importance = NotificationManager.IMPORTANCE_HIGH;
    NotificationChannel channel;
    NotificationManager notificationManager;
    Notification notification;
    NotificationCompat.Builder builder;
    PendingIntent contentIntent;
    Intent notificationIntent;
    TaskStackBuilder stackBuilder;

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = context.getSharedPreferences("boletosAutobus", Context.MODE_PRIVATE);
        long miliseconds = preferences.getLong("time",0);
        SimpleDateFormat df= new SimpleDateFormat("HH:mm");

        notificationIntent = new Intent(context, MainActivity.class);
        // Unlike the departure receivers, no extras are attached, so MainActivity gets neither
        // "Folio" nor "notis" from this tap.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        int flags;
        // This is true from API 24 upward, where the pending intent is also made immutable.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }else
        {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later the system plays the channel's sound, and this channel sets none. The
            // setSound on the builder below therefore only has an effect in the pre-O branch.
            channel =new NotificationChannel( "00_boletos", name, importance);
            channel.setDescription(description);
            channel.enableVibration(true);
            // These are alternating wait and vibrate durations in milliseconds, honored only when
            // the channel is first created.
            channel.setVibrationPattern(new long[]{ 100, 200, 300, 400, 500, 400, 300, 200, 400 });
            notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

            // Request code 0 and the same MainActivity target as the departure receivers mean this
            // pending intent shares their slot. FLAG_UPDATE_CURRENT then replaces the extras, so
            // an earlier Folio is dropped.
            contentIntent = stackBuilder.getPendingIntent( 0,flags);

            builder = new NotificationCompat.Builder(context, "00_boletos")
                    .setSmallIcon(R.drawable.ebus_icono_noti)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setSound(Uri.parse("android.resource://"+ context.getPackageName() +"/"+R.raw.miyana))
                    .setContentTitle("Estimad@ invitad@" )
                    .setContentText("Te recordamos que nuestro autobús hará una breve escala en Terrapuerto el Ángel antes de llegar a tu destino. \n ¡Que sigas teniendo un fantástico viaje! " )
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText("Te recordamos que nuestro autobús hará una breve escala en Terrapuerto el Ángel antes de llegar a tu destino. \n ¡Que sigas teniendo un fantástico viaje! "));
            notification = builder.build();
            // Assignment replaces the builder's flags with auto-cancel alone.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // Id 0 makes this reminder replace a departure notification still showing, and the
            // reverse.
            notificationManager.notify( 0,notification);

        }else{
            contentIntent = stackBuilder.getPendingIntent( 0,flags);
            // The constructor without a channel id is used here because channels do not exist
            // before O.
            notification = new NotificationCompat.Builder(context)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.ebus_icono_noti)
                    .setSound(Uri.parse("android.resource://"+ context.getPackageName() +"/"+R.raw.miyana))
                    .setAutoCancel(true)
                    .setContentTitle("Estimad@ invitad@" )
                    .setContentText("Te recordamos que nuestro autobús hará una breve escala en Terrapuerto el Ángel antes de llegar a tu destino. \n ¡Que sigas teniendo un fantástico viaje! " )
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText("Te recordamos que nuestro autobús hará una breve escala en Terrapuerto el Ángel antes de llegar a tu destino. \n ¡Que sigas teniendo un fantástico viaje! "))
                    .build();

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Only this branch guards against a null manager.
            if (notificationManager != null) {
                notificationManager.notify( 0,notification);
            }

        }
    }
}
