/*
 * Runs an automatic sync of pending documents on an IntentService worker thread and reports its
 * progress through a shared Observable. Each intent goes to onHandleIntent. It skips the run if a
 * sync is already flagged or the next scheduled time has not come yet. Otherwise it checks
 * connectivity, calls sincroAutomatica, and schedules the next run frecuencia milliseconds later.
 * All state is static, so the service, its observers and other classes read the same flags and
 * dates, and each flag change is followed by notificar, which pushes the last-sync date and a
 * status text to observers.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.renrafen.app.altocontrolmovil.Conecciones.LineaComandosCargaDescarga;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.MensajeWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.MetodosRemotos;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

public class ServicioSincronizacionAutomatica extends IntentService {


    /**
     * Holds the outcome of the latest attempt. It is false when there was no network or the sync
     * failed, and it keeps its previous value if onHandleIntent throws.
     */
    public static boolean estadoUltimaSincro;


    // defino si se está realizando una sincro desde servicio automatico para que no se superpongan
    public static boolean estoySincronizando = false;
    // guardo la ultima fecha en que realicé la sincro
    public static Date ultimaSincro = new Date();

    /**
     * Shared observable; each notificar call sends its observers a list of two strings.
     */
    public static MensajesSincro mensajesSincro = new MensajesSincro();

    // frecuencia de sincronizacion
    public static  long frecuencia = 0L;

    /**
     * Earliest time the next attempt may run. It starts at class load time, so the first intent
     * goes ahead. It only moves forward after a completed attempt, and with frecuencia at 0 every
     * intent passes the check.
     */
    private static Date proximaEjecucion = new Date();

    /**
     * Formats ultimaSincro to the minute for the first entry sent to observers; before any sync
     * this is the class load time.
     */
    private static String getFechaSincro() {
        final SimpleDateFormat formateador = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        return formateador.format(ultimaSincro);
    }

    public ServicioSincronizacionAutomatica() {
        super("sincro_auto_thread");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Log.i("Servicio sincro","Ejecuto servicio de sincro automatica");
            // This first notify refreshes the observers' elapsed-time text even when the run is
            // then skipped.
            notificar();
            if (ServicioSincronizacionAutomatica.estoySincronizando)
                return;

            Date hoy = new Date();

            // si todavia no llegó el momento del proximo chequeo no entro
            if (hoy.before(proximaEjecucion))
                return;



            // defino temporalmente que se está sincronizando
            ServicioSincronizacionAutomatica.estoySincronizando = true;
            notificar();
            // With no network the attempt counts as failed, but proximaEjecucion is not moved, so
            // the next intent tries again at once.
            if (!isNetworkAvailable()) {
                estadoUltimaSincro = false;
                estoySincronizando = false;
                notificar();
                return;
            }

            estadoUltimaSincro = sincroAutomatica();
            // The flag is cleared before notifying so observers show the elapsed-time text instead
            // of "Sincronizando".
            ServicioSincronizacionAutomatica.estoySincronizando = false;
            notificar();
            // el proximo chequeo lo hago despues de la frecuencia
            proximaEjecucion = new Date(System.currentTimeMillis() + frecuencia);


        } catch (Exception ex) {
            // Any exception clears the flag so later intents are not blocked; estadoUltimaSincro
            // and proximaEjecucion keep their old values.
            ServicioSincronizacionAutomatica.estoySincronizando = false;
            notificar();
        }
    }



    /**
     * Passes straight through; IntentService queues the intent for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Returns true only when every step it ran succeeded: respuesta starts true and a failing step
     * sets it false. Without Azure, PDV documents are sent first, and cash movements are sent only
     * after that succeeds and when automatic sending is enabled. With Azure, a ping must succeed
     * before EnviarSincronizacionPDV is called. On success the timestamp is saved in memory and in
     * preferences.
     */
    private boolean sincroAutomatica() {
        boolean respuesta;
        try {
            respuesta = true;

            // sincronizo los pendientes
            if (!MainScreen.usaWSAzure) {
                if ("Caja".equalsIgnoreCase("Caja")) {
                    // corrida automatica en el caso de PDV
                    if (DocumentoClass.sincronizarDocumentosPDV()) {
                        // los movimientos de caja solo se envian si está habilitado el envio automatico
                        if (MainScreen.doc_envioautomatico) {
                            respuesta = MovCajaClass.sincronizarDocumentosCajaPDV();
                        }
                    } else {
                        respuesta = false;
                    }
                } else {
                    // envio los documentos a central

                    respuesta = DocumentoClass.sincronizarUno( new ArrayList<>(), true, LineaComandosCargaDescarga.DestinoDocumentos.ToCentral, getApplicationContext());
                }
            } else {
                // usa Azure, la sincro se da desde algun servicio de Azure
                if ("Caja".equalsIgnoreCase("Caja")) {
                    MetodosRemotos metodosRemotos = MetodosRemotos.getInstancia();
                    // hago el ping para verificar que estoy conectado
                    MensajeWS resultadoPing = metodosRemotos.Ping();
                    // For both the ping and the send, only resultado 1 counts as success.
                    if ((resultadoPing.resultado == 1)) {
                        respuesta = metodosRemotos.EnviarSincronizacionPDV(true).resultado == 1;
                    } else {
                        respuesta = false;
                    }
                }
            }

            if (respuesta) {
                ultimaSincro = new Date();
                // genero la ultima fecha y hora en que se sincronizó
                final SharedPreferences preferencias = MainScreen.ventanaActual.getSharedPreferences("RenraFenMovil",Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = preferencias.edit();
                DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                editor.putString("fechaHoraSincro", dateFormat.format(ultimaSincro));
                // commit writes synchronously on this worker thread rather than in the background.
                editor.commit();
            }

        } catch (Exception ex) {
            // Any exception from the document or remote calls marks the attempt as failed and
            // skips the timestamp update.
            respuesta = false;
        }
        return respuesta;
    }


    /**
     * True only when an active network exists and reports connected; any exception, including a
     * null service, gives false.
     */
    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Observers are called on the calling thread, here the worker thread, so observers that touch
     * views must switch to the main thread themselves.
     */
    private void notificar() {
        if (mensajesSincro != null) {
            // setChanged must come first, because Observable.notifyObservers does nothing unless
            // the changed flag is set.
            mensajesSincro.setChanged();
            mensajesSincro.notifyObservers();
        }
    }

    /**
     * Redeclaring setChanged here places it in this package, so the service can call it even
     * though Observable's version is protected.
     */
    public static class MensajesSincro extends Observable {

        @Override
        protected synchronized void setChanged() {
            super.setChanged();
        }

        @Override
        public synchronized void addObserver(Observer observer) {
            super.addObserver(observer);
        }

        @Override
        public synchronized void deleteObserver(Observer observer) {
            super.deleteObserver(observer);
        }


        /**
         * Builds the payload at notify time from the static fields. Entry 0 is the last sync date;
         * entry 1 is "Sincronizando" while a sync runs, or the elapsed time otherwise.
         */
        @Override
        public void notifyObservers() {

            ArrayList<String> mandar = new ArrayList<String>();
            mandar.add(ServicioSincronizacionAutomatica.getFechaSincro());

            if (estoySincronizando)
                mandar.add("Sincronizando");
            else
                mandar.add(textoDiferencia(ultimaSincro));

            super.notifyObservers(mandar);


        }

        /**
         * Drops seconds by formatting with a fixed ":00" and parsing the result back. It then
         * splits the difference into whole days, remaining hours and remaining minutes. Example:
         * one day, two hours and five minutes gives 1565 minutes and 26 hours, reduced to 5 and 2,
         * which yields "(hace 1 dia , 2 horas y 5 minutos)". A parse failure returns an empty
         * string.
         */
        private String textoDiferencia (Date fechaDiferencia) {
            String respuesta = "";
            try {
                SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm:00");
                Date fechaDiferencia1 = formato.parse(formato.format(fechaDiferencia));
                Date hoy = new Date();
                long diferencia = hoy.getTime() - fechaDiferencia1.getTime();
                long diferenciaDias = TimeUnit.DAYS.convert(diferencia,TimeUnit.MILLISECONDS);
                long diferenciaHoras = TimeUnit.HOURS.convert(diferencia,TimeUnit.MILLISECONDS);
                long diferenciaMinutos = TimeUnit.MINUTES.convert(diferencia,TimeUnit.MILLISECONDS);

                // quito las horas y minutos que le pertenecen a los dias
                boolean salir = true;
                // Subtracting 24 over and over equals taking the remainder; a negative difference
                // leaves the loop at once.
                while (salir) {
                    if (diferenciaHoras < 24) {
                        salir = false;
                    } else {
                        diferenciaHoras -= 24;
                    }
                }
                salir = true;
                while (salir) {
                    if (diferenciaMinutos < 60) {
                        salir = false;
                    } else {
                        diferenciaMinutos -= 60;
                    }
                }

                StringBuilder constructorString = new StringBuilder();
                constructorString.append("(hace ");
                constructorString.append((diferenciaDias > 0)  ? diferenciaDias + " dia" + ((diferenciaDias == 1) ? "" : "s") + " , " : "");
                // Zero days or hours are left out, so right after a sync the text is just "(hace 0
                // minutos)".
                constructorString.append((diferenciaHoras > 0)  ? diferenciaHoras + " hora" + ((diferenciaHoras == 1) ? "" : "s") + " y "  : "");
                constructorString.append(diferenciaMinutos + " minuto" + ((diferenciaMinutos == 1) ? "" : "s")  + ")");
                respuesta =  constructorString.toString();

            } catch (Exception ex) {

            }
            return respuesta;
        }

    }


}
