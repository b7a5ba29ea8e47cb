/*
 * Authenticated requests go through LlamarBytes. It lets Autenticar obtain the shared static
 * token, then passes the path plus the query from ArmarConsulta to Ejecutar. Ejecutar resolves the
 * base address and runs Conectar, which writes the body, reads the status and keeps the reply in
 * memory, or on disk for a 200 with a destination file. The token and version are static and
 * shared by all callers. Autenticar and limpiarToken lock on the class, so a sign-in and a token
 * reset never overlap. Without a base address, every request fails before any connection is
 * opened.
 */
package com.renrafen.app.altocontrolmovil.WebServiceAZ;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.renrafen.app.altocontrolmovil.BuildConfig;
import com.renrafen.app.altocontrolmovil.Logico;
import com.renrafen.app.altocontrolmovil.MainScreen;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The HTTP side of the back-office REST web service. Its base address is the setting "UrlWSAzure"
 * of the SharedPreferences "RenraFenMovil"; the device signs in with the sync user, password and
 * seller (sinc_user, sinc_pass, sinc_vend) and gets a token, sent as "Authorization: Bearer" on
 * every call. Every call also says the app's version ("X-Version-App"); the server answers 426
 * when that version must be updated. Calls made on the main thread run on a worker thread and
 * are waited for, so Android allows them.
 */
public class AzureRESTApi {
    /**
     * Read by ObtenerURLBase on every request, so a changed setting takes effect on the next call.
     */
    public static final String PreferenciaURL = "UrlWSAzure";
    public static final int CodigoActualizarVersion = 426;
    /**
     * Milliseconds: 30 s to connect; reads wait four times as long, 120 s.
     */
    private static final int TiempoEspera = 30000;

    /**
     * Starts as the build's version name; actualizarVersion replaces it for all later requests,
     * and the server's 426 check is made against it.
     */
    private static String version = BuildConfig.VERSION_NAME;
    /**
     * Null means not signed in: Autenticar fills it from a 200 answer, and limpiarToken (also
     * called after a 401) clears it.
     */
    private static String token = null;
    /**
     * Ejecutar submits requests here only when it is called on the main thread; idle threads are
     * reused.
     */
    private static final ExecutorService hiloRed = Executors.newCachedThreadPool();

    /**
     * An HTTP answer: the status code, the body as text (JSON) or as bytes.
     */
    public static class Respuesta {
        public int codigo;
        /**
         * Empty rather than null when no body was read, so texto() gives "" and json() gives an
         * empty object.
         */
        public byte[] cuerpo = new byte[0];

        public String texto() {
            try {
                return new String(cuerpo, "UTF-8");
            } catch (Exception ex) {
                return "";
            }
        }

        /**
         * A body that is not a JSON object (empty, an array, plain text) gives an empty object, so
         * callers can use opt lookups without checking for failure.
         */
        public JSONObject json() {
            try {
                return new JSONObject(texto());
            } catch (Exception ex) {
                return new JSONObject();
            }
        }
    }

    public static void actualizarVersion(int mayor, int menor, int revision, int compilacion) {
        version = mayor + "." + menor + "." + revision + "." + compilacion;
    }

    public static String getVersion() {
        return version;
    }

