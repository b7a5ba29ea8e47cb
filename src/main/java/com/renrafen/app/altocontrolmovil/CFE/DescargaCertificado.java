/*
 * Runs as an AsyncTask. onPreExecute, on the UI thread, shows a blocking progress dialog.
 * doInBackground makes the HTTP calls and database writes off that thread. onPostExecute dismisses
 * the dialog, logs the outcome and hands it to the callback. The mensaje field carries the failure
 * reason from the background step to onPostExecute.
 */
package com.renrafen.app.altocontrolmovil.CFE;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;

import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.Registros.ManejadorRegistros;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.AzureRESTApi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads the CFE signing certificates of the seller's companies from the back office: first
 * the list (GET api/certificados?vendedor=), whose rows replace those of CFECertificadoMovil
 * (empresa, nombre, claveAlmacen, claveCertificado, alias), then each keystore
 * (GET api/certificados/archivo?nombre=&vendedor=) into external storage
 * renrafen/&lt;nombre&gt;.BKS, where CfeFirma reads it. When the back office does not offer the list
 * (404) the rows of the load are kept and only their keystores are downloaded.
 * processFinish gets true when every keystore arrived, or false and the reason.
 */
public class DescargaCertificado extends AsyncTask<Void, Void, Boolean> {

    /**
     * Called on the UI thread with true and an empty message, or false and the reason.
     */
    public interface RespuestaAsync {
        void processFinish(Boolean resultado, String mensaje);
    }

    private final RespuestaAsync respuesta;
    private final Context contexto;
    /**
     * Stays null when the context is not a live Activity, and then nothing is shown or dismissed.
     */
    private ProgressDialog progreso;
    private String mensaje = "";

    public DescargaCertificado(RespuestaAsync respuesta, Context contexto) {
        this.respuesta = respuesta;
        this.contexto = contexto;
    }

    @Override
    protected void onPreExecute() {
        // A ProgressDialog needs an Activity window, so a plain context or a finishing activity
        // gets none.
        if (contexto instanceof Activity && !((Activity) contexto).isFinishing()) {
            progreso = new ProgressDialog(contexto);
            progreso.setMessage("Descargando certificados");
            progreso.setCancelable(false);
            progreso.show();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            SQLiteDatabase base = getDB.getInstance().getAndroidApp();
            Map<String, String> consulta = new HashMap<>();
            consulta.put("vendedor", MainScreen.s_vend.trim());
            AzureRESTApi.Respuesta lista = AzureRESTApi.Llamar("GET", "api/certificados", consulta, null);
            // On 200 the local rows are replaced, and on 404 the rows of the load are kept. Any
            // other code, e.g. 500, stops with "No se pudo obtener la lista de certificados
            // (500)".
            if (lista.codigo == 200) {
                // optJSONArray gives null when contenido is absent or not an array; GuardarFilas
                // then empties the table and the next step fails with "No hay certificados para
                // descargar".
                GuardarFilas(base, lista.json().optJSONArray("contenido"));
            } else if (lista.codigo != 404) {
                mensaje = "No se pudo obtener la lista de certificados (" + lista.codigo + ")";
                return false;
            }

            ArrayList<String> nombres = new ArrayList<>();
            Cursor c = base.rawQuery("SELECT nombre FROM CFECertificadoMovil", null);
            while (c.moveToNext()) {
                if (c.getString(0) != null && c.getString(0).trim().length() > 0) nombres.add(c.getString(0).trim());
            }
            c.close();
            if (nombres.isEmpty()) {
                mensaje = "No hay certificados para descargar";
                return false;
            }

            File carpeta = new File(Environment.getExternalStorageDirectory().getAbsolutePath().trim() + "/renrafen");
            carpeta.mkdirs();
            StringBuilder errores = new StringBuilder();
            for (String nombre : nombres) {
                File destino = new File(carpeta, nombre + ".BKS");
                // The transfer lands in nombre.BKS.descarga, so a refused or interrupted download
                // leaves the keystore in use untouched.
                File temporal = new File(carpeta, nombre + ".BKS.descarga");
                Map<String, String> archivo = new HashMap<>();
                archivo.put("nombre", nombre);
                archivo.put("vendedor", MainScreen.s_vend.trim());
                AzureRESTApi.Respuesta bajada = AzureRESTApi.LlamarBytes("GET", "api/certificados/archivo", archivo, null, null, temporal);
                if (bajada.codigo == 200 && temporal.length() > 0) {
                    // The old keystore is deleted first because File.renameTo may not overwrite an
                    // existing file.
                    destino.delete();
                    if (!temporal.renameTo(destino)) errores.append("Certificado ").append(nombre).append(" no se pudo guardar\n");
                } else {
                    temporal.delete();
                    errores.append("Certificado ").append(nombre).append(" no descargado (").append(bajada.codigo).append(")\n");
                }
            }
            // One line per failed certificate. With names A and B where B gets 403, A's keystore
            // is replaced, the result is false and mensaje is "Certificado B no descargado (403)".
            mensaje = errores.toString().trim();
            return mensaje.isEmpty();
        } catch (Exception ex) {
            mensaje = "Error al descargar certificados: " + ex.getMessage();
            return false;
        }
    }

    /** Replaces the rows of CFECertificadoMovil with those of the back office. */
    private static void GuardarFilas(SQLiteDatabase base, JSONArray filas) throws Exception {
        if (filas == null) filas = new JSONArray();
        base.beginTransaction();
        try {
            // Delete and inserts share one transaction. A row missing a field makes getInt or
            // getString throw JSONException, the transaction rolls back and the previous rows
            // stay.
            base.delete("CFECertificadoMovil", null, null);
            for (int i = 0; i < filas.length(); i++) {
                JSONObject fila = filas.getJSONObject(i);
                ContentValues valores = new ContentValues();
                valores.put("empresa", fila.getInt("empresa"));
                valores.put("nombre", fila.getString("nombre"));
                valores.put("claveAlmacen", fila.getString("claveAlmacen"));
                valores.put("claveCertificado", fila.getString("claveCertificado"));
                valores.put("alias", fila.getString("alias"));
                base.insertOrThrow("CFECertificadoMovil", null, valores);
            }
            base.setTransactionSuccessful();
        } finally {
            base.endTransaction();
        }
    }

    @Override
    protected void onPostExecute(Boolean resultado) {
        // dismiss can throw when the dialog's window is already gone; the exception is ignored so
        // logging and the callback still run.
        if (progreso != null && progreso.isShowing()) {
            try {
                progreso.dismiss();
            } catch (Exception ignored) {
            }
        }
        ManejadorRegistros.RegistrarActividad(resultado ? ManejadorRegistros.TipoRegistro.Info : ManejadorRegistros.TipoRegistro.Error,
                MainScreen.vendedor, MainScreen.numeroliquidacion, resultado ? "Certificados descargados" : "Certificados: " + mensaje);
        if (respuesta != null) respuesta.processFinish(resultado, mensaje);
    }
}
