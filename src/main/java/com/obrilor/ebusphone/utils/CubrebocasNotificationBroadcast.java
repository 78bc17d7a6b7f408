/*
 * Posts a fixed reminder to wear a face mask whenever the broadcast arrives. It first makes sure
 * the 00_boletos channel exists on API 26 and later, then builds the notification. A pending
 * intent attached to it opens MainActivity on top of its parent stack.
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

public class CubrebocasNotificationBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent){
        SharedPreferences pref = context.getSharedPreferences("boletosAutobus", Context.MODE_PRIVATE);
        long horaSalida = pref.getLong("time", 0);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");

        // This channel id is shared with CubrebocasNotificationBroadcast2; whichever receiver
        // creates the channel first fixes its importance, since later creation calls with the same
        // id only update name and description.
        String id = "00_boletos";

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "Boletos";
            String description = "Notficaciones de corridas proximas a salir";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, id)
                .setSmallIcon(R.drawable.ebus_icono_noti)
                .setContentTitle("¡No lo olvides!")
                .setContentText("Debes portar tu cubrebocas en todo momento.")
                .setStyle(new NotificationCompat.BigTextStyle().bigText("Debes portar tu cubrebocas en todo momento, es por tu seguridad y la de los demás"));

        Intent notifIntent = new Intent(context, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notifIntent);

        // Above API 23 the intent is also marked immutable; Android 12 and later reject a
        // PendingIntent that states neither mutability flag.
        int flagPendingIntent = PendingIntent.FLAG_UPDATE_CURRENT;
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
            flagPendingIntent = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }

        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, flagPendingIntent);
        builder.setContentIntent(resultPendingIntent);
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // Assigning replaces every flag the builder set, leaving only auto-cancel, so a tap
        // dismisses the notification.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // Id 0 is also used by CubrebocasNotificationBroadcast2, so each post replaces the
        // reminder currently shown by either receiver.
        notificationManager.notify(0, notification);
    }
}
