/*
 * Base fragment that gives subclasses shared dialog helpers, plus lookups that turn
 * boarding-terminal codes into a display name and a city code. The loading dialog is a single
 * cached instance, shown and dismissed through ShowLoading and HideLoading, while each alert call
 * builds a new dialog. Every dialog targets this fragment and is shown through its fragment
 * manager.
 */
package com.obrilor.ebusphone;

import android.app.Fragment;
import android.app.FragmentManager;

import com.obrilor.ebusphone.utils.AlertaDialog;
import com.obrilor.ebusphone.utils.CustomProgressDialog;

public class EbusFragment extends Fragment {

    //region VARIABLES DIALOGOS

    CustomProgressDialog loadingFragment;

    //endregion

    //region DIÁLOGOS

    public void ShowLoading(){
        FragmentManager fm =  getFragmentManager();
        // The dialog is created once and reused on later calls, so its text is fixed at first
        // creation.
        if(loadingFragment == null){
            loadingFragment =new CustomProgressDialog("CARGANDO");
            loadingFragment.setTargetFragment(EbusFragment.this, 0);
        }

        loadingFragment.show(fm, "CARGANDO");
    }

    public void HideLoading() {
        // Any exception thrown by dismiss is caught and ignored, so callers can call this without
        // checking whether the dialog is still showing.
        try {
            if (loadingFragment != null) {
                loadingFragment.dismiss();
            }
        } catch (Exception e) {

        }
    }

    public void MostrarAlerta(String titulo, String texto){
        FragmentManager fm =  getFragmentManager();
        // Builds a new dialog on each call. It differs from MostrarExitoManita only in the third
        // argument, "ALERTA" instead of "THUMB".
        AlertaDialog alerta = new AlertaDialog(titulo,texto, "ALERTA");
        alerta.setTargetFragment(EbusFragment.this, 0);
        alerta.show(fm, "Alerta");
    }

    public void MostrarExitoManita(String titulo, String texto){
        FragmentManager fm =  getFragmentManager();
        AlertaDialog alerta = new AlertaDialog(titulo,texto, "THUMB");
        alerta.setTargetFragment(EbusFragment.this, 0);
        alerta.show(fm, "Alerta");
    }

    void MostrarLoading(String tipo){
    }

    public String ObtenerNombreCompleto(String terminalAbordaje){
        String nombreTerminal="";

        // Maps each terminal code to its display name, for example "STAFE" to "SANTA FE". Unknown
        // codes give an empty string, and a null code makes the String switch throw
        // NullPointerException.
        switch(terminalAbordaje){
            case "ELANGEL": nombreTerminal = "EL ANGEL"; break;
            case "MIYANA": nombreTerminal = "MIYANA"; break;
            case "STAFE": nombreTerminal = "SANTA FE"; break;
            case "WTC": nombreTerminal = "WTC (HOTEL BEL AIR)"; break;
            case "PSNDIEGO": nombreTerminal = "PLAZA SAN DIEGO"; break;
            case "PANTARA": nombreTerminal = "ANTARA"; break;
            case "4PTE": nombreTerminal = "TERMINAL 4 PTE"; break;
            case "PASDEST": nombreTerminal = "PASEO DESTINO"; break;
            default: nombreTerminal = ""; break;
        }

        return nombreTerminal;
    }

    public String ObtenerCiudad(String terminalAbordaje){
        String ciudad="";

        // Groups the same codes by city, for example "WTC" to "CDMX" and "4PTE" to "PUE". Unknown
        // codes give an empty string, and null throws NullPointerException.
        switch(terminalAbordaje){
            case "ELANGEL": ciudad = "CDMX"; break;
            case "MIYANA": ciudad = "CDMX"; break;
            case "STAFE": ciudad = "CDMX"; break;
            case "WTC": ciudad = "CDMX"; break;
            case "PANTARA": ciudad = "CDMX"; break;
            case "PSNDIEGO": ciudad = "PUE"; break;
            case "4PTE": ciudad = "PUE"; break;
            case "PASDEST": ciudad = "PUE"; break;
            default: ciudad = ""; break;
        }

        return ciudad;
    }

    //endregion



}
