/*
 * Runs a card-payment void by ticket on a background thread and polls the POS service until the
 * void completes, times out or the user cancels. onPreExecute opens a spinner dialog, and
 * doInBackground records the transaction, sends the void and loops on status queries, publishing
 * each status. onProgressUpdate logs each status and can change the dialog text. onPostExecute
 * annuls the linked delivery when ROWID is set and, on status 0, shows a confirmation and notifies
 * the RespuestaAsync delegate. Cancelling the dialog cancels the task and ends in onCancelled; the
 * progress dialog is shared state that mostrarMensaje creates lazily.
 */
package com.renrafen.app.altocontrolmovil.Tarjetas;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.renrafen.app.altocontrolmovil.Conexion_POS2000;
import com.renrafen.app.altocontrolmovil.Entregas.EntregaDocumento;
import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.Tarjetas.Clases.POSTransaccionGeocom;

import java.util.Date;

public class ProcessFinancialPurchaseVoidByTicket_Task extends AsyncTask<Conexion_POS2000.Request_PurchaseVoid, Conexion_POS2000.ResponseStatus, Conexion_POS2000.ResponseStatus> {
    private ProgressDialog progress;
    /**
     * Milliseconds between status queries, set in onPreExecute and split into ten sleeps so
     * cancellation is checked about every tenth of this interval.
     */
    private int delayConsultaStatus;
    /**
     * Row id of the delivery document to annul when the task finishes; 0 means none, so no
     * annulment is attempted.
     */
    public long ROWID;
    /**
     * Receives the outcome, but only when the void ends with status code 0.
     */
    public RespuestaAsync delegate = null;

    public ProcessFinancialPurchaseVoidByTicket_Task(RespuestaAsync asyncResponse) {
        delegate = asyncResponse;
    }

    @Override
    protected void onPreExecute() {
        // 1000 ms gives ten 100 ms sleeps per polling round.
        delayConsultaStatus = 1000;

        mostrarMensaje("Espera...");
    }

    @Override
    protected Conexion_POS2000.ResponseStatus doInBackground(Conexion_POS2000.Request_PurchaseVoid... array_request_PurchaseVoid) {
        // Only the first request is used, so execute must be given at least one.
        Conexion_POS2000.Request_PurchaseVoid actual_PurchaseVoid = array_request_PurchaseVoid[0];

        //region Ingresar datos POSTransaccion
        POSTransaccionGeocom actual_posTransaccion =  new POSTransaccionGeocom(actual_PurchaseVoid.posID,
                                                                               String.valueOf(actual_PurchaseVoid.transactionId),
                                                                               actual_PurchaseVoid.posID,
                                                                               "",
                                                                               "",
                                                                               "",
                                                                               "POSTEADA",
                                                                               actual_PurchaseVoid.posID,
                                                                               "",
                                                                                0,
                                                                                0D,
                                                                                0D,
                                                                                0D,
                                                                                0D,
                                             true,
                                                                            "",
                                                                               new Date(),
                                                                            0,
                                                                            "",
                                                                            "",
                                                                            "");

        // The record is stored with state "POSTEADA" before the void is sent, using posID and the
        // original transactionId.
        actual_posTransaccion.Guardar();


        //endregion

        //region Procesar Void
        final Conexion_POS2000.ResponseStatus status = Conexion_POS2000.processFinancialPurchaseVoidByTicket(actual_PurchaseVoid);
        Conexion_POS2000.PurchaseVoid_Resultado purchaseVoid_resultado = (Conexion_POS2000.PurchaseVoid_Resultado) status.objetoRespuesta;
        // The request now carries the transaction id returned by the void, so the following
        // queries poll the void itself rather than the original purchase.
        actual_PurchaseVoid.transactionId = purchaseVoid_resultado.transactionId;

        //region Hacer query para saber si se completo
        Conexion_POS2000.ResponseStatus status2 = Conexion_POS2000.processFinancialPurchaseQuery(actual_PurchaseVoid);

        // The query result is read as the seconds left before the service gives up; a value of 0
        // or less ends the loop as a timeout.
        double segundosRealesRestantesFinalTurno = (Double) status2.objetoRespuesta;
        publishProgress(status2);

        // Code 0 means finished and any other code keeps polling; each round re-queries, checks
        // timeout then cancellation, publishes, and waits.
        while (status2.codigoStatus != 0) {

            if (status2.codigoStatus != 0) {
                status2 = Conexion_POS2000.processFinancialPurchaseQuery(actual_PurchaseVoid);
                segundosRealesRestantesFinalTurno = (Double) status2.objetoRespuesta;
            }

            if (segundosRealesRestantesFinalTurno <= 0 && status2.codigoStatus != 0) {
                // 999 marks a timeout so callers can tell it from a cancellation, which uses 1000.
                status2.codigoStatus = 999;
                status2.mensaje = "Tiempo de espera agotado. Inicie una nueva lectura de tarjeta.";
                break;
            }

            if (isCancelled()) {
                status2.codigoStatus = 1000;
                status2.mensaje = "Proceso cancelado, no se asegura una correcta lectura de tarjeta.";
                break;
            }

            publishProgress(status2);
            // Sleeping in ten slices lets a cancel request end the task within one slice (100 ms
            // with the 1000 ms delay) instead of a full interval.
            for (int i = 0; i < 10; i++) {
                if (isCancelled()) {
                    publishProgress(status2);
                    // Returning here skips the final publish; because the task is cancelled,
                    // AsyncTask hands this status to onCancelled, not onPostExecute.
                    return status2;
                }

                SystemClock.sleep(delayConsultaStatus / 10);
            }
        }

        publishProgress(status2);
        //endregion

        //endregion

        return status2;
    }

