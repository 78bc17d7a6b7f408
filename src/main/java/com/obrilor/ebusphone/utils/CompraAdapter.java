/*
 * Binds each purchased ticket in a list to one row of the adapter_compra_boletos layout. Each row
 * shows the route, trip direction, date, time, passenger type, fare, seat, folio, invoice data and
 * a Data Matrix code. getView compares a ticket's origin code with corridaIda to decide whether it
 * is outbound or return. It then fills the route views from the trip texts given to the
 * constructor and from corridaIda or corridaRegreso. The row's views are kept in fields, so
 * ColocaOrigen and ColocaDestino write to whichever row getView bound last and must run after the
 * lookups. generarCodigo is static and needs no adapter instance.
 */
package com.obrilor.ebusphone.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.obrilor.ebusphone.BuildConfig;
import com.obrilor.ebusphone.R;
import com.obrilor.ebusphone.model.CorridaInterna;
import com.obrilor.ebusphone.service.FoliosBoletos;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;

public class CompraAdapter extends BaseAdapter {

    Context context;
    List<FoliosBoletos> boletos;
    /**
     * Only destino_subTituloText starts as an empty string; the other three start null until a
     * constructor assigns them.
     */
    String origenText,destinoText, origen_subTituloText, destino_subTituloText="";
    boolean promo;
    CorridaInterna corridaIda, corridaRegreso;
    /**
     * Rebound on every getView call to the views of the row being filled; between calls they point
     * at the last row bound.
     */
    TextView origen, origen_subTitulo, destino, destino_subTitulo, titulo_viaje;
    TextView facturacionText;
    RelativeLayout containerFacturacion;
    public CompraAdapter(){}
    /**
     * getView reads corridaIda and corridaRegreso, and only this constructor sets them; the
     * seven-argument one leaves both null.
     */
    public CompraAdapter(Context context, List<FoliosBoletos> boletos, String origenText , String destinoText, String origen_subTituloText, String destino_subTituloText, boolean promo, CorridaInterna corridaIda, CorridaInterna corridaRegreso) {
        this.context = context;
        this.boletos = boletos;
        this.origenText = origenText;
        this.origen_subTituloText = origen_subTituloText;
        this.destinoText = destinoText;
        this.destino_subTituloText = destino_subTituloText;
        this.promo = promo;
        this.corridaIda = corridaIda;
        this.corridaRegreso = corridaRegreso;
    }

    public CompraAdapter(Context context, List<FoliosBoletos> boletos, String origenText, String destinoText, String origen_subTituloText, String destino_subTituloText, boolean promo) {
        this.context = context;
        this.boletos = boletos;
        this.origenText = origenText;
        this.origen_subTituloText = origen_subTituloText;
        this.destinoText = destinoText;
        this.destino_subTituloText = destino_subTituloText;
        this.promo = promo;
    }

    @Override
    public int getCount() {
        // The adapter keeps the caller's list itself, so the row count follows later changes to
        // that list.
        return boletos.size();
    }

