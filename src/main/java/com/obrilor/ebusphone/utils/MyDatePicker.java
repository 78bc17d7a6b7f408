/*
 * Shows a system date picker as a dialog fragment and writes the chosen date, formatted as text,
 * into a given EditText. The constructor with arguments supplies the target field and pattern.
 * onSaveInstanceState stores the field's view id and the pattern, and onCreateDialog finds both
 * again after the fragment is recreated. onDateSet formats the date in a fixed GMT-06:00 zone,
 * using "EEE dd/MM/yyyy" when the pattern is empty.
 */
package com.obrilor.ebusphone.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class MyDatePicker  extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    EditText textToChange;
    Context context;
    String formatoDeseado;

    public MyDatePicker(Context context, String formatoDeseado, EditText textToChange){
        this.textToChange = textToChange;
        this.context = context;
        this.formatoDeseado = formatoDeseado;
    }

    /**
     * Used when the system recreates the fragment; the fields are then restored in onCreateDialog.
     */
    public MyDatePicker(){

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            formatoDeseado = savedInstanceState.getString("formatoDeseado");
            textToChange = (EditText) getActivity().findViewById(savedInstanceState.getInt("textToChange"));
        }
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // This caps selectable dates at February 1, fifteen years before now.
        c.set(year - 15,Calendar.FEBRUARY,1);

        // The starting date uses today's values, which were read before c was moved.
        DatePickerDialog picker = new DatePickerDialog(getActivity(), this, year, month, day);

        picker.getDatePicker().setMaxDate(c.getTimeInMillis());

        return picker;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("formatoDeseado", formatoDeseado);
        outState.putInt("textToChange", textToChange.getId());
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The calendar and the formatter use the same zone, so the printed day is the chosen one;
        // the time of day stays the current one.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT-06:00"));
        c.set(year,month,day);

        SimpleDateFormat dateFormat;
        if (formatoDeseado.isEmpty()) {
            dateFormat = new SimpleDateFormat("EEE dd/MM/yyyy");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
        } else {
            dateFormat = new SimpleDateFormat(formatoDeseado);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT-06:00"));
        }

        String stringDate = dateFormat.format(c.getTimeInMillis());

        textToChange.setText(stringDate);
    }
}