    @Override
    protected void onProgressUpdate(Conexion_POS2000.ResponseStatus... array_ResponseStatus) {
        Conexion_POS2000.ResponseStatus status = array_ResponseStatus[0];

        String mensajeAImprimir = "processFinancialPurchase: " + status.codigoStatus + " | " + status.mensaje;


        // Only the waiting-for-card status changes the dialog text; every status is logged.
        if (status.codigoStatus == Conexion_POS2000.STATUS_ESPERANDO_TARJETA) {
            mostrarMensaje("Pase la tarjeta por el lector...");
        }

        outText(mensajeAImprimir);
    }

    @Override
    protected void onPostExecute(Conexion_POS2000.ResponseStatus status) {
        String mensajeAImprimir = "processFinancialPurchase: " + status.codigoStatus + " | " + status.mensaje;


        // The lookup runs for every finished result, not only success, whenever ROWID was set.
        if (ROWID != 0){
            EntregaDocumento ent = EntregaDocumento.ObtenerEntrega(String.valueOf(ROWID));
            if (ent != null &&
                ent.Tipo == EntregaDocumento.EntregasTipo.TARJETA){
                    // Only deliveries of type TARJETA are annulled; other types and missing rows
                    // are left untouched.
                    ent.AnularEntrega();
            }
        }

        if (status.codigoStatus == 0) {
            // On code 0 the spinner is closed before the confirmation dialog opens.
            progress.cancel();

            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(MainScreen.ventanaActual);
            dlgAlert.setMessage("Anulacion del voucher correcta.");
            dlgAlert.setPositiveButton("Aceptar",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dlgAlert.setCancelable(true);
            dlgAlert.create().show();


            // delegate must be non-null here; it receives statusBoolean from the final status.
            delegate.processFinish(status.statusBoolean);
        }
        outText(mensajeAImprimir);
    }

    @Override
    protected void onCancelled (Conexion_POS2000.ResponseStatus status) {
        // Cancelled before the void started: there is no status yet.
        String mensajeAImprimir = status == null ? "processFinancialPurchase: cancelado"
                : "processFinancialPurchase: " + status.codigoStatus + " | " + status.mensaje;

        // progress can be null if mostrarMensaje failed to build the dialog.
        if (progress != null) {
            progress.dismiss();
        }
        progress = null;

        outText(mensajeAImprimir);

        super.onCancelled();
    }

    public void outText(String mensaje) {
        // Every status line is written to the debug log under the tag ExploradorTarjetas.
        Log.d("ExploradorTarjetas", mensaje);

    }

    /**
     * Implemented by the caller to learn the statusBoolean of a void that ended with code 0.
     */
    public interface RespuestaAsync {
        void processFinish(Boolean exito);
    }

    public void mostrarMensaje(String mensaje) {
        try {
            // The dialog is created once; later calls only replace its message, which is how
            // onProgressUpdate reuses it.
            if (progress == null) {
                progress = new ProgressDialog(MainScreen.ventanaActual);
                progress.setMessage(mensaje);
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.setIndeterminate(true);
                // Touching outside or pressing back cancels the dialog, which calls cancel(false):
                // the worker thread is not interrupted but sees isCancelled() in its loop.
                progress.setCanceledOnTouchOutside(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel(false);
                    }
                });

                progress.show();
            } else {
                progress.setMessage(mensaje);
            }

        } catch (Exception ex) {
            // Any failure while building or showing the dialog is swallowed, and the task
            // continues without a visible dialog.
            ex.getMessage();
        }
    }


}
