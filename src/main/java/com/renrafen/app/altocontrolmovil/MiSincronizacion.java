/*
 * Synchronizes a mobile sales terminal with its server as an Android background task, showing a
 * progress dialog while it runs. doInBackground takes one of two paths, chosen by
 * MainScreen.usaWSAzure: a remote Ping followed by Sincronizar through MetodosRemotos, or the
 * local sincronizarCaja routine, which logs in through LineaComandosCargaDescarga. sincronizarCaja
 * uploads every local record that has no match in documentossincronizados. Unless only documents
 * were requested, it then downloads clients, articles, policies and notices whose server
 * modification date is newer. Results travel through the shared static fields
 * MainScreen.ErrorCarga and MainScreen.informacionAdicionalSincro, which onPostExecute turns into
 * a dialog and then clears before it calls the RespuestaAsync callback.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.renrafen.app.altocontrolmovil.Conecciones.Item;
import com.renrafen.app.altocontrolmovil.Conecciones.LineaComandosCargaDescarga;
import com.renrafen.app.altocontrolmovil.Conecciones.Resultado;
import com.renrafen.app.altocontrolmovil.Registros.ManejadorRegistros;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.MensajeWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.MetodosRemotos;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/**
 * Background task with no input, integer percent progress and a Boolean result that is handed to
 * RespuestaAsync.processFinish; the constructor's three flags decide the dialog style, how far
 * sincronizarCaja goes and where orders are sent.
 */
public class MiSincronizacion extends AsyncTask <Void, Integer, Boolean> {
    public LocalDataBaseHelper myDbHelper;
    public SQLiteDatabase BasedeDatos;
    /**
     * onCancelled picks its message by whether this is non-null; it starts as null.
     */
    String[] retorno = null;
    /**
     * Built in the constructor against MainScreen.ventanaActual: a spinner when launched from a
     * load, otherwise a horizontal bar with a maximum of 100 that takes the percentages passed to
     * onProgressUpdate.
     */
    private ProgressDialog pDialog;
    /**
     * Receives processFinish from onPostExecute; the exact cases are spelled out there.
     */
    private RespuestaAsync delegate = null;
    /**
     * True when launched from a load: the dialog is a spinner, onPostExecute shows no alert and
     * always calls the delegate, and sincronizarCaja skips the article and policy downloads.
     */
    private boolean desdeCarga;
    /**
     * When true, sincronizarCaja returns right after the uploads and the cash-box closing sync;
     * onPostExecute then shows no alert. Reset to false by both onPostExecute and onCancelled.
     */
    private boolean cargaSoloDocumentos = false;
    /**
     * Widens the invoice query so rows already recorded with estado 2 are picked up again, and
     * routes orders (P keys) to DestinoDocumentos.ToPDV rather than ToCentral.
     */
    private boolean enviaDocumentosOtrosPDV = false;

    /**
     * MainScreen.ventanaActual must already be set, because both the database helper and the
     * progress dialog are built from it here.
     */
    public MiSincronizacion(RespuestaAsync func,boolean carga,boolean cargaSolo,boolean documentosOtrosPVD){
        delegate=func;
        myDbHelper=new LocalDataBaseHelper((MainScreen.ventanaActual));
        desdeCarga =carga;
        pDialog = new ProgressDialog(MainScreen.ventanaActual);
        pDialog.setMessage("Sincronizando...");
        // Not cancelable, so the back key and taps outside the dialog do not fire the cancel
        // listener that onPreExecute installs.
        pDialog.setCancelable(false);
        // A spinner has no percentage to show, so the max of 100 is set only for the horizontal
        // bar that matches the 0–100 values reported later.
        if (desdeCarga) {
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        } else {
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setMax(100);
        }
        this.cargaSoloDocumentos =cargaSolo;
        this.enviaDocumentosOtrosPDV = documentosOtrosPVD;
    }


    /**
     * Runs off the UI thread and returns true unless the Azure Ping fails; on the local path the
     * real outcome is carried by MainScreen.ErrorCarga and not by the return value.
     */
    protected Boolean doInBackground(Void... urls) {

        publishProgress(0);
        // CFE follow-up work is requested only for a documents-only run on a terminal with
        // MainScreen.UtilizaCFE set; for example cargaSolo=true with UtilizaCFE=false gives false.
        boolean envioCFETmp = false;
        if (cargaSoloDocumentos && MainScreen.UtilizaCFE ) {
            envioCFETmp = true;
        }
        if(!MainScreen.usaWSAzure) {
            // The String[] that sincronizarCaja returns is not used here; onPostExecute learns of
            // a failure through the message it leaves in MainScreen.ErrorCarga.
            sincronizarCaja(envioCFETmp); //version sin WS Azure
        }
        else
        {
            // A resultado of 0 from Ping means the server could not be reached: its mensaje
            // becomes the error text and the task ends with false before anything is logged or
            // synchronized.
            MensajeWS ret = MetodosRemotos.getInstancia().Ping();
            if(ret.resultado == 0)
            {
                MainScreen.ErrorCarga = ret.mensaje;
                return false;
            }
            else
            {
                ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info,MainScreen.vendedor, MainScreen.numeroliquidacion,"Solicita sincronizacion");
                MetodosRemotos instancia = MetodosRemotos.getInstancia();
                // Routes each numeric progress value from the remote sync straight into
                // onProgressUpdate, so the horizontal bar follows the server-side work; text
                // progress messages are dropped.
                instancia.callBack = new MetodosRemotos.CallBackAzure() {
                    @Override
                    public void Notificar(int progreso) {
                        MiSincronizacion.this.onProgressUpdate(progreso);
                    }

                    @Override
                    public void Notificar(String MensajeProgreso) {
                        // los mensajes de texto no se muestran
                    }
                };
                // Only a resultado of 1 counts as success, and then the returned mensaje becomes
                // the summary shown in the completion dialog; a null or any other result leaves
                // the summary unchanged and the task still returns true.
                MensajeWS miret = instancia.Sincronizar(MainScreen.vendedor,0L,true);
                if(miret != null && miret.resultado == 1) // EXITO EN LA SINCRO
                {
                    MainScreen.informacionAdicionalSincro = miret.mensaje;
                }
            }
        }

