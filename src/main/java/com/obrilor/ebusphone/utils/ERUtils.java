/*
 * Returns a warning text for particular runs on one route, or null when no special condition
 * applies.
 */
package com.obrilor.ebusphone.utils;

import android.util.Log;

import com.obrilor.ebusphone.model.CorridaInterna;

import java.util.Calendar;
import java.util.Date;

public class ERUtils {

    /**
     * Only the route from "PASDEST" to "ELANGEL" is checked. Friday at 16:45 and Saturday at 07:45
     * or 09:45 return the warning, so a Saturday 16:45 run returns null. The weekday comes from a
     * Calendar in the device's default time zone.
     */
    public static String RevisarCondicionesEspecialesSeleccion(CorridaInterna corrida) {


        Log.d("SAMIR", "Tenemos la corrida");
        Date fechaCorridaRegreso = new Date(corrida.fecha);

        Calendar calendarioRegreso = Calendar.getInstance();
        calendarioRegreso.setTime(fechaCorridaRegreso);

        if( corrida.origenSolicitado.equals("PASDEST") && corrida.destinoSolicitado.equals("ELANGEL") ){


            // The departure times are compared as exact "HH:mm" strings.
            if(calendarioRegreso.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY){
                if (corrida.horaSalida.equals("16:45")){
                    return "Esta salida solo tiene servicio de acercamiento en CDMX hacia Parque México y WTC ¡Toma tus precauciones!";
                }

            }else if(calendarioRegreso.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY){
                if(corrida.horaSalida.equals("07:45")|| corrida.horaSalida.equals("09:45")){
                    return "Esta salida solo tiene servicio de acercamiento en CDMX hacia Parque México y WTC ¡Toma tus precauciones!";
                }

            }

        }

        return null;
    }
}
