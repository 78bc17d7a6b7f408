package com.obrilor.ebusphone.utils;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obrilor.ebusphone.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Travel-date picker. Writes the chosen day into campo with the given SimpleDateFormat pattern
 * (default locale, GMT-06:00, the zone FormatearFechaParaEnvio parses with).
 * <p>
 * With a paired field: the departure (esRegreso false) cannot be before today and, when it moves
 * past the return date, pushes the return date to the same day; the return (esRegreso true)
 * cannot be before the departure. Without a pair the only limit is today.
 */
public class DatePicker extends DialogFragment {

    /**
     * A fixed offset with no daylight saving, independent of the device zone. Every date here is
     * read and written in it.
     */
    static final TimeZone ZONA = TimeZone.getTimeZone("GMT-06:00");

    Context context;
    String formato;
    TextView campo;
    TextView otraFecha;
    /**
     * False by default; with otraFecha null it has no effect.
     */
    boolean esRegreso;

    public DatePicker() {
    }

    public DatePicker(Context context, String formato, TextView campo) {
        this.context = context;
        this.formato = formato;
        this.campo = campo;
    }

    public DatePicker(Context context, String formato, TextView campo, TextView otraFecha, boolean esRegreso) {
        this(context, formato, campo);
        this.otraFecha = otraFecha;
        this.esRegreso = esRegreso;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.date_picker_dialog, container, false);

        TextView titulo = (TextView) view.findViewById(R.id.titulo_fecha);
        if (otraFecha == null) {
            titulo.setText(R.string.dialogo_selecciona_fecha);
        } else if (esRegreso) {
            titulo.setText(R.string.dialogo_fecha_regreso);
        } else {
            titulo.setText(R.string.dialogo_fecha_salida);
        }

        final android.widget.DatePicker selector = (android.widget.DatePicker) view.findViewById(R.id.selector_fecha);

        // The earliest day: the departure date for a return, otherwise today.
        Calendar minimo = Hoy();
        if (esRegreso && otraFecha != null) {
            // A departure that does not parse leaves today as the limit.
            Calendar salida = LeerFecha(otraFecha);
            if (salida != null && salida.after(minimo)) {
                minimo = salida;
            }
        }

        Calendar inicial = LeerFecha(campo);
        // A field that is blank, does not parse or is too early opens the calendar at the limit.
        if (inicial == null || inicial.before(minimo)) {
            inicial = minimo;
        }

        // DatePicker works in the device zone, so the limit is rebuilt there from the fields.
        Calendar minimoLocal = Calendar.getInstance();
        minimoLocal.clear();
        minimoLocal.set(minimo.get(Calendar.YEAR), minimo.get(Calendar.MONTH), minimo.get(Calendar.DAY_OF_MONTH));
        // For example, a limit of day D in GMT-06:00 becomes midnight of D in the device zone, so
        // D itself stays selectable.
        selector.setMinDate(minimoLocal.getTimeInMillis());
        // Calendar and the widget both count months from 0, so the fields pass through unchanged.
        // The listener is null because the date is read on Aceptar.
        selector.init(inicial.get(Calendar.YEAR), inicial.get(Calendar.MONTH), inicial.get(Calendar.DAY_OF_MONTH), null);

        Button cancelar = (Button) view.findViewById(R.id.cancelar_fecha);
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePicker.this.dismiss();
            }
        });

        Button aceptar = (Button) view.findViewById(R.id.aceptar_fecha);
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commits a value still being typed into one of the widget's fields before it is
                // read.
                selector.clearFocus();
                onDateSet(selector, selector.getYear(), selector.getMonth(), selector.getDayOfMonth());
                DatePicker.this.dismiss();
            }
        });

        return view;
    }

    /**
     * Named with the framework class in full because this class is also called DatePicker.
     */
    public void onDateSet(android.widget.DatePicker view, int year, int month, int day) {
        // month is 0-based, as the widget reports it.
        Calendar elegida = Dia(year, month, day);
        campo.setText(Formatear(elegida));

        // A later departure drags the return date along so it is never before the departure.
        if (!esRegreso && otraFecha != null) {
            Calendar regreso = LeerFecha(otraFecha);
            // A return date that does not parse is overwritten too; a return on the same day is
            // left as it is.
            if (regreso == null || regreso.before(elegida)) {
                otraFecha.setText(Formatear(elegida));
            }
        }
    }

    SimpleDateFormat Formato() {
        // The same pattern writes and reads the fields, so text written here parses back in
        // LeerFecha. Month and weekday names follow the device's default locale.
        String patron = (formato == null || formato.isEmpty()) ? "EEEE dd MMM yyyy" : formato;
        // A new instance on every call, since SimpleDateFormat keeps state and is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat(patron);
        sdf.setTimeZone(ZONA);
        return sdf;
    }

    String Formatear(Calendar fecha) {
        return Formato().format(fecha.getTime());
    }

    /**
     * The day shown in the field at noon GMT-06:00, or null when the text does not parse.
     */
    Calendar LeerFecha(TextView texto) {
        if (texto == null || texto.getText() == null) {
            return null;
        }
        try {
            // parse reads a leading date and ignores any trailing text; text that does not start
            // with a date throws ParseException.
            Date fecha = Formato().parse(texto.getText().toString());
            // The fields are read in the zone the text was parsed in, so the day is the one shown
            // in the field.
            Calendar c = Calendar.getInstance(ZONA);
            c.setTime(fecha);
            return Dia(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Today's date in GMT-06:00, which can differ from the device's date near midnight.
     */
    static Calendar Hoy() {
        Calendar c = Calendar.getInstance(ZONA);
        return Dia(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Noon keeps the day from shifting when formatted.
     */
    static Calendar Dia(int year, int month, int day) {
        Calendar c = Calendar.getInstance(ZONA);
        // clear() zeroes the milliseconds, so before() and after() on two days built here compare
        // by date alone.
        c.clear();
        // Noon in GMT-06:00 is 18:00 UTC.
        c.set(year, month, day, 12, 0, 0);
        return c;
    }
}
