// Sustituto (stand-in) del backend REST de ebusphone, que no se puede alcanzar: NO es el servidor
// real. Carga los archivos de datos de stubs/datos (horario, promociones, socios del programa de
// lealtad y encuestas) desde el class path, bajo /stubs/.
package servidor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Datos fijos del servidor sustituto, leídos una vez al iniciar. */
final class Datos {

    /** Una parada (terminal) del horario. */
    static final class Parada {
        String clave;
        String nombre;
        String ciudad;
    }

    /** Una ruta diaria: sale de origen a destino a cada hora de salidas, todos los días. */
    static final class Ruta {
        String origen;
        String destino;
        int duracionMinutos;
        int capacidad;
        int asientosInapam;
        final Map<String, Double> tarifas = new LinkedHashMap<>();
        final List<String> salidas = new ArrayList<>();

        double tarifa(String tipoPasajero) {
            Double t = tarifas.get(tipoPasajero);
            return t != null ? t : tarifas.getOrDefault("A", 0.0);
        }
    }

    static final class Promocion {
        String codigo;
        int descuento;
        String descripcion;
    }

    /** Un socio del programa de lealtad; saldo y puntos cambian en memoria. */
    static final class Socio {
        String id;
        String programaDeLealtadId;
        String clienteIdLms;
        String nombre;
        String apaterno;
        String amaterno;
        String emailPL;
        String telefonoPL;
        String celular;
        int saldo;
        int puntosAcumulados;
        int puntosRedimidos;
    }

    String zonaHoraria;
    int minutosApartado;
    final Map<String, Parada> paradas = new LinkedHashMap<>();
    final List<Ruta> rutas = new ArrayList<>();
    final Map<String, Promocion> promociones = new LinkedHashMap<>();
    int puntosPorBoleto;
    int puntosPorPesoDiferencia;
    final List<Socio> socios = new ArrayList<>();
    /** Encuestas tal como vienen del archivo (ya con las llaves que espera la app). */
    final List<JsonNode> encuestas = new ArrayList<>();

    static Datos cargar(ObjectMapper json) {
        Datos d = new Datos();
        JsonNode h = leer(json, "horarios.json");
        d.zonaHoraria = h.path("zonaHoraria").asText("GMT-06:00");
        d.minutosApartado = h.path("minutosApartado").asInt(12);
        for (JsonNode p : h.path("paradas")) {
            Parada parada = new Parada();
            parada.clave = p.path("clave").asText();
            parada.nombre = p.path("nombre").asText();
            parada.ciudad = p.path("ciudad").asText();
            d.paradas.put(parada.clave, parada);
        }
        for (JsonNode r : h.path("rutas")) {
            Ruta ruta = new Ruta();
            ruta.origen = r.path("origen").asText();
            ruta.destino = r.path("destino").asText();
            ruta.duracionMinutos = r.path("duracionMinutos").asInt();
            ruta.capacidad = Math.min(32, r.path("capacidad").asInt(32));
            ruta.asientosInapam = r.path("asientosInapam").asInt();
            r.path("tarifas").fields().forEachRemaining(e -> ruta.tarifas.put(e.getKey(), e.getValue().asDouble()));
            r.path("salidas").forEach(s -> ruta.salidas.add(s.asText()));
            d.rutas.add(ruta);
        }

        for (JsonNode p : leer(json, "promociones.json").path("codigos")) {
            Promocion promo = new Promocion();
            promo.codigo = p.path("codigo").asText();
            promo.descuento = p.path("descuento").asInt();
            promo.descripcion = p.path("descripcion").asText();
            d.promociones.put(promo.codigo.toUpperCase(), promo);
        }

        JsonNode l = leer(json, "lealtad.json");
        d.puntosPorBoleto = l.path("puntosPorBoleto").asInt(310);
        d.puntosPorPesoDiferencia = l.path("puntosPorPesoDiferencia").asInt(1);
        for (JsonNode s : l.path("socios")) {
            Socio socio = new Socio();
            socio.id = s.path("id").asText();
            socio.programaDeLealtadId = s.path("programaDeLealtadId").asText();
            socio.clienteIdLms = s.path("clienteIdLms").asText();
            socio.nombre = s.path("nombre").asText();
            socio.apaterno = s.path("apaterno").asText();
            socio.amaterno = s.path("amaterno").asText();
            socio.emailPL = s.path("emailPL").asText();
            socio.telefonoPL = s.path("telefonoPL").asText();
            socio.celular = s.path("celular").asText();
            socio.saldo = s.path("saldo").asInt();
            socio.puntosAcumulados = s.path("puntosAcumulados").asInt();
            socio.puntosRedimidos = s.path("puntosRedimidos").asInt();
            d.socios.add(socio);
        }

        leer(json, "encuestas.json").path("encuestas").forEach(d.encuestas::add);
        return d;
    }

    private static JsonNode leer(ObjectMapper json, String archivo) {
        try (InputStream in = Datos.class.getResourceAsStream("/stubs/" + archivo)) {
            if (in == null) {
                throw new IllegalStateException("No está en el class path: /stubs/" + archivo);
            }
            return json.readTree(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