    @Override
    public Object getItem(int position) {
        return boletos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id belongs to a slot, not to a ticket, and changes
        // when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row still shows an earlier ticket's values, which is why the views below are
        // set again on each call, including the invoice container's visibility.
        if(v==null){
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the list attaches the returned row itself.
            v = vi.inflate(R.layout.adapter_compra_boletos, parent,false);
        }

        TextView horarioText = v.findViewById(R.id.horario);
        TextView tarifaText = v.findViewById(R.id.tarifa);
        origen = v.findViewById(R.id.origen);
        origen_subTitulo = v.findViewById(R.id.origen_subTitulo);
        destino = v.findViewById(R.id.destino);
        destino_subTitulo = v.findViewById(R.id.destino_subTitulo);
        TextView tipoPasajeroText = v.findViewById(R.id.tipo_pasajeros);
        TextView nombreText = v.findViewById(R.id.nombre);
        TextView fechaText = v.findViewById(R.id.fecha);
        TextView asientosText = v.findViewById(R.id.asientos);
        TextView letrasPequeñasText = v.findViewById(R.id.letras_pequeñas);
        TextView folioText = v.findViewById(R.id.folio);
        CustomFontTextView fecha = v.findViewById(R.id.fecha_text);
        titulo_viaje = v.findViewById(R.id.titulo_viaje);
        containerFacturacion = v.findViewById(R.id.facturacion_container);
        facturacionText = v.findViewById(R.id.facturacion);

        if (origen.equals("CDMX")){
            destino_subTitulo.setText("Paseo Destino");
        }

        ImageView codigoQt = v.findViewById(R.id.codigo_qt);

        // Obtenemos un boleto
        FoliosBoletos boletoActual = boletos.get(position);
        nombreText.setText(boletoActual.nombrePasajero);

        String fechaViaje = boletoActual.fechaViaje;
        String horaViaje = boletoActual.horaViaje;
        // Ponemos el origen y el destino del boleto
        Log.d("SAMIR", "Vamos a poner el boleto con origen: " + boletos.get(position).origen + " y destino: " + boletos.get(position).destino );
        // These map the ticket's station codes onto the shared origen and destino views found
        // above.
        ColocaOrigen(boletos.get(position).origen);
        ColocaDestino(boletos.get(position).destino);

        // Comprobamos si es de ida o de regreso
        if (!corridaIda.origenCorrida.equals(boletos.get(position).origen)){ // si se cumple no es de ida, es de regreso
            Log.d("SAMIR", "Pone un boleto de regreso");
            fecha.setText("Fecha Viaje Regreso");
            titulo_viaje.setText("Viaje de Regreso");
            // origenText and destinoText describe the outbound trip, so a return ticket shows them
            // swapped.
            origen.setText(destinoText);
            destino.setText(origenText);
            origen_subTitulo.setText(corridaRegreso.origenSolicitado);
            destino_subTitulo.setText(corridaRegreso.destinoSolicitado);
        }
        else{// no se cumplio la condicion entonces si es de ida
            Log.d("SAMIR", "Boleto de ida");
            fecha.setText("Fecha Viaje Ida");
            titulo_viaje.setText("Viaje de Ida");
            origen.setText(origenText);
            destino.setText(destinoText);
            origen_subTitulo.setText(corridaIda.origenSolicitado);

            // An unset or empty requested destination falls back to the run's own destino.
            if (corridaIda.destinoSolicitado == null || corridaIda.destinoSolicitado.isEmpty())
                destino_subTitulo.setText(corridaIda.destino);
            else
                destino_subTitulo.setText(corridaIda.destinoSolicitado);

        }

        // Parsing and formatting with the same HH:mm pattern normalises the time, so 9:05 comes
        // out as 09:05; if parsing fails, horaViaje keeps the text the service sent.
        SimpleDateFormat home = new SimpleDateFormat("HH:mm");
        SimpleDateFormat torre = new SimpleDateFormat("HH:mm");
        try {
            Date dateHome = torre.parse(horaViaje);
            horaViaje = home.format(dateHome);
        }catch (ParseException e){
            e.printStackTrace();
        }

        // Extraemos la fecha del string que nos manda el servicio
        SimpleDateFormat fechaSimpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        String diaLetras;
        // If fechaViaje doesn't parse as dd/MM/yyyy, the row shows the current date, because
        // fecha1 keeps this initial value.
        java.util.Date fecha1 = new Date();
        try {
            fecha1 = fechaSimpleDateFormat.parse(fechaViaje);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Day and month names come from the device's default locale and only their first letter is
        // upper-cased; the line reads day name, day number, de, month name, year.
        diaLetras = new SimpleDateFormat("EEEE").format(fecha1);
        diaLetras = diaLetras.substring(0,1).toUpperCase() + diaLetras.substring(1);
        String dia = new SimpleDateFormat("dd").format(fecha1);
        String mes = new SimpleDateFormat("MMMM").format(fecha1);
        mes = mes.substring(0,1).toUpperCase() + mes.substring(1);
        String año = new SimpleDateFormat("yyyy").format(fecha1);

        fechaText.setText(diaLetras+" "+dia+" de "+mes+" "+año);

        // Any code other than M, A or S leaves the Adulto default; a null tipoPasajero makes the
        // String switch throw NullPointerException.
        String tipoPasajeroTexto = "Adulto";
        String tipoPasajero = boletoActual.tipoPasajero;
        switch (tipoPasajero){
            case "M":
                tipoPasajeroTexto = "Niño";
                break;
            case "A":
                tipoPasajeroTexto = "Adulto";
                break;
            case "S":
                tipoPasajeroTexto = "INAPAM";
                break;
        }

        tipoPasajeroText.setText(tipoPasajeroTexto);
        horarioText.setText(horaViaje+" hrs.");
        // Locale.US keeps a dot as decimal separator on every device, so a total of 350.5 shows as
        // 350.50.
        tarifaText.setText(""+String.format(Locale.US,"%.2f", boletoActual.total));
        asientosText.setText(String.valueOf(boletoActual.noAsiento));
        folioText.setText(boletoActual.folioPreimpreso);

        // Ponemos si el boleto cuenta con factura o no
        if (boletos.get(position).serieBoleto != null){
            // split takes a regex, so the pipe is escaped; for a serie such as A1|F-22 the second
            // field, F-22, is shown, while a value without a pipe hides the container.
            String[] facturacion = boletos.get(position).serieBoleto.split("\\|");
            if (facturacion.length>1) {
                containerFacturacion.setVisibility(View.VISIBLE);
                facturacionText.setText(facturacion[1]);
            }
            else
                containerFacturacion.setVisibility(View.GONE);
        }
        else
            containerFacturacion.setVisibility(View.GONE);


        // Version para la parte inferior del QR
        int versionCode = BuildConfig.VERSION_CODE;
        // The footer shows the version name followed by the version code in parentheses, then
        // transaction time, seat, passenger code and ticket count.
        String versionName = BuildConfig.VERSION_NAME + "(" + String.valueOf(versionCode) + ")";

        letrasPequeñasText.setText("Android: "+versionName+" - "+boletoActual.fechaHoraTransaccion+" - 1006 - "+boletoActual.noAsiento+" - "+boletoActual.tipoPasajero+" - CAJAWEB-EBUS -  APP  - BBV - "+boletoActual.cantidadBoletosTransaccion+"Tks");


        // A new bitmap is drawn each time a row is bound; nothing is cached between calls.
        codigoQt.setImageBitmap(generarCodigo(boletoActual.datosCodigoBarras));
        // The position stored as tag can be read back from the row view by whoever handles it.
        v.setTag(position);

        return v;
    }

    /**
     * Draws the Data Matrix of a ticket's barcode data as a 300x300 bitmap. Shared with
     * VerBoletoFragment, which shows a single ticket.
     */
    public static Bitmap generarCodigo(String datosCodigoBarras) {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        EnumMap<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);

        DataMatrixWriter writer = new DataMatrixWriter();
        // The scaling below uses the width and height of the matrix actually returned, not the 14
        // by 14 requested here.
        BitMatrix bitMatrix = writer.encode(datosCodigoBarras,BarcodeFormat.DATA_MATRIX, 14,14,null);

        int bmWidth = 0;
        int bmHeight = 0;
        int pixHeight = 0;

        bmWidth = bitMatrix.getWidth();
        bmHeight = bitMatrix.getHeight();

        pixHeight = 300;
        // Integer division picks the largest whole block size that fits 300 pixels: a 22-module
        // square gives 13, drawing 286 pixels and leaving the right and bottom 14 at 0,
        // transparent in ARGB_8888; a matrix wider than 300 gives 0 and a blank bitmap.
        int widthScalar = pixHeight / bmWidth;
        int heightScalar = pixHeight / bmHeight;
        int scalar = (widthScalar < heightScalar)?widthScalar:heightScalar;
        int a = 0;
        int x = 0;
        int y = 0;
        int pixSize = pixHeight * pixHeight;
        int BLACK = 0xff000000;
        int WHITE = 0xFFFFFFFF;
        int pixels[] = new int[pixSize];
        int pixel;
        int row;

        // Each module of the matrix becomes a scalar x scalar block of pixels
        for(y = 0; y < bmHeight; y++) {
            // row indexes the first pixel line of module row y; each of the scalar passes moves it
            // down one 300-pixel line, so module (x, y) fills columns x*scalar to
            // x*scalar+scalar-1 on scalar consecutive lines.
            row = y * pixHeight * scalar;
            for(a = 0; a < scalar; a++, row += pixHeight) {
                for(x = 0; x < bmWidth; x++) {
                    pixel = (bitMatrix.get(x,y)?BLACK:WHITE);
                    for(int b = 0 ; b < scalar; b++) {
                        pixels[row + x * scalar + b] = pixel;
                    }
                }
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(pixHeight, pixHeight, Bitmap.Config.ARGB_8888);
        // Stride equals the bitmap width, matching the row-major layout the loops wrote into
        // pixels.
        bitmap.setPixels(pixels, 0, pixHeight, 0, 0, pixHeight, pixHeight);
        return bitmap;
    }

    /**
     * Maps a station code to a city abbreviation and a station name; an unknown code changes
     * nothing, and a null code throws NullPointerException from the String switch.
     */
    void ColocaOrigen(String origenString){
        switch (origenString){
            case "4PTE": // Terminal 4-PTE
                origen.setText("PUE");
                origen_subTitulo.setText("Terminal 4 PTE");
                break;
            case "WTC": // Bel Air Hotel
                origen.setText("CDMX");
                origen_subTitulo.setText("WTC (Hotel Bel Air)");
                break;
            case "MIYANA": // Miyana
                origen.setText("CDMX");
                origen_subTitulo.setText("Miyana");
                break;
            case "PASDEST": // Paseo Destino
                origen.setText("PUE");
                origen_subTitulo.setText("Paseo Destino");
                break;
            case "PSNDIEGO": // Plaza San Diego
                origen.setText("PUE");
                origen_subTitulo.setText("Plaza San Diego");
                break;
            case "ELANGEL": // El Angel
                origen.setText("CDMX");
                origen_subTitulo.setText("El Angel");
                break;
            case "PANTARA": // Antara
                origen.setText("CDMX");
                origen_subTitulo.setText("Antara");
                break;
            case "STAFE": // Santa Fe
                origen.setText("CDMX");
                origen_subTitulo.setText("Santa Fe");
                break;
        }

    }

    /**
     * Mirrors ColocaOrigen for the destination views, with the same codes and texts.
     */
    void ColocaDestino(String destinoString){
        switch (destinoString){
            case "4PTE": // Terminal 4-PTE
                destino.setText("PUE");
                destino_subTitulo.setText("Terminal 4 PTE");
                break;
            case "WTC": // Bel Air Hotel
                destino.setText("CDMX");
                destino_subTitulo.setText("WTC (Hotel Bel Air)");
                break;
            case "MIYANA": // Miyana
                destino.setText("CDMX");
                destino_subTitulo.setText("Miyana");
                break;
            case "PASDEST": // Paseo Destino
                destino.setText("PUE");
                destino_subTitulo.setText("Paseo Destino");
                break;
            case "PSNDIEGO": // Plaza San Diego
                destino.setText("PUE");
                destino_subTitulo.setText("Plaza San Diego");
                break;
            case "ELANGEL": // El Angel
                destino.setText("CDMX");
                destino_subTitulo.setText("El Angel");
                break;
            case "PANTARA": // Antara
                destino.setText("CDMX");
                destino_subTitulo.setText("Antara");
                break;
            case "STAFE": // Santa Fe
                destino.setText("CDMX");
                destino_subTitulo.setText("Santa Fe");
                break;
        }

    }

    /**
     * Returns weekday and day, then de, then month and year, all in the default locale; when
     * parsing fails both parts stay empty and the result is just " de ".
     */
    String getFecha(String stringFecha) {
        SimpleDateFormat formatoOriginal = new SimpleDateFormat("dd/MM/yyyy");

        String diaEnLetra = "";
        String mesAñoFecha = "";

        try {
            java.util.Date fecha = formatoOriginal.parse(stringFecha);

            diaEnLetra = new SimpleDateFormat("EEEE dd").format(fecha);
            mesAñoFecha = new SimpleDateFormat("MMMM yyyy").format(fecha);

        } catch(ParseException e) {
            Log.d("VerBoletos", "Error al parsear la fecha: " + e.toString());
            e.printStackTrace();
        }

        return diaEnLetra + " de " + mesAñoFecha;
    }
}
