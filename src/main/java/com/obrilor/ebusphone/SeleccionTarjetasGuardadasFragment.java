/*
 * Lets the signed-in user pick one of their saved payment cards and pay for the seats already
 * chosen in the shared Compra, or settle the charge or refund of a ticket exchange. onStart binds
 * the views, reads the trip summary from a per-search preferences file, fills the card list and
 * resumes a seat-hold countdown kept in the same file. Continuar leads to RealizarCompra, which
 * builds one Asiento per seat, wraps them in a VentaRequest and sends it through Retrofit to the
 * sale, promotion or exchange service. The callbacks set exito or errorFatal, and accepting the
 * alert that follows either opens the tickets or releases the held seats.
 */
package com.obrilor.ebusphone;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.analytics.HitBuilders;
import com.obrilor.ebusphone.model.AsientoBuilder;
import com.obrilor.ebusphone.model.Compra;
import com.obrilor.ebusphone.model.PagosBuilder;
import com.obrilor.ebusphone.model.TransaccionBuilder;
import com.obrilor.ebusphone.model.VentaRequestBuilder;
import com.obrilor.ebusphone.service.Asiento;
import com.obrilor.ebusphone.service.BoletosService;
import com.obrilor.ebusphone.service.FoliosBoletos;
import com.obrilor.ebusphone.service.FormaDePago;
import com.obrilor.ebusphone.service.Pagos;
import com.obrilor.ebusphone.service.PromocionesService;
import com.obrilor.ebusphone.service.RespuestaGenerica;
import com.obrilor.ebusphone.service.RespuestaVenta;
import com.obrilor.ebusphone.service.UsuarioDatos;
import com.obrilor.ebusphone.service.VenderService;
import com.obrilor.ebusphone.service.VentaRequest;
import com.obrilor.ebusphone.utils.AlertaAmexDialog;
import com.obrilor.ebusphone.utils.AlertaDialog;
import com.obrilor.ebusphone.utils.AlertaDosBotnesDialog;
import com.obrilor.ebusphone.utils.BoletosFetcher;
import com.obrilor.ebusphone.utils.BoletosFetcherCallback;
import com.obrilor.ebusphone.utils.CCDatePicker;
import com.obrilor.ebusphone.utils.CubrebocasNotificationBroadcast;
import com.obrilor.ebusphone.utils.CustomFontTextView;
import com.obrilor.ebusphone.utils.CustomProgressDialog;
import com.obrilor.ebusphone.utils.ExpandableHeightListView;
import com.obrilor.ebusphone.utils.NotificationBroadcast;
import com.obrilor.ebusphone.utils.TarjetasAdapter;
import com.obrilor.ebusphone.utils.UIUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every dialog this screen opens, and the BoletosFetcher used for recovery, calls back into this
 * one instance, so the purchase state lives in its fields and must last from the request until the
 * alert that follows it.
 */