        return true;
    }

    /**
     * Only the first value is used; the null check guards against a dialog that was never created.
     */
    protected void onProgressUpdate(Integer... progreso) {
        if(pDialog!=null){
            pDialog.setProgress(progreso[0]);
        }
    }

    /**
     * The listener turns a dialog cancel into cancel(true), which per AsyncTask interrupts the
     * worker and routes completion to onCancelled instead of onPostExecute.
     */
    protected void onPreExecute() {

        pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override

            public void onCancel(DialogInterface arg0) {

                MiSincronizacion.this.cancel(true);

            }

        });
        // Starts the bar at zero before it becomes visible.
        pDialog.setProgress(0);
        pDialog.show();
    }

    /**
     * Decision table: for a full run not started from a load, an empty ErrorCarga shows the
     * summary, clears it and calls processFinish, while a non-empty one shows the error, clears it
     * and skips the callback. For a documents-only run no alert is shown, and the callback fires
     * only when desdeCarga is set. For a run started from a load the callback always fires, even
     * after an error.
     */
    protected void onPostExecute(Boolean result) {

        if(pDialog!=null){
            if(!cargaSoloDocumentos){
                if(!desdeCarga){
                    // ErrorCarga must be non-null here, because equalsIgnoreCase is called on it;
                    // an empty string means no error was recorded.
                    if(MainScreen.ErrorCarga.equalsIgnoreCase("")){
                        new AlertDialog.Builder(MainScreen.ventanaActual)
                                .setMessage("Sincronizacion finalizada \n " + MainScreen.informacionAdicionalSincro)
                                .setPositiveButton("OK", null)
                                .show();
                        // Cleared after display because sincronizarCaja appends to this text, so
                        // leaving it would carry lines into the next run's summary.
                        MainScreen.informacionAdicionalSincro = "";
                        delegate.processFinish(result);
                    } else{
                        new AlertDialog.Builder(MainScreen.ventanaActual)
                                .setMessage(MainScreen.ErrorCarga)
                                .setPositiveButton("OK", null)
                                .show();
                        // Cleared so that the next sync does not report this error again.
                        MainScreen.ErrorCarga = "";
                    }
                }
            }
            pDialog.dismiss();
        }
        cargaSoloDocumentos =false;
        // Callers that started from a load are always told the result, and ErrorCarga is not
        // cleared on this path, so they can still read it.
        if(desdeCarga){
            delegate.processFinish(result);
        }
    }
    /**
     * Runs instead of onPostExecute after cancel(true); with retorno set it shows any pending
     * error, clears it and closes the dialog, otherwise it only reports the cancellation.
     */
    protected void onCancelled() {
        if(retorno!=null){
            if(!MainScreen.ErrorCarga.equalsIgnoreCase("")){
                new AlertDialog.Builder(MainScreen.ventanaActual)
                        .setMessage(MainScreen.ErrorCarga)
                        .setPositiveButton("OK",null)
                        .show();
                MainScreen.ErrorCarga = "";
            }
            pDialog.dismiss();
        } else{
            new AlertDialog.Builder(MainScreen.ventanaActual)
                    .setMessage("Descarga cancelada.")
                    .setPositiveButton("OK", null)
                    .show();
        }
        cargaSoloDocumentos =false;
    }
    /**
     * Callback through which the launching screen learns that synchronization has finished,
     * together with the Boolean from doInBackground.
     */
    public interface RespuestaAsync{
        void processFinish(Boolean result);
    }

    /**
     * Returns {"True",""} on success and {"False",""} on failure, with the reason left in
     * MainScreen.ErrorCarga. The steps run in order: login, document upload, cash-box closing
     * sync, an early return for documents-only runs, the client upload and download, articles
     * (skipped from a load), voucher cancellations, policies (skipped from a load) and notices.
     * The CFE flag adds a MiSincronizacionCFE task after each qualifying upload.
     */
    private String[] sincronizarCaja(boolean CFE){

        // Every remote call below receives this same activity context.
        Context contexto = MainScreen.ventanaActual;

        try{
            Date fcontrol = new Date();
            Log.i("LOGICO INICIO SINCRO ",fcontrol.toString());
            Resultado resp=new Resultado();
            LineaComandosCargaDescarga lineaWS = new LineaComandosCargaDescarga();
            // A thrown login error is reported with its message and ends the run before any
            // upload; a null or unsuccessful response is handled further down as a connection
            // failure.
            try{
                resp=lineaWS.IniciarSesion(MainScreen.s_user.trim(), MainScreen.s_pass.trim(), MainScreen.ingresarWsManual, MainScreen.WsDesdePc, MainScreen.WsFijo, contexto);
            }
            catch(Exception ex){
                MainScreen.ErrorCarga = "Inconveniente:"+ex.getMessage();
                return new String[]{"False",""};
            }
            if (resp!= null){
                if(resp.StatusBoolean){

                    try{
                        // The listing is skipped only when both MainScreen.CFE_Logico and the CFE
                        // flag are true; its result is not kept here.
                        if(!MainScreen.CFE_Logico || !CFE){
                            lineaWS.ListarDocumentos(MainScreen.vendedor,"","", contexto);
                        }
                        ArrayList<String> documentosLocales = new ArrayList<>();
                        // NOT EXISTS keeps only invoices that have no row in
                        // documentossincronizados with the same empresa, correlativo, serie,
                        // numero and emitido, so records already uploaded are not sent again.
                        String SQLDocumentos = "SELECT fa.empresa, fa.correlativo, fa.serie, fa.numero, fa.emitido FROM facturas fa WHERE NOT EXISTS";
                        // With enviaDocumentosOtrosPDV set, a matching row only counts when its
                        // estado is not 2. For example, an invoice whose sync row has estado 2 is
                        // selected again, while one whose row has estado 1 is skipped.
                        if(!enviaDocumentosOtrosPDV){
                            SQLDocumentos += "(SELECT * FROM documentossincronizados ds WHERE ds.empresa = fa.empresa AND ds.correlativo = fa.correlativo AND ds.serie = fa.serie AND ds.numero = fa.numero AND ds.emitido = fa.emitido)";
                        } else{
                            SQLDocumentos += "(SELECT * FROM documentossincronizados ds WHERE ds.empresa = fa.empresa AND ds.correlativo = fa.correlativo AND ds.serie = fa.serie AND ds.numero = fa.numero AND ds.emitido = fa.emitido AND ds.estado <> 2)";
                        }
                        Cursor dt = getDB.getInstance().getAndroidApp().rawQuery(SQLDocumentos, null);
                        while (dt.moveToNext()){
                            String docSubir;
                            // An emitido of "1" gives an E key; any other value gives a P key,
                            // which the upload loop treats as an order. For example, empresa 1,
                            // correlativo 10, serie A, numero 55 and emitido 1 give "E#1-10-A-55".
                            if(dt.getString(dt.getColumnIndex("emitido")).trim().equalsIgnoreCase("1")){
                                docSubir = "E#"+dt.getString(dt.getColumnIndex("empresa")).trim()+"-"+dt.getString(dt.getColumnIndex("correlativo")).trim()+"-"+dt.getString(dt.getColumnIndex("serie")).trim()+"-"+dt.getString(dt.getColumnIndex("numero")).trim();
                            } else{
                                docSubir = "P#"+dt.getString(dt.getColumnIndex("empresa")).trim()+"-"+dt.getString(dt.getColumnIndex("correlativo")).trim()+"-"+dt.getString(dt.getColumnIndex("serie")).trim()+"-"+dt.getString(dt.getColumnIndex("numero")).trim();
                            }
                            documentosLocales.add(docSubir);
                        }
                        // Each cursor is closed before dt is reused for the next query.
                        dt.close();

                        // al volver de una venta con CFE sin pago CFE solo se suben las facturas
                        if (!MainScreen.CFE_Logico || !CFE || !MainScreen.regresodeventa || MainScreen.regresodepagocfe){
                            // Payments carry no emitido column, so the NOT EXISTS match uses only
                            // the four key fields; these rows become PA keys.
                            String SQLDocumentosPagos = "SELECT fa.empresa, fa.correlativo, fa.serie, fa.numero FROM pagos fa WHERE NOT EXISTS";
                            SQLDocumentosPagos += "(SELECT * FROM documentossincronizados ds WHERE ds.empresa = fa.empresa AND ds.correlativo = fa.correlativo AND ds.serie = fa.serie AND ds.numero = fa.numero)";
                            dt = getDB.getInstance().getAndroidApp().rawQuery(SQLDocumentosPagos, null);
                            while (dt.moveToNext()){
                                String docSubir = "PA#"+dt.getString(dt.getColumnIndex("empresa")).trim()+"-"+dt.getString(dt.getColumnIndex("correlativo")).trim()+"-"+dt.getString(dt.getColumnIndex("serie")).trim()+"-"+dt.getString(dt.getColumnIndex("numero")).trim();
                                documentosLocales.add(docSubir);
                            }
                            dt.close();

                            // Cash movements from movcaja become MC keys built from the same four
                            // fields.
                            String SQLDocumentosCaja = "SELECT mc.empresa, mc.correlativo, mc.serie, mc.numero FROM movcaja mc WHERE NOT EXISTS";
                            SQLDocumentosCaja += "(SELECT * FROM documentossincronizados ds WHERE ds.empresa = mc.empresa AND ds.correlativo = mc.correlativo AND ds.serie = mc.serie and ds.numero = mc.numero)";
                            dt = getDB.getInstance().getAndroidApp().rawQuery(SQLDocumentosCaja, null);
                            while (dt.moveToNext()){
                                String docSubir = "MC#"+dt.getString(dt.getColumnIndex("empresa")).trim()+"-"+dt.getString(dt.getColumnIndex("correlativo")).trim()+"-"+dt.getString(dt.getColumnIndex("serie")).trim()+"-"+dt.getString(dt.getColumnIndex("numero")).trim();
                                documentosLocales.add(docSubir);
                            }
                            dt.close();

                            // Cheques are matched against documentossincronizados through their
                            // movement fields (empresa, movi, seriemov, numeromov), but the key is
                            // built from banco, serie and numero, so the CH branch reads three
                            // fields rather than four.
                            String SQLDocumentoCheques = "SELECT c.banco, c.serie, c.numero FROM cheques c WHERE NOT EXISTS";
                            SQLDocumentoCheques += "(SELECT * FROM documentossincronizados ds WHERE ds.empresa = c.empresa AND ds.correlativo = c.movi AND ds.serie = c.seriemov AND ds.numero = c.numeromov)";
                            dt = getDB.getInstance().getAndroidApp().rawQuery(SQLDocumentoCheques, null);
                            while (dt.moveToNext()){
                                String docSubir = "CH#"+dt.getString(dt.getColumnIndex("banco")).trim()+"-"+dt.getString(dt.getColumnIndex("serie")).trim()+"-"+dt.getString(dt.getColumnIndex("numero")).trim();
                                documentosLocales.add(docSubir);
                            }
                            dt.close();

                            // Visits are matched only on numero = id and become keys of the form
                            // V#id.
                            String SQLDocumentosVisita = "SELECT vi.id FROM visitas vi WHERE NOT EXISTS";
                            SQLDocumentosVisita += "(SELECT * FROM documentossincronizados ds WHERE ds.numero = vi.id)";
                            dt = getDB.getInstance().getAndroidApp().rawQuery(SQLDocumentosVisita, null);
                            while (dt.moveToNext()){
                                String docSubir = "V#"+dt.getString(dt.getColumnIndex("ID")).trim();
                                documentosLocales.add(docSubir);
                            }
                            dt.close();

                            // Stock movements from movstock become MS keys.
                            String SQLDocumentosStock = "SELECT mc.empresa, mc.correlativo, mc.serie, mc.numero FROM movstock mc WHERE NOT EXISTS";
                            SQLDocumentosStock += "(SELECT * FROM documentossincronizados ds WHERE ds.empresa = mc.empresa AND ds.correlativo = mc.correlativo AND ds.serie = mc.serie AND ds.numero = mc.numero)";
                            dt = getDB.getInstance().getAndroidApp().rawQuery(SQLDocumentosStock, null);
                            while (dt.moveToNext()){
                                String docSubir = "MS#"+dt.getString(dt.getColumnIndex("empresa")).trim()+"-"+dt.getString(dt.getColumnIndex("correlativo")).trim()+"-"+dt.getString(dt.getColumnIndex("serie")).trim()+"-"+dt.getString(dt.getColumnIndex("numero")).trim();
                                documentosLocales.add(docSubir);
                            }
                            dt.close();
                        }
                        // Each key is split at "#" into type and code, and the code at "-" into
                        // positional fields, so no field may contain "-" or "#". For example,
                        // "PA#1-20-B-7" gives type PA and fields ["1","20","B","7"].
                        for (String idDocumentoLocal : documentosLocales){
                            String DocumentoCodigo = idDocumentoLocal.split("#")[1];
                            String TipoDocumento = idDocumentoLocal.split("#")[0];
                            String[] CamposDocumento = DocumentoCodigo.split("-");
                            if(TipoDocumento.trim().equalsIgnoreCase("E") || TipoDocumento.trim().equalsIgnoreCase("P")){
                                boolean Emitido = TipoDocumento.equalsIgnoreCase("E");
                                String empresa = CamposDocumento[0];
                                String correlativo = CamposDocumento[1];
                                String serie = CamposDocumento[2];
                                String numero = CamposDocumento[3];

                                // The document node is hung under a "Paquete" root, and the root
                                // tags are then cut out of the text, so only the document's own
                                // XML is compressed.
                                WizardXML XMLWiz = new WizardXML();
                                XMLWiz.crearWiz("Paquete");

                                boolean esPedido = TipoDocumento.trim().equalsIgnoreCase("P");

                                // Only orders go to another point of sale, and only when
                                // enviaDocumentosOtrosPDV is set; issued invoices, and orders
                                // otherwise, go to the central server.
                                LineaComandosCargaDescarga.DestinoDocumentos DestinoSubir;
                                if(esPedido && enviaDocumentosOtrosPDV){
                                    DestinoSubir = LineaComandosCargaDescarga.DestinoDocumentos.ToPDV;
                                }else{
                                    DestinoSubir =  LineaComandosCargaDescarga.DestinoDocumentos.ToCentral;
                                }
                                DocumentoClass Vdoc = new DocumentoClass();
                                Vdoc.BasedeDatos = getDB.getInstance().getAndroidApp();
                                Vdoc.LoadDocumentoCompleto(empresa, correlativo, serie, numero,Emitido,false,contexto);
                                XMLWiz.XmlDocument.getFirstChild().appendChild(Vdoc.ToXMLNode(XMLWiz, contexto));

                                String tmpxml = XMLWiz.getStringFromDocument(XMLWiz.XmlDocument);
                                tmpxml = tmpxml.replace("<Paquete>","");
                                tmpxml = tmpxml.replace("</Paquete>","");
                                // Spaces and line breaks are removed after compression, so the
                                // encoded payload is sent as one unbroken token.
                                String DocumentoCodificado =  XMLWiz.Comprimir3XML(tmpxml).trim().replace(" ","").replace("\n","");

                                // Summary text sent with the payload; BigDecimal.valueOf uses
                                // Double.toString, so a total of 150.5 is sent as "150.5". Sales
                                // use "/" between parts, whereas cash, cheque and stock summaries
                                // use "|".
                                String InfoDocumento = "Cliente=" + Vdoc.Cliente.codigo + "-" + Vdoc.Sucursal+ "/Fecha=" + Vdoc.Fecha.toGMTString() + "/Total=" + BigDecimal.valueOf(Vdoc.Total);


                                fcontrol = new Date();
                                Log.i("LOGICO SUBO DOC ",fcontrol.toGMTString()+" "+serie +" "+ numero);

                                // Sends the key, the "Venta" category, the seller, the liquidation
                                // number as text, the payload, the summary, the destination, state
                                // Nuevo, the trimmed CFE taxpayer code and the context.
                                Resultado respuestaServidor = lineaWS.SubirDocumento(idDocumentoLocal,"Venta",MainScreen.vendedor, Integer.toString(MainScreen.numeroliquidacion), DocumentoCodificado, InfoDocumento, DestinoSubir, LineaComandosCargaDescarga.EstadosDocumentos.Nuevo,Vdoc.CodigoCfeTipoContribuyente.trim(), contexto);
                                Date fcontrol1 = new Date();
                                Log.i("LOGICO DOC SUBIDO ",fcontrol1.toGMTString()+" "+serie +" "+ numero);
                                // Only an accepted upload is marked as synchronized, which writes
                                // the record that the selection queries above exclude next time; a
                                // refused one is picked up again by the next run.
                                if (respuestaServidor.StatusBoolean){
                                    if(DestinoSubir == LineaComandosCargaDescarga.DestinoDocumentos.ToPDV){
                                        Vdoc.MarcarSincronizado(DocumentoClass.EstadoSincro.EnviadoAPDV);
                                    } else{
                                        DocumentoClass.EstadoSincro estadoSubir;
                                        // A document with EstadoCfe 3 is marked EstadoCuatro;
                                        // every other central upload is marked Subido.
                                        if(Vdoc.EstadoCfe == 3){
                                            estadoSubir = DocumentoClass.EstadoSincro.EstadoCuatro;
                                        } else{
                                            estadoSubir = DocumentoClass.EstadoSincro.Subido;
                                        }
                                        Vdoc.MarcarSincronizado(estadoSubir);
                                    }
                                    // CFE follow-up runs only with the CFE flag and
                                    // MainScreen.UtilizaCFE set, for issued documents (Emitido ==
                                    // 1) that have a taxpayer code. Each such document gets its
                                    // own MiSincronizacionCFE started with the same lineaWS, and
                                    // MainScreen.tareasincroCFE ends up pointing at the last one
                                    // started.
                                    if(CFE && (MainScreen.UtilizaCFE && Vdoc.Emitido == 1)){
                                        if(Vdoc.CodigoCfeTipoContribuyente.trim().length() > 0){
                                            fcontrol = new Date();
                                            Log.i("LOGICO FIN SINCRO ",fcontrol.toGMTString());
                                            MainScreen.tareasincroCFE = new MainScreen.MiSincronizacionCFE();
                                            MainScreen.tareasincroCFE.DocumentoPagoCfe = null;
                                            MainScreen.tareasincroCFE.DocumentosCfe = new ArrayList<>();
                                            MainScreen.tareasincroCFE.DocumentosCfe.add(Vdoc);
                                            MainScreen.tareasincroCFE.LineaCfe = lineaWS;
                                            MainScreen.tareasincroCFE.execute();
                                        }
                                    }

                                }
                                else
                                {
                                    // A refusal with a detail message aborts the whole run, and
                                    // any keys after this one wait for the next sync; a refusal
                                    // without detail just moves on to the next key.
                                    if(respuestaServidor.Detalle.trim().length() > 0){
                                        MainScreen.ErrorCarga =  "Inconveniente:" + respuestaServidor.Detalle.trim();
                                        return new String[]{"False",""};
                                    }
                                }
                            } else if(TipoDocumento.trim().equalsIgnoreCase("PA")){
                                // Payments always go to the central server as "Cobranza", and a
                                // refusal does not stop the loop.
                                String empresa = CamposDocumento[0];
                                String correlativo = CamposDocumento[1];
                                String serie = CamposDocumento[2];
                                String numero = CamposDocumento[3];

                                WizardXML XMLWiz = new WizardXML();
                                XMLWiz.crearWiz("Paquete");

                                PagoClass PageDoc = new PagoClass();
                                PageDoc.BasedeDatos = getDB.getInstance().getAndroidApp();
                                PageDoc.LoadDocumentoCompleto(empresa, correlativo, serie, numero,contexto);

                                XMLWiz.XmlDocument.getFirstChild().appendChild(PageDoc.ToXMLNode(XMLWiz, contexto));
                                String tmpxml = XMLWiz.getStringFromDocument(XMLWiz.XmlDocument);
                                tmpxml = tmpxml.replace("<Paquete>","");
                                tmpxml = tmpxml.replace("</Paquete>","");
                                String DocumentoCodificado =  XMLWiz.Comprimir3XML(tmpxml).trim().replace(" ","").replace("\n","");
                                String InfoDocumento = "Cliente="+PageDoc.Cliente.codigo+"-"+PageDoc.Sucursal + "/Fecha=" + PageDoc.Fecha.toGMTString() + "/Total=" + PageDoc.Total;

                                String NumeroLiquidacionenFormatoString = Integer.toString(MainScreen.numeroliquidacion);
                                Resultado respuestaServidor = lineaWS.SubirDocumento(idDocumentoLocal,"Cobranza",MainScreen.vendedor, NumeroLiquidacionenFormatoString, DocumentoCodificado, InfoDocumento, LineaComandosCargaDescarga.DestinoDocumentos.ToCentral, LineaComandosCargaDescarga.EstadosDocumentos.Nuevo,PageDoc.CodigoCfeTipoContribuyente.trim(), contexto);

                                if (respuestaServidor.StatusBoolean){
                                        PageDoc.MarcarSincronizado(DocumentoClass.EstadoSincro.Subido);
                                        // For a payment the CFE task gets the payment itself and a
                                        // null invoice list, the reverse of the sales branch.
                                        if(CFE && (MainScreen.UtilizaCFE && PageDoc.CodigoCfeTipoContribuyente.trim().length() > 0)){
                                            fcontrol = new Date();
                                            Log.i("LOGICO FIN SINCRO ",fcontrol.toGMTString());
                                            MainScreen.tareasincroCFE = new MainScreen.MiSincronizacionCFE();
                                            MainScreen.tareasincroCFE.DocumentosCfe = null;
                                            MainScreen.tareasincroCFE.DocumentoPagoCfe = PageDoc;
                                            MainScreen.tareasincroCFE.LineaCfe = lineaWS;
                                            MainScreen.tareasincroCFE.execute();
                                        }
                                }
                            } else if(TipoDocumento.trim().equalsIgnoreCase("MC")){
                                // Cash movements go as "Caja" with no taxpayer code; the summary
                                // carries the cash rubro and the amount as Double.toString gives
                                // it.
                                String empresa = CamposDocumento[0];
                                String correlativo = CamposDocumento[1];
                                String serie = CamposDocumento[2];
                                String numero = CamposDocumento[3];

                                WizardXML XMLWiz = new WizardXML();
                                XMLWiz.crearWiz("Paquete");

                                MovCajaClass Vdoc = new MovCajaClass();
                                Vdoc.BasedeDatos = getDB.getInstance().getAndroidApp();
                                Vdoc.LoadDocumentoCompleto(empresa, correlativo, serie, numero,contexto);

                                XMLWiz.XmlDocument.getFirstChild().appendChild(Vdoc.ToXMLNode(XMLWiz, contexto));
                                String tmpxml = XMLWiz.getStringFromDocument(XMLWiz.XmlDocument);
                                tmpxml = tmpxml.replace("<Paquete>","");
                                tmpxml = tmpxml.replace("</Paquete>","");
                                String DocumentoCodificado =  XMLWiz.Comprimir3XML(tmpxml).trim().replace(" ","").replace("\n","");

                                String InfoDocumento = "Fecha=" + Vdoc.Fecha.toGMTString() + "|RubroCaja=" + Integer.toString(Vdoc.Rubro) + "|Total=" + Double.toString(Vdoc.Monto);
                                String NumeroLiquidacionenFormatoString = Integer.toString(MainScreen.numeroliquidacion);
                                Resultado respuestaServidor = lineaWS.SubirDocumento(idDocumentoLocal,"Caja",MainScreen.vendedor, NumeroLiquidacionenFormatoString, DocumentoCodificado, InfoDocumento, LineaComandosCargaDescarga.DestinoDocumentos.ToCentral, LineaComandosCargaDescarga.EstadosDocumentos.Nuevo,"", contexto);
                                if (respuestaServidor.StatusBoolean){
                                    Vdoc.MarcarSincronizado(DocumentoClass.EstadoSincro.Subido);
                                }
                            } else if(TipoDocumento.trim().equalsIgnoreCase("CH")){
                                // Cheque keys hold banco-serie-numero only, so the cheque is
                                // reloaded with Load from those three values.
                                String banco = CamposDocumento[0];
                                String serie = CamposDocumento[1];
                                String numero = CamposDocumento[2];

                                WizardXML XMLWiz = new WizardXML();
                                XMLWiz.crearWiz("Paquete");

                                ChequeClass Vdoc = new ChequeClass();
                                Vdoc.BasedeDatos = getDB.getInstance().getAndroidApp();
                                Vdoc.Load(banco,serie,numero, contexto);

                                XMLWiz.XmlDocument.getFirstChild().appendChild(Vdoc.ToXMLNode(XMLWiz, contexto));
                                String tmpxml = XMLWiz.getStringFromDocument(XMLWiz.XmlDocument);
                                tmpxml = tmpxml.replace("<Paquete>","");
                                tmpxml = tmpxml.replace("</Paquete>","");
                                String DocumentoCodificado =  XMLWiz.Comprimir3XML(tmpxml).trim().replace(" ","").replace("\n","");

                                String InfoDocumento = "Cliente=" + Vdoc.Cliente.codigo + "|Fecha=" + Vdoc.Fecha.toGMTString() + "|Total=" + Vdoc.Total;
                                String NumeroLiquidacionenFormatoString = Integer.toString(MainScreen.numeroliquidacion);
                                Resultado respuestaServidor = lineaWS.SubirDocumento(idDocumentoLocal,"Cheque",MainScreen.vendedor, NumeroLiquidacionenFormatoString, DocumentoCodificado, InfoDocumento, LineaComandosCargaDescarga.DestinoDocumentos.ToCentral, LineaComandosCargaDescarga.EstadosDocumentos.Nuevo,"", contexto);
                                if (respuestaServidor.StatusBoolean){
                                    Vdoc.MarcarSincronizado(DocumentoClass.EstadoSincro.Subido);
                                }
                            } else if(TipoDocumento.trim().equalsIgnoreCase("MS")){
                                // Stock movements are loaded with an extra argument of 1 and sent
                                // as "Stock"; their summary always reports Total=0.
                                String empresa = CamposDocumento[0];
                                String correlativo = CamposDocumento[1];
                                String serie = CamposDocumento[2];
                                String numero = CamposDocumento[3];

                                WizardXML XMLWiz = new WizardXML();
                                XMLWiz.crearWiz("Paquete");

                                MovimientoStockClass Vdoc = new MovimientoStockClass();
                                Vdoc.BasedeDatos = getDB.getInstance().getAndroidApp();
                                Vdoc.LoadDocumentoCompleto(empresa, correlativo, serie, numero,1,contexto);

                                XMLWiz.XmlDocument.getFirstChild().appendChild(Vdoc.ToXMLNode(XMLWiz, contexto));

                                String tmpxml = XMLWiz.getStringFromDocument(XMLWiz.XmlDocument);
                                tmpxml = tmpxml.replace("<Paquete>","");
                                tmpxml = tmpxml.replace("</Paquete>","");
                                String DocumentoCodificado =  XMLWiz.Comprimir3XML(tmpxml).trim().replace(" ","").replace("\n","");
                                String InfoDocumento = "Fecha=" + Vdoc.Fecha.toGMTString() + "|Documento=" + Vdoc.Documento.trim() + "|Total=0";

                                String NumeroLiquidacionenFormatoString = Integer.toString(MainScreen.numeroliquidacion);

                                Resultado respuestaServidor = lineaWS.SubirDocumento(idDocumentoLocal,"Stock",MainScreen.vendedor, NumeroLiquidacionenFormatoString, DocumentoCodificado, InfoDocumento, LineaComandosCargaDescarga.DestinoDocumentos.ToCentral, LineaComandosCargaDescarga.EstadosDocumentos.Nuevo, "", contexto);

                                if (respuestaServidor.StatusBoolean){
                                    Vdoc.MarcarSincronizado(DocumentoClass.EstadoSincro.Subido);
                                }
                            }
                        }

                        // Cash-box closing data is synchronized after the document uploads in both
                        // documents-only and full runs.
                        Cajas cjs = new Cajas();
                        Cajas.CajaCierre ccierre = cjs.new CajaCierre();
                        ccierre.sincronizarTodo();

                        // solo documentos: no se descarga nada
                        if(cargaSoloDocumentos){
                            onProgressUpdate(100);
                            MainScreen.ejecutosincro=false;
                            return new String[]{"True",""};
                        }

                        onProgressUpdate(5);
                        //Descargar Clientes

                        Hashtable<String, String> clientesLocales = new Hashtable<>();
                        // Map from client code to its local modification text; a NULL date is
                        // replaced by the fixed fallback date so that every code has a value to
                        // compare.
                        String SQLClientesLocales = "SELECT codigo,(CASE WHEN modificacion IS NULL THEN '2016-01-01' ELSE modificacion END) modificacion FROM clientes";
                        Cursor clientes = getDB.getInstance().getAndroidApp().rawQuery(SQLClientesLocales,null);
                        while (clientes.moveToNext()){
                            String clienteCod = clientes.getString(clientes.getColumnIndex("codigo")).trim();
                            String clienteFecha = clientes.getString(clientes.getColumnIndex("modificacion")).trim();
                            clientesLocales.put(clienteCod,clienteFecha);
                        }
                        clientes.close();

                        String FechaModificacionClientes = "";
                        // A NULL date counts as the current time in this MAX query, unlike in the
                        // list query above; a null or blank result, as on an empty table, falls
                        // back to the fixed date. The server is asked only for changes since this
                        // value.
                        FechaModificacionClientes = getDB.getInstance().doScalar("SELECT max((CASE WHEN modificacion IS NULL THEN datetime() ELSE modificacion END))modificacion FROM clientes ");
                        if (FechaModificacionClientes==null){
                            FechaModificacionClientes = "2016-01-01";
                        }else{
                            if(FechaModificacionClientes.trim().length() ==0){
                                FechaModificacionClientes = "2016-01-01";
                            }
                        }

                        // Each returned item carries the client code in attribute C and its server
                        // modification date in V.
                        Resultado respuestaClientesRemotos = lineaWS.ObtenerListaClientesxFecha(FechaModificacionClientes, contexto);
                        //Evaluar los clientes recibidos

                        Hashtable<String, String> ListaClienteaObtener = new Hashtable<>();
                        if (respuestaClientesRemotos.Datos != null && respuestaClientesRemotos.Datos.size() > 0){
                            //Evaluo la fecha y la modificacion dentro de la base
                            for (Item estruc : respuestaClientesRemotos.Datos){
                                String ClienteCodigo = estruc.ObtenerAtributo("C");
                                String FechaRemota = estruc.ObtenerAtributo("V");
                                // A code unknown on this device is always requested.
                                if(!clientesLocales.containsKey(ClienteCodigo)){
                                    ListaClienteaObtener.put(ClienteCodigo,FechaRemota);
                                } else{
                                    //Checkear a nivel local
                                    String FechaLocal = clientesLocales.get(ClienteCodigo);

                                    // Dates are read as yyyy/MM/dd. If a parse fails, the Date
                                    // left unset keeps its creation time, and because Remota is
                                    // created after Local the difference is then usually zero or
                                    // more, so the client is requested. A difference of exactly
                                    // zero, meaning equal dates, is also requested.
                                    SimpleDateFormat formato = new SimpleDateFormat("yyyy/MM/dd");
                                    Date Local = new Date();
                                    Date Remota = new Date();
                                    try {
                                        Local = formato.parse(FechaLocal);
                                        Remota = formato.parse(FechaRemota);
                                    } catch (ParseException e) {
                                        // se comparan las fechas que se pudieron leer
                                    }
                                    if(Remota.getTime() - Local.getTime() >= 0) {
                                        ListaClienteaObtener.put(ClienteCodigo,FechaRemota);
                                    }
                                }
                            }
                        }
                        //Subir Cliente Nuevos
                        ArrayList<String> ClientesNuevos = new ArrayList<>();
                        // Clients created on the device carry nuevo = 1 until the server accepts
                        // them.
                        String SQLclie = "SELECT codigo FROM clientes WHERE nuevo = 1";
                        Cursor CuantosNuevos = getDB.getInstance().getAndroidApp().rawQuery(SQLclie,null);
                        while (CuantosNuevos.moveToNext()){
                            String clienteaAgregar = CuantosNuevos.getString(CuantosNuevos.getColumnIndex("codigo")).trim();
                            ClientesNuevos.add(clienteaAgregar);
                        }
                        CuantosNuevos.close();

                        //Subir Clientes Nuevos
                        if(ClientesNuevos.size() > 0){
                            for (int codigoPosicion =0; codigoPosicion < ClientesNuevos.size(); codigoPosicion++){
                                ClienteClass Cli = new ClienteClass();
                                Cli.BasedeDatos = getDB.getInstance().getAndroidApp();
                                Cli.Load(ClientesNuevos.get(codigoPosicion));
                                // The flag is checked again on the loaded object so only clients
                                // still marked new are sent.
                                if(Cli.nuevo == 1){
                                    WizardXML XMLWiz = new WizardXML();
                                    XMLWiz.crearWiz("Paquete");
                                    XMLWiz.XmlDocument.getFirstChild().appendChild(Cli.ToXMLNode(XMLWiz, this));
                                    String tmpxml = XMLWiz.getStringFromDocument(XMLWiz.XmlDocument);
                                    tmpxml = tmpxml.replace("<Paquete>","");
                                    tmpxml = tmpxml.replace("</Paquete>","");
                                    String DocCodificado =  XMLWiz.Comprimir3XML(tmpxml).trim();
                                    DocCodificado=DocCodificado.replace(" ","");
                                    DocCodificado=DocCodificado.replace("\n","");
                                    // Only the part of the code before the first "-" is sent, so a
                                    // code without "-" makes substring throw and the outer catch
                                    // ends the run with an Inconveniente message. The counter is
                                    // sent as its next value and advanced only when the server
                                    // accepts.
                                    Resultado RespuestaServidor = lineaWS.SubirCliente(Cli.codigo.substring(0,Cli.codigo.indexOf("-")),Cli.nombre,Cli.razon,Cli.direccion,DocCodificado,Cli.RutasCSV(),Integer.toString(MainScreen.ContadorSubeClientes+1),MainScreen.ventanaActual);
                                    if(RespuestaServidor.StatusBoolean){
                                        MainScreen.ContadorSubeClientes = MainScreen.ContadorSubeClientes + 1;
                                        // Only an accepted client loses its nuevo = 1 flag; a
                                        // refused one is offered again at the next sync.
                                        String strUpdate = "UPDATE clientes SET nuevo = 0 WHERE codigo = ?";
                                        getDB.getInstance().getAndroidApp().execSQL(strUpdate, new Object[]{Cli.codigo.trim()});
                                    }
                                }
                            }
                        }
                        onProgressUpdate(10);

                        //Descarga de los clientes del servidor
                        if(ListaClienteaObtener.size() > 0){
                            // Requested codes are joined into one comma list and the trailing
                            // comma is cut off; for example, codes A and B become "A,B,", then
                            // "A,B".
                            String ClienteaObtener="";
                            for (String iter : ListaClienteaObtener.keySet() ){
                                ClienteaObtener += iter+",";
                            }
                            ClienteaObtener = ClienteaObtener.trim().substring(0,(ClienteaObtener.length()-1));
                            Resultado respuestaCliente = lineaWS.ObtenerClientePaquete(ClienteaObtener, contexto);
                            if(respuestaCliente.StatusBoolean){
                                if (respuestaCliente.Datos != null && respuestaCliente.Datos.size() > 0){

                                    for (Item datosCliente : respuestaCliente.Datos){
                                        datosCliente.ObtenerAtributo("C");
                                        datosCliente.ObtenerAtributo("V");
                                        datosCliente.ObtenerAtributo("O");

                                        ClienteClass NuevoCliente = new ClienteClass();
                                        NuevoCliente.BasedeDatos = getDB.getInstance().getAndroidApp();
                                    }
                                }
                            }
                            // The count added to the summary is the number of codes requested, not
                            // the number of items returned.
                            MainScreen.informacionAdicionalSincro = MainScreen.informacionAdicionalSincro +"\n Clientes descargados -> "+String.valueOf(ListaClienteaObtener.size());
                        }
                        onProgressUpdate(60);

                        // Articles, like policies further down, are refreshed only on a full run
                        // that was not started from a load.
                        if(!desdeCarga){
                            //Descargar Articulos
                            Hashtable<String, String> articulosLocales = new Hashtable<>();
                            // Same date map as for clients. In the request map below, true marks a
                            // new article and false an update, and that value is passed to
                            // CreardesdeXML as esNuevo.
                            String SQLArticulosLocales = "SELECT ar.codigo, (CASE WHEN ar.modificacion IS NULL THEN '2016-01-01' ELSE ar.modificacion END) modificacion FROM articulos ar ";
                            Cursor articulos = getDB.getInstance().getAndroidApp().rawQuery(SQLArticulosLocales,null);
                            while (articulos.moveToNext()){
                                String articuloCod = articulos.getString(articulos.getColumnIndex("codigo")).trim();
                                String articuloFecha = articulos.getString(articulos.getColumnIndex("modificacion")).trim();
                                articulosLocales.put(articuloCod,articuloFecha);
                            }
                            articulos.close();
                            String FechaModificacionMasReciente = "";
                            // Unlike the client query, NULL dates count as the fixed fallback date
                            // here; a null or blank result also falls back to it.
                            SQLArticulosLocales = "SELECT max((CASE WHEN modificacion IS NULL THEN '2016-01-01' ELSE modificacion END))modificacion FROM articulos ar ";
                            FechaModificacionMasReciente = getDB.getInstance().doScalar(SQLArticulosLocales);
                            if (FechaModificacionMasReciente==null){
                                FechaModificacionMasReciente = "2016-01-01";
                            }else{
                                if(FechaModificacionMasReciente.trim().length() ==0){
                                    FechaModificacionMasReciente = "2016-01-01";
                                }
                            }

                            //Pedir al servidor artículos
                            Resultado respuestaArticulosRemotos = lineaWS.ObtenerListaArticulosActualizarCaja(FechaModificacionMasReciente, contexto);
                            //Evaluar los articulos recibidos
                            Hashtable<String, Boolean> ListaArticulosaObtener = new Hashtable<>();
                            int porcentajeTarea=0;
                            if (respuestaArticulosRemotos.Datos != null){
                                if(respuestaArticulosRemotos.Datos.size() > 0){
                                    double tareastotales = respuestaArticulosRemotos.Datos.size();
                                    //Evaluo la fecha y la modificacion dentro de la base
                                    for (Item estruc : respuestaArticulosRemotos.Datos){
                                        // avance entre 60 y 93
                                        onProgressUpdate(( (porcentajeTarea*100) /(int)tareastotales / 3) +60);
                                        porcentajeTarea=porcentajeTarea+1;
                                        String ArticuloCodigo = estruc.ObtenerAtributo("C");
                                        String FechaRemota = estruc.ObtenerAtributo("V");
                                        if(!articulosLocales.containsKey(ArticuloCodigo)){
                                            ListaArticulosaObtener.put(ArticuloCodigo,true);
                                        } else{
                                            //Checkear a nivel local
                                            String FechaLocal = articulosLocales.get(ArticuloCodigo);

                                            // Same yyyy/MM/dd comparison as for clients; an
                                            // existing article is queued as an update only when
                                            // the remote date is equal or later.
                                            SimpleDateFormat formato = new SimpleDateFormat("yyyy/MM/dd");
                                            Date Local = new Date();
                                            Date Remota = new Date();
                                            try {
                                                Local = formato.parse(FechaLocal);
                                                Remota = formato.parse(FechaRemota);
                                            } catch (ParseException e) {
                                                // se comparan las fechas que se pudieron leer
                                            }
                                            if(Remota.getTime() - Local.getTime() >= 0) {
                                                ListaArticulosaObtener.put(ArticuloCodigo,false);
                                            }
                                        }
                                    }
                                }
                            }
                            if (ListaArticulosaObtener.keys() !=null){
                                if(ListaArticulosaObtener.size() > 0){
                                    String ArticuloaObtener="";
                                    for (String iter : ListaArticulosaObtener.keySet() ){
                                        ArticuloaObtener += iter+",";
                                    }
                                    // Joined the same way as client codes, with the trailing comma
                                    // removed.
                                    ArticuloaObtener = ArticuloaObtener.trim().substring(0,(ArticuloaObtener.length()-1));
                                    Resultado respuestaArticuloPaquete = lineaWS.ObtenerArticuloPaquete(ArticuloaObtener, contexto);
                                    if(respuestaArticuloPaquete.StatusBoolean && (respuestaArticuloPaquete.Datos != null && respuestaArticuloPaquete.Datos.size() > 0)){

                                        for (Item datosArticulo : respuestaArticuloPaquete.Datos){
                                            String codigoArticulo = datosArticulo.ObtenerAtributo("C");
                                            String ObjetoXMLArticulo = datosArticulo.ObtenerAtributo("O");
                                            String ObjetoImagen = datosArticulo.ObtenerAtributo("I");
                                            // The map lookup is unboxed, so an article code the
                                            // server returns without it having been requested
                                            // yields null here, throws, and the outer catch ends
                                            // the run.
                                            boolean esNuevo = ListaArticulosaObtener.get(codigoArticulo);
                                            ArticuloClass ArticuloNuevo = new ArticuloClass();
                                            ArticuloNuevo.BasedeDatos = getDB.getInstance().getAndroidApp();
                                            ArticuloNuevo.CreardesdeXML(ObjetoXMLArticulo, esNuevo);
                                            if(!"".equalsIgnoreCase(ObjetoImagen)){
                                                ArticuloNuevo.crearImagenDesdeXML(ObjetoImagen,codigoArticulo, contexto);
                                            }
                                        }
                                    }
                                    // As with clients, the count reported is the number of codes
                                    // requested.
                                    if(ListaArticulosaObtener.size() > 0 ){
                                        MainScreen.informacionAdicionalSincro = MainScreen.informacionAdicionalSincro+"\n Articulos descargados -> "+String.valueOf(ListaArticulosaObtener.size());
                                    }
                                }
                            }

                        }
                        onProgressUpdate(90);

                            // Anulacion Vouucher
                        ArrayList<String> VouchersAnular = new ArrayList<>();

                        // Pending voucher cancellations are documentosanuladossincronizados rows
                        // with estado 0 joined to facturas_caja rows with tipo 2 and anulado 1;
                        // the stored XML in detalles is what gets uploaded.
                        String SQLDocumentosVoucher = "SELECT f.empresa,f.correlativo,f.serie,f.numero,f.monto,f.detalles,f._id FROM documentosanuladossincronizados v INNER JOIN facturas_caja f ON f._id = v._id WHERE f.tipo = 2 AND f.anulado = 1 AND v.estado = 0";
                        Cursor dtvoucherAnulacion = getDB.getInstance().getAndroidApp().rawQuery(SQLDocumentosVoucher, null);

                        // The finally block closes the cursor even when a voucher upload throws
                        // into the outer catch.
                        try {
                        // moveToFirst positions the first row, and each pass ends with moveToNext,
                        // so the loop visits getCount() rows.
                        if (dtvoucherAnulacion.moveToFirst() == true){
                            for(int i=0;i<dtvoucherAnulacion.getCount();i++){
                                WizardXML xmlRecibido = new WizardXML();
                                // The saved XML text is reparsed from its bytes and then
                                // compressed with the same Paquete stripping as the document
                                // uploads.
                                xmlRecibido.crearWizCompleto(new ByteArrayInputStream(dtvoucherAnulacion.getString(dtvoucherAnulacion.getColumnIndex("detalles")).trim().getBytes()));
                                String tmpxml = xmlRecibido.getStringFromDocument(xmlRecibido.XmlDocument);
                                tmpxml = tmpxml.replace("<Paquete>", "");
                                tmpxml = tmpxml.replace("</Paquete>", "");
                                String DocumentoCodificado = xmlRecibido.Comprimir3XML(tmpxml).trim().replace(" ", "").replace("\n", "");

                                // Voucher keys add the facturas_caja _id as a fifth field after
                                // empresa, correlativo, serie and numero.
                                String docSubir = "VO#" + dtvoucherAnulacion.getString(dtvoucherAnulacion.getColumnIndex("empresa")).trim() + "-" + dtvoucherAnulacion.getString(dtvoucherAnulacion.getColumnIndex("correlativo")).trim() + "-" + dtvoucherAnulacion.getString(dtvoucherAnulacion.getColumnIndex("serie")).trim() + "-" + dtvoucherAnulacion.getString(dtvoucherAnulacion.getColumnIndex("numero")).trim() + "-" + dtvoucherAnulacion.getString(dtvoucherAnulacion.getColumnIndex("_id")).trim();

                                String NumeroLiquidacionenFormatoString = Integer.toString(MainScreen.numeroliquidacion);
                                // The amount is sent as the stored monto text instead of a built
                                // summary.
                                Resultado respuestaServidor = lineaWS.SubirDocumentoAnulacion(docSubir, "Voucher", MainScreen.vendedor, NumeroLiquidacionenFormatoString, DocumentoCodificado, dtvoucherAnulacion.getString(dtvoucherAnulacion.getColumnIndex("monto")).trim(), LineaComandosCargaDescarga.EstadosDocumentos.Nuevo, contexto);

                                if (respuestaServidor.StatusBoolean) {
                                    SQLiteDatabase dbCajasTmpr = getDB.getInstance().getAndroidApp();
                                    // Setting estado to 1 drops the row from the pending-voucher
                                    // query, so an accepted cancellation is not sent again;
                                    // refused ones stay at 0 and are retried.
                                    dbCajasTmpr.execSQL("UPDATE documentosanuladossincronizados SET estado = 1 " + " WHERE _id = '" + dtvoucherAnulacion.getString(dtvoucherAnulacion.getColumnIndex("_id")).trim() + "'");
                                }
                                dtvoucherAnulacion.moveToNext();
                            }
                        }
                        } finally {
                            dtvoucherAnulacion.close();
                        }

                        //OBTENER DATOS DE NUEVAS POLITICAS-------------------------------------------------------
                        if (!desdeCarga) {
                            // Clears out policies before comparing dates: first those with no
                            // start date, then those whose dfecha–hfecha range, compared in epoch
                            // seconds, does not contain today, then inactive ones. Their politems
                            // rows go last, because the orphan check only works after the policies
                            // themselves are gone.
                            String deletePoliticas = "DELETE FROM politicas WHERE dfecha IS null";
                            getDB.getInstance().doCommand(deletePoliticas);

                            deletePoliticas = "DELETE FROM politicas WHERE strftime('%s', date('now')) NOT BETWEEN strftime('%s', dfecha) AND strftime('%s', hfecha)";
                            getDB.getInstance().doCommand(deletePoliticas);

                            deletePoliticas = "DELETE FROM politicas WHERE activa = 0";
                            getDB.getInstance().doCommand(deletePoliticas);

                            deletePoliticas = "DELETE FROM politems WHERE NOT EXISTS(SELECT codigo FROM politicas WHERE politicas.codigo = politems.politica)";
                            getDB.getInstance().doCommand(deletePoliticas);

                            Hashtable<String, String> politicasLocales = new Hashtable<>();

                            // Local policy dates, with NULL replaced by the fixed fallback date,
                            // as for clients.
                            String SQLpoliticas = "SELECT codigo, (CASE WHEN modificacion IS null THEN '2016-01-01' ELSE modificacion END) modificacion FROM politicas";
                            Cursor poLista = getDB.getInstance().getAndroidApp().rawQuery(SQLpoliticas, null);

                            if (poLista.getCount() > 0) {
                                poLista.moveToFirst();
                                for (int posdoc = 0; posdoc < poLista.getCount(); posdoc++) {
                                    String w1 = poLista.getString(poLista.getColumnIndex("codigo")).trim();
                                    String w2 = poLista.getString(poLista.getColumnIndex("modificacion")).trim();
                                    politicasLocales.put(w1, w2);
                                    poLista.moveToNext();
                                }
                            }

                            poLista.close();

                            String FechaModificacionMasReciente = "";
                            SQLpoliticas = "SELECT MAX(CASE WHEN modificacion IS null THEN '2016-01-01' ELSE modificacion END)modificacion FROM politicas";
                            // A null or blank maximum falls back to the fixed date before the
                            // server is asked for changes.
                            FechaModificacionMasReciente = getDB.getInstance().doScalar(SQLpoliticas);
                            if (FechaModificacionMasReciente == null) {
                                FechaModificacionMasReciente = "2016-01-01";
                            } else {
                                if (FechaModificacionMasReciente.trim().length() == 0) {
                                    FechaModificacionMasReciente = "2016-01-01";
                                }
                            }

                            Resultado respuestaPoliticasRemotos = lineaWS.ObtenerListaPoliticasActualizarFecha(FechaModificacionMasReciente, contexto);
                            //Evaluar las politicas recibidas
                            Hashtable<String, Boolean> ListaPoliticasaObtener = new Hashtable<>();
                            if (respuestaPoliticasRemotos.Datos != null) {
                                if (respuestaPoliticasRemotos.Datos.size() > 0) {

                                    //Evaluo la fecha y la modificacion dentro de la base
                                    for (Item estruc : respuestaPoliticasRemotos.Datos) {
                                        String PoliticaCodigo = estruc.ObtenerAtributo("C");
                                        String FechaRemota = estruc.ObtenerAtributo("V");

                                        if (!politicasLocales.containsKey(PoliticaCodigo)) {
                                            ListaPoliticasaObtener.put(PoliticaCodigo, true);
                                        } else {
                                            //Checkear a nivel local
                                            String FechaLocal = politicasLocales.get(PoliticaCodigo);
                                            // Policies are compared with full timestamps
                                            // (yyyy-MM-dd HH:mm:ss) and a strict after(), so equal
                                            // dates are not downloaded again. A parse failure is
                                            // logged, and the Date objects that stayed unset keep
                                            // their creation times.
                                            SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            Date Local = new Date();
                                            Date Remota = new Date();
                                            try {
                                                Local = formato.parse(FechaLocal);
                                                Remota = formato.parse(FechaRemota);
                                            } catch (ParseException e) {
                                                Log.i("", "Error en politicas " + e.getMessage() + e.getCause());
                                            }
                                            if (Remota.after(Local)) {
                                                ListaPoliticasaObtener.put(PoliticaCodigo, false);
                                            }
                                        }
                                    }
                                }
                            }
                            if (ListaPoliticasaObtener.keys() != null) {
                                // A non-empty error text here ends the run with False before the
                                // cleanup that follows.
                                StringBuilder ErroresPolitica = new StringBuilder();
                                if (ListaPoliticasaObtener.keySet().size() > 0) {
                                    String PoliticaaObtener = "";
                                    for (String iter : ListaPoliticasaObtener.keySet()) {
                                        PoliticaaObtener += iter + ",";
                                    }
                                    // The list is joined as for clients and articles, but without
                                    // trimming first.
                                    PoliticaaObtener = PoliticaaObtener.substring(0, (PoliticaaObtener.length() - 1));

                                    Resultado respuestaPoliticaPaquete = lineaWS.ObtenerPoliticaPaquete(PoliticaaObtener, contexto);
                                    if (respuestaPoliticaPaquete.StatusBoolean && respuestaPoliticaPaquete.Datos != null && respuestaPoliticaPaquete.Datos.size() > 0) {

                                        for (Item datosPolitica : respuestaPoliticaPaquete.Datos) {
                                            String ObjetoXMLPolitica = datosPolitica.ObtenerAtributo("O");
                                            String codigoPolitica = datosPolitica.ObtenerAtributo("C");
                                            // As with articles, a returned code that was not
                                            // requested gives null, and unboxing it throws into
                                            // the outer catch.
                                            boolean esNuevoPoliticas = ListaPoliticasaObtener.get(codigoPolitica);
                                            PoliticaClass PoliticaNueva = new PoliticaClass();
                                            PoliticaNueva.crearDesdeXML(ObjetoXMLPolitica, esNuevoPoliticas);
                                        }
                                    }
                                }
                                if (ErroresPolitica.toString().trim().length() > 0) {
                                    MainScreen.ErrorCarga = "Inconveniente:" + ErroresPolitica.toString().trim();
                                    return new String[]{"False", ""};
                                }
                            }
                            //------------------------------------------------------------------------------------------
                            deletePoliticas = "DELETE FROM politicas WHERE strftime('%s', date('now')) NOT BETWEEN strftime('%s', dfecha) AND strftime('%s', hfecha)";
                            getDB.getInstance().doCommand(deletePoliticas);

                            deletePoliticas = "DELETE FROM politicas WHERE activa = 0";
                            getDB.getInstance().doCommand(deletePoliticas);

                            deletePoliticas = "DELETE FROM politems WHERE NOT EXISTS(SELECT codigo FROM politicas WHERE politicas.codigo = politems.politica)";
                            getDB.getInstance().doCommand(deletePoliticas);

                            deletePoliticas = "DELETE FROM politicasbonificaciones WHERE NOT EXISTS(SELECT codigo FROM politicas WHERE politicas.codigo = politicasbonificaciones.politica)";
                            getDB.getInstance().doCommand(deletePoliticas);

                            if(ListaPoliticasaObtener.size() > 0 ){
                                MainScreen.informacionAdicionalSincro = MainScreen.informacionAdicionalSincro+"\n Politicas descargadas -> "+String.valueOf(ListaPoliticasaObtener.size());
                            }
                        }
                        // Notices from Cliente_Avisos are refreshed on every full run, including
                        // runs started from a load.
                        onProgressUpdate(98);
                        // Obtener Avisos
                        Hashtable<String, String> AvisosLocales = new Hashtable<>();
                        String SQLAvisosLocales = "SELECT codigo, (CASE WHEN modificacion IS NULL THEN '2016-01-01' ELSE modificacion END) modificacion FROM Cliente_Avisos";
                        Cursor avisoslista = getDB.getInstance().getAndroidApp().rawQuery(SQLAvisosLocales, null);

                        if (avisoslista.getCount() > 0){
                            avisoslista.moveToFirst();
                            for (int posdoc = 0; posdoc < avisoslista.getCount(); posdoc++) {
                                String w1 = avisoslista.getString(avisoslista.getColumnIndex("codigo")).trim();
                                String w2 = avisoslista.getString(avisoslista.getColumnIndex("modificacion")).trim();
                                AvisosLocales.put(w1, w2);
                                avisoslista.moveToNext();
                            }
                        }
                        avisoslista.close();

                        String FechaModificacionMasReciente = "";
                        SQLAvisosLocales = "SELECT MAX(CASE WHEN modificacion IS NULL THEN '2016-01-01' ELSE modificacion END)modificacion FROM Cliente_Avisos";
                        FechaModificacionMasReciente = getDB.getInstance().doScalar(SQLAvisosLocales);
                        if (FechaModificacionMasReciente == null) {
                            FechaModificacionMasReciente = "2016-01-01";
                        } else {
                            if (FechaModificacionMasReciente.trim().length() == 0) {
                                FechaModificacionMasReciente = "2016-01-01";
                            }
                        }

                        // As with policies, the server is asked for changes since the newest local
                        // date or the fixed fallback.
                        Resultado respuestaAvisosRemotos = lineaWS.ObtenerListaAvisosActualizarFecha(FechaModificacionMasReciente, contexto);
                        //Evaluar los avisos recibidos
                        Hashtable<String, Boolean> ListaAvisosaObtener = new Hashtable<>();

                        if (respuestaAvisosRemotos.Datos != null) {
                            if (respuestaAvisosRemotos.Datos.size() > 0) {

                                //Evaluo la fecha y la modificacion dentro de la base
                                for (Item estruc : respuestaAvisosRemotos.Datos) {
                                    String AvisoCodigo = estruc.ObtenerAtributo("C");
                                    String FechaRemota = estruc.ObtenerAtributo("V");

                                    if (!AvisosLocales.containsKey(AvisoCodigo)) {
                                        ListaAvisosaObtener.put(AvisoCodigo, true);
                                    } else {
                                        //Checkear a nivel local
                                        String FechaLocal = AvisosLocales.get(AvisoCodigo);
                                        // Same strict timestamp comparison as for policies; on a
                                        // parse failure the error is logged and the unset defaults
                                        // are compared.
                                        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        Date Local = new Date();
                                        Date Remota = new Date();
                                        try {
                                            Local = formato.parse(FechaLocal);
                                            Remota = formato.parse(FechaRemota);
                                        } catch (ParseException e) {
                                            Log.i("", "Error en avisos " + e.getMessage() + e.getCause());
                                        }
                                        if (Remota.after(Local)) {
                                            ListaAvisosaObtener.put(AvisoCodigo, false);
                                        }
                                    }
                                }
                            }
                        }
                        if (ListaAvisosaObtener.keys() != null){
                            if (ListaAvisosaObtener.keySet().size() > 0){
                                String AvisosaObtener = "";
                                for (String iter : ListaAvisosaObtener.keySet()) {
                                    AvisosaObtener += iter + ",";
                                }
                                AvisosaObtener = AvisosaObtener.trim().substring(0, (AvisosaObtener.length() - 1));

                                Resultado respuestaAvisoPaquete = lineaWS.ObtenerAvisoPaquete(AvisosaObtener, contexto);
                                if (respuestaAvisoPaquete.StatusBoolean && respuestaAvisoPaquete.Datos != null && respuestaAvisoPaquete.Datos.size() > 0){

                                    for (Item datosAviso : respuestaAvisoPaquete.Datos){
                                        String codigoAviso = datosAviso.ObtenerAtributo("C");
                                        String ObjetoXMLAviso = datosAviso.ObtenerAtributo("O");
                                        boolean esNuevoAviso = ListaAvisosaObtener.get(codigoAviso);
                                        // A failing notice records its code and message in
                                        // ErrorCarga and the loop moves on, with later failures
                                        // replacing earlier ones. The run still returns True, but
                                        // onPostExecute then shows the error rather than the
                                        // summary.
                                        try{
                                            AvisoClass AvisoNuevo = new AvisoClass();
                                            AvisoNuevo.crearDesdeXML(ObjetoXMLAviso, esNuevoAviso);
                                        }catch (Exception ex){
                                            MainScreen.ErrorCarga = "Error al descargar el aviso:"+ codigoAviso +" ->"+ex.getMessage();
                                        }
                                    }
                                }
                            }
                            // The count reported is the number of notice codes requested.
                            if(ListaAvisosaObtener.size() > 0 ){
                                MainScreen.informacionAdicionalSincro = MainScreen.informacionAdicionalSincro+"\n Avisos descargados -> "+String.valueOf(ListaAvisosaObtener.size());
                            }
                        }
                        // Full success: the bar is completed and MainScreen.ejecutosincro is
                        // cleared, as on the documents-only exit.
                        onProgressUpdate(100);
                        MainScreen.ejecutosincro=false;
                        return new String[]{"True",""};
                    }
                    catch (Exception ex){
                        MainScreen.ErrorCarga =  "Inconveniente:"+ex.getMessage();
                        Log.i("", "Error general "+ex.getMessage()+ex.getCause());
                        return new String[]{"False",""};
                    }
                }
                else
                {
                    // A login response without StatusBoolean set is reported as a connection
                    // failure.
                    MainScreen.ErrorCarga = "Fallo la conexión";
                    return new String[]{"False",""};
                }
            }
            else
            {
                // A null login response gets the same connection-failure message.
                MainScreen.ErrorCarga = "Fallo la conexión";
                return new String[]{"False",""};
            }
        }
        catch (Exception ex)
        {
            // Catches anything thrown before or outside the inner try, such as while building the
            // login request.
            MainScreen.ErrorCarga = "Inconveniente:"+ ex.getMessage();
            return new String[]{"False",""};
        }
    }
}
