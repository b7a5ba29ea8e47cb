package com.renrafen.app.altocontrolmovil.GestionRecepcionCargaAzure;

import android.os.AsyncTask;

import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.BackgroundSincroDocumentos;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.MensajeWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.VersionWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.MetodosRemotos;

/**
 * Receives the seller's load off the UI thread: checks the app's version, optionally asks the
 * server to generate a load, sends what is pending (BackgroundSincroDocumentos) and downloads the
 * load into the copy database. The outcome goes to the listener: a VersionWS when the app must be
 * updated, a CargaWS for the load, or a MensajeWS with the error.
 */
public class TareaDescargaAsync extends AsyncTask<TareaDescargaAsync.TareaRecepcionCargaEjecutar, String, MensajeWS> {
    public enum TareaRecepcionCargaEjecutar {CargaAzurePDVPrimeraVez, CargaAzureMovilGenerarCarga}

    private ListenerProgresoRecepcionCarga listener;

    public TareaDescargaAsync(ListenerProgresoRecepcionCarga listener) {
        this.listener = listener;
    }

    public void setListenerMensajesUsuario(ListenerProgresoRecepcionCarga listener) {
        this.listener = listener;
    }

    @Override
    protected MensajeWS doInBackground(TareaRecepcionCargaEjecutar... modos) {
        TareaRecepcionCargaEjecutar modo = modos.length > 0 ? modos[0] : TareaRecepcionCargaEjecutar.CargaAzurePDVPrimeraVez;
        MetodosRemotos remotos = MetodosRemotos.getInstancia();
        try {
            publishProgress("Conectando con el servidor");
            MensajeWS ping = remotos.Ping();
            if (ping.resultado == 0) {
                return new MensajeWS(0, ping.mensaje.length() > 0 ? ping.mensaje : "No se pudo conectar al servidor", "");
            }
            publishProgress("Controlando versión");
            VersionWS version = remotos.ControlarVersion();
            if (version != null) return version;

            if (modo == TareaRecepcionCargaEjecutar.CargaAzureMovilGenerarCarga) {
                publishProgress("Generando carga");
                MensajeWS generada = remotos.GenerarCarga(MainScreen.s_vend, MetodosRemotos.TipoCarga.CargaVendedor);
                if (generada.resultado != 1) return generada;
            }
            // Only a device that already holds a load has anything to send.
            if (MainScreen.miVendedor != null) {
                publishProgress("Enviando documentos pendientes");
                BackgroundSincroDocumentos.getInstance().SincronizarYControlar();
            }
            publishProgress("Descargando carga");
            return RecepcionCargaAzure.getInstancia().DescargarCarga(MainScreen.s_vend, MetodosRemotos.TipoCarga.CargaVendedor);
        } catch (Exception ex) {
            return new MensajeWS(0, "Ocurrió un problema recibiendo la carga: " + ex.getMessage(), "");
        }
    }

    @Override
    protected void onProgressUpdate(String... mensajes) {
        if (listener != null && mensajes.length > 0) listener.ActualizarMensajeProgreso(mensajes[0]);
    }

    @Override
    protected void onPostExecute(MensajeWS resultado) {
        if (listener != null) listener.TareasPostEjecucionCarga(resultado);
    }
}
