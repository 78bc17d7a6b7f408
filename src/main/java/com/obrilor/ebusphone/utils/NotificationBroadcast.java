/*
 * Reads a departure time stored in the "boletosAutobus" preferences and posts a notification that
 * shows it as HH:mm. Tapping the notification opens MainActivity with the "Folio" extra copied
 * from the incoming broadcast. On Android O and later, the "00_boletos" channel is registered at
 * default importance before the post. The notification is posted with id 0, so each new post
 * replaces the one already showing.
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

public class NotificationBroadcast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing "time" key gives 0, which formats as the epoch instant in the device's time
        // zone.
        SharedPreferences preferences = context.getSharedPreferences("boletosAutobus", Context.MODE_PRIVATE);
        long miliseconds = preferences.getLong("time",0);
        // No time zone is set, so the formatted hour follows the device's default zone.
        SimpleDateFormat df= new SimpleDateFormat("HH:mm");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =new NotificationChannel( "00_boletos", "Boletos", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Notficaciones de corridas proximas a salir");
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "00_boletos")
                .setSmallIcon(R.drawable.ebus_icono_noti)
                .setContentTitle("¡Tu autobús ya está listo y sanitizado!" )
                .setContentText("Tu viaje seguro es a las "+df.format(miliseconds) +" horas. Recuerda, si tienes algún imprevisto puedes cambiar tu boleto en la app." )
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("Tu viaje seguro es a las "+df.format(miliseconds) +" horas. Recuerda, si tienes algún imprevisto puedes cambiar tu boleto en la app."));

        Intent notificationIntent = new Intent(context, MainActivity.class);
        // getExtras() must return non-null here. getLong returns 0 when the broadcast carries no
        // "Folio".
        notificationIntent.putExtra("Folio",intent.getExtras().getLong("Folio"));
        notificationIntent.putExtra("notis","notis");

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adding MainActivity's declared parents lets back navigation from the opened screen
        // follow that hierarchy instead of leaving the app.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);

        // This condition holds from API 24 upward, where the pending intent is also marked
        // immutable. Request code 0 with FLAG_UPDATE_CURRENT reuses the same pending intent slot
        // and replaces its extras, so the latest Folio is the one delivered.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }else
        {
            builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification foreground_notification = builder.build();
        // This is an assignment, not an OR, so any flags build() set are replaced by auto-cancel
        // alone.
        foreground_notification.flags = Notification.FLAG_AUTO_CANCEL;
        // NotificationBroadcast2 and PasDestMiyanaNotificationBroadcast also post with id 0, so
        // these receivers replace each other's notification.
        notificationManager.notify( 0, foreground_notification);
    }
}