    /**
     * The base address with a final "/", or "" when it has not been set.
     */
    public static String ObtenerURLBase() {
        // Uses the current screen as context when there is one, otherwise the application context.
        Context contexto = MainScreen.ventanaActual != null ? MainScreen.ventanaActual : Logico.getAppContext();
        SharedPreferences prefs = contexto.getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE);
        String url = prefs.getString(PreferenciaURL, "").trim();
        // Example: a base ending in "svc" becomes "svc/", so paths such as "api/token" join
        // without a missing slash.
        if (url.length() > 0 && !url.endsWith("/")) url = url + "/";
        return url;
    }

    public static synchronized void limpiarToken() {
        token = null;
    }

    /**
     * Signs in when there is no token yet. Returns the answer of the sign-in (200 = token kept), or
     * null when a token is already held.
     */
    private static synchronized Respuesta Autenticar() throws Exception {
        // Checked under the class lock, so callers that find no token sign in one after another;
        // once one of them has stored a token, the later ones return null.
        if (token != null) return null;
        JSONObject credenciales = new JSONObject();
        credenciales.put("Usuario", MainScreen.s_user.trim());
        credenciales.put("Password", MainScreen.s_pass.trim());
        credenciales.put("Vendedor", MainScreen.s_vend.trim());
        // The sign-in passes no token, so it carries no Authorization header.
        Respuesta respuesta = Ejecutar("POST", "api/token", credenciales.toString().getBytes("UTF-8"), "application/json; charset=utf-8", null, null);
        if (respuesta.codigo == 200) {
            // A 200 without a "token" field leaves token null, so the next call signs in again.
            token = respuesta.json().optString("token", null);
        }
        return respuesta;
    }

    /**
     * A call that needs the sign-in. When the token has expired (401), it signs in again once.
     */
    public static Respuesta Llamar(String metodo, String ruta, Map<String, String> parametros, JSONObject cuerpo) throws Exception {
        byte[] datos = cuerpo == null ? null : cuerpo.toString().getBytes("UTF-8");
        // A null cuerpo sends no body, and so no Content-Type either.
        return LlamarBytes(metodo, ruta, parametros, datos, "application/json; charset=utf-8", null);
    }

    public static Respuesta LlamarBytes(String metodo, String ruta, Map<String, String> parametros, byte[] datos, String tipoContenido, File destino) throws Exception {
        // At most two rounds, each signing in if needed and then sending. Example: an expired
        // token gets a 401, the token is cleared, and round two signs in and resends.
        for (int intento = 0; intento < 2; intento++) {
            Respuesta ingreso = Autenticar();
            // A failed sign-in is returned as is, and the request itself is never sent.
            if (ingreso != null && ingreso.codigo != 200) return ingreso;
            Respuesta respuesta = Ejecutar(metodo, ruta + ArmarConsulta(parametros), datos, tipoContenido, token, destino);
            // Any code but 401, including 426 and other errors, goes back to the caller unchanged.
            if (respuesta.codigo != 401) return respuesta;
            limpiarToken();
        }
        // Reached only when both rounds got a 401.
        Respuesta sinPermiso = new Respuesta();
        sinPermiso.codigo = 401;
        return sinPermiso;
    }

    /**
     * A call without sign-in (ping).
     */
    public static Respuesta LlamarSinToken(String metodo, String ruta) throws Exception {
        // Skips the sign-in step entirely and sends no body.
        return Ejecutar(metodo, ruta, null, null, null, null);
    }

    private static String ArmarConsulta(Map<String, String> parametros) throws Exception {
        // Example: {vendedor="12 A"} gives "?vendedor=12+A", since URLEncoder turns a space into
        // "+". Null values become empty, and pairs follow the map's iteration order.
        if (parametros == null || parametros.isEmpty()) return "";
        StringBuilder consulta = new StringBuilder("?");
        for (Map.Entry<String, String> par : parametros.entrySet()) {
            // The builder holds only "?" before the first pair, so "&" goes before every pair but
            // the first.
            if (consulta.length() > 1) consulta.append('&');
            consulta.append(URLEncoder.encode(par.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(par.getValue() == null ? "" : par.getValue(), "UTF-8"));
        }
        return consulta.toString();
    }

    private static Respuesta Ejecutar(final String metodo, final String ruta, final byte[] datos, final String tipoContenido,
                                      final String tokenUsar, final File destino) throws Exception {
        final String base = ObtenerURLBase();
        // An empty setting stops the request before any network work.
        if (base.length() == 0) {
            throw new Exception("No está configurada la dirección del servicio web");
        }
        Callable<Respuesta> llamada = new Callable<Respuesta>() {
            @Override
            public Respuesta call() throws Exception {
                return Conectar(base + ruta, metodo, datos, tipoContenido, tokenUsar, destino);
            }
        };
        // On the main thread the request moves to the pool and the caller blocks until it ends.
        // Other threads, including those without a Looper, run it directly.
        if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
            try {
                return hiloRed.submit(llamada).get();
            } catch (ExecutionException ex) {
                // Unwraps the worker's failure so callers see the same exception as on a direct
                // call; only causes that are not an Exception stay wrapped.
                Throwable causa = ex.getCause();
                if (causa instanceof Exception) throw (Exception) causa;
                throw ex;
            }
        }
        return llamada.call();
    }

    private static Respuesta Conectar(String direccion, String metodo, byte[] datos, String tipoContenido, String tokenUsar, File destino) throws Exception {
        HttpURLConnection conexion = (HttpURLConnection) new URL(direccion).openConnection();
        try {
            conexion.setConnectTimeout(TiempoEspera);
            conexion.setReadTimeout(TiempoEspera * 4);
            conexion.setRequestMethod(metodo);
            conexion.setRequestProperty("X-Version-App", version);
            if (tokenUsar != null) conexion.setRequestProperty("Authorization", "Bearer " + tokenUsar);
            if (datos != null) {
                conexion.setDoOutput(true);
                conexion.setRequestProperty("Content-Type", tipoContenido);
                // The length comes from the byte array, so the body is streamed with that length
                // instead of being buffered by the connection.
                conexion.setFixedLengthStreamingMode(datos.length);
                OutputStream salida = conexion.getOutputStream();
                salida.write(datos);
                salida.close();
            }
            Respuesta respuesta = new Respuesta();
            // This sends the request; the status then decides which stream carries the answer.
            respuesta.codigo = conexion.getResponseCode();
            // Statuses of 400 and up arrive on the error stream, which can be null; the answer
            // then has only its code and an empty body.
            InputStream entrada = respuesta.codigo >= 400 ? conexion.getErrorStream() : conexion.getInputStream();
            if (entrada == null) return respuesta;
            // Only a 200 is written to the file. Any other status, even with a destination, is
            // read into memory so its message can be shown.
            if (destino != null && respuesta.codigo == 200) {
                OutputStream archivo = new FileOutputStream(destino);
                boolean completo = false;
                try {
                    Copiar(entrada, archivo);
                    completo = true;
                } finally {
                    archivo.close();
                    // A copy that fails part-way deletes the partial file, and the exception still
                    // propagates.
                    if (!completo) destino.delete();
                }
            } else {
                ByteArrayOutputStream memoria = new ByteArrayOutputStream();
                Copiar(entrada, memoria);
                respuesta.cuerpo = memoria.toByteArray();
            }
            entrada.close();
            return respuesta;
        } finally {
            // Runs on every path, including the early return and exceptions.
            conexion.disconnect();
        }
    }

    private static void Copiar(InputStream entrada, OutputStream salida) throws Exception {
        byte[] buffer = new byte[8192];
        int leidos;
        // Copies 8 KB at a time until the stream reports its end.
        while ((leidos = entrada.read(buffer)) > 0) {
            salida.write(buffer, 0, leidos);
        }
    }
}
