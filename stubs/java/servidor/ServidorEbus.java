// Sustituto (stand-in) del backend REST de ebusphone (https://api.busline.example), que no se puede
// alcanzar: NO es el servidor real. Sigue el contrato leído del código de la app
// (shared/notes/api.md) y guarda todo su estado en memoria.
package servidor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Servidor sustituto del backend de ebusphone, con el HttpServer del JDK y Jackson, sólo en
 * 127.0.0.1. La app se apunta a él con la propiedad de sistema {@code ebus.api.url}
 * (por ejemplo {@code http://127.0.0.1:PUERTO}).
 *
 * <p>API Java:
 * <ul>
 * <li>{@link #iniciar(int)} arranca uno (0 = cualquier puerto libre); {@link #puerto()},
 * {@link #detener()}; {@link #main(String[])} arranca uno en el puerto del argumento o 8080 y
 * se queda esperando.</li>
 * <li>{@link #mensajesPara(String)}: gancho de entrega push para el sustituto de Firebase del lado
 * de la app. Devuelve y vacía los mensajes encolados para un token de dispositivo registrado con
 * POST /push/register. Cada mensaje es un mapa con "title" y "body" (la notificación) y
 * "data.title" y "data.body" (el payload de datos). Se encola uno cada vez que el servidor crea
 * una notificación para el usuario al que está ligado el dispositivo (una venta, un cambio, un
 * viaje que ya salió y no está calificado).</li>
 * <li>{@link #avanzarReloj(Duration)}: adelanta el reloj de este servidor (vencimiento de
 * apartados, corridas que ya salieron, viajes por calificar).</li>
 * <li>{@link #correosPara(String)}: correos que el servidor "envió" a una dirección (alta,
 * contraseña nueva), pues aquí no hay correo de verdad.</li>
 * <li>El cobro con tarjeta lo hace {@link ProcesadorPagos}, que rechaza todo salvo que una prueba
 * llame a {@code ProcesadorPagos.pagar(true)}.</li>
 * </ul>
 *
 * <p>Errores de negocio: HTTP 200 con {@code exito:false}; 401 sólo para un Bearer ausente o
 * desconocido; 400 sólo en /oauth/token con credenciales malas.
 */
public final class ServidorEbus {

    static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom AZAR = new SecureRandom();
    private static final String VERSION_APP = "3.9.22(78)";

    /** Mensajes push por token de dispositivo, comunes a todas las instancias. */
    private static final Map<String, Deque<Map<String, String>>> BUZONES = new ConcurrentHashMap<>();
    /** El último servidor arrancado, para las pruebas que usan su reloj. */
    private static volatile ServidorEbus ultimo;

    private final HttpServer http;
    private final ExecutorService hilos;
    private final ScheduledExecutorService revisor;
    private final Datos datos;
    private final TimeZone zona;
    private final List<Ruta> rutasHttp = new ArrayList<>();
    private volatile long desfaseReloj = 0;

    // ---- Estado en memoria (todo se toca bajo synchronized(this)) ----
    private final Map<Integer, Usuario> usuarios = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, Integer> dispositivos = new LinkedHashMap<>();
    private final Map<String, List<String>> correos = new HashMap<>();
    private final Map<String, Corrida> corridas = new HashMap<>();
    private final Map<Long, Boleto> boletos = new LinkedHashMap<>();
    private final Map<String, Cotizacion> cotizaciones = new HashMap<>();
    private final List<Notificacion> notificaciones = new ArrayList<>();
    private final Map<Integer, List<Integer>> encuestasContestadas = new HashMap<>();
    private final Map<Integer, JsonNode> respuestasEncuestas = new LinkedHashMap<>();
    private final Map<Integer, Integer> encuestasAbiertas = new HashMap<>();
    private int siguienteUsuario = 1;
    private long siguienteFolio = 10000001L;
    private long siguienteTransaccion = 500001L;
    private int siguienteNotificacion = 1;
    private int siguienteTarjeta = 1001;

    // ======================= Arranque =======================

    private ServidorEbus(int puerto) throws IOException {
        datos = Datos.cargar(JSON);
        zona = TimeZone.getTimeZone(datos.zonaHoraria);
        registrarRutas();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        hilos = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "servidor-ebus");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(hilos);
        http.createContext("/", this::atender);
        revisor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "servidor-ebus-eventos");
            t.setDaemon(true);
            return t;
        });
    }

    /** Arranca un servidor en 127.0.0.1:puerto (0 = cualquier puerto libre). */
    public static ServidorEbus iniciar(int puerto) throws IOException {
        ServidorEbus s = new ServidorEbus(puerto);
        s.http.start();
        s.revisor.scheduleWithFixedDelay(s::revisarEventos, 30, 30, TimeUnit.SECONDS);
        ultimo = s;
        return s;
    }

    /** El último servidor que arrancó {@link #iniciar(int)} en este proceso. */
    public static ServidorEbus actual() {
        return ultimo;
    }

    public int puerto() {
        return http.getAddress().getPort();
    }

    public void detener() {
        revisor.shutdownNow();
        http.stop(0);
        hilos.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ServidorEbus s = iniciar(puerto);
        System.out.println("Servidor sustituto de ebusphone en http://127.0.0.1:" + s.puerto());
        Thread.currentThread().join();
    }

    /** Gancho push: devuelve y vacía los mensajes encolados para ese token de dispositivo. */
    public static List<Map<String, String>> mensajesPara(String tokenDispositivo) {
        List<Map<String, String>> salida = new ArrayList<>();
        Deque<Map<String, String>> buzon = BUZONES.get(tokenDispositivo);
        if (buzon != null) {
            synchronized (buzon) {
                salida.addAll(buzon);
                buzon.clear();
            }
        }
        return salida;
    }

    /** Adelanta el reloj de este servidor y procesa lo que eso dispare. */
    public void avanzarReloj(Duration cuanto) {
        desfaseReloj += cuanto.toMillis();
        revisarEventos();
    }

    /** Correos "enviados" a esa dirección (el más reciente al final). */
    public synchronized List<String> correosPara(String email) {
        return new ArrayList<>(correos.getOrDefault(minusculas(email), List.of()));
    }

    long ahora() {
        return System.currentTimeMillis() + desfaseReloj;
    }

    // ======================= Modelo =======================

    static final class Usuario {
        int id;
        String email = "";
        String password;
        String fullName;
        String phone;
        String birthday;
        String postalCode;
        String occupation;
        String gender;
        String specialAttention;
        String specialAttentionNotes;
        boolean redSocial;
        String redSocialNombre;
        String fbToken;
        String googleToken;
        Long twitterId;
        String twitterToken;
        final List<Tarjeta> tarjetas = new ArrayList<>();
        Datos.Socio socio;
    }

    static final class Tarjeta {
        int id;
        String tipo;
        String titulo;
        String last4;
        String nombre;
        String expira;
    }

    static final String LIBRE = "LIBRE";
    static final String APARTADO = "APARTADO";
    static final String VENDIDO = "VENDIDO";

    static final class Asiento {
        int numero;
        String estado = LIBRE;
        int usuarioId;
        long vence;
        String tipo;
    }

    /** Una corrida concreta (ruta + día + hora de salida) con su mapa de asientos. */
    static final class Corrida {
        String clave;
        Datos.Ruta ruta;
        long salida;
        long llegada;
        Asiento[] asientos;

        int libres() {
            int n = 0;
            for (Asiento a : asientos) {
                if (LIBRE.equals(a.estado)) {
                    n++;
                }
            }
            return n;
        }

        /** Lugares INAPAM que quedan: los de la ruta menos los apartados o vendidos como INAPAM. */
        int inapamLibres() {
            int n = ruta.asientosInapam;
            for (Asiento a : asientos) {
                if (!LIBRE.equals(a.estado) && "S".equals(a.tipo)) {
                    n--;
                }
            }
            return Math.max(0, n);
        }

        String mapaTexto() {
            StringBuilder sb = new StringBuilder();
            for (Asiento a : asientos) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(LIBRE.equals(a.estado) ? "1-N" : VENDIDO.equals(a.estado) ? "0-O" : "0-S");
            }
            return sb.toString();
        }
    }

    static final String ACTIVO = "ACTIVO";
    static final String CANCELADO = "CANCELADO";
    static final String REEMPLAZADO = "REEMPLAZADO";

    static final class Boleto {
        long folio;
        int usuarioId;
        Corrida corrida;
        int noAsiento;
        String tipoPasajero;
        String nombrePasajero;
        String edad;
        String sentidoViaje;
        String tipoBoleto;
        double total;
        int puntos;
        String formaPago;
        String autorizacion;
        long transaccion;
        String numeroTransaccion;
        int conteo;
        boolean promo;
        boolean cambiado;
        String estado = ACTIVO;
        Integer calificacion;
        boolean avisoCalificacion;
    }

    /** Un código promocional cotizado: el token que la app manda al vender. */
    static final class Cotizacion {
        int usuarioId;
        Datos.Promocion promocion;
    }

    static final class Notificacion {
        int id;
        int usuarioId;
        String titulo;
        String mensaje;
        String referencia;
        String tipo;
        long fecha;
        boolean leida;
    }

    /** Error de negocio: se responde HTTP 200 con exito:false. */
    static final class Fallo extends RuntimeException {
        Fallo(String mensaje) {
            super(mensaje);
        }
    }

    /** Respuesta con un código HTTP distinto de 200. */
    static final class Respuesta {
        final int estado;
        final Object cuerpo;

        Respuesta(int estado, Object cuerpo) {
            this.estado = estado;
            this.cuerpo = cuerpo;
        }
    }

    // ======================= HTTP =======================

    interface Manejador {
        Object atender(Peticion p) throws Exception;
    }

    private static final class Ruta {
        final String metodo;
        final Pattern patron;
        final boolean conToken;
        final Manejador manejador;

        Ruta(String metodo, String patron, boolean conToken, Manejador manejador) {
            this.metodo = metodo;
            this.patron = Pattern.compile(patron);
            this.conToken = conToken;
            this.manejador = manejador;
        }
    }

    static final class Peticion {
        String metodo;
        String ruta;
        Matcher partes;
        Map<String, String> query = new HashMap<>();
        Map<String, String> form = new HashMap<>();
        JsonNode json = JsonNodeFactory.instance.objectNode();
        String autorizacion;
        Usuario usuario;

        String parte(int i) {
            return partes.group(i);
        }

        String campo(String nombre) {
            String v = form.get(nombre);
            return v != null ? v : query.get(nombre);
        }
    }

    private void ruta(String metodo, String patron, boolean conToken, Manejador m) {
        rutasHttp.add(new Ruta(metodo, patron, conToken, m));
    }

    private void atender(HttpExchange ex) throws IOException {
        Respuesta r;
        try {
            r = despachar(ex);
        } catch (Exception e) {
            e.printStackTrace();
            r = new Respuesta(500, mapa("exito", false, "error", "Error interno", "mensaje", "Error interno"));
        }
        byte[] cuerpo = JSON.writeValueAsBytes(r.cuerpo);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(r.estado, cuerpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(cuerpo);
        }
    }

    private Respuesta despachar(HttpExchange ex) throws Exception {
        Peticion p = new Peticion();
        p.metodo = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        p.ruta = ex.getRequestURI().getRawPath();
        p.query = decodificar(ex.getRequestURI().getRawQuery());
        p.autorizacion = ex.getRequestHeaders().getFirst("Authorization");
        byte[] crudo;
        try (InputStream in = ex.getRequestBody()) {
            crudo = in.readAllBytes();
        }
        String tipo = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase(Locale.ROOT);
        String texto = new String(crudo, StandardCharsets.UTF_8).trim();
        if (!texto.isEmpty()) {
            if (tipo.contains("json") || texto.startsWith("{") || texto.startsWith("[")) {
                p.json = JSON.readTree(texto);
            } else {
                p.form = decodificar(texto);
            }
        }

        boolean rutaConocida = false;
        for (Ruta r : rutasHttp) {
            Matcher m = r.patron.matcher(p.ruta);
            if (!m.matches()) {
                continue;
            }
            rutaConocida = true;
            if (!r.metodo.equals(p.metodo)) {
                continue;
            }
            p.partes = m;
            synchronized (this) {
                revisarEventosBloqueado();
                if (r.conToken) {
                    p.usuario = usuarioDelToken(p.autorizacion);
                    if (p.usuario == null) {
                        return new Respuesta(401, mapa("error", "invalid_token",
                                "error_description", "Token inválido o vencido"));
                    }
                } else {
                    p.usuario = usuarioDelToken(p.autorizacion);
                }
                try {
                    Object cuerpo = r.manejador.atender(p);
                    return cuerpo instanceof Respuesta ? (Respuesta) cuerpo : new Respuesta(200, cuerpo);
                } catch (Fallo f) {
                    return new Respuesta(200, fallo(f.getMessage()));
                }
            }
        }
        return rutaConocida
                ? new Respuesta(405, mapa("exito", false, "error", "Método no permitido", "mensaje", "Método no permitido"))
                : new Respuesta(404, mapa("exito", false, "error", "No encontrado", "mensaje", "No encontrado"));
    }

    private static Map<String, String> decodificar(String crudo) {
        Map<String, String> m = new HashMap<>();
        if (crudo == null || crudo.isEmpty()) {
            return m;
        }
        for (String par : crudo.split("&")) {
            int i = par.indexOf('=');
            String k = i < 0 ? par : par.substring(0, i);
            String v = i < 0 ? "" : par.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    // ======================= Respuestas =======================

    static Map<String, Object> mapa(Object... llavesYValores) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < llavesYValores.length; i += 2) {
            m.put((String) llavesYValores[i], llavesYValores[i + 1]);
        }
        return m;
    }

    /** Sobre RespuestaGenerica con éxito. */
    static Map<String, Object> exito(Object valor, String mensaje) {
        return mapa("exito", true, "error", null, "mensaje", mensaje, "errorCode", null, "valor", valor);
    }

    /** Sobre RespuestaGenerica de error de negocio: error y mensaje nunca nulos. */
    static Map<String, Object> fallo(String mensaje) {
        return mapa("exito", false, "error", mensaje, "mensaje", mensaje, "errorCode", "ERROR", "valor", null);
    }

    // ======================= Rutas =======================

    private void registrarRutas() {
        // 1) Cuentas
        ruta("POST", "/oauth/token", false, this::token);
        ruta("POST", "/oauth/token/revoke", true, this::revocar);
        ruta("GET", "/v2/me", true, p -> exito(usuarioJson(p.usuario), ""));
        ruta("POST", "/signup", false, this::registrar);
        ruta("POST", "/user/resetPassword", false, this::restablecerContrasena);
        ruta("PUT", "/user/(\\d+)", true, this::actualizarDatos);
        ruta("PUT", "/user/(\\d+)/password", true, this::cambiarContrasena);
        ruta("POST", "/auth/fb", false, this::entrarFacebook);
        ruta("POST", "/auth/google", false, this::entrarGoogle);
        ruta("POST", "/auth/twitter/(\\d+)", false, this::entrarTwitterId);
        ruta("POST", "/auth/twitter", false, this::entrarTwitterToken);
        ruta("POST", "/signup/fb", false, this::registrarFacebook);
        ruta("POST", "/signup/google", false, this::registrarGoogle);
        ruta("POST", "/signup/twitter/(\\d+)", false, this::registrarTwitter);
        ruta("GET", "/hora", false, p -> ahora());
        // 2) Corridas y asientos
        ruta("GET", "/er/destinos", true, this::destinos);
        ruta("GET", "/er/corridas", true, this::buscarCorridas);
        ruta("GET", "/er/corridas-desde", true, this::corridasDesde);
        ruta("GET", "/er/asientosDisponibles", true, this::asientosDisponibles);
        ruta("POST", "/er/bloquearAsientos", true, this::bloquearAsientos);
        ruta("POST", "/er/liberarAsientos", true, this::liberarAsientos);
        // 3) Pago
        ruta("POST", "/formaDePago", true, this::agregarTarjeta);
        ruta("DELETE", "/formaDePago/(-?\\d+)", true, this::borrarTarjeta);
        ruta("POST", "/v2/er/vender/(-?\\d+)", true, p -> vender(p, null));
        ruta("POST", "/v2/er/promocion/vender/(-?\\d+)", true, p -> vender(p, p.query.get("tokenCodigoPromocional")));
        ruta("POST", "/v2/er/promocion/cotizar/?", true, this::cotizar);
        // 4) Boletos
        ruta("GET", "/v7/boletos", true, this::misBoletos);
        ruta("POST", "/er/cancelar", true, this::cancelar);
        ruta("POST", "/er/cambiar/([^/]+)", true, this::cambiarSinCargo);
        ruta("POST", "/v2/er/cambiar/([^/]+)/(-?\\d+)", true, this::cambiarConCargo);
        ruta("POST", "/calificaciones/enviar/([^/]+)", true, this::calificar);
        // 5) Push y encuestas
        ruta("POST", "/push/register", false, this::registrarDispositivo);
        ruta("DELETE", "/push/unregister", false, this::quitarDispositivo);
        ruta("GET", "/push/sent-messages", true, this::listaNotificaciones);
        ruta("POST", "/push/open", true, this::abrirNotificacion);
        ruta("POST", "/push/delete", true, this::borrarNotificacion);
        ruta("GET", "/encuestas", true, this::encuestas);
        ruta("GET", "/encuestas/(\\d+)", true, this::encuesta);
        ruta("POST", "/encuestas/(\\d+)", true, this::responderEncuesta);
        // 6) Programa de lealtad
        ruta("POST", "/programa-de-lealtad/vincular", true, this::vincular);
        ruta("POST", "/programa-de-lealtad/desvincular", true, this::desvincular);
        ruta("POST", "/programa-de-lealtad/consultar-cliente", true, this::consultarSocio);
    }

    // ======================= 1) Cuentas =======================

    private Usuario usuarioDelToken(String autorizacion) {
        if (autorizacion == null || !autorizacion.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        Integer id = tokens.get(autorizacion.substring(7).trim());
        return id == null ? null : usuarios.get(id);
    }

    private Usuario porEmail(String email) {
        String e = minusculas(email);
        if (e.isEmpty()) {
            return null;
        }
        for (Usuario u : usuarios.values()) {
            if (u.email.equalsIgnoreCase(e)) {
                return u;
            }
        }
        return null;
    }

    private Usuario nuevoUsuario() {
        Usuario u = new Usuario();
        u.id = siguienteUsuario++;
        usuarios.put(u.id, u);
        return u;
    }

    private Map<String, Object> emitirToken(Usuario u) {
        // Tokens issued here never lapse, since nothing reads expires_in. token() also refuses the
        // OAuth refresh_token grant, so the refresh token returned cannot be used.
        String token = aleatorio(32);
        tokens.put(token, u.id);
        return mapa("access_token", token, "token_type", "bearer", "refresh_token", aleatorio(32),
                "expires_in", 43199, "scope", "user");
    }

    private Object token(Peticion p) {
        if (!clienteValido(p)) {
            return new Respuesta(401, mapa("error", "invalid_client", "error_description", "Bad client credentials"));
        }
        if (!"password".equals(p.campo("grant_type"))) {
            return new Respuesta(400, mapa("error", "unsupported_grant_type",
                    "error_description", "Unsupported grant type: " + p.campo("grant_type")));
        }
        Usuario u = porEmail(p.campo("username"));
        if (u == null || u.password == null || !u.password.equals(p.campo("password"))) {
            return new Respuesta(400, mapa("error", "invalid_grant", "error_description", "Bad credentials"));
        }
        return emitirToken(u);
    }

    /** El cliente de la app: Basic YOUR_CLIENT_ID:YOUR_CLIENT_SECRET o los mismos como campos. */
    private static boolean clienteValido(Peticion p) {
        String esperado = "YOUR_CLIENT_ID:YOUR_CLIENT_SECRET";
        if (p.autorizacion != null && p.autorizacion.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String dado = new String(Base64.getDecoder().decode(p.autorizacion.substring(6).trim()),
                        StandardCharsets.UTF_8);
                return dado.equals(esperado);
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        return esperado.equals(p.campo("client_id") + ":" + p.campo("client_secret"));
    }

    private Object revocar(Peticion p) {
        String t = p.campo("token");
        if (t == null || t.isEmpty()) {
            t = p.autorizacion.substring(7).trim();
        }
        Integer dueno = tokens.get(t);
        if (dueno != null && dueno != p.usuario.id) {
            throw new Fallo("El token no pertenece a esta cuenta");
        }
        tokens.remove(t);
        return exito(null, "Sesión cerrada");
    }

    private Object registrar(Peticion p) {
        String email = minusculas(p.campo("email"));
        String password = p.campo("password");
        if (vacio(p.campo("fullName")) || email.isEmpty() || vacio(password)) {
            throw new Fallo("Faltan datos para crear la cuenta");
        }
        if (!emailValido(email)) {
            throw new Fallo("El correo electrónico no es válido");
        }
        if (password.length() < 8) {
            throw new Fallo("La contraseña debe tener mínimo 8 caracteres");
        }
        if (p.campo("matchingPassword") != null && !password.equals(p.campo("matchingPassword"))) {
            throw new Fallo("Las contraseñas no coinciden");
        }
        if (porEmail(email) != null) {
            throw new Fallo("El correo " + email + " ya está registrado");
        }
        Usuario u = nuevoUsuario();
        u.email = email;
        u.password = password;
        u.fullName = p.campo("fullName");
        u.phone = p.campo("phone");
        u.birthday = p.campo("birthday");
        u.postalCode = p.campo("postalCode");
        u.occupation = p.campo("occupation");
        u.gender = p.campo("gender");
        u.specialAttention = p.campo("specialAttention");
        u.specialAttentionNotes = p.campo("specialAttentionNotes");
        enviarCorreo(email, "Confirma tu correo", "Hola " + u.fullName + ", tu cuenta de Ebus está lista.");
        return exito(null, "Cuenta creada; confirma tu correo");
    }

    private Object restablecerContrasena(Peticion p) {
        Usuario u = porEmail(p.campo("email"));
        if (u == null) {
            throw new Fallo("El usuario no está registrado.");
        }
        if (u.redSocial) {
            throw new Fallo("Tu cuenta fue registrada con " + u.redSocialNombre
                    + "; cambia tu contraseña a través de ese servicio.");
        }
        u.password = aleatorio(5);
        enviarCorreo(u.email, "Tu nueva contraseña", "Tu nueva contraseña de Ebus es: " + u.password);
        return exito(null, "Te enviamos una contraseña nueva a tu correo");
    }

    private Object actualizarDatos(Peticion p) {
        Usuario u = propio(p);
        String email = p.campo("email");
        if (!vacio(email) && !email.equalsIgnoreCase(u.email)) {
            if (!u.email.isEmpty()) {
                throw new Fallo("El correo de la cuenta no se puede cambiar");
            }
            if (!emailValido(email)) {
                throw new Fallo("El correo electrónico no es válido");
            }
            if (porEmail(email) != null) {
                throw new Fallo("El correo " + email + " ya está registrado");
            }
            u.email = minusculas(email);
        }
        if (p.campo("fullName") != null) {
            u.fullName = p.campo("fullName");
        }
        if (p.campo("phone") != null) {
            u.phone = p.campo("phone");
        }
        if (p.campo("birthday") != null) {
            u.birthday = p.campo("birthday");
        }
        if (p.campo("postalCode") != null) {
            u.postalCode = p.campo("postalCode");
        }
        return exito(null, "Datos guardados");
    }

    private Object cambiarContrasena(Peticion p) {
        Usuario u = propio(p);
        if (u.redSocial) {
            throw new Fallo("Tu cuenta fue registrada con " + u.redSocialNombre
                    + "; cambia tu contraseña a través de ese servicio.");
        }
        String nueva = p.campo("password");
        if (u.password == null || !u.password.equals(p.campo("oldPassword"))) {
            throw new Fallo("Contraseña actual incorrecta");
        }
        if (nueva == null || nueva.length() < 8 || nueva.length() > 32) {
            throw new Fallo("La contraseña debe tener entre 8 y 32 caracteres");
        }
        if (!nueva.equals(p.campo("matchingPassword"))) {
            throw new Fallo("Las contraseñas no coinciden");
        }
        u.password = nueva;
        return exito(null, "Contraseña actualizada");
    }

    /** El usuario de la ruta /user/{id} debe ser el del token. */
    private static Usuario propio(Peticion p) {
        if (Integer.parseInt(p.parte(1)) != p.usuario.id) {
            throw new Fallo("No puedes modificar otra cuenta");
        }
        return p.usuario;
    }

    // ---- Redes sociales: el servidor toma el token o id del proveedor tal como llega ----

    private Usuario porRedSocial(String red, String clave) {
        if (vacio(clave)) {
            return null;
        }
        for (Usuario u : usuarios.values()) {
            if (("fb".equals(red) && clave.equals(u.fbToken))
                    || ("google".equals(red) && clave.equals(u.googleToken))
                    || ("twitter".equals(red) && u.twitterId != null && clave.equals(String.valueOf(u.twitterId)))
                    || ("twitterToken".equals(red) && clave.equals(u.twitterToken))) {
                return u;
            }
        }
        return null;
    }

    private Usuario nuevoSocial(String nombreRed, String fullName, String email) {
        if (!vacio(email)) {
            if (!emailValido(email)) {
                throw new Fallo("El correo electrónico no es válido");
            }
            if (porEmail(email) != null) {
                throw new Fallo("El correo " + email + " ya está registrado");
            }
        }
        Usuario u = nuevoUsuario();
        u.redSocial = true;
        u.redSocialNombre = nombreRed;
        u.fullName = vacio(fullName) ? "Usuario de " + nombreRed : fullName;
        u.email = minusculas(email);
        return u;
    }

    private static final String NO_ENCONTRADO = "Usuario no encontrado";

    private Object entrarFacebook(Peticion p) {
        Usuario u = porRedSocial("fb", p.campo("fb_access_token"));
        if (u == null) {
            // RespuestaFacebook es estricta y todo lo lee como texto.
            return mapa("exito", "false", "mensaje", NO_ENCONTRADO, "error", "usuario_no_encontrado");
        }
        Map<String, Object> t = emitirToken(u);
        t.put("expires_in", String.valueOf(t.get("expires_in")));
        t.put("exito", "true");
        return t;
    }

    private Object entrarGoogle(Peticion p) {
        Usuario u = porRedSocial("google", p.campo("google_access_token"));
        return u == null ? mapa("mensaje", NO_ENCONTRADO) : emitirToken(u);
    }

    private Object entrarTwitterId(Peticion p) {
        Usuario u = porRedSocial("twitter", String.valueOf(Long.parseLong(p.parte(1))));
        return u == null ? mapa("mensaje", NO_ENCONTRADO) : emitirToken(u);
    }

    private Object entrarTwitterToken(Peticion p) {
        Usuario u = porRedSocial("twitterToken", p.campo("twitter_access_token"));
        return u == null ? mapa("mensaje", NO_ENCONTRADO) : emitirToken(u);
    }

    private Object registrarFacebook(Peticion p) {
        String token = p.campo("fb_access_token");
        if (vacio(token)) {
            throw new Fallo("Falta el token de Facebook");
        }
        if (porRedSocial("fb", token) != null) {
            throw new Fallo("Esta cuenta de Facebook ya está registrada");
        }
        nuevoSocial("Facebook", p.campo("fullName"), p.campo("email")).fbToken = token;
        return exito(null, "Cuenta creada con Facebook");
    }

    private Object registrarGoogle(Peticion p) {
        // RespuestaRegistro es estricta: sólo exito, valor y mensaje.
        String token = p.campo("google_access_token");
        try {
            if (vacio(token)) {
                throw new Fallo("Falta el token de Google");
            }
            if (porRedSocial("google", token) != null) {
                throw new Fallo("Esta cuenta de Google ya está registrada");
            }
            nuevoSocial("Google", p.campo("fullName"), p.campo("email")).googleToken = token;
            return mapa("exito", true, "valor", null, "mensaje", "Cuenta creada con Google");
        } catch (Fallo f) {
            return mapa("exito", false, "valor", null, "mensaje", f.getMessage());
        }
    }

    private Object registrarTwitter(Peticion p) {
        long id = Long.parseLong(p.parte(1));
        if (porRedSocial("twitter", String.valueOf(id)) != null) {
            throw new Fallo("Esta cuenta de Twitter ya está registrada");
        }
        Usuario u = nuevoSocial("Twitter", p.campo("fullName"), null);
        u.twitterId = id;
        u.twitterToken = p.campo("twitter_access_token");
        return exito(null, "Cuenta creada con Twitter");
    }

    /** UsuarioDatos de GET /v2/me (y el propietario de cada boleto). */
    private Map<String, Object> usuarioJson(Usuario u) {
        List<Object> formas = new ArrayList<>();
        for (Tarjeta t : u.tarjetas) {
            formas.add(mapa("id", t.id, "tipo", t.tipo, "titulo", t.titulo, "last4", t.last4));
        }
        if (u.socio != null) {
            formas.add(mapa("id", Integer.parseInt(u.socio.programaDeLealtadId), "tipo", "PROGRAMADELEALTAD",
                    "titulo", "Punto a Bordo", "last4", ""));
        }
        return mapa("id", u.id, "clienteId", u.id, "email", u.email, "fullName", u.fullName,
                "phone", u.phone, "birthday", u.birthday, "postalCode", u.postalCode, "picture", null,
                "redSocial", u.redSocial, "username", u.email.isEmpty() ? null : u.email,
                "socioIntimoId", null, "formasDePago", formas,
                "userPL", u.socio == null ? null : socioJson(u.socio));
    }

    /** PuntoAbordoUsuario: estricto y todo texto. */
    static Map<String, Object> socioJson(Datos.Socio s) {
        return mapa("nombre", s.nombre, "apaterno", s.apaterno, "amaterno", s.amaterno, "emailPL", s.emailPL,
                "celular", s.celular, "telefonoPL", s.telefonoPL, "id", s.id, "clienteIdLms", s.clienteIdLms,
                "programaDeLealtadId", s.programaDeLealtadId, "puntosRedimidos", String.valueOf(s.puntosRedimidos),
                "saldo", String.valueOf(s.saldo), "puntosAcumulados", String.valueOf(s.puntosAcumulados));
    }

    private void enviarCorreo(String email, String asunto, String texto) {
        correos.computeIfAbsent(minusculas(email), k -> new ArrayList<>()).add(asunto + ": " + texto);
    }

    // ======================= 2) Corridas y asientos =======================

    private Object destinos(Peticion p) {
        List<String> claves = new ArrayList<>();
        for (Datos.Ruta r : datos.rutas) {
            if (!claves.contains(r.destino)) {
                claves.add(r.destino);
            }
        }
        return exito(claves, "");
    }

    private Object buscarCorridas(Peticion p) {
        String origen = p.campo("origen");
        String destino = p.campo("destino");
        java.time.LocalDate dia = diaDe(p.campo("fechaHoraSalida"));
        // ConjuntoCorridas: sólo exito, mensaje y valor.corridas.
        if (dia == null) {
            return mapa("exito", false, "mensaje", "Fecha de salida no válida", "valor", null);
        }
        List<Object> lista = new ArrayList<>();
        for (Datos.Ruta r : datos.rutas) {
            if (r.origen.equals(origen) && r.destino.equals(destino)) {
                lista.addAll(corridasDelDia(r, dia));
            }
        }
        return mapa("exito", true, "mensaje", lista.isEmpty() ? "No hay corridas para esa fecha" : "",
                "valor", mapa("corridas", lista));
    }

    private Object corridasDesde(Peticion p) {
        String origen = p.campo("origen");
        java.time.LocalDate dia = diaDe(p.campo("fecha"));
        if (dia == null) {
            throw new Fallo("Fecha no válida");
        }
        List<Object> lista = new ArrayList<>();
        for (Datos.Ruta r : datos.rutas) {
            if (r.origen.equals(origen)) {
                lista.addAll(corridasDelDia(r, dia));
            }
        }
        return exito(lista, lista.isEmpty() ? "No hay corridas desde " + origen : "");
    }

    /** Corridas de la ruta en ese día que todavía no salen, ya como JSON de service.Corrida. */
    private List<Object> corridasDelDia(Datos.Ruta r, java.time.LocalDate dia) {
        List<Object> lista = new ArrayList<>();
        for (String hora : r.salidas) {
            Corrida c = corrida(r.origen + "-" + r.destino + "-" + dia.format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE)
                    + "-" + hora.replace(":", ""));
            if (c == null || c.salida <= ahora()) {
                continue;
            }
            lista.add(corridaJson(c));
        }
        return lista;
    }

    /** service.Corrida es estricta: sólo estas llaves ("horaLLegada" con dos L mayúsculas). */
    private Map<String, Object> corridaJson(Corrida c) {
        Datos.Ruta r = c.ruta;
        return mapa("claveCorrida", c.clave, "origenCorrida", r.origen, "destinoCorrida", r.destino,
                "origenSolicitado", r.origen, "destinoSolicitado", r.destino,
                "descripcionOrigeSolicitado", nombreParada(r.origen),
                "descripcionDestinoSolicitado", nombreParada(r.destino),
                "capacidad", r.capacidad, "horaCorrida", formato("HH:mm", c.salida),
                "horaLLegada", String.valueOf(c.llegada), "insendisponibles", c.inapamLibres(),
                "pasajerosDisponibles", String.valueOf(c.libres()),
                "tarifaSencillo", texto(r.tarifa("A")) + "," + texto(r.tarifa("M")) + "," + texto(r.tarifa("S")),
                "tipoCorrida", "C", "tipoPaxPermitido", "1,2,3", "aplicaDescuentoRedondo", "N",
                "fechaHoraSalida", c.salida);
    }

    private String nombreParada(String clave) {
        Datos.Parada p = datos.paradas.get(clave);
        return p == null ? clave : p.nombre;
    }

    /** "yyyy-MM-dd 00:00:00" (o sólo la fecha) a día; null si no se entiende. */
    private static java.time.LocalDate diaDe(String texto) {
        if (texto == null || texto.trim().length() < 10) {
            return null;
        }
        try {
            return java.time.LocalDate.parse(texto.trim().substring(0, 10));
        } catch (java.time.DateTimeException e) {
            return null;
        }
    }

    /** La corrida de esa clave (ORIGEN-DESTINO-yyyyMMdd-HHmm), creada al primer uso; null si no existe. */
    private Corrida corrida(String clave) {
        if (clave == null) {
            return null;
        }
        Corrida c = corridas.get(clave);
        if (c != null) {
            return c;
        }
        String[] partes = clave.split("-");
        if (partes.length != 4 || partes[3].length() != 4) {
            return null;
        }
        String hora = partes[3].substring(0, 2) + ":" + partes[3].substring(2);
        Datos.Ruta ruta = null;
        for (Datos.Ruta r : datos.rutas) {
            if (r.origen.equals(partes[0]) && r.destino.equals(partes[1]) && r.salidas.contains(hora)) {
                ruta = r;
            }
        }
        if (ruta == null) {
            return null;
        }
        java.time.LocalDate dia;
        try {
            dia = java.time.LocalDate.parse(partes[2], java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
        } catch (java.time.DateTimeException e) {
            return null;
        }
        c = new Corrida();
        c.clave = clave;
        c.ruta = ruta;
        c.salida = dia.atTime(java.time.LocalTime.parse(hora)).atZone(zona.toZoneId()).toInstant().toEpochMilli();
        c.llegada = c.salida + ruta.duracionMinutos * 60_000L;
        c.asientos = new Asiento[ruta.capacidad];
        for (int i = 0; i < c.asientos.length; i++) {
            c.asientos[i] = new Asiento();
            c.asientos[i].numero = i + 1;
        }
        corridas.put(clave, c);
        return c;
    }

    /** RespuestaAsientos es estricta: sólo estas llaves. */
    private static Map<String, Object> asientosJson(Corrida c, boolean ok, String errorMsg) {
        return mapa("asientosDisponibles", c == null ? "" : c.mapaTexto(), "asientosEstudiante", "",
                "asientosProfesor", "", "asientosOtro", "", "errorCode", ok ? null : "ERROR", "errorMsg", errorMsg,
                "operacionExitosa", ok, "asientosSenectud", c == null ? 0 : c.inapamLibres());
    }

    private static Map<String, Object> falloAsientos(Corrida c, String mensaje, String errorMsg) {
        Map<String, Object> r = fallo(mensaje);
        r.put("valor", asientosJson(c, false, errorMsg));
        return r;
    }

    private Corrida corridaDePeticion(Peticion p) {
        Corrida c = corrida(p.campo("claveCorrida"));
        String origen = p.campo("origen");
        if (c != null && origen != null && !origen.isEmpty() && !origen.equals(c.ruta.origen)) {
            return null;
        }
        return c;
    }

    private Object asientosDisponibles(Peticion p) {
        Corrida c = corridaDePeticion(p);
        if (c == null) {
            throw new Fallo("La corrida no existe");
        }
        return exito(asientosJson(c, true, null), "");
    }

    private Object bloquearAsientos(Peticion p) {
        Corrida c = corridaDePeticion(p);
        if (c == null) {
            return falloAsientos(null, "La corrida no existe", "Corrida no encontrada");
        }
        if (c.salida <= ahora()) {
            return falloAsientos(c, "La corrida ya salió", "Corrida cerrada");
        }
        List<Integer> numeros = new ArrayList<>();
        for (String s : trozos(p.campo("asientos"))) {
            int n;
            try {
                n = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return falloAsientos(c, "Asiento no válido: " + s, "Asiento no valido");
            }
            if (n < 1 || n > c.asientos.length) {
                return falloAsientos(c, "Asiento no válido: " + s, "Asiento no valido");
            }
            if (!numeros.contains(n)) {
                numeros.add(n);
            }
        }
        if (numeros.isEmpty()) {
            return falloAsientos(c, "No se indicaron asientos", "Sin asientos");
        }
        List<String> tipos = trozos(p.campo("tipoDePasajeros"));
        List<Integer> ocupados = new ArrayList<>();
        int inapam = 0;
        for (int i = 0; i < numeros.size(); i++) {
            Asiento a = c.asientos[numeros.get(i) - 1];
            if (VENDIDO.equals(a.estado) || (APARTADO.equals(a.estado) && a.usuarioId != p.usuario.id)) {
                ocupados.add(a.numero);
            }
            if ("S".equals(tipoPasajero(i < tipos.size() ? tipos.get(i) : "A"))
                    && !(APARTADO.equals(a.estado) && "S".equals(a.tipo))) {
                inapam++;
            }
        }
        if (!ocupados.isEmpty()) {
            return falloAsientos(c, "Asientos ya apartados: " + ocupados, "Asientos Bloqueados: " + ocupados);
        }
        if (inapam > c.inapamLibres()) {
            return falloAsientos(c, "No quedan lugares INAPAM suficientes en esta corrida", "Sin lugares INAPAM");
        }
        long vence = ahora() + datos.minutosApartado * 60_000L;
        for (int i = 0; i < numeros.size(); i++) {
            Asiento a = c.asientos[numeros.get(i) - 1];
            a.estado = APARTADO;
            a.usuarioId = p.usuario.id;
            a.vence = vence;
            a.tipo = tipoPasajero(i < tipos.size() ? tipos.get(i) : "A");
        }
        return exito(asientosJson(c, true, null), "Asientos apartados");
    }

    private Object liberarAsientos(Peticion p) {
        Corrida c = corridaDePeticion(p);
        if (c == null) {
            return exito(asientosJson(null, true, null), "");
        }
        List<String> numeros = trozos(p.campo("asientos"));
        for (Asiento a : c.asientos) {
            if (APARTADO.equals(a.estado) && a.usuarioId == p.usuario.id
                    && (numeros.isEmpty() || numeros.contains(String.valueOf(a.numero)))) {
                liberar(a);
            }
        }
        return exito(asientosJson(c, true, null), "Asientos liberados");
    }

    private static void liberar(Asiento a) {
        a.estado = LIBRE;
        a.usuarioId = 0;
        a.vence = 0;
        a.tipo = null;
    }

    /** Lista separada por comas, barras, punto y coma o espacios (también "[3, 4]"). */
    static List<String> trozos(String texto) {
        List<String> l = new ArrayList<>();
        if (texto != null) {
            for (String s : texto.replace("[", "").replace("]", "").split("[,|;\\s]+")) {
                if (!s.isEmpty()) {
                    l.add(s);
                }
            }
        }
        return l;
    }

    /** A, M o S; acepta también 1/2/3 (tipoPaxPermitido) y los nombres. */
    static String tipoPasajero(String t) {
        String x = t == null ? "" : t.trim().toUpperCase(Locale.ROOT);
        if (x.startsWith("M") || x.equals("2") || x.startsWith("N")) {
            return "M";
        }
        if (x.startsWith("S") || x.equals("3") || x.startsWith("I")) {
            return "S";
        }
        return "A";
    }

    static String texto(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) + ".0" : String.valueOf(d);
    }

    // ======================= 3) Tarjetas, cotización y venta =======================

    private Object agregarTarjeta(Peticion p) {
        String numero = p.campo("numeroCC") == null ? "" : p.campo("numeroCC").trim();
        String tipo = p.campo("tipo") == null ? "" : p.campo("tipo").trim().toUpperCase(Locale.ROOT);
        String cvv = p.campo("codigoSeguridad") == null ? "" : p.campo("codigoSeguridad").trim();
        if (!List.of("VISA", "MASTERCARD", "AMEX").contains(tipo)) {
            throw new Fallo("Tipo de tarjeta no válido");
        }
        boolean amex = tipo.equals("AMEX");
        if (!numero.matches("\\d+") || numero.length() != (amex ? 15 : 16) || !luhn(numero)) {
            throw new Fallo("El número de tarjeta no es válido");
        }
        boolean marca = amex ? numero.startsWith("34") || numero.startsWith("37")
                : tipo.equals("VISA") ? numero.startsWith("4") : numero.startsWith("5") || numero.startsWith("2");
        if (!marca) {
            throw new Fallo("El número no corresponde a una tarjeta " + tipo);
        }
        if (!cvv.matches(amex ? "\\d{4}" : "\\d{3}")) {
            throw new Fallo("El código de seguridad no es válido");
        }
        java.time.YearMonth vence = vencimiento(p.campo("fechaExpiracion"));
        if (vence == null) {
            throw new Fallo("La fecha de vencimiento no es válida");
        }
        if (vence.isBefore(java.time.YearMonth.from(java.time.Instant.ofEpochMilli(ahora()).atZone(zona.toZoneId())))) {
            throw new Fallo("La tarjeta está vencida");
        }
        if (vacio(p.campo("nombreCompleto"))) {
            throw new Fallo("Falta el nombre del titular");
        }
        Tarjeta t = new Tarjeta();
        t.id = siguienteTarjeta++;
        t.tipo = tipo;
        t.last4 = numero.substring(numero.length() - 4);
        t.titulo = tipo + " terminación " + t.last4;
        t.nombre = p.campo("nombreCompleto");
        t.expira = vence.toString();
        p.usuario.tarjetas.add(t);
        return exito(mapa("id", t.id, "tipo", t.tipo, "titulo", t.titulo, "last4", t.last4), "Tarjeta guardada");
    }

    static boolean luhn(String numero) {
        int suma = 0;
        boolean doble = false;
        for (int i = numero.length() - 1; i >= 0; i--) {
            int d = numero.charAt(i) - '0';
            if (doble) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            suma += d;
            doble = !doble;
        }
        return suma % 10 == 0;
    }

    /** MM/yy, MM/yyyy, yyyy/MM, yyyy-MM, MMyy...; null si no se entiende. */
    static java.time.YearMonth vencimiento(String texto) {
        if (texto == null) {
            return null;
        }
        List<String> g = new ArrayList<>();
        Matcher m = Pattern.compile("\\d+").matcher(texto);
        while (m.find()) {
            g.add(m.group());
        }
        int mes;
        int anio;
        if (g.size() == 1 && (g.get(0).length() == 4 || g.get(0).length() == 6)) {
            mes = Integer.parseInt(g.get(0).substring(0, 2));
            anio = Integer.parseInt(g.get(0).substring(2));
        } else if (g.size() >= 2) {
            boolean anioPrimero = g.get(0).length() == 4;
            mes = Integer.parseInt(anioPrimero ? g.get(1) : g.get(0));
            anio = Integer.parseInt(anioPrimero ? g.get(0) : g.get(1));
        } else {
            return null;
        }
        if (anio < 100) {
            anio += 2000;
        }
        if (mes < 1 || mes > 12 || anio < 2000 || anio > 2100) {
            return null;
        }
        return java.time.YearMonth.of(anio, mes);
    }

    private Object borrarTarjeta(Peticion p) {
        int id = Integer.parseInt(p.parte(1));
        if (!p.usuario.tarjetas.removeIf(t -> t.id == id)) {
            throw new Fallo("La tarjeta no existe");
        }
        return exito(null, "Tarjeta eliminada");
    }

    private Datos.Promocion promocion(String codigo) {
        return codigo == null ? null : datos.promociones.get(codigo.trim().toUpperCase(Locale.ROOT));
    }

    static double redondear(double d) {
        return Math.round(d * 100.0) / 100.0;
    }

    static double precio(Corrida c, String tipo, Datos.Promocion promo) {
        double base = c.ruta.tarifa(tipo);
        return promo == null ? base : redondear(base * (100 - promo.descuento) / 100.0);
    }

    private Object cotizar(Peticion p) {
        Datos.Promocion promo = promocion(p.query.get("codigoPromocional"));
        if (promo == null) {
            throw new Fallo("Código no válido");
        }
        JsonNode asientos = p.json.path("transaccion").path("asientos");
        if (!asientos.isArray() || asientos.size() == 0) {
            throw new Fallo("La cotización no trae asientos");
        }
        String token = aleatorio(24);
        Cotizacion cot = new Cotizacion();
        cot.usuarioId = p.usuario.id;
        cot.promocion = promo;
        cotizaciones.put(token, cot);
        List<Object> lista = new ArrayList<>();
        for (JsonNode a : asientos) {
            Corrida c = corrida(a.path("claveCorrida").asText(null));
            if (c == null) {
                throw new Fallo("La corrida no existe");
            }
            String destino = a.path("destino").asText(null);
            lista.add(mapa("noAsiento", a.path("noAsiento").asInt(), "destino", destino != null ? destino : c.ruta.destino,
                    "total", (float) precio(c, tipoPasajero(a.path("tipoPasajero").asText("A")), promo),
                    "tokenCodigoPromocional", token, "codigoDescripcion", promo.descripcion));
        }
        return exito(lista, promo.descripcion);
    }

    /** Un renglón de venta ya validado. */
    private static final class Renglon {
        Corrida corrida;
        Asiento asiento;
        String tipo;
        double precio;
        JsonNode datos;
    }

    private Renglon renglon(Peticion p, JsonNode a, Datos.Promocion promo) {
        Renglon r = new Renglon();
        r.datos = a;
        r.corrida = corrida(a.path("claveCorrida").asText(null));
        if (r.corrida == null) {
            throw new Fallo("La corrida no existe");
        }
        if (r.corrida.salida <= ahora()) {
            throw new Fallo("La corrida ya salió");
        }
        int n = a.path("noAsiento").asInt();
        if (n < 1 || n > r.corrida.asientos.length) {
            throw new Fallo("Asiento no válido: " + n);
        }
        r.asiento = r.corrida.asientos[n - 1];
        if (VENDIDO.equals(r.asiento.estado)
                || (APARTADO.equals(r.asiento.estado) && r.asiento.usuarioId != p.usuario.id)) {
            throw new Fallo("El asiento " + n + " ya no está disponible");
        }
        r.tipo = tipoPasajero(a.path("tipoPasajero").asText("A"));
        r.precio = precio(r.corrida, r.tipo, promo);
        return r;
    }

    private Object vender(Peticion p, String tokenPromo) {
        long formaId = Long.parseLong(p.parte(1));
        Cotizacion cot = null;
        if (tokenPromo != null) {
            cot = cotizaciones.get(tokenPromo);
            if (cot == null || cot.usuarioId != p.usuario.id) {
                throw new Fallo("El código promocional no es válido o ya se usó");
            }
        }
        JsonNode asientos = p.json.path("transaccion").path("asientos");
        if (!asientos.isArray() || asientos.size() == 0) {
            throw new Fallo("La venta no trae asientos");
        }
        List<Renglon> renglones = new ArrayList<>();
        double total = 0;
        for (JsonNode a : asientos) {
            Renglon r = renglon(p, a, cot == null ? null : cot.promocion);
            for (Renglon otro : renglones) {
                if (otro.asiento == r.asiento) {
                    throw new Fallo("Asiento repetido: " + r.asiento.numero);
                }
            }
            renglones.add(r);
            total += r.precio;
        }
        Pago pago = cobrar(p.usuario, formaId, redondear(total), renglones.size(), false);
        if (tokenPromo != null) {
            cotizaciones.remove(tokenPromo);
        }
        String transaccion = String.valueOf(siguienteTransaccion++);
        List<Object> folios = new ArrayList<>();
        List<String> lista = new ArrayList<>();
        for (Renglon r : renglones) {
            Boleto b = nuevoBoleto(p.usuario, r, pago, transaccion, renglones.size());
            b.promo = cot != null;
            b.sentidoViaje = "V".equalsIgnoreCase(r.datos.path("sentidoViaje").asText()) ? "V" : "I";
            b.tipoBoleto = "R".equalsIgnoreCase(r.datos.path("tipoBoleto").asText()) ? "R" : "S";
            b.puntos = pago.puntos / renglones.size();
            folios.add(folioJson(b));
            lista.add(String.valueOf(b.folio));
        }
        notificar(p.usuario, "Compra exitosa", "Tu compra de " + renglones.size() + " boleto(s) se realizó con éxito. "
                + "Folio(s): " + String.join(", ", lista) + ".", "", "compra");
        return exito(mapa("operacionExitosa", true, "errorCode", null, "errorMsg", null, "foliosBoletos", folios),
                "Compra exitosa");
    }

    /** Resultado de un cobro. */
    private static final class Pago {
        String forma;
        String autorizacion;
        int puntos;
    }

    /**
     * Cobra con una tarjeta guardada (por el procesador de pagos) o con puntos del programa de
     * lealtad (id = programaDeLealtadId del socio vinculado, o 0). Lanza Fallo si no se pudo.
     */
    private Pago cobrar(Usuario u, long formaId, double importe, int boletos, boolean esDiferencia) {
        Pago pago = new Pago();
        pago.autorizacion = String.valueOf(100000 + AZAR.nextInt(900000));
        for (Tarjeta t : u.tarjetas) {
            if (t.id == formaId) {
                if (!ProcesadorPagos.cobrar(t.tipo, t.last4, importe)) {
                    throw new Fallo("Tu pago fue rechazado por el banco (DECLINED)");
                }
                pago.forma = t.tipo;
                return pago;
            }
        }
        Datos.Socio s = u.socio;
        if (s != null && (formaId == 0 || String.valueOf(formaId).equals(s.programaDeLealtadId))) {
            int puntos = esDiferencia ? (int) Math.ceil(importe * datos.puntosPorPesoDiferencia)
                    : boletos * datos.puntosPorBoleto;
            if (s.saldo < puntos) {
                throw new Fallo("Puntos insuficientes: se necesitan " + puntos + " y tienes " + s.saldo);
            }
            s.saldo -= puntos;
            s.puntosRedimidos += puntos;
            pago.forma = "PROGRAMADELEALTAD";
            pago.puntos = puntos;
            return pago;
        }
        throw new Fallo("La forma de pago no existe");
    }

    private Boleto nuevoBoleto(Usuario u, Renglon r, Pago pago, String transaccion, int conteo) {
        Boleto b = new Boleto();
        b.folio = siguienteFolio++;
        b.usuarioId = u.id;
        b.corrida = r.corrida;
        b.noAsiento = r.asiento.numero;
        b.tipoPasajero = r.tipo;
        String nombre = r.datos.path("nombrePasajero").asText("");
        b.nombrePasajero = nombre.isEmpty() || "null".equals(nombre) ? u.fullName : nombre;
        b.edad = r.datos.path("edad").isNumber() || r.datos.path("edad").isTextual() ? r.datos.path("edad").asText() : "0";
        b.sentidoViaje = "I";
        b.tipoBoleto = "S";
        b.total = r.precio;
        b.formaPago = pago.forma;
        b.autorizacion = pago.autorizacion;
        b.transaccion = ahora();
        b.numeroTransaccion = transaccion;
        b.conteo = conteo;
        r.asiento.estado = VENDIDO;
        r.asiento.usuarioId = u.id;
        r.asiento.tipo = r.tipo;
        boletos.put(b.folio, b);
        return b;
    }

    /** service.FolioBoletos es estricta: sólo estas llaves (sin vueloRelacionado). */
    private Map<String, Object> folioJson(Boleto b) {
        Datos.Ruta r = b.corrida.ruta;
        double subtotal = redondear(b.total / 1.16);
        return mapa("cantidadBoletosTransaccion", b.conteo,
                "datosCodigoBarras", b.folio + "|" + b.corrida.clave + "|" + b.noAsiento,
                "destino", r.destino, "edad", b.edad,
                "fechaHoraTransaccion", formato("dd/MM/yyyy HH:mm", b.transaccion), "fechaVencSOC", 0,
                "fechaViaje", formato("dd/MM/yyyy", b.corrida.salida), "folioPreimpreso", String.valueOf(b.folio),
                "horaViaje", formato("HH:mm", b.corrida.salida), "importeCargo", 0.0,
                "importeDevolucion", CANCELADO.equals(b.estado) ? b.total : 0.0, "iva", redondear(b.total - subtotal),
                "mensajeSOC", "", "noAsiento", b.noAsiento, "nombrePasajero", b.nombrePasajero,
                "numAutorizacion", b.autorizacion, "numOperacion", b.numeroTransaccion,
                "numReferencia", "R" + b.folio, "numTransaccion", b.numeroTransaccion,
                "origen", r.origen, "origenSolicitado", r.origen, "puntosAcumSOC", "0",
                "puntosRedSOC", String.valueOf(b.puntos), "saltoPuntosSoc", "0", "serieBoleto", "A",
                "subtotal", subtotal, "tipoPasajero", b.tipoPasajero, "total", b.total,
                "numeroTransaccion", b.numeroTransaccion, "conteoBoletos", b.conteo);
    }

    // ======================= 4) Boletos =======================

    private Object misBoletos(Peticion p) {
        List<Boleto> mios = new ArrayList<>();
        for (Boleto b : boletos.values()) {
            if (b.usuarioId == p.usuario.id && ACTIVO.equals(b.estado)) {
                mios.add(b);
            }
        }
        mios.sort((a, b) -> Long.compare(b.folio, a.folio));
        List<Object> content = new ArrayList<>();
        for (Boleto b : mios) {
            content.add(mapa("cliente", "APPMOVIL", "propietario", usuarioJson(p.usuario),
                    "conteoBoletosEnTransaccion", b.conteo, "origenSolicitado", b.corrida.ruta.origen,
                    "destinoSolicitado", b.corrida.ruta.destino, "vuelo", null, "cambiado", b.cambiado,
                    "contenido", folioJson(b), "sentidoViaje", b.sentidoViaje,
                    "compradoConCodigoPromocional", b.promo, "calificable", calificable(b),
                    "calificacionViaje", b.calificacion == null ? null : mapa("calificacion", b.calificacion),
                    "appVersion", VERSION_APP, "app", "android",
                    "reciboPayU", mapa("orderId", "ORD-" + b.numeroTransaccion, "tipoFormaDePago", b.formaPago,
                            "transactionId", "TX-" + b.autorizacion)));
        }
        return mapa("content", content, "links", null);
    }

    /** Se puede calificar un viaje activo que ya salió. */
    private boolean calificable(Boleto b) {
        return ACTIVO.equals(b.estado) && b.corrida.salida <= ahora();
    }

    /** Boleto activo del usuario con ese folio (comparado como número). */
    private Boleto boletoPropio(Peticion p, String folio) {
        long n;
        try {
            n = Long.parseLong(folio == null ? "" : folio.trim());
        } catch (NumberFormatException e) {
            throw new Fallo("Folio no válido");
        }
        Boleto b = boletos.get(n);
        if (b == null || b.usuarioId != p.usuario.id || !ACTIVO.equals(b.estado)) {
            throw new Fallo("No encontramos el boleto " + folio);
        }
        return b;
    }

    private Object cancelar(Peticion p) {
        Boleto b = boletoPropio(p, p.campo("folio"));
        if (b.corrida.salida <= ahora()) {
            throw new Fallo("El viaje ya salió; el boleto no se puede cancelar");
        }
        if (b.promo) {
            throw new Fallo("Los boletos comprados con código promocional no pueden ser cambiados ni cancelados");
        }
        if ("PROGRAMADELEALTAD".equals(b.formaPago)) {
            throw new Fallo("Los boletos comprados con puntos de Punto a Bordo no pueden cancelarse");
        }
        b.estado = CANCELADO;
        liberar(b.corrida.asientos[b.noAsiento - 1]);
        String mensaje = "Boleto " + b.folio + " cancelado";
        Map<String, Object> valor = mapa("exito", true, "mensaje", mensaje, "operacionExitosa", true,
                "asientos", List.of(), "valor", mapa("operacionExitosa", true, "errorCode", null, "errorMsg", null,
                        "asientos", List.of()));
        return exito(valor, mensaje);
    }

    private Boleto boletoCambiable(Peticion p) {
        Boleto b = boletoPropio(p, p.parte(1));
        if (b.promo) {
            throw new Fallo("Los boletos comprados con código promocional no pueden ser cambiados ni cancelados");
        }
        if (b.cambiado) {
            throw new Fallo("Este boleto ya se cambió una vez");
        }
        if (b.corrida.salida <= ahora()) {
            throw new Fallo("El viaje ya salió; el boleto no se puede cambiar");
        }
        return b;
    }

    private Object cambiarSinCargo(Peticion p) {
        Boleto viejo = boletoCambiable(p);
        Renglon r = renglon(p, p.json, null);
        r.tipo = viejo.tipoPasajero;
        r.precio = precio(r.corrida, r.tipo, null);
        double diferencia = redondear(r.precio - viejo.total);
        if (diferencia > 0) {
            throw new Fallo("El cambio tiene una diferencia de $" + diferencia + " que se debe pagar");
        }
        Pago pago = new Pago();
        pago.forma = viejo.formaPago;
        pago.autorizacion = viejo.autorizacion;
        return cambiar(p, viejo, r, pago);
    }

    private Object cambiarConCargo(Peticion p) {
        Boleto viejo = boletoCambiable(p);
        JsonNode asientos = p.json.path("transaccion").path("asientos");
        if (!asientos.isArray() || asientos.size() != 1) {
            throw new Fallo("El cambio debe traer un asiento");
        }
        Renglon r = renglon(p, asientos.get(0), null);
        r.tipo = viejo.tipoPasajero;
        r.precio = precio(r.corrida, r.tipo, null);
        double diferencia = redondear(Math.max(0, r.precio - viejo.total));
        Pago pago;
        if (diferencia > 0) {
            pago = cobrar(p.usuario, Long.parseLong(p.parte(2)), diferencia, 1, true);
        } else {
            pago = new Pago();
            pago.forma = viejo.formaPago;
            pago.autorizacion = viejo.autorizacion;
        }
        return cambiar(p, viejo, r, pago);
    }

    /** El boleto nuevo sustituye al viejo: el asiento viejo queda libre. */
    private Object cambiar(Peticion p, Boleto viejo, Renglon r, Pago pago) {
        r.precio = Math.max(r.precio, viejo.total);
        Boleto nuevo = nuevoBoleto(p.usuario, r, pago, String.valueOf(siguienteTransaccion++), 1);
        nuevo.nombrePasajero = viejo.nombrePasajero;
        nuevo.edad = viejo.edad;
        nuevo.sentidoViaje = viejo.sentidoViaje;
        nuevo.tipoBoleto = viejo.tipoBoleto;
        nuevo.puntos = viejo.puntos + pago.puntos;
        nuevo.cambiado = true;
        viejo.estado = REEMPLAZADO;
        liberar(viejo.corrida.asientos[viejo.noAsiento - 1]);
        notificar(p.usuario, "Cambio de boleto", "Tu boleto " + viejo.folio + " se cambió por el boleto "
                + nuevo.folio + ".", "", "cambio");
        return exito(mapa("operacionExitosa", true, "errorCode", null, "errorMsg", null,
                "foliosBoletos", List.of(folioJson(nuevo))), "Cambio exitoso");
    }

    private Object calificar(Peticion p) {
        Boleto b = boletoPropio(p, p.parte(1));
        if (!calificable(b)) {
            throw new Fallo("Podrás calificar tu viaje cuando haya salido");
        }
        if (b.calificacion != null) {
            throw new Fallo("Este viaje ya fue calificado");
        }
        JsonNode c = p.json.path("calificacion");
        if (!c.canConvertToInt() && !(c.isTextual() && c.asText().matches("\\d+"))) {
            throw new Fallo("Falta la calificación");
        }
        int valor = c.asInt();
        if (valor < 0 || valor > 10) {
            throw new Fallo("La calificación va de 0 a 10");
        }
        b.calificacion = valor;
        return exito(null, "¡Gracias por calificar tu viaje!");
    }

    // ======================= Notificaciones =======================

    private void notificar(Usuario u, String titulo, String mensaje, String referencia, String tipo) {
        Notificacion n = new Notificacion();
        n.id = siguienteNotificacion++;
        n.usuarioId = u.id;
        n.titulo = titulo;
        n.mensaje = mensaje;
        n.referencia = referencia;
        n.tipo = tipo;
        n.fecha = ahora();
        notificaciones.add(n);
        for (Map.Entry<String, Integer> d : dispositivos.entrySet()) {
            if (d.getValue() != null && d.getValue() == u.id) {
                Map<String, String> push = new LinkedHashMap<>();
                push.put("title", titulo);
                push.put("body", mensaje);
                push.put("data.title", titulo);
                push.put("data.body", mensaje);
                Deque<Map<String, String>> buzon = BUZONES.computeIfAbsent(d.getKey(), k -> new ArrayDeque<>());
                synchronized (buzon) {
                    buzon.add(push);
                }
            }
        }
    }

    // ======================= 5) Push y encuestas =======================

    private Object registrarDispositivo(Peticion p) {
        String token = p.campo("token");
        if (vacio(token)) {
            throw new Fallo("Falta el token del dispositivo");
        }
        // Llega también sin sesión (onNewToken antes del login): queda sin usuario hasta que
        // se registre con un Bearer válido.
        Integer antes = dispositivos.get(token);
        dispositivos.put(token, p.usuario != null ? Integer.valueOf(p.usuario.id) : antes);
        return exito(null, "Dispositivo registrado");
    }

    private Object quitarDispositivo(Peticion p) {
        String token = p.campo("token");
        Integer dueno = dispositivos.get(token);
        if (dueno != null && p.usuario != null && dueno != p.usuario.id) {
            throw new Fallo("El dispositivo es de otra cuenta");
        }
        dispositivos.remove(token);
        if (token != null) {
            BUZONES.remove(token);
        }
        return exito(null, "Dispositivo eliminado");
    }

    private Object listaNotificaciones(Peticion p) {
        List<Notificacion> mias = new ArrayList<>();
        for (Notificacion n : notificaciones) {
            if (n.usuarioId == p.usuario.id) {
                mias.add(n);
            }
        }
        mias.sort((a, b) -> Long.compare(b.fecha, a.fecha));
        List<Object> valor = new ArrayList<>();
        for (Notificacion n : mias) {
            valor.add(mapa("id", n.id, "title", n.titulo, "message", n.mensaje, "date", n.fecha, "isRead", n.leida,
                    "reference", n.referencia, "body", n.mensaje, "type", n.tipo, "userId", n.usuarioId));
        }
        // RespuestaNotificaciones es estricta: sólo exito, mensaje y valor.
        return mapa("exito", true, "mensaje", "", "valor", valor);
    }

    private Notificacion notificacionPropia(Peticion p) {
        String id = p.campo("notification_id");
        for (Notificacion n : notificaciones) {
            if (String.valueOf(n.id).equals(id == null ? "" : id.trim()) && n.usuarioId == p.usuario.id) {
                return n;
            }
        }
        throw new Fallo("La notificación no existe");
    }

    private Object abrirNotificacion(Peticion p) {
        notificacionPropia(p).leida = true;
        return exito(null, "Notificación leída");
    }

    private Object borrarNotificacion(Peticion p) {
        notificaciones.remove(notificacionPropia(p));
        return exito(null, "Notificación eliminada");
    }

    /** Encuestas vigentes que el usuario aún no contesta. */
    private List<JsonNode> encuestasPara(Usuario u, String tipoCliente) {
        List<JsonNode> lista = new ArrayList<>();
        List<Integer> hechas = encuestasContestadas.getOrDefault(u.id, List.of());
        SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ROOT);
        f.setTimeZone(zona);
        for (JsonNode e : datos.encuestas) {
            if (hechas.contains(e.path("id").asInt())
                    || (tipoCliente != null && !tipoCliente.equals(e.path("tipoCliente").asText()))) {
                continue;
            }
            try {
                long desde = f.parse(e.path("aplicarDesde").asText()).getTime();
                long hasta = f.parse(e.path("aplicarHasta").asText()).getTime();
                if (ahora() < desde || ahora() > hasta) {
                    continue;
                }
            } catch (java.text.ParseException ex) {
                continue;
            }
            lista.add(e);
        }
        return lista;
    }

    /** RespuestaEncuestasDatos, RespuestaPreguntas y RespuestasEncuestas son estrictas. */
    private Map<String, Object> encuestaJson(JsonNode e) {
        int id = e.path("id").asInt();
        int contestadas = 0;
        for (List<Integer> l : encuestasContestadas.values()) {
            if (l.contains(id)) {
                contestadas++;
            }
        }
        List<Object> preguntas = new ArrayList<>();
        for (JsonNode q : e.path("preguntas")) {
            List<Object> respuestas = new ArrayList<>();
            for (JsonNode r : q.path("respuestas")) {
                respuestas.add(mapa("id", r.path("id").asInt(), "preguntaId", q.path("id").asInt(),
                        "texto", r.path("texto").asText(), "imagenUrl", r.path("imagenUrl").asText(null),
                        "siguientePreguntaId", r.path("siguientePreguntaId").isInt() ? r.path("siguientePreguntaId").asInt() : null,
                        "orden", r.path("orden").asInt()));
            }
            preguntas.add(mapa("id", q.path("id").asInt(), "encuestaId", id, "texto", q.path("texto").asText(),
                    "tipoPregunta", q.path("tipoPregunta").asText(), "orden", q.path("orden").asInt(),
                    "respuestas", respuestas));
        }
        return mapa("id", id, "tipoCliente", e.path("tipoCliente").asText(), "aplicarDesde", e.path("aplicarDesde").asText(),
                "aplicarHasta", e.path("aplicarHasta").asText(), "titulo", e.path("titulo").asText(),
                "descripcion", e.path("descripcion").asText(""), "mensajeAlFinalizar", e.path("mensajeAlFinalizar").asText(""),
                "cuandoAplicar", e.path("cuandoAplicar").asText(), "status", e.path("status").asText(),
                "notas", e.path("notas").asText(""), "createdDate", e.path("createdDate").asText(),
                "updatedDate", e.path("updatedDate").asText(), "conteoEnviadas", String.valueOf(usuarios.size()),
                "conteoAbiertas", String.valueOf(encuestasAbiertas.getOrDefault(id, 0)),
                "conteoContestadas", String.valueOf(contestadas), "preguntas", preguntas);
    }

    private Object encuestas(Peticion p) {
        List<Object> lista = new ArrayList<>();
        for (JsonNode e : encuestasPara(p.usuario, p.query.get("tipo_cliente"))) {
            lista.add(encuestaJson(e));
        }
        // RespuestaEncuesta es estricta: sólo exito, mensaje y valor.
        return mapa("exito", true, "mensaje", "", "valor", mapa("encuestas", lista));
    }

    private JsonNode encuestaOfrecida(Peticion p) {
        int id = Integer.parseInt(p.parte(1));
        for (JsonNode e : encuestasPara(p.usuario, null)) {
            if (e.path("id").asInt() == id) {
                return e;
            }
        }
        throw new Fallo(encuestasContestadas.getOrDefault(p.usuario.id, List.of()).contains(id)
                ? "Ya contestaste esta encuesta" : "La encuesta no existe");
    }

    private Object encuesta(Peticion p) {
        JsonNode e = encuestaOfrecida(p);
        encuestasAbiertas.merge(e.path("id").asInt(), 1, Integer::sum);
        return exito(encuestaJson(e), "");
    }

    /** Las respuestas deben seguir el camino de siguientePreguntaId desde la primera pregunta. */
    private Object responderEncuesta(Peticion p) {
        JsonNode e = encuestaOfrecida(p);
        Map<Integer, JsonNode> dadas = new HashMap<>();
        for (JsonNode q : p.json.path("preguntas")) {
            dadas.put(q.path("preguntaId").asInt(), q);
        }
        if (dadas.isEmpty()) {
            throw new Fallo("La respuesta no trae preguntas");
        }
        Map<Integer, JsonNode> preguntas = new LinkedHashMap<>();
        JsonNode primera = null;
        for (JsonNode q : e.path("preguntas")) {
            preguntas.put(q.path("id").asInt(), q);
            if (primera == null || q.path("orden").asInt() < primera.path("orden").asInt()) {
                primera = q;
            }
        }
        JsonNode actual = primera;
        List<Integer> vistas = new ArrayList<>();
        while (actual != null && !vistas.contains(actual.path("id").asInt())) {
            int qid = actual.path("id").asInt();
            vistas.add(qid);
            JsonNode dada = dadas.get(qid);
            if (dada == null || !dada.path("respuestas").isArray() || dada.path("respuestas").size() == 0) {
                throw new Fallo("Falta la respuesta a: " + actual.path("texto").asText());
            }
            JsonNode elegida = null;
            String idDado = dada.path("respuestas").get(0).path("respuestaId").asText("");
            for (JsonNode r : actual.path("respuestas")) {
                if (String.valueOf(r.path("id").asInt()).equals(idDado.trim())) {
                    elegida = r;
                }
            }
            if ("ABIERTA".equals(actual.path("tipoPregunta").asText())) {
                if (vacio(dada.path("respuestas").get(0).path("respuestaString").asText(""))
                        && vacio(dada.path("preguntaString").asText(""))) {
                    throw new Fallo("Falta el texto de la respuesta a: " + actual.path("texto").asText());
                }
                if (elegida == null) {
                    elegida = actual.path("respuestas").path(0);
                }
            } else if (elegida == null) {
                throw new Fallo("Respuesta no válida para: " + actual.path("texto").asText());
            }
            JsonNode siguiente = elegida.path("siguientePreguntaId");
            actual = siguiente.isInt() ? preguntas.get(siguiente.asInt()) : null;
        }
        encuestasContestadas.computeIfAbsent(p.usuario.id, k -> new ArrayList<>()).add(e.path("id").asInt());
        respuestasEncuestas.put(respuestasEncuestas.size() + 1, p.json);
        return exito(null, e.path("mensajeAlFinalizar").asText(""));
    }

    // ======================= 6) Programa de lealtad =======================

    private Object vincular(Peticion p) {
        String email = minusculas(p.json.path("emailPL").asText(""));
        String telefono = p.json.path("telefonoPL").asText("").replaceAll("\\D", "");
        if (email.isEmpty() || telefono.isEmpty()) {
            throw new Fallo("Escribe el correo y el teléfono de tu cuenta del programa");
        }
        for (Datos.Socio s : datos.socios) {
            if (s.emailPL.equalsIgnoreCase(email) && s.telefonoPL.replaceAll("\\D", "").equals(telefono)) {
                for (Usuario otro : usuarios.values()) {
                    if (otro.socio == s && otro != p.usuario) {
                        throw new Fallo("Esa cuenta del programa ya está vinculada a otro usuario");
                    }
                }
                p.usuario.socio = s;
                return exito(null, "Cuenta vinculada");
            }
        }
        throw new Fallo("No encontramos una cuenta del programa con ese correo y teléfono");
    }

    private Object desvincular(Peticion p) {
        if (p.usuario.socio == null) {
            throw new Fallo("No tienes una cuenta del programa vinculada");
        }
        p.usuario.socio = null;
        return exito(null, "Cuenta desvinculada");
    }

    private Object consultarSocio(Peticion p) {
        if (p.usuario.socio == null) {
            throw new Fallo("No tienes una cuenta del programa vinculada");
        }
        return exito(socioJson(p.usuario.socio), "");
    }

    // ======================= Eventos del servidor =======================

    private void revisarEventos() {
        synchronized (this) {
            revisarEventosBloqueado();
        }
    }

    /** Vence apartados y crea las notificaciones de viajes que ya salieron (bajo el candado). */
    private void revisarEventosBloqueado() {
        long ahora = ahora();
        for (Corrida c : corridas.values()) {
            for (Asiento a : c.asientos) {
                if (APARTADO.equals(a.estado) && a.vence <= ahora) {
                    liberar(a);
                }
            }
        }
        for (Boleto b : boletos.values()) {
            if (calificable(b) && b.calificacion == null && !b.avisoCalificacion) {
                b.avisoCalificacion = true;
                Usuario u = usuarios.get(b.usuarioId);
                notificar(u, "¿Cómo fue tu viaje?", "Ayúdanos con la calificación de tu viaje de "
                        + nombreParada(b.corrida.ruta.origen) + " a " + nombreParada(b.corrida.ruta.destino)
                        + " del " + formato("dd/MM/yyyy HH:mm", b.corrida.salida) + " (folio " + b.folio + ").",
                        String.valueOf(b.folio), "calificacion");
            }
        }
    }

    // ======================= Utilidades =======================

    static String aleatorio(int largo) {
        String letras = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder(largo);
        for (int i = 0; i < largo; i++) {
            sb.append(letras.charAt(AZAR.nextInt(letras.length())));
        }
        return sb.toString();
    }

    static boolean vacio(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String minusculas(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    static boolean emailValido(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    String formato(String patron, long ms) {
        SimpleDateFormat f = new SimpleDateFormat(patron, Locale.ROOT);
        f.setTimeZone(zona);
        return f.format(new Date(ms));
    }
}
