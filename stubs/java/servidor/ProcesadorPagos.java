// Sustituto (stand-in) del procesador de pagos que cobra las tarjetas detrás del backend REST de
// ebusphone, que no se puede alcanzar: NO es el servicio de cobro real.
package servidor;

import java.util.ArrayList;
import java.util.List;

/**
 * Cobra las tarjetas guardadas. Por omisión NO paga: todo cargo sale rechazado, y la venta termina
 * en el camino de "pago rechazado" de la app. Sólo una prueba, llamando a {@link #pagar(boolean)},
 * lo hace pagar; ningún arranque, ajuste, archivo de datos ni variable de entorno lo cambia.
 * Los pagos con puntos del programa de lealtad no pasan por aquí.
 */
public final class ProcesadorPagos {

    private static volatile boolean paga = false;
    private static final List<String> cargos = new ArrayList<>();

    private ProcesadorPagos() {
    }

    /** Para pruebas: true hace que los cargos siguientes se paguen; false, que se rechacen. */
    public static void pagar(boolean pagar) {
        paga = pagar;
    }

    /** Cargos pagados hasta ahora, como "tipo last4 importe" (para que una prueba los revise). */
    public static synchronized List<String> cargosPagados() {
        return new ArrayList<>(cargos);
    }

    /** Intenta cobrar el importe a la tarjeta; true si quedó pagado. */
    static synchronized boolean cobrar(String tipo, String last4, double importe) {
        if (!paga) {
            return false;
        }
        cargos.add(tipo + " " + last4 + " " + String.format(java.util.Locale.ROOT, "%.2f", importe));
        return true;
    }
}
