/*
 * Posts the same face-mask reminder as CubrebocasNotificationBroadcast, with high importance,
 * vibration and a custom sound from res/raw. The pending intent is built once and then used by one
 * of two branches. On API 26 and later the code registers the 00_boletos channel and builds
 * through it; older versions build without a channel. The fields are reassigned on every
 * onReceive, so they carry nothing from one broadcast to the next.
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
import java.util.TimeZone;

public class CubrebocasNotificationBroadcast2 extends BroadcastReceiver {
    NotificationCompat.Builder builder;
    NotificationChannel channel;
    NotificationManager notificationManager;
    PendingIntent contentIntent;
    TaskStackBuilder stackBuilder;
    Intent notificationIntent;
    /**
     * Name, description and importance take effect only when the channel is created in the API 26
     * branch.
     */
    CharSequence name = "Boletos";
    String description = "Notficaciones de corridas proximas a salir";
    int importance = NotificationManager.IMPORTANCE_HIGH;
    Notification notification;

    @Override
    public void onReceive(Context context, Intent intent){
        SharedPreferences pref = context.getSharedPreferences("boletosAutobus", Context.MODE_PRIVATE);
        long horaSalida = pref.getLong("time", 0);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        TimeZone tz = TimeZone.getTimeZone("GMT-06:00");
        simpleDateFormat.setTimeZone(tz);

        notificationIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and delivers the
        // intent to it instead of starting a second copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);

        int flagPendingIntent = PendingIntent.FLAG_UPDATE_CURRENT;
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
            flagPendingIntent = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = new NotificationChannel("00_boletos", name, importance);
            channel.setDescription(description);
            channel.enableVibration(true);
            // Values alternate wait and vibrate durations in milliseconds, starting with a wait:
            // 100 ms off, 200 ms on, 300 ms off, and so on.
            channel.setVibrationPattern(new long[]{ 100L,200L,300L,400L,500L,400L,300L,200L,400L });
            notificationManager = context.getSystemService(NotificationManager.class);
            // If 00_boletos already exists, for example from the other receiver, its importance
            // and vibration stay as first created.
            notificationManager.createNotificationChannel(channel);

            contentIntent = stackBuilder.getPendingIntent(0,flagPendingIntent);

            builder = new NotificationCompat.Builder(context, "00_boletos")
                    .setSmallIcon(R.drawable.ebus_icono_noti)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.miyana))
                    .setContentTitle("¡No lo olvides!")
                    .setContentText("Debes portar tu cubrebocas en todo momento.")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText("Debes portar tu cubrebocas en todo momento, es por tu seguridad y la de los demás"));

            notification = builder.build();
            // Assigning flags discards any others the builder set, keeping auto-cancel so a tap
            // dismisses the notification.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(0, notification);
        } else {
            contentIntent = stackBuilder.getPendingIntent(0, flagPendingIntent);
            // Below API 26 there are no channels, so the builder takes no channel id and the sound
            // set here is the one played.
            notification = new NotificationCompat.Builder(context)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.ebus_icono_noti)
                    .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.miyana))
                    .setAutoCancel(true)
                    .setContentTitle("¡No lo olvides!")
                    .setContentText("Debes portar tu cubrebocas en todo momento.")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText("Debes portar tu cubrebocas en todo momento, es por tu seguridad y la de los demás"))
                    .build();
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 0 matches the other receiver, so a new post replaces any reminder already shown.
            notificationManager.notify(0, notification);
        }
    }
}
