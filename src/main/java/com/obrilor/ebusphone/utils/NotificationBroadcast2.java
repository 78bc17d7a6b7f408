/*
 * Posts the departure-time notification on a channel with high importance and vibration. It
 * formats the stored time in a fixed GMT-06:00 zone rather than the device zone. A tap opens
 * MainActivity with "Folio" and "notis" extras, reusing an existing instance at the top of the
 * task where possible. Android O and later go through the "00_boletos" channel and
 * NotificationCompat. Older versions build the notification directly with the framework builder,
 * without a channel.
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
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.obrilor.ebusphone.MainActivity;
import com.obrilor.ebusphone.R;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class NotificationBroadcast2 extends BroadcastReceiver {
    /**
     * These fields only carry values within one onReceive call; every call reassigns them before
     * reading them.
     */
    CharSequence name = "Boletos";
    String description = "Notficaciones de corridas proximas a salir";
    /**
     * The system fixes a channel's importance once the channel exists. Whichever receiver first
     * creates "00_boletos" therefore decides it, and NotificationBroadcast uses default importance
     * for the same id.
     */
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
        // With the zone pinned to GMT-06:00, a stored 0 formats as "18:00" (midnight UTC minus six
        // hours) on every device.
        df.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
        notificationIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP asks Android to hand the intent to a MainActivity already at
        // the top of the stack instead of stacking a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("Folio",intent.getExtras().getLong("Folio"));
        notificationIntent.putExtra("notis","notis");
        stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        int flags;
        // The condition is true from API 24, where FLAG_IMMUTABLE is added. Older versions get
        // FLAG_UPDATE_CURRENT alone.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }else
        {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel =new NotificationChannel( "00_boletos", name, importance);
            channel.setDescription(description);
            channel.enableVibration(true);
            // Values are alternating wait and vibrate durations in milliseconds, starting with a
            // 100 ms wait. Like importance, they only apply when the channel is first created.
            channel.setVibrationPattern(new long[]{ 100, 200, 300, 400, 500, 400, 300, 200, 400 });
            notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

            // Request code 0 with FLAG_UPDATE_CURRENT overwrites the extras of any earlier pending
            // intent from this stack, so the newest Folio wins.
            contentIntent = stackBuilder.getPendingIntent( 0,flags);

            builder = new NotificationCompat.Builder(context, "00_boletos")
                    .setSmallIcon(R.drawable.ebus_icono_noti)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setContentTitle("¡Tu autobús ya está listo y sanitizado!" )
                    .setContentText("Tu viaje seguro es a las "+df.format(miliseconds) +" horas. Recuerda, si tienes algún imprevisto puedes cambiar tu boleto en la app." )
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText("Tu viaje seguro es a las "+df.format(miliseconds) +" horas. Recuerda, si tienes algún imprevisto puedes cambiar tu boleto en la app."));
            notification = builder.build();
            // Assigning the field replaces whatever flags build() produced with auto-cancel only.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            if (notificationManager != null) {
                // Id 0 is shared with the other notification receivers, so this replaces any of
                // their notifications still showing.
                notificationManager.notify( 0,notification);
            }

        }else{
            contentIntent = stackBuilder.getPendingIntent( 0,flags);
            // Below O there are no channels, so the framework builder is used without a channel
            // id. Importance and vibration from the channel branch do not apply here.
            notification = new Notification.Builder(context)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.ebus_icono_noti)
                    .setAutoCancel(true)
                    .setContentTitle("¡Tu autobús ya está listo y sanitizado!" )
                    .setContentText("Tu viaje seguro es a las "+df.format(miliseconds) +" horas. Recuerda, si tienes algún imprevisto puedes cambiar tu boleto en la app." )
                    .setStyle(new Notification.BigTextStyle()
                            .bigText("Tu viaje seguro es a las "+df.format(miliseconds) +" horas. Recuerda, si tienes algún imprevisto puedes cambiar tu boleto en la app."))
                    .build();
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify( 0,notification);
            }

        }

    }
}
