/*
 * Decides when to show the AlertaRate prompt and keeps its state in the private SharedPreferences
 * file RateApp. It stores the time of the last prompt in Unix seconds under date_firstlaunch and
 * the number of prompts under attempts. showRateDialog shows the prompt at once when no time is
 * stored, then again whenever 30 days have passed since the last prompt, until three prompts have
 * been shown. ForceRate shows it regardless and changes nothing stored. Both methods make the
 * given fragment the dialog's target and show it through that fragment's FragmentManager.
 */
package com.obrilor.ebusphone.utils;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AppRateManager {
    /**
     * 30 days is 30 * 24 * 60 * 60 = 2,592,000 seconds, which is added to a Unix time in seconds.
     */
    private final static int DAYS_UNTIL_PROMPT = 30;
    private final static String APP_NAME = "com.obrilor.ebusphone";

    public static void showRateDialog(final Context mContext, Fragment myFragement) {
        SharedPreferences sharedPrefs = mContext.getSharedPreferences("RateApp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // The defaults of 0 mean no prompt has been recorded yet.
        Long dateFirstLaunch = sharedPrefs.getLong("date_firstlaunch", 0);
        int attempts = sharedPrefs.getInt("attempts",0);

        if (( dateFirstLaunch == 0 ) ) {
            //Guardamos primera fecha(en unix)
            Log.d("RateLog", "Mostrando alerta,  no habia fecha guardada");
            AlertaRate alerta = new AlertaRate(mContext, APP_NAME);

            alerta.setTargetFragment(myFragement, 0);
            alerta.show(myFragement.getFragmentManager(), "Alerta");
            Long milistoSeg = (System.currentTimeMillis()/1000);
            Log.d("RateLog", "Guardamos el tiempo de: " + (System.currentTimeMillis()/1000));
            editor.putLong("date_firstlaunch", milistoSeg);
            editor.putInt("attempts", 1);
        }else{
            // attempts becomes 1 at the first prompt, 2 at the next one 30 days later and 3 after
            // another 30 days. At 3 this branch is skipped, so no further prompts appear.
            if(attempts < 3){
                Log.d("RateLog", "Mostrando alerta");
                Log.d("RateLog",   "El tiempo de hoy es: " + (System.currentTimeMillis()/1000));
                Log.d("RateLog",   "El tiempo guardado  es: " + dateFirstLaunch);

                Log.d("RateLog",   "El tiempo guardado mas 30 días es: " + (dateFirstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60)));

                // comparar tiempo actual (en unix) con el tiempo guardado mas 30 dias (en unix)
                Long dateAlertMostrar = dateFirstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60);
                if ( (System.currentTimeMillis()/1000 >= dateAlertMostrar )) {

                    Log.d("RateLog", "Mostrando alerta,  ya pasaron 30 dias");
                    AlertaRate alerta = new AlertaRate(mContext, APP_NAME);
                    alerta.setTargetFragment(myFragement, 0);
                    alerta.show(myFragement.getFragmentManager(), "Alerta");
                    Long milistoSeg = (System.currentTimeMillis() / 1000);
                    editor.putInt("attempts", (attempts + 1));
                    // Storing the current time restarts the 30-day wait from this prompt, so
                    // despite its key the value holds the time of the latest prompt.
                    editor.putLong("date_firstlaunch", milistoSeg);
                }
            }
        }
        // commit writes synchronously. When no value was put, there is nothing to change.
        editor.commit();
    }


    public static void ForceRate(final Context mContext, Fragment myFragment) {


            Log.d("RateLog", "Mostrando alerta,  ya pasaron 30 dias");
            AlertaRate alerta = new AlertaRate(mContext, APP_NAME);
            alerta.setTargetFragment(myFragment, 0);
            alerta.show(myFragment.getFragmentManager(), "Alerta");

    }
}