public class SeleccionTarjetasGuardadasFragment
        extends Fragment
        implements View.OnClickListener, AlertaDialog.AlertaListener, CCDatePicker.CCListener, AlertaDosBotnesDialog.AlertaListener, AlertaAmexDialog.AlertaAmexListener, BoletosFetcherCallback {
    ExpandableHeightListView tarjetas_lista;
    ListView tarjetas_lista2;
    ImageView viaje_fondo;
    TextView origen;
    TextView destino;
    TextView tarifa;
    TextView origen_subTitulo;
    TextView destino_subTitulo;
    List<FormaDePago> tarjetas;
    ImageView continuar;
    LinearLayout agregar_tarjeta;

    int idTarjeta = 0;
    /**
     * Four-digit code typed in the card-code dialog, parsed in onAceptarAmexClick and sent as
     * amexCode in every VentaRequest; it stays 0 when no code was asked for.
     */
    int codigoAmex = 0;

    UsuarioDatos datosUsuario;
    CustomProgressDialog loadingFragment;
    /**
     * Gate for the accept of the two-button dialog; it is cleared before use, so one accept starts
     * at most one purchase.
     */
    boolean canContinuar = false;
    /**
     * Set when a sale, an exchange or a ticket recovery succeeds; onAceptarClick reads it to
     * choose between opening the tickets and releasing seats, and the payment overlay's final tick
     * reads it too.
     */
    boolean exito = false;
    SharedPreferences sharedPref;
    /**
     * Seconds left on the seat hold, written to sharedPref under "count" on every timer tick so
     * that the next screen built on the same preferences file can resume from it.
     */
    public int count = 600;
    /**
     * Keeps a second CountDownTimer from starting when onStart runs again on this same instance.
     */
    private boolean timerStarted = false;
    /**
     * Id of the chosen saved card, or -1 while none is chosen; it is sent to the sale services as
     * the card to charge, and Continuar refuses to go on while it is -1.
     */
    int idTarjetaSeleccionada = -1;

    Compra compra;
    /**
     * True when the chosen card is of the type that needs the extra code dialog; Continuar then
     * shows that dialog instead of buying directly.
     */
    boolean esAmerican = false;
    String correoUsuario = "";
    String telefonoUsuario = "";
    /**
     * Set from the arguments when the user typed a new email or phone during this purchase; after
     * a successful sale, ActualizarDatosUsuario sends those values to the activity.
     */
    boolean actualizarCorreo = false;
    boolean actualizarTelefono = false;
    /**
     * Exchange mode, read from the "cambio" argument: the screen shows a charge or refund amount,
     * and the request carries one replacement seat and goes to cambiarCargo instead of the sale
     * services.
     */
    boolean realizandoCambio = false;
    /**
     * Exchange difference; its sign picks the label in ColocaDatos, and only its absolute value is
     * ever shown.
     */
    float tarifaCambio = 0.0f;
    String nombreCambio = "";
    String edadCambio = "";
    String folioCambio = "";
    String tipoPersonaCambio="";
    String precioBoleto = "";
    TextView totalLabel;

    /**
     * Decides what accepting an error alert does: true releases the held seats through the
     * activity, false keeps them so the user can pick another card and try again.
     */
    boolean errorFatal = false;
    /**
     * Set right before RealizarCompra and cleared in each network callback, so repeated taps on
     * continue or on a dialog's accept do not send a second sale while one is pending.
     */
    boolean operacionEnProceso = false;

    /**
     * Self-reference assigned in SetupTimer and used by the anonymous timer and by BoletosFetcher.
     * SetupTimer runs in onStart, before any purchase can begin, so it is set by the time the
     * fetcher needs it.
     */
    SeleccionTarjetasGuardadasFragment myself;
    ImageView back;
    CustomFontTextView text1;
    TextView pantalla_carga;
    /**
     * True while the payment overlay is visible; the back-key listener installed in onResume
     * swallows the back press in that state.
     */
    boolean showingPantallaPago = false;
    /**
     * Drives the overlay's progress bar; it is cancelled in QuitaPantallaCarga.
     */
    CountDownTimer timerBarraCarga;
    /**
     * Swaps the overlay message at 45, 30 and 15 seconds left and handles the end of the 60-second
     * wait.
     */
    CountDownTimer timerMensajeCarga;
    RelativeLayout rl_pantallaCarga;
    /**
     * Set when the 60-second overlay timer runs out.
     */
    boolean timerFinalizado = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflates the layout; all view lookups happen in onStart, because they go through
        // getView(), which is null until this method has returned a view.
        return inflater.inflate(R.layout.fragment_seleccion_tarjetas_guardadas, container, false);
    }
    @Override
    public void onDestroy() {
        try {
            // countDownTimer stays null when SetupTimer found a stored count of 900 or more, so
            // the cancel is wrapped and the resulting exception ignored; without the cancel, the
            // ticks would keep writing "count" after this fragment is gone.
            countDownTimer.cancel();

        } catch (Exception e) {
        }

        super.onDestroy();
    }
    @Override
    public void onStart() {
        super.onStart();
        // Both the user data and the purchase object come from MainActivity, so the cast ties this
        // fragment to that host activity.
        datosUsuario = ((MainActivity)getActivity()).datosUsuario;


        // The preferences file name carries the activity's randomNumber, so each search has its
        // own file holding the display strings, the passenger gender under "sexo" and the
        // countdown under "count".
        sharedPref =  getActivity().getSharedPreferences("corridaBusqueda"+((MainActivity)getActivity()).randomNumber, Context.MODE_PRIVATE);

        tarjetas_lista               = (ExpandableHeightListView) getView().findViewById(R.id.tarjetas_lista);
        viaje_fondo                = (ImageView) getView().findViewById(R.id.viaje_fondo);
        continuar                  = (ImageView) getView().findViewById(R.id.continuar);
        origen                     = (TextView) getView().findViewById(R.id.origen);
        destino                    = (TextView) getView().findViewById(R.id.destino);
        tarifa                     = (TextView) getView().findViewById(R.id.tarifa);
        origen_subTitulo           = (TextView) getView().findViewById(R.id.origen_subTitulo);
        destino_subTitulo          = (TextView) getView().findViewById(R.id.destino_subTitulo);
        agregar_tarjeta            = (LinearLayout) getView().findViewById(R.id.agregar_tarjeta);
        totalLabel                  =  getView().findViewById(R.id.totalLabel);
        text1                  =  getView().findViewById(R.id.text1);
        pantalla_carga                  =  getView().findViewById(R.id.pantalla_carga);

        back = (ImageView) getView().findViewById(R.id.btn_back);

        agregar_tarjeta.setOnClickListener(this);
        continuar.setOnClickListener(this);

        // compra must be set before ColocaDatos, which reads prices and destinations from it, and
        // SetupTimer must run after sharedPref is opened.
        compra = ((MainActivity)getActivity()).compra;
        ColocaDatos();
        SetupTimer();

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on-screen back arrow simply pops the back stack, unlike the hardware back
                // key handled in onResume, which replaces this screen with a chosen one.
                getFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the continue and add-card views use this listener; any other id falls through
        // without action.
        switch (v.getId()) {
            case R.id.continuar:
                Continuar();
                break;

            case R.id.agregar_tarjeta:
                AgregarTarjeta();
                break;

        }
    }

    /**
     * Fills the trip summary, the total and the exchange fields, then builds the card list and
     * picks the background. The amount put into tarifa from preferences is overwritten by the
     * computed total a few lines later.
     */
    void ColocaDatos() {
        viaje_fondo.setImageResource(R.drawable.destino_terminal4pte);

        // A key absent from the preferences shows as an empty string.
        origen.setText(""+sharedPref.getString("origenShow", ""));
        origen_subTitulo.setText(""+sharedPref.getString("origenSubShow", ""));
        destino.setText(""+sharedPref.getString("detinoShow", ""));
        destino_subTitulo.setText(""+sharedPref.getString("detinoSubShow", ""));
        tarifa.setText(""+sharedPref.getString("tarifa", ""));

        // Calculamos el TOTAL DE TODO
        float calculoTotal = compra.corridaIda.precioFinal;

        // Round trips add the return leg's final price: 350.00 out and 350.00 back show "$700.00".
        if (compra.viajeRedondo)
            calculoTotal += compra.corridaRegreso.precioFinal;

        // A promotion token takes precedence over the computed sum, and the total precomputed with
        // the code is shown instead; Locale.US keeps the decimal separator a period whatever the
        // device locale.
        if(compra.tokenCodigoPromocional != null)
            tarifa.setText("$"+String.format(Locale.US,"%.2f", compra.totalConCodigoPromocional));
        else
            tarifa.setText("$"+String.format(Locale.US,"%.2f", calculoTotal));

        // The bundle comes from the screen that opened this one; without arguments, every contact
        // and exchange field keeps its initial empty or false value.
        Bundle bundle = this.getArguments();
        if(bundle != null){
            correoUsuario = bundle.getString("correo");
            telefonoUsuario = bundle.getString("telefono");
            actualizarCorreo = bundle.getBoolean("actualizarCorreo",false);
            actualizarTelefono = bundle.getBoolean("actualizarTelefono",false);

            realizandoCambio = bundle.getBoolean("cambio",false);
            tarifaCambio = bundle.getFloat("tarifaCambio",0.0f);
            tipoPersonaCambio = bundle.getString("tipoBoletoCambio","");
            folioCambio = bundle.getString("folioPreimpreso","");
            edadCambio = bundle.getString("edad","");
            nombreCambio = bundle.getString("nombre","");
            precioBoleto = bundle.getString("precioBoleto", "");
        }

        // A positive difference is a refund and anything else, zero included, is a charge; either
        // way the absolute value is shown, so -150 gives "CARGO" and "$150.00".
        if(realizandoCambio){
            if(tarifaCambio > 0.00){
                totalLabel.setText("REEMBOLSO");
                tarifa.setText("$"+String.format(Locale.US,"%.2f", (Math.abs(tarifaCambio))));
                text1.setText("A continuación, elige la tarjeta en la cual recibirás el reembolso de tu dinero:");
            }else{
                totalLabel.setText("CARGO");
                tarifa.setText("$"+String.format(Locale.US,"%.2f", (Math.abs(tarifaCambio))));
            }
        }

        IniciaLista();

        // The requested destination, when present, overrides the route's destination code for the
        // background; a code that ColocaFondo does not list leaves the default image set at the
        // top of this method.
        if(compra.destinoSolicitado.isEmpty())
            ColocaFondo(compra.destinoAbreviatura);
        else {
            ColocaFondo(compra.destinoSolicitado);
            Log.d("TARJETAS","Ponemos el fondo del destino solicitado");
        }
    }

    /**
     * Maps a destination code to its background drawable; codes outside the listed ones leave the
     * current image untouched.
     */
    void ColocaFondo(String codigoDestino) {
        switch (codigoDestino) {
            case "PASDEST":
                viaje_fondo.setImageResource(R.drawable.fondo_selecciona_destino);
                break;
            case "ELANGEL":
                viaje_fondo.setImageResource(R.drawable.destino_elangel);
                break;
            case "PANTARA":
                viaje_fondo.setImageResource(R.drawable.destino_antara);
                break;
            case "4PTE":
                viaje_fondo.setImageResource(R.drawable.destino_terminal4pte);
                break;
            case "WTC":
                viaje_fondo.setImageResource(R.drawable.destino_wtc);
                break;
            case "STAFE":
                viaje_fondo.setImageResource(R.drawable.destino_patiosantafe);
                break;
            case "PSNDIEGO":
                viaje_fondo.setImageResource(R.drawable.destino_plazasandiego);
                break;
            case "MIYANA":
                viaje_fondo.setImageResource(R.drawable.destino_miyana);
                break;
        }
    }

    /**
     * Rebuilds the card list from the user's payment methods, dropping the loyalty-program type,
     * and wires row clicks to the selection logic. When nothing remains, no adapter or click
     * listener is set, so idTarjetaSeleccionada stays -1 and Continuar only shows the reminder
     * alert.
     */
    void IniciaLista() {
        tarjetas = new ArrayList<>();
        // The list is created anew on each call, so repeated onStart calls do not duplicate cards.
        for(FormaDePago tarjetaActual : datosUsuario.formasDePago){
            if(!tarjetaActual.tipo.equals("PROGRAMADELEALTAD"))
                tarjetas.add(tarjetaActual);
            else
                Log.d("TARJETAS", "Quitamos la forma de pago de Socio Intimo");
        }
        if(tarjetas.size() != 0) {
            tarjetas_lista.invalidateViews();

            tarjetas_lista.setExpanded(true);
            tarjetas_lista.setAdapter(new TarjetasAdapter(getActivity(),tarjetas,true));
            ColorDrawable separator = new ColorDrawable(getResources().getColor(R.color.colorBlanco));
            tarjetas_lista.setDivider(separator);
            tarjetas_lista.setDividerHeight(15);

            // Each click toggles the selection: tapping the same card again clears the choice,
            // while another card becomes the selection and shows its selected layout, and every
            // other row is reset to the normal layout.
            tarjetas_lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
                    // The height is recomputed after each change because rows switch between their
                    // normal and selected layouts.
                    tarjetas_lista.invalidateViews();
                    UIUtils.setListViewHeightBasedOnItems(tarjetas_lista);


                    ImageView fondo_activo = (ImageView) view.findViewById(R.id.fondo_activo);
                    ImageView cerrar = (ImageView) view.findViewById(R.id.cerrar);
                    RelativeLayout content_tarjeta = (RelativeLayout) view.findViewById(R.id.content_tarjeta);
                    RelativeLayout content_tarjeta_seleccionada = (RelativeLayout) view.findViewById(R.id.content_tarjeta_seleccionada);

                    // Tapping the selected position again clears the selection. idTarjetaSeleccionada
                    // holds a card id, though it is compared here against a list position.
                    if(idTarjetaSeleccionada!=-1 && idTarjetaSeleccionada==position){
                        if(idTarjetaSeleccionada==position) {
                            idTarjetaSeleccionada = -1;
                            esAmerican = false;
                            UIUtils.setListViewHeightBasedOnItems(tarjetas_lista);
                        }
                    } else {
                        // The stored value is the card's own id, not its position, because it is
                        // sent to the services as the card to charge; the card type decides
                        // whether the code dialog will be needed.
                        idTarjetaSeleccionada = tarjetas.get(position).id;
                        UIUtils.setListViewHeightBasedOnItems(tarjetas_lista);
                        content_tarjeta.setVisibility(View.GONE);
                        content_tarjeta_seleccionada.setVisibility(View.VISIBLE);
                        if(tarjetas.get(position).tipo.equals("AMEX"))
                            esAmerican = true;
                        else
                            esAmerican = false;
                    }
                    // Resets every other row; rows scrolled out of view come back from
                    // getViewByPosition as freshly built views.
                    for(int i=0; i < tarjetas.size(); i++) {
                        if(i != position) {
                            RelativeLayout content_tarjeta_cerrar;
                            RelativeLayout content_tarjeta_i;
                            tarjetas_lista.invalidateViews();
                            content_tarjeta_cerrar = (RelativeLayout) getViewByPosition(i, tarjetas_lista).findViewById(R.id.content_tarjeta_seleccionada);
                            content_tarjeta_cerrar.setVisibility(View.GONE);
                            content_tarjeta_i = (RelativeLayout) getViewByPosition(i, tarjetas_lista).findViewById(R.id.content_tarjeta);
                            content_tarjeta_i.setVisibility(View.VISIBLE);
                            UIUtils.setListViewHeightBasedOnItems(tarjetas_lista);
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns the row view for an adapter position. A visible row is taken from the ListView's
     * children by its offset from the first visible position, and any other row is built fresh by
     * the adapter with no recycled view. With the first visible position at 3 and 5 children,
     * positions 3 to 7 are visible, position 5 maps to child 2, and position 9 gets a new view.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Requires a chosen card. A card of the code-dialog type goes through MostrarAlertaAmex and
     * starts the purchase only from onAceptarAmexClick; any other card starts it here behind the
     * operacionEnProceso guard.
     */
    void Continuar() {
        if(idTarjetaSeleccionada == -1) {
            MostrarAlerta(
                    getString(R.string.oops),
                    "No olvides seleccionar la tarjeta con la que vas a comprar",
                    "ALERTA"
            );
        } else {
            if(esAmerican){
                MostrarAlertaAmex();
            }
            else{
                if(!operacionEnProceso) {
                    operacionEnProceso = true;
                    RealizarCompra();
                }
            }
        }
    }

    /**
     * Builds the request from the shared Compra and sends it. Outbound seats are built first, then
     * return seats for a round trip, and in exchange mode all of them are replaced by a single
     * seat. An exchange goes to cambiarCargo behind a modal loading dialog; a normal sale shows
     * the full-screen payment overlay and goes to the promotion or the plain sale service,
     * depending on the promo token.
     */
    void RealizarCompra() {
        ((MainActivity) getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Compra")
                .setAction("El usuario selecciona su método de pago y procede a hacer la compra.")
                .setLabel("El usuario selecciona su método de pago y procede a hacer la compra.")
                .build());
        float costo;
        List<Asiento> asientos = new ArrayList<>();
        String tipoBoleto = "A";
        String tipoViaje = "S";
        float costoTotal = 0;

        // One timestamp taken here is used as the sale time on every seat, so all seats in one
        // request share it.
        Long tsLong = System.currentTimeMillis();
        Log.v("TIEMPO", "tsLong es: " + tsLong.toString());

        // tipoViaje is "S" for a one-way trip and "R" for a round trip, and it is copied into each
        // seat.
        if(compra.viajeRedondo) {
            tipoViaje = "R";
        }

        // If reading the outbound final price throws, a fixed fallback amount is used and the sale
        // continues; costoTotal is the charge for exchanges and the base of the normal total.
        try {
            costoTotal = compra.corridaIda.precioFinal;
        }catch(Exception e){
            Log.d("TARJETAS", "Aquí hay un error pesado: "+e.toString());
            costoTotal = 560;
        }

        // The lists of seat numbers, seat types and passenger data are indexed in parallel, so
        // they must have the same length and order.
        for(int i=0; i<compra.corridaIda.asientosSeleccionados.size(); i++) {
            tipoBoleto = compra.corridaIda.asientosSeleccionadosTipo.get(i);
            // Types "A", "M" and "S" take the run's adult, child and senior prices; any other type
            // yields 0.
            switch(tipoBoleto) {
                // Comparamos el tipo de boleto para determinar su precio y lo seteamos como float
                case "A":
                    costo = compra.corridaIda.precioAdulto;
                    break;

                case "M":
                    costo = compra.corridaIda.precioNino;
                    break;

                case "S":
                    costo = compra.corridaIda.precioINAPAM;
                    break;

                default:
                    costo = 0.0f;
            }
            // With a promotion token, the per-type price is discarded and the promotional price is
            // looked up by seat number, so every selected seat needs an entry there.
            if(compra.tokenCodigoPromocional != null){
                costo = compra.corridaIda.preciosPromocional.get(compra.corridaIda.asientosSeleccionados.get(i)).floatValue();
                Log.d("Promos", "El nuevo precio del boleto con codigo es:"+costo);
            }

            // A failure while building one outbound seat, such as an age string that is not a
            // number, is logged, only that seat is left out of the request, and the loop goes on.
            try {
                Log.d("TARJETAS", "Clave Corrida Ida: "+(compra.corridaIda.claveCorrida)
                + " hacia: "+compra.destinoAbreviatura +" desde: "+compra.origenAbreviatura);
                String destinoCompra = "";
                if(compra.destinoSolicitado.isEmpty())
                    destinoCompra = compra.destinoAbreviatura;
                else
                    destinoCompra = compra.destinoSolicitado;


                // Resolves to the twelve-argument overload whose third parameter is int, since
                // Integer.valueOf returns an Integer; outbound seats are sent with sentidoViaje
                // "I".
                asientos.add(
                        CreadorDeAsientos(
                                compra.corridaIda.claveCorrida,
                                destinoCompra,
                                Integer.valueOf(compra.corridaIda.datosAsientosSeleccionados.get(i).edad),
                                tsLong,
                                (costo),
                                compra.corridaIda.asientosSeleccionados.get(i),
                                compra.corridaIda.datosAsientosSeleccionados.get(i).nombre,
                                compra.corridaIda.origenCorrida,
                                compra.corridaIda.origenSolicitado,
                                "I",
                                tipoViaje,
                                tipoBoleto
                        )
                );
            }catch(Exception e) {
                Log.d("TARJETAS","Crasheó y dice: "+e.toString());
            }
        }

        // The return leg adds its final price to costoTotal and repeats the same per-type and
        // promotional pricing for its own seats.
        if(compra.viajeRedondo) {
            Log.d("TARJETAS","Entra a compra.viajeRedondo");
            costoTotal += compra.corridaRegreso.precioFinal;
            for(int i=0; i<compra.corridaRegreso.asientosSeleccionados.size(); i++) {
                tipoBoleto = compra.corridaRegreso.asientosSeleccionadosTipo.get(i);
                switch(tipoBoleto) {
                    // Comparamos el tipo de boleto para determinar su precio y lo seteamos como float
                    case "A":
                        costo = compra.corridaRegreso.precioAdulto;
                        break;

                    case "M":
                        costo = compra.corridaRegreso.precioNino;
                        break;

                    case "S":
                        costo = compra.corridaRegreso.precioINAPAM;
                        break;

                    default:
                        costo = 0.0f;
                }
                if(compra.tokenCodigoPromocional != null){
                    costo = compra.corridaRegreso.preciosPromocional.get(compra.corridaRegreso.asientosSeleccionados.get(i)).floatValue();
                    Log.d("Promos", "El nuevo precio del boleto con codigo es:"+costo);
                }
                // Origin and destination default to the outbound abbreviations; when the
                // return-leg fields are set, origenCompra takes destinoAbreviaturaRegreso and
                // destinoCompra takes origenAbreviaturaRegreso.
                String origenCompra = compra.origenAbreviatura;
                String destinoCompra = compra.destinoAbreviatura;

                if (compra.origenAbreviaturaRegreso!=null)
                    origenCompra = compra.destinoAbreviaturaRegreso;

                if (compra.destinoAbreviaturaRegreso!=null)
                    destinoCompra = compra.origenAbreviaturaRegreso;

                Log.d("TARJETAS", "Clave Corrida Regreso: "+(compra.corridaRegreso.claveCorrida)
                        + " hacia: "+destinoCompra +" desde: "+origenCompra);


                // Return seats carry sentidoViaje "V" and take origenCompra as their destino
                // argument.
                asientos.add(
                        CreadorDeAsientos(
                                compra.corridaRegreso.claveCorrida,
                                origenCompra,
                                Integer.valueOf(compra.corridaRegreso.datosAsientosSeleccionados.get(i).edad),
                                tsLong,
                                (costo),
                                compra.corridaRegreso.asientosSeleccionados.get(i),
                                compra.corridaRegreso.datosAsientosSeleccionados.get(i).nombre,
                                compra.corridaRegreso.origenCorrida,
                                compra.corridaRegreso.origenSolicitado,
                                "V",
                                tipoViaje,
                                tipoBoleto
                        )
                );
            }
        }

        if(realizandoCambio) {

            // Uses the overload with a separate origin and destination, taking the outbound run's
            // first seat, the age and name passed in the arguments, costoTotal as the amount, and
            // fixed sentidoViaje "I", tipoBoleto "S" and tipoPasajero "A".
            Asiento boletoCambio = CreadorDeAsientos(
                    compra.corridaIda.claveCorrida,
                    compra.corridaIda.origenSolicitado,
                    compra.corridaIda.destinoSolicitado,
                    Integer.valueOf(edadCambio),
                    tsLong,
                    (costoTotal),
                    compra.corridaIda.asientosSeleccionados.get(0),
                    nombreCambio,
                    compra.corridaIda.origenCorrida,
                    "I",
                    "S",
                    "A"
            );

            Log.d("CAMBIO","Datos cambio "+nombreCambio+"   "+compra.corridaIda.origenSolicitado+" "+compra.corridaIda.destinoSolicitado);

            Log.d("CAMBIO","Folio a cambiar "+folioCambio);
            // The seats built above are discarded; an exchange request always carries exactly this
            // one seat.
            asientos.clear();
            asientos.add(boletoCambio);

            // Exchange requests set tipoPago "BBV" and costoTotal as the payment amount; the card
            // to charge is given by the id passed to cambiarCargo.
            VentaRequest venta = new VentaRequestBuilder()
                    .setCliente("APPMOVIL")
                    .setClienteId(0)
                    .setSesionId(0)
                    .setAmexCode(codigoAmex)
                    .setTransaccion(
                            new TransaccionBuilder()
                                    .setNumeroTransaccion(null)
                                    .setFechaViaje(compra.corridaIda.fecha)
                                    .setPagos(Arrays.asList(
                                            new PagosBuilder()
                                                    .setImportePago(costoTotal)
                                                    .setNombreBanco("PayU")
                                                    .setNumAutorizacion("100001")
                                                    .setNumOperacion("10001")
                                                    .setNumReferencia("ABCDE001")
                                                    .setNumTarjeta("************1234")
                                                    .setTipoPago("BBV")
                                                    .createPagos()
                                    ))
                                    .setAsientos(asientos)
                                    .createTransaccion()
                    )
                    .createVentaRequest();

            MostrarLoading("CAMBIANDO...");
            // The folio of the ticket being exchanged and the card id travel as separate call
            // arguments next to the request body.
            new BoletosService().cambiarCargo(venta,folioCambio,(long) idTarjetaSeleccionada).enqueue(new Callback<RespuestaGenerica<RespuestaVenta>>() {
                @Override
                public void onResponse(Call<RespuestaGenerica<RespuestaVenta>> call, Response<RespuestaGenerica<RespuestaVenta>> response) {
                    // Cleared first so that any outcome, the NullPointerException branch included,
                    // lets the user try again.
                    operacionEnProceso = false;
                    DismissLoading();
                    try {
                        if(response.body().exito) {

                            Log.d("Notificaciones","Estos son los datos que tenemos: "+folioCambio);
                            Log.d("Notificaciones","Estos son los datos que tenemos: "+compra.fechaIda);
                            // On success the old ticket's notifications are cancelled; the
                            // notification id stored for its folio in the "boletosAutobus"
                            // preferences is the request code, and it defaults to 0 when no entry
                            // exists.
                            SharedPreferences sharedPref = getActivity().getSharedPreferences("boletosAutobus", Context.MODE_PRIVATE);
                            int idNotificacion = sharedPref.getInt("folio"+Long.parseLong(folioCambio),0);
                            AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                            Intent intentHoraSalida = new Intent(getActivity(),NotificationBroadcast.class);
                            // A PendingIntent only matches the scheduled one when the target
                            // class, the data URI and the request code are all the same, so these
                            // exact "alarmas//" and "cubrebocas//" URIs and idNotificacion are
                            // needed to find it.
                            intentHoraSalida.setData(Uri.parse("alarmas//"+idNotificacion));


                            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                            // SDK levels above M, that is N and later, get FLAG_IMMUTABLE added to
                            // FLAG_UPDATE_CURRENT; Android 12 and later reject a PendingIntent
                            // that has no mutability flag.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                flags |= PendingIntent.FLAG_IMMUTABLE;
                            }
                            PendingIntent pendingIntentHoraSalida= PendingIntent.getBroadcast(getActivity(),idNotificacion,intentHoraSalida,flags);
                            // Both the alarm and the PendingIntent itself are cancelled, and the
                            // same is then done for the second broadcast receiver's intent.
                            alarmManager.cancel(pendingIntentHoraSalida);
                            pendingIntentHoraSalida.cancel();

                            Intent intentCubrebocas = new Intent(getActivity(), CubrebocasNotificationBroadcast.class);
                            intentCubrebocas.setData(Uri.parse("cubrebocas//"+idNotificacion));
                            PendingIntent pendingIntentCubrebocas = PendingIntent.getBroadcast(getActivity(),idNotificacion,intentCubrebocas,flags);
                            alarmManager.cancel(pendingIntentCubrebocas);
                            pendingIntentCubrebocas.cancel();

                            // The new folios replace boletosFinal, and the alert cannot be
                            // cancelled, so the user leaves it through its accept, which opens the
                            // tickets because exito is set.
                            compra.boletosFinal = response.body().valor.foliosBoletos;
                            exito = true;
                            MostrarAlerta(
                                    "Felicidades",
                                    "Tu cambio se realizó de forma correcta. ¡Disfruta tu viaje!",
                                    "EXITO",
                                    "Ver Boleto",
                                    false
                            );
                        } else {
                            // A message containing "DECLINED" or "rechazado" is treated as a card
                            // rejection and keeps the seats held; any other message makes the
                            // accept release them.
                            if(response.body().mensaje.contains("DECLINED") || response.body().mensaje.contains("rechazado")) {
                                errorFatal = false;
                            } else {
                                errorFatal = true;
                            }
                            MostrarAlerta(
                                    getString(R.string.oops),
                                    response.body().mensaje,
                                    "ALERTA"
                            );
                        }
                    }catch (NullPointerException e) {
                        // A null body, which an HTTP error status produces, or any other null
                        // along the way ends here with a generic connection alert, and errorFatal
                        // keeps its previous value.
                        MostrarAlerta(
                                getString(R.string.oops),
                                "Ocurrió un problema, verifica tu conexión",
                                "ALERTA"
                        );
                    }
                }

                @Override
                public void onFailure(Call<RespuestaGenerica<RespuestaVenta>> call, Throwable t) {
                    operacionEnProceso = false;
                    // Closes the dialog opened by MostrarLoading before the alert appears.
                    DismissLoading();
                    MostrarAlerta(
                            getString(R.string.oops),
                            "Ocurrió un problema al cambiar su boleto, intentelo nuevamente más tarde.",
                            "ALERTA"
                    );
                }
            });
        }else {

            // The amount charged is the sum of the final prices, or the precomputed promotional
            // total when a code was applied: with 300 out, 300 back and a promotional total of
            // 480, the payment says 480.
            float totalCompra = costoTotal;
            if(compra.tokenCodigoPromocional != null) {
                totalCompra = compra.totalConCodigoPromocional;
            }

            // A normal sale sends tipoPago null where an exchange sends "BBV"; the card charged is
            // the id given to the service call.
            VentaRequest venta = new VentaRequestBuilder()
                    .setCliente("APPMOVIL")
                    .setClienteId(0)
                    .setSesionId(0)
                    .setAmexCode(codigoAmex)
                    .setTransaccion(
                            new TransaccionBuilder()
                                    .setNumeroTransaccion(null)
                                    .setFechaViaje(compra.corridaIda.fecha)
                                    .setPagos(Arrays.asList(
                                            new PagosBuilder()
                                                    .setImportePago(totalCompra)
                                                    .setNombreBanco("PayU")
                                                    .setNumAutorizacion("100001")
                                                    .setNumOperacion("10001")
                                                    .setNumReferencia("ABCDE001")
                                                    .setNumTarjeta("************1234")
                                                    .setTipoPago(null)
                                                    .createPagos()
                                    ))
                                    .setAsientos(asientos)
                                    .createTransaccion()
                    )
                    .createVentaRequest();
            // For sales the overlay takes the place of the loading dialog and blocks the back key
            // until QuitaPantallaCarga runs.
            PantallaCarga();

            Call<RespuestaGenerica<RespuestaVenta>> apiCall;

            Log.d("Promos","Procedemos a hacer la compra de forma normal");
            // A promotion token routes the sale to the promotions service, which also receives the
            // token; otherwise the plain sale service gets only the card id and the request.
            if(compra.tokenCodigoPromocional != null) {
                Log.d("Promos","Procedemos a hacer la compra con promocióN");
                apiCall = (new PromocionesService()).vender((long) idTarjetaSeleccionada,compra.tokenCodigoPromocional, venta);
            } else {
                Log.d("Promos","Procedemos a hacer la compra de forma normal");
                apiCall = (new VenderService()).vender((long) idTarjetaSeleccionada, venta);
            }
            apiCall.enqueue(new Callback<RespuestaGenerica<RespuestaVenta>>() {
                        @Override
                        public void onResponse(Call<RespuestaGenerica<RespuestaVenta>> call, Response<RespuestaGenerica<RespuestaVenta>> response) {
                            operacionEnProceso = false;
                            // An HTTP error status comes with no body; it is handled as a failed call.
                            if (response.body() == null) {
                                // Routing through onFailure reuses its cleanup: the overlay is
                                // hidden, the analytics event is sent and the generic alert is
                                // shown.
                                onFailure(call, new Exception("HTTP " + response.code()));
                                return;
                            }
                            if (response.body().exito) {
                                exito = true;
                                ((MainActivity) getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("Compra")
                                        .setAction("El usuario compró exitosamente su boleto.")
                                        .setLabel("El usuario compró exitosamente su boleto.")
                                        .build());
                                // The folios are kept in compra, handed to the activity for the
                                // e-commerce module, and stored on the activity as well.
                                compra.boletosFinal = response.body().valor.foliosBoletos;

                                ((MainActivity) getActivity()).EnviarBoletosModuloComercioElectronico(compra.boletosFinal);
                                ((MainActivity) getActivity()).foliosBoletos = response.body().valor.foliosBoletos;
                                Log.d("TARJETAS", "Tras terminar la compra de boletos obtenemos: " + compra.boletosFinal.size() + " boletos");
                                // The overlay is removed before the alert is shown; the alert
                                // cannot be cancelled, so leaving it goes through onAceptarClick
                                // with exito already true.
                                QuitaPantallaCarga();
                                MostrarAlerta(
                                        "Felicidades",
                                        "Tu compra se realizó de forma correcta. ¡Disfruta tu viaje!",
                                        "EXITO",
                                        "Ver Boleto",
                                        false
                                );
                                // Contact data entered during this purchase is saved only after
                                // the sale has succeeded.
                                if (actualizarCorreo || actualizarTelefono) {
                                    ActualizarDatosUsuario();
                                } else {
                                    // El usuario ya tenía correo y tel, no es necesario actualizarlo.
                                    Log.d("TARJETAS", "El usuario ya tenía correo o teléfono, no es necesario actualizar sus datos");
                                }


                            } else {
                                // An error containing "Moved" is not taken as a failure: the
                                // overlay stays up while BoletosFetcher looks the tickets up and
                                // reports through BoletosEncontrados or ErrorAlCargarBoletos.
                                if (response.body().error.contains("Moved")){
                                    BoletosFetcher boletosFetcher = new BoletosFetcher(myself);
                                    boletosFetcher.RecuperaBoletos();
                                }else {
                                    QuitaPantallaCarga();
                                    ((MainActivity) getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("Compra")
                                            .setAction("Ocurrió un error al procesar el pago del usuario.")
                                            .setLabel("Ocurrió un error al procesar el pago del usuario.")
                                            .build());
                                    // Applies the same rejection rule as the exchange path.
                                    if (response.body().mensaje.contains("DECLINED") || response.body().mensaje.contains("rechazado")) {
                                        errorFatal = false;
                                    } else {
                                        errorFatal = true;
                                    }
                                    MostrarAlerta(
                                            getString(R.string.oops),
                                            response.body().mensaje,
                                            "ALERTA"
                                    );

                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<RespuestaGenerica<RespuestaVenta>> call, Throwable t) {
                            // errorFatal is left as it is here, so accepting this alert releases
                            // seats only if an earlier response had set it.
                            operacionEnProceso = false;
                            QuitaPantallaCarga();
                            ((MainActivity) getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Compra")
                                    .setAction("Ocurrió un error al procesar el pago del usuario.")
                                    .setLabel("Ocurrió un error al procesar el pago del usuario.")
                                    .build());
                            MostrarAlerta(
                                    getString(R.string.oops),
                                    "Hubo un problema al procesar su compra",
                                    "ALERTA"
                            );
                        }
                    }
            );
        }
    }

    @Override
    public void ErrorAlCargarBoletos(){
        QuitaPantallaCarga();
        errorFatal=true;
        MostrarAlerta(
                getString(R.string.oops),
                "Ocurrió un error al recuperar la respuesta de tu compra, no olvides revisar la sección de Mis Boletos.",
                "ALERTA"
        );
    }

    @Override
    public void BoletosEncontrados(List<FoliosBoletos> foliosBoletos){
        ((MainActivity) getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Compra")
                .setAction("El usuario compró exitosamente su boleto.")
                .setLabel("El usuario compró exitosamente su boleto.")
                .build());
        compra.boletosFinal = foliosBoletos;

        ((MainActivity) getActivity()).EnviarBoletosModuloComercioElectronico(compra.boletosFinal);
        ((MainActivity) getActivity()).foliosBoletos = foliosBoletos;
        Log.d("TARJETAS","Tras terminar la compra de boletos obtenemos: "+compra.boletosFinal.size()+" boletos");
        QuitaPantallaCarga();
        compra.boletosFinal = foliosBoletos;
        exito = true;
        MostrarAlerta(
                "Felicidades",
                "Tu compra se realizó de forma correcta. ¡Disfruta tu viaje!",
                "EXITO",
                "Ver Boleto",
                false
        );

    }

    /**
     * Sends both values to the activity even when only one changed: each flag picks the value
     * typed in this purchase, otherwise the one already on the user's profile. With only
     * actualizarTelefono set, the profile email goes out together with the new phone.
     */
    void ActualizarDatosUsuario() {
        Log.d("TARJETAS", "Vamos a actualizar los datos del usuario");
        String email = "";
        String phone = "";

        if(actualizarCorreo) {
            // El usuario agregó correo en esta compra, hay que actualizar sus datos.
            email = correoUsuario;
        }
        else {
            email = datosUsuario.email;
        }
        if(actualizarTelefono) {
            // El usuario agregó telefono en esta compra, hay que actualizar sus datos.
            phone= telefonoUsuario;
        }
        else {
            phone = datosUsuario.phone;
        }
        ((MainActivity)getActivity()).ActualizarDatosUsuario(email,phone);
    }

    /**
     * Seat builder that takes the email as a parameter, where the other builders use
     * correoUsuario. Shared fixed fields: company "TTP1", service "G", sale type "N", zero extra
     * charge and an empty gender.
     */
    Asiento CreadorDeAsientos(
            String claveCorrida,
            String destino,
            int edad,
            long fecha,
            float costo,
            int noAsiento,
            String nombre,
            String origenCorrida,
            String origen,
            String sentidoViaje,
            String tipoBoleto,
            String tipoPasajero,
            String email
    ) {
        return new AsientoBuilder()
                .setAutorizadoPor(0)
                .setCaja(null)
                .setClaveCorrida(claveCorrida)
                .setClaveReservacion(null)
                .setClienteId(0)
                .setDestino(destino)
                .setEdad(BigInteger.valueOf(edad))
                .setEmail(email)
                .setEmpresa("TTP1")
                .setFechaHoraVenta(fecha)
                .setFolioPreimpreso(null)
                .setGeneroPasajero("")
                .setImporteBoleto(costo)
                .setImporteCargo(BigDecimal.valueOf(0))
                .setNoAsiento(noAsiento)
                .setNombrePasajero(nombre)
                .setOrigen(origen)
                .setOrigenCorrida(origenCorrida)
                .setReferenciaPago(null)
                .setSentidoViaje(sentidoViaje)
                .setSerieBoleto(null)
                .setServicio(
                        "G"
                )
                .setSucursalClave(null)
                .setTipoBoleto(tipoBoleto)
                .setTipoPago(null)
                .setTipoPasajero(tipoPasajero)
                .setTipoVenta("N")
                .setUsuarioNumero(null)
                .createAsientos();
    }

    /**
     * Same as the previous overload but with correoUsuario as the email; normal sales build their
     * seats with it.
     */
    Asiento CreadorDeAsientos(
            String claveCorrida,
            String destino,
            int edad,
            long fecha,
            float costo,
            int noAsiento,
            String nombre,
            String origenCorrida,
            String origen,
            String sentidoViaje,
            String tipoBoleto,
            String tipoPasajero
    ) {
        return new AsientoBuilder()
                .setAutorizadoPor(0)
                .setCaja(null)
                .setClaveCorrida(claveCorrida)
                .setClaveReservacion(null)
                .setClienteId(0)
                .setDestino(destino)
                .setEdad(BigInteger.valueOf(edad))
                .setEmail(correoUsuario)
                .setEmpresa("TTP1")
                .setFechaHoraVenta(fecha)
                .setFolioPreimpreso(null)
                .setGeneroPasajero("")
                .setImporteBoleto(costo)
                .setImporteCargo(BigDecimal.valueOf(0))
                .setNoAsiento(noAsiento)
                .setNombrePasajero(nombre)
                .setOrigen(origen)
                .setOrigenCorrida(origenCorrida)
                .setReferenciaPago(null)
                .setSentidoViaje(sentidoViaje)
                .setSerieBoleto(null)
                .setServicio(
                        "G"
                )
                .setSucursalClave(null)
                .setTipoBoleto(tipoBoleto)
                .setTipoPago(null)
                .setTipoPasajero(tipoPasajero)
                .setTipoVenta("N")
                .setUsuarioNumero(null)
                .createAsientos();
    }

    /**
     * Opens the add-card screen on the back stack and passes on the exchange details and the
     * contact data entered earlier, so they travel with the purchase.
     */
    void AgregarTarjeta() {
        Log.d("RealizarCompra", "El usuario decidio agregar una tarjeta nueva");
        Bundle args = new Bundle();
        args.putBoolean("cambio",realizandoCambio);
        args.putString("tipoBoleto",tipoPersonaCambio);
        args.putString("folioPreimpreso",folioCambio);
        args.putString("nombre",nombreCambio);
        args.putString("edad",edadCambio);
        args.putFloat("tarifaCambio",tarifaCambio);
        args.putString("precioBoleto",precioBoleto+"");

        // El correo y teléfono escritos en la compra, que se guardan tras la venta si se marcaron.
        args.putString("correo",correoUsuario);
        args.putString("telefono",telefonoUsuario);
        args.putBoolean("actualizarCorreo",actualizarCorreo);
        args.putBoolean("actualizarTelefono",actualizarTelefono);

        ((MainActivity) getActivity()).mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Compra")
                .setAction("El usuario quiere agregar un nuevo método de pago.")
                .setLabel("El usuario quiere agregar un nuevo método de pago.")
                .build());
        Fragment fg = new AgregarTarjetaFragment();
        fg.setArguments(args);
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.main_fragment, fg)
                .addToBackStack(null).commit();
    }

    /**
     * Shows the two-button dialog with this fragment as its target; its accept and cancel arrive
     * in the AlertaDosBotnesDialog handlers below.
     */
    void MostrarAlertaDosBotones(
            String titulo,
            String descripcion,
            String botonTexto
    ) {
        FragmentManager fragmentManager = getFragmentManager();
        AlertaDosBotnesDialog alertaDialogFragment = new AlertaDosBotnesDialog(
                titulo,
                descripcion,
                botonTexto
        );
        alertaDialogFragment.setTargetFragment(this, 0);
        alertaDialogFragment.show(fragmentManager, "Alerta");
    }

    /**
     * Single-button alert. show throws when called after the activity has saved its state, for
     * example when a network callback arrives after the user left, so the exception is logged and
     * no alert appears.
     */
    void MostrarAlerta(
            String titulo,
            String descripcion,
            String botonTexto
    ) {
        FragmentManager fragmentManager = getFragmentManager();
        AlertaDialog alertaDialogFragment = new AlertaDialog(
                titulo,
                descripcion,
                botonTexto
        );
        alertaDialogFragment.setTargetFragment(this, 0);
        try {
            alertaDialogFragment.show(fragmentManager, "Alerta");
        }catch (Exception e) {
            Log.d("TARJETAS","Este es el error que ya se tiene ubicado de mostrar alertas cuando ya no está vivo el fragmento - Seicción Tarjeta Guardada");
        }
    }

    /**
     * Variant with a second button text, using the same guarded show.
     */
    void MostrarAlerta(
            String titulo,
            String descripcion,
            String botonTexto,
            String botonTexto2
    ) {
        FragmentManager fragmentManager = getFragmentManager();
        AlertaDialog alertaDialogFragment = new AlertaDialog(
                titulo,
                descripcion,
                botonTexto,
                botonTexto2
        );
        alertaDialogFragment.setTargetFragment(this, 0);
        try {
            alertaDialogFragment.show(fragmentManager, "Alerta");
        } catch (Exception e) {
            Log.d("TARJETAS","Este es el error que ya se tiene ubicado de mostrar alertas cuando ya no está vivo el fragmento - Seicción Tarjeta Guardada");
        }
    }

    /**
     * Variant that also sets whether the dialog can be cancelled; success alerts pass false so
     * that the user must go through the accept.
     */
    void MostrarAlerta(
            String titulo,
            String descripcion,
            String botonTexto,
            String botonTexto2,
            boolean esCancelable
    ) {
        FragmentManager fragmentManager = getFragmentManager();
        AlertaDialog alertaDialogFragment = new AlertaDialog(
                titulo,
                descripcion,
                botonTexto,
                botonTexto2,
                esCancelable
        );
        alertaDialogFragment.setTargetFragment(this, 0);
        try {
            alertaDialogFragment.show(fragmentManager, "Alerta");
        } catch (Exception e) {
            Log.d("TARJETAS","Este es el error que ya se tiene ubicado de mostrar alertas cuando ya no está vivo el fragmento - Seicción Tarjeta Guardada");
        }
    }

    /**
     * Shows a modal progress dialog and keeps it in loadingFragment so DismissLoading can close
     * it; only the exchange path calls it.
     */
    void MostrarLoading(
            String texto
    ) {
        FragmentManager fragmentManager = getFragmentManager();
        loadingFragment = new CustomProgressDialog(texto);
        loadingFragment.setTargetFragment(this, 0);
        try {
            loadingFragment.show(fragmentManager, "Loading");
        }catch (Exception e){
            Log.d("TARJETAS","Este es el error que ya se tiene ubicado de mostrar alertas cuando ya no está vivo el fragmento - Seicción Tarjeta Guardada");
        }
    }

    /**
     * Needs MostrarLoading to have run first, since loadingFragment is null until then.
     */
    void DismissLoading() {
        loadingFragment.dismiss();
    }

    @Override
    public void onAceptarClick(AlertaDialog dialog,boolean esCancelable) {
        if(exito) {
            // Carga la vista donde muestra los boletos
            Fragment fg = new VerBoletoCompraFragment();
            FragmentManager fm = getFragmentManager();
            Bundle args = new Bundle();
            // Origin and destination come from the texts already on screen, and the origin
            // subtitle from compra.origenCompleto.
            args.putString("origenText"                        , origen.getText().toString());
            args.putString("destinoText"                       , destino.getText().toString());
            args.putString("origen_subTituloText"              , compra.origenCompleto);
            // With a requested destination the subtitle is that destination's description;
            // otherwise it is the subtitle currently shown.
            if(compra.destinoSolicitado.isEmpty()) {
                args.putString("destino_subTituloText"         , destino_subTitulo.getText().toString());
            }
            else  {
                args.putString("destino_subTituloText", compra.descripcionDestinoSolicitado);
            }
            fg.setArguments(args);
            fm.beginTransaction()
                    .replace(R.id.main_fragment, fg)
                    .addToBackStack(null).commit();
        } else {
            // Hubo un problema, hay que liberar los asientos
            if(errorFatal) {
                if(compra.viajeRedondo) {
                    ((MainActivity) getActivity())
                            .LiberarAsientos(
                                    MainActivity.TipoCorridasBorrar.Ambas
                            );
                } else {
                    ((MainActivity) getActivity())
                            .LiberarAsientos(
                                    MainActivity.TipoCorridasBorrar.Ida
                            );
                }

            }
        }
    }

    @Override
    public void onAceptarAmexClick(AlertaAmexDialog dialog) {
        // Only the length is checked before parsing, so "0042" passes and is sent as 42; any other
        // length shows the error alert and leaves codigoAmex as it was.
        String textoCodigo = dialog.textoInput.getText().toString();
        if(textoCodigo.length() == 4){
            codigoAmex = Integer.valueOf(textoCodigo);
            if(!operacionEnProceso) {
                operacionEnProceso = true;
                RealizarCompra();
            }
        }else{
            MostrarAlerta(getString(R.string.oops),"El código debe tener 4 dígitos");
        }
    }

    @Override
    public void onAceptarClick(AlertaDosBotnesDialog dialog,boolean esCancelable) {
        // Starts the purchase only when canContinuar is set; clearing it first means a repeated
        // accept cannot start a second one.
        if(canContinuar){
            canContinuar = false;
            if(!operacionEnProceso){
                operacionEnProceso = true;
                RealizarCompra();
            }
        }

    }

    @Override
    public void onCancelarClick(AlertaDosBotnesDialog dialog,boolean esCancelable) {
        // Cancelling only clears the gate; nothing is sent.
        canContinuar = false;

    }

    @Override
    public void onAceptarClick(CCDatePicker dialog, String fecha) {

    }

    CustomFontTextView textTimer;
    ProgressBar barTimer;
    CountDownTimer countDownTimer;
    /**
     * Resumes the seat-hold countdown from the shared preferences file. The stored value is read
     * and 900 is written in its place; a value of 900 or more starts no timer, while any lower
     * value starts a countdown that overwrites the 900 on its first tick. With no stored value the
     * default of 600 is used.
     */
    void SetupTimer() {
        myself = this;
        textTimer = (CustomFontTextView) getView().findViewById(R.id.textTimer);

        barTimer = (ProgressBar) getView().findViewById(R.id.barTimer);
        // The bar's maximum is 600, so its progress equals the seconds left: 300 fills half of it.
        barTimer.setMax(600);
        tiempo = false;
        count = sharedPref.getInt("count", 600);
        sharedPref.edit().putInt("count", 900).apply();
        if(count < 900) {
            long timer = count;
            barTimer.setProgress((int) timer);
            // Seconds become mm:ss, so 125 shows "02:05".
            textTimer.setText(
                    String.format("%02d", timer/60)
                            + ":" +
                            String.format("%02d", timer%60)
            );

            if(!timerStarted) {
                timerStarted = true;
                startTimer(count);
            }
        }
    }
    private void startTimer(int value) {
        // Ticks every 500 ms and works in whole seconds: 125400 ms left gives 125, shows "02:05"
        // and stores 125. Writing the count on each tick is what lets the next screen resume from
        // it.
        countDownTimer = new CountDownTimer(value*1000, 500) {
            public void onTick(long millisUntilFinished) {
                long timer = millisUntilFinished/1000;
                myself.count = (int)timer;
                barTimer.setProgress((int)timer);
                textTimer.setText(
                        String.format("%02d", timer/60)
                                + ":" +
                                String.format("%02d", timer%60)
                );
                sharedPref.edit().putInt("count", myself.count).apply();
            }

            public void onFinish() {
                // The timeout alert appears only if the last tick left "00:00" on screen; tiempo
                // records the timeout.
                if(textTimer.getText().equals("00:00")){
                    tiempo = true;
                    try {
                        myself.getFragmentManager();


                        try {
                            // isVisible is false once the user has left this screen, so a timer
                            // that finishes later shows nothing.
                            if (myself.isVisible()) {
                                MostrarAlerta(getString(R.string.oops), "¡Se acabó el tiempo!\nPero puedes intentarlo de nuevo.", "ALERTA");
                            }

                        }catch (Exception e) {
                            Log.d("ER", "En ListadoCorridasFragment si se queda corriendo la app crashea, aquí el tema. "+e.toString());
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                        Log.d("ER","El timer seguía corriendo pero ya se había destruido el objeto.");
                    }
                }
            }
        }.start();
    }
    private boolean tiempo;

    @Override
    public void onResume() {
        // Besides the analytics screen view, this handles a timeout that happened while the screen
        // was paused, and it installs the back-key handling.
        super.onResume();

        ((MainActivity)getActivity()).mTracker.setScreenName("Pantalla de Selección de Tarjeta");
        ((MainActivity) getActivity()).mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        ((MainActivity)getActivity()).fragmentActivo = "Pantalla de Selección de Tarjeta";

        // When the countdown has already ended, the timeout alert is shown, and if
        // compra.currentCorrida is "V" the outbound seats are released through the activity.
        if(textTimer.getText().equals("00:00")){
            tiempo = true;
            try {
                myself.getFragmentManager();


                try {
                    if (myself.isVisible()) {
                        MostrarAlerta(getString(R.string.oops), "¡Se acabó el tiempo!\nPero puedes intentarlo de nuevo.");

                    }

                }catch (Exception e) {
                    Log.d("ER", "En ListadoCorridasFragment si se queda corriendo la app crashea, aquí el tema. "+e.toString());
                }

                if(compra.currentCorrida.equals("V"))
                    ((MainActivity)getActivity()).LiberarAsientos(MainActivity.TipoCorridasBorrar.Ida);
            }catch (Exception e) {
                e.printStackTrace();
                Log.d("ER","El timer seguía corriendo pero ya se había destruido el objeto.");
            }
        }

        // The root view must be focusable and focused to receive key events; otherwise the back
        // key never reaches this listener.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                // Reacting only to ACTION_UP handles each press once, instead of on both the down
                // and the up event.
                if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK ) {
                    //Aqui logica para cuando se preciona el boton de atras
                    if (showingPantallaPago) {
                        // No hacer nada
                        return true;
                    } else {
                        Fragment fg = null;
                        FragmentManager fm = null;

                        // Exchange mode goes back to ConfirmacionFragment and a normal purchase to
                        // DatosPasajeroFragment; either one replaces this screen on the back
                        // stack, and returning true consumes the key.
                        if (realizandoCambio){
                            fg =  new ConfirmacionFragment();
                            fm = getFragmentManager();
                            fm.beginTransaction()
                                    .replace(R.id.main_fragment, fg)
                                    .addToBackStack(null).commit();
                        } else {
                            fg = new DatosPasajeroFragment();
                            fm = getFragmentManager();
                            fm.beginTransaction()
                                    .replace(R.id.main_fragment, fg)
                                    .addToBackStack(null).commit();
                        }

                        return true;
                    }
                }
                return false;
            }
        } );
    }

    /**
     * Single-button alert with the "ALERTA" button text and no try around show, so an exception
     * reaches the caller; when called from onResume it lands in the surrounding catch.
     */
    void MostrarAlerta(
            String titulo,
            String descripcion
    ) {
        FragmentManager fragmentManager = getFragmentManager();
        AlertaDialog alertaDialogFragment = new AlertaDialog(
                titulo,
                descripcion,
                "ALERTA"
        );
        alertaDialogFragment.setTargetFragment(this, 0);
        alertaDialogFragment.show(fragmentManager, "Alerta");
    }

    /**
     * Opens the card-code dialog; its accept comes back in onAceptarAmexClick.
     */
    void MostrarAlertaAmex(){
        FragmentManager fragmentManager = getFragmentManager();
        AlertaAmexDialog alertaDialogFragment = new AlertaAmexDialog();
        alertaDialogFragment.setTargetFragment(this, 0);
        alertaDialogFragment.show(fragmentManager, "Alerta");
    }

    /**
     * Shows the full-screen payment overlay and starts two 60-second timers, one for the progress
     * bar and one for the rotating message. It also assigns rl_pantallaCarga, which
     * QuitaPantallaCarga uses, so it must run before that method.
     */
    void PantallaCarga() {
        rl_pantallaCarga = getView().findViewById(R.id.rl_pantallaCarga);
        TextView tx_mensaje = getView().findViewById(R.id.tx_mensaje);
        LottieAnimationView animation_view = getView().findViewById(R.id.animation_view);
        ProgressBar pb_progress = getView().findViewById(R.id.pb_progress);

        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(400);

        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(400);

        rl_pantallaCarga.setVisibility(View.VISIBLE);
        showingPantallaPago = true;
        // Ticks every 100 ms and sets the progress to the milliseconds left divided by 100: 30000
        // ms gives 300, so the value runs from about 600 down toward 0; the bar's maximum is not
        // set here.
        timerBarraCarga = new CountDownTimer(60000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                long value = millisUntilFinished / 100;
                pb_progress.setProgress((int) value);
            }

            public void onFinish() {
            }
        }.start();
        timerMensajeCarga = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // value is the whole seconds left; the log shows the seconds elapsed, 60 - value,
                // so a value of 45 logs 15.
                long value = (millisUntilFinished / 1000);

                Log.d("CountDownTimer","Segundos: " + (60-value));


                // At 45, 30 and 15 seconds left the message fades out, and the listener installed
                // on fadeOut swaps in the next text and fades it back in. The same fadeOut object
                // is reused, so each step replaces the previous listener.
                if(value == 45){
                    Log.e("CountDownTimer","45 animacion ");
                    tx_mensaje.startAnimation(fadeOut);
                    fadeOut.setAnimationListener
                            (new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    Log.e("CountDownTimer","45 animacion finalizo");
                                    tx_mensaje.startAnimation(fadeIn);
                                    tx_mensaje.setText(R.string.pagando_2);
                                }
                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                }else if(value == 30){
                    Log.e("CountDownTimer","30 animacion ");
                    tx_mensaje.startAnimation(fadeOut);
                    fadeOut.setAnimationListener
                            (new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    Log.e("CountDownTimer","30 animacion finalizo");
                                    tx_mensaje.startAnimation(fadeIn);
                                    tx_mensaje.setText(R.string.pagando_3);
                                }
                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                }else if(value == 15){
                    Log.e("CountDownTimer","15 animacion");
                    tx_mensaje.startAnimation(fadeOut);
                    fadeOut.setAnimationListener
                            (new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    Log.e("CountDownTimer","15 animacion finalizo");
                                    tx_mensaje.startAnimation(fadeIn);
                                    tx_mensaje.setText(R.string.pagando_4);
                                }
                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                }
            }

            // If the full minute passes without QuitaPantallaCarga, a success already recorded is
            // shown now; otherwise a final waiting message replaces the text and the overlay stays
            // up, still blocking the back key.
            public void onFinish() {
                Log.e("CountDownTimer","onFinish");
                timerFinalizado = true;
                if (exito){
                    QuitaPantallaCarga();
                    MostrarAlerta(
                            "Felicidades",
                            "Tu compra se realizó de forma correcta. ¡Disfruta tu viaje!",
                            "EXITO",
                            "Ver Boleto",
                            false
                    );
                }else{
                    tx_mensaje.setText(R.string.pagando_5);
                }

            }
        }.start();
    }

    void QuitaPantallaCarga(){
        // Cancelling keeps the message timer's onFinish from showing a second success alert after
        // the overlay is gone; the guard ignores timers that were never created.
        try {
            timerBarraCarga.cancel();
            timerMensajeCarga.cancel();
        }catch (Exception e){

        }
        rl_pantallaCarga.setVisibility(View.GONE);
        showingPantallaPago = false;
    }

    /**
     * Overload used for the exchange seat: it takes origin and destination separately and fills
     * the passenger gender from the "sexo" entry of the search preferences.
     */
    Asiento CreadorDeAsientos(
            String claveCorrida,
            String origenSeleccionado,
            String destino,
            int edad,
            long fecha,
            float costo,
            int noAsiento,
            String nombre,
            String origenCorrida,
            String sentidoViaje,
            String tipoBoleto,
            String tipoPasajero
    ) {
        return new AsientoBuilder()
                .setAutorizadoPor(0)
                .setCaja(null)
                .setClaveCorrida(claveCorrida)
                .setClaveReservacion(null)
                .setClienteId(0)
                .setDestino(destino)
                .setEdad(BigInteger.valueOf(edad))
                .setEmail(correoUsuario)
                .setEmpresa("TTP1")
                .setFechaHoraVenta(fecha)
                .setFolioPreimpreso(null)
                .setGeneroPasajero(sharedPref.getString("sexo",""))
                .setImporteBoleto(costo)
                .setImporteCargo(BigDecimal.valueOf(0))
                .setNoAsiento(noAsiento)
                .setNombrePasajero(nombre)
                .setOrigen(origenSeleccionado)
                .setOrigenCorrida(origenCorrida)
                .setReferenciaPago(null)
                .setSentidoViaje(sentidoViaje)
                .setSerieBoleto(null)
                .setServicio(
                        "G"
                )
                .setSucursalClave(null)
                .setTipoBoleto(tipoBoleto)
                .setTipoPago(null)
                .setTipoPasajero(tipoPasajero)
                .setTipoVenta("N")
                .setUsuarioNumero(null)
                .createAsientos();
    }
}
