/*
 * Receives a downloaded database copy on a background AsyncTask and carries data that must survive
 * from the current base into the copy: open cash closings, document numbering, the client code
 * range, CFEConstanciaEmpresa last numbers, article image info and, optionally, documents through
 * the loader. It then checks the copy and swaps it in for the original. doInBackground runs one
 * receive routine, whose String pair starts with "True" or "False"; that value decides between
 * onPostExecute and a self-cancel that leads to onCancelled. Progress text flows through
 * publishProgress into a ProgressDialog built on first use, and errors travel in the static
 * MainScreen.ErrorCarga, which both completion callbacks read. The static instancia is cleared
 * when the task ends, so each load needs a fresh getInstance call; a second set of helpers parses
 * XML packages into listaNodosGeneral and fills lookup tables from it.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.renrafen.app.altocontrolmovil.Conecciones.LineaComandosCargaDescarga;
import com.renrafen.app.altocontrolmovil.Conecciones.Resultado;
import com.renrafen.app.altocontrolmovil.GestionRecepcionCargaAzure.RecepcionCargaAzure;
import com.renrafen.app.altocontrolmovil.Imagenes.ImagenArticulo.ImagenArticulo;
import com.renrafen.app.altocontrolmovil.Liquidacion.LiquidacionClass;
import com.renrafen.app.altocontrolmovil.Registros.ManejadorRegistros;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.MetodosRemotos;
import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
public class MiDescargaAsincrona extends AsyncTask<Void, String, Boolean>
{
	/**
	 * Callback for the outcome; in the code shown processFinish is called only from onPostExecute,
	 * with true, when the load succeeded and MainScreen.ErrorCarga is empty.
	 */
	public interface RespuestaAsync {
		void processFinish(Boolean retorno);
	}
	/*Mensajes de progreso*/
	private ProgressDialog ProgresoRecepcionCargaAzure;
	/**
	 * Set only by the constructor, so it is the delegate passed to the getInstance call that
	 * created the current instance.
	 */
	public RespuestaAsync delegate = null;
	/*---------------------*/
	/*Ventanas de progreso*/
	public TextView txtTituloPrincipalBarras,txtTituloBarraSecundaria; //Textos encima de las barras indicando por que estamos haciendo el proceso
	/**
	 * Bound by IniciarBarrasProgresoBlueHost inside a Runnable on the main thread; genericInsert
	 * and insertarDescripcionASU use them and need that binding to have run first.
	 */
	public ProgressBar pbPrincipal,pbSecundaria; //Barras que indican el avance del proceso
	/*-----------------------*/
	public HashMap<String, Object> listaNodosGeneral; //Item que contiene el listview general de todas las listas
	/**
	 * Replaced with a helper over "DbRenraFenCopia" whenever the received copy has to be reopened.
	 */
	public LocalDataBaseHelper myDbHelper;
	/**
	 * Used only to call load() after a successful receive.
	 */
	private MainScreen main;
	/**
	 * Its BasedeDatos is kept in step with this class's BasedeDatos whenever the received copy is
	 * opened or reopened.
	 */
	CargayDescarga cargador;
	/**
	 * Handle on the received copy; every write that prepares the new base goes through it, while
	 * data from the current base is read through getDB.getInstance().getAndroidApp().
	 */
	public SQLiteDatabase BasedeDatos;
	/**
	 * Set by the caller before execute; when true, the non-SGA routine keeps documents if the
	 * liquidation number has not changed.
	 */
	public boolean mantenerDocumentos=false;
	/**
	 * Single shared task; cleared in onPostExecute and onCancelled because an AsyncTask can be
	 * executed only once.
	 */
	public static MiDescargaAsincrona instancia=null;
	/**
	 * Result of the receive routine: entry 0 is "True" or "False", and entry 1 is empty in every
	 * return shown.
	 */
	String [] retorno=null;
	/**
	 * Running total of list lengths added by getNodeList; it is not reset when cargoTodoInicial
	 * rebuilds the map.
	 */
	private int contadorBarraProgreso=0;
	/**
	 * Dialog holding the two-bar layout, created by IniciarBarrasProgresoBlueHost and dismissed by
	 * EliminarVentanasProgresoRecepcionCarga.
	 */
	public AlertDialog adBarrasProcesoCarga;
	public ProgressBar pbProcesandoCarga;
	/**
	 * Liquidation number recorded by the caller before the load; it is compared with the number in
	 * the received copy to decide whether documents are kept.
	 */
	public int liquidacionAnterior;

	/**
	 * Private, so instances come only from getInstance. It builds a MainScreen used later for
	 * load(), a LocalDataBaseHelper on the current window and the CargayDescarga loader.
	 */
	private MiDescargaAsincrona(RespuestaAsync delegate)
	{
		super();
		this.delegate = delegate;
		main = new MainScreen();
		// Both sides are equal literals, so the helper is always created here.
		if ("Caja".equalsIgnoreCase("Caja")){myDbHelper = new LocalDataBaseHelper(MainScreen.ventanaActual);}
		cargador = new CargayDescarga();
	}
	
	/**
	 * Returns the existing task while instancia is set and ignores the new delegate. For example,
	 * two calls made before the first task ends yield the same object, which keeps the first
	 * delegate.
	 */
	public static MiDescargaAsincrona getInstance(RespuestaAsync delegate)
	{
		if(instancia==null)
			instancia = new MiDescargaAsincrona(delegate);
		return instancia;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) //Procedimiento a ejecutarse con otros hilos
    {
		MainScreen.LogActividad("Proceso recepción carga","Iniciando función MiDescargaAsincrona => doInBackground");
        // Returns false at once if cancel() came before the background work started.
        if (this.isCancelled()){return false;}
        if (this.isCancelled()){return false;}
        // Becomes the first dialog message once onProgressUpdate runs it on the main thread.
        publishProgress("Procesando carga");
		// Both sides are literals and "Caja" equals "Caja", so the condition is false and the
		// non-SGA routine runs.
		if (!"Caja".equalsIgnoreCase("Movil") && !"Caja".equalsIgnoreCase("Caja"))
			retorno=RecepcionCargaMovilWebServiceAzureSGA(MainScreen.ventanaActual);
		else
			retorno=RecepcionCargaMovilWebServiceAzure(MainScreen.ventanaActual);
		// parseBoolean ignores case, so "True" passes. On "False" the task cancels itself, which
		// makes AsyncTask call onCancelled instead of onPostExecute, and the error dialog there
		// reads MainScreen.ErrorCarga.
		if(!Boolean.parseBoolean(retorno[0]))
		{
			this.cancel(true);
			return false;
		}
		return true;
    }

	/**
	 * Runs on the main thread with the single message passed to publishProgress; the dialog is
	 * updated only when MainScreen.usaWSAzureModoMovil is set, and otherwise the message is
	 * dropped.
	 */
	@Override
    protected void onProgressUpdate(String... values) 
	{ 	  
	  try
	  {
		  if(MainScreen.usaWSAzureModoMovil)
			ActualizarProgresoRecepcionCargaAzure(values[0]);
	  }
	  catch(Exception ex)
	  {
		 ex.printStackTrace();
	 }
    } 
	
	/**
	 * Nothing is prepared here; the first progress update creates the progress dialog.
	 */
	@Override
	protected void onPreExecute() 
	{
	}
 
    @Override
	protected void onPostExecute(Boolean result) 
    {
		// Cleared first so that a following getInstance call builds a new task, since this one
		// cannot be executed again.
		instancia=null;
    	// A false result does not arrive here: doInBackground cancels itself before returning
    	// false, and a cancelled task skips this method.
    	if (result)
    	{
    		try
      	    {
    			EliminarVentanasProgresoRecepcionCarga(); /*Elimina las barras de progreso*/
    			// Reloads the main screen from the swapped base; a failure is printed and does not
    			// stop the completion check below.
    			main.load();
      	    }
      	    catch(Exception e)
      	    {
      	    	e.printStackTrace();  
      	    }
    	    // The receive routines leave ErrorCarga empty on a successful swap, so the delegate is
    	    // told; a non-empty message shows a dialog instead and the delegate is not called.
    	    if (MainScreen.ErrorCarga.equalsIgnoreCase(""))
        		delegate.processFinish(true);
        	else
        	{	
            	AlertDialog.Builder builder = new AlertDialog.Builder(MainScreen.ventanaActual);
    			builder.setMessage(MainScreen.ErrorCarga)
    			.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
    			{
    				// Before the message is cleared, a new session is opened with the stored user
    				// credentials, and only if that succeeds is the message sent as debug info.
    				// Any failure is printed and the dialog still closes.
    				public void onClick(DialogInterface ViewDialogo, int id)
    				{
    			        try
    			        {	
    			        	LineaComandosCargaDescarga LineaComandos = new LineaComandosCargaDescarga();
    				    	Resultado RespuestaInicioSession = LineaComandos.IniciarSesion(MainScreen.s_user, MainScreen.s_pass, MainScreen.ingresarWsManual, MainScreen.WsDesdePc, MainScreen.WsFijo, MainScreen.ventanaActual);
    		    			if (RespuestaInicioSession.StatusBoolean)
    		    				LineaComandos.EnviarInfoDebug(MainScreen.vendedor, MainScreen.ErrorCarga, "", "", "Error Carga", null);
    			        }
    			        catch (Exception ex)
    			        {
    			        	ex.printStackTrace();
    			        }
    			        // Cleared so that the next completion check does not see the old message.
    			        MainScreen.ErrorCarga="";
    					ViewDialogo.dismiss();
    				}
    			});
    			builder.show();
        	}
    	}
    }

	@Override
	protected void onCancelled() 
    {
		instancia=null;
		Log.i("grode_carga", "carga cancelada");
		EliminarVentanasProgresoRecepcionCarga(); /*Elimina las barras de progreso*/
		// A blank message, for example from a cancel with no error behind it, ends the task with
		// no dialog once the progress windows are gone.
		if(MainScreen.ErrorCarga.trim().length()>0)
		{
			final TextView message = new TextView(MainScreen.ventanaActual);
			message.setText(MainScreen.ErrorCarga);    
			// LinkMovementMethod lets link spans in the message respond to taps and lets long text
			// scroll inside the dialog.
			message.setMovementMethod(LinkMovementMethod.getInstance());
			new AlertDialog.Builder(MainScreen.ventanaActual).setCancelable(true)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface ViewDialogo, int id)
				{
			        try
			        {	
			        	LineaComandosCargaDescarga LineaComandos = new LineaComandosCargaDescarga();
				    	Resultado RespuestaInicioSession = LineaComandos.IniciarSesion(MainScreen.s_user, MainScreen.s_pass, MainScreen.ingresarWsManual, MainScreen.WsDesdePc, MainScreen.WsFijo, MainScreen.ventanaActual);
		    			if (RespuestaInicioSession.StatusBoolean)
		    				LineaComandos.EnviarInfoDebug(MainScreen.vendedor, MainScreen.ErrorCarga, "", "", "Error Carga", null);
			        }
			        catch (Exception ex)
			        {
			        	ex.printStackTrace();
			        }
					// ErrorCarga is not cleared here; each receive routine resets it when it
					// starts.
					ViewDialogo.dismiss();
				}
			}).setView(message).show();
		}
    }

    /**
     * Builds the new base for the non-SGA path in one try: copy the download, check it, load its
     * vendedor and list old visit images. It then carries over cash closings, numbering, the
     * client range, constancy numbers, documents and article image data, validates and swaps, and
     * deletes the old visit images. Each failure sets MainScreen.ErrorCarga directly or through a
     * helper and returns {"False", ""}, which the caller turns into a cancel.
     */
    private String[] RecepcionCargaMovilWebServiceAzure (Context frm) {
        String mensajeLog = "Finalizando función MiDescargaAsincrona => RecepcionCargaMovilWebServiceAzure";
        try{
            MainScreen.LogActividad("Proceso recepción carga", "Iniciando función MiDescargaAsincrona => RecepcionCargaMovilWebServiceAzure");
            // Marks the receive as in progress in RecepcionCargaAzure; the finally clears the flag
            // after logging.
            RecepcionCargaAzure.getInstancia().setProcesandoBaseEnRecepcionCarga(true);
            // Reset so that only messages from this run reach the completion callbacks.
            MainScreen.ErrorCarga = "";

            int CodigoMayor;
            String Respuesta;
            //se inicia entonces el descargue desde BD a Telefono.

            publishProgress("Cargando base de datos");
            // initDBCopia answers with an empty string on success and with error text otherwise;
            // that text becomes ErrorCarga in the else branch.
            Respuesta = getDB.getInstance().initDBCopia();

            if(Respuesta.isEmpty()) {

                // From here on, BasedeDatos and cargador.BasedeDatos point at the received copy.
                CargarBaseDatosDescargadaEnRecepcionCarga(frm);

                publishProgress("Verificando base de datos");
                // Throws if the copy cannot be queried as a database; the outer catch turns that
                // into the failure result.
                VerificarEstadoDBEnRecepcionCargaAzure(MainScreen.s_vend, MetodosRemotos.TipoCarga.CargaVendedor);

                publishProgress("Cargando vendedor");
                VendedorClass v = new VendedorClass();

                // The vendedor is read from the received copy; its codigo, serie and client range
                // drive the steps below.
                v.BasedeDatos = this.BasedeDatos;
                v.Load();

                publishProgress("Procesando certificados");
                MetodosRemotos.getInstancia().ProcesarCertificadosCargaAzure();

                //limpiamos imagenes de visita antiguas antes de sincronizarNuevas
                publishProgress("Eliminando imágenes visitas");

                ArrayList<String> rutasImagenesVisita = new ArrayList<String>();
                Cursor CursorImagenes = null;
                try {
                    // These are image files listed in the current base; they are deleted only
                    // after the new base replaces it. A failure on one file is logged and the loop
                    // continues. A failure of the query is logged but does not stop the load.
                    String SqlVisita = "SELECT orden, imagen FROM imagenesVisita ";
                    CursorImagenes = getDB.getInstance().getAndroidApp().rawQuery(SqlVisita, null);

                    while (CursorImagenes.moveToNext()) {
                        String rutaImagen = CursorImagenes.getString(CursorImagenes.getColumnIndex("imagen"));

                        try {
                            rutasImagenesVisita.add(rutaImagen);
                        } catch (Exception ex) {
                            ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion, "Segundo plano de carga, eliminando archivo de imagen de visita [" + ex.getMessage() + "]");
                            ex.printStackTrace();
                        }
                    }

                } catch (Exception err) {
                    ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion, "Segundo plano de carga, eliminando imagenes de visita [" + err.getMessage() + "]");
                    err.printStackTrace();
                } finally {
                    if (CursorImagenes != null) {
                        try {
                            CursorImagenes.close();
                        } catch (Exception ex) {
                            ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion, "Segundo plano de carga, eliminando imagenes de visita general [" + ex.getMessage() + "]");
                            ex.printStackTrace();
                        }
                    }

                }


                //CAJAS PENDIENTES - SE CONSERVAN LAS NO CERRADAS O NO SINCRONIZADAS DE LA BASE ACTUAL

                BasedeDatos.execSQL("DELETE FROM cajacierre");
                // Every cajacierre row in the copy has just been dropped. The current base's rows
                // for this vendedor are copied back unless both sincronizado and cerrada are 1:
                // for example (sincronizado 1, cerrada 0) is kept and (1, 1) is left out. Rows of
                // other users are not copied back.
                String SqlOpen = "SELECT * FROM cajacierre " + "WHERE NOT(sincronizado = 1 AND cerrada = 1) AND usuario = ? ";
                // v.codigo is trimmed before binding, so padding in the vendedor record does not
                // stop the match.
                Cursor CursorOpen = getDB.getInstance().getAndroidApp().rawQuery(SqlOpen, new String[]{v.codigo.trim()});
                while (CursorOpen.moveToNext()) {
                    ContentValues reg = new ContentValues();
                    reg.put("idunico", CursorOpen.getString(CursorOpen.getColumnIndex("idunico")));
                    reg.put("caja", CursorOpen.getInt(CursorOpen.getColumnIndex("caja")));
                    reg.put("apertura", CursorOpen.getString(CursorOpen.getColumnIndex("apertura")));
                    reg.put("cierre", CursorOpen.getString(CursorOpen.getColumnIndex("cierre")));
                    reg.put("usuario", CursorOpen.getString(CursorOpen.getColumnIndex("usuario")));
                    reg.put("cerrada", CursorOpen.getInt(CursorOpen.getColumnIndex("cerrada")));
                    reg.put("sincronizado", CursorOpen.getInt(CursorOpen.getColumnIndex("sincronizado")));
                    reg.put("recuento", CursorOpen.getDouble(CursorOpen.getColumnIndex("recuento")));

                    // Only the columns put above are carried; any other cajacierre column gets its
                    // default or NULL in the copy.
                    BasedeDatos.insert("cajacierre", null, reg);
                }
                CursorOpen.close();

                //CORRELATIVOS APLICAN SOLO SI LA SERIE ES IGUAL. SINO SE QUEDAN LOS CORRELATIVOS DE LA BASE ACTUAL
                publishProgress("Actualizando correlativos");
                String SqlSerie = "SELECT serie FROM vendedor";
                // This reads the serie from the current base, while v.serie comes from the new
                // one. A base without a vendedor (the first load) has no serie to keep.
                String serieYaCargada = "";
                try { serieYaCargada = getDB.getInstance().doScalar(SqlSerie); } catch (android.database.sqlite.SQLiteDoneException sinVendedor) { }
                // The match ignores case, so "a1" and "A1" count as the same serie; an empty
                // serieYaCargada matches only an empty v.serie.
                Boolean quedanMismosCorrelativos = v.serie.equalsIgnoreCase(serieYaCargada);

                // Numbering rows are rebuilt from the current documents only when the serie is
                // unchanged; otherwise the copy keeps the correlativos it arrived with.
                if (quedanMismosCorrelativos) {

                    //INICIO DE REGENERACION DE CORRELATIVOS A PARTIR DE LOS DOCUMENTOS
                    //FACTURAS

                    String SqlMantieneCorr = "SELECT empresa,correlativo,emitido,max(numero)num,-1 as psw FROM facturas WHERE " +
                            "NOT EXISTS(SELECT serie FROM seriesaux WHERE seriesaux.serie = facturas.serie)" +
                            "GROUP BY empresa,correlativo,emitido";
                    // Groups the current invoices by empresa, correlativo and emitido and takes
                    // the highest numero, leaving out series listed in seriesaux. For example,
                    // rows numbered 10 and 12 for (1, "A", 1) give one row with numero 12; psw is
                    // -1 in every row.
                    Cursor CursorFactura = getDB.getInstance().getAndroidApp().rawQuery(SqlMantieneCorr, null);
                    while (CursorFactura.moveToNext()) {


                        ContentValues reg = new ContentValues();
                        reg.put("empresa", CursorFactura.getInt(CursorFactura.getColumnIndex("empresa")));
                        reg.put("corr", CursorFactura.getString(CursorFactura.getColumnIndex("correlativo")));
                        reg.put("emitido", CursorFactura.getInt(CursorFactura.getColumnIndex("emitido")));
                        reg.put("numero", CursorFactura.getLong(CursorFactura.getColumnIndex("num")));
                        reg.put("psw", CursorFactura.getInt(CursorFactura.getColumnIndex("psw")));

                        // The same values go into both correlativos and correlativosa of the copy;
                        // the row id returned by insert is not checked.
                        BasedeDatos.insert("correlativos", null, reg);
                        BasedeDatos.insert("correlativosa", null, reg);


                    }

                    CursorFactura.close();
                    //PAGOS

                    SqlMantieneCorr = "SELECT empresa,correlativo,1 emi,max(numero)num,-1 as psw FROM pagos WHERE " +
                            "NOT EXISTS(SELECT serie FROM seriesaux WHERE seriesaux.serie = pagos.serie)" +
                            "GROUP BY empresa,correlativo";
                    // Payments are grouped only by empresa and correlativo, and emitido is fixed
                    // at 1 through the emi alias.
                    Cursor CursorCorrelativoPago = getDB.getInstance().getAndroidApp().rawQuery(SqlMantieneCorr, null);
                    while (CursorCorrelativoPago.moveToNext()) {


                        ContentValues reg = new ContentValues();
                        reg.put("empresa", CursorCorrelativoPago.getInt(CursorCorrelativoPago.getColumnIndex("empresa")));
                        reg.put("corr", CursorCorrelativoPago.getString(CursorCorrelativoPago.getColumnIndex("correlativo")));
                        reg.put("emitido", CursorCorrelativoPago.getInt(CursorCorrelativoPago.getColumnIndex("emi")));
                        reg.put("numero", CursorCorrelativoPago.getLong(CursorCorrelativoPago.getColumnIndex("num")));
                        reg.put("psw", CursorCorrelativoPago.getInt(CursorCorrelativoPago.getColumnIndex("psw")));

                        BasedeDatos.insert("correlativos", null, reg);
                        BasedeDatos.insert("correlativosa", null, reg);


                    }
                    CursorCorrelativoPago.close();

                    //MOVCAJA


                    SqlMantieneCorr = "SELECT empresa,correlativo,1 emi,max(numero)num,-1 as psw FROM movcaja WHERE " +
                            "NOT EXISTS(SELECT serie FROM seriesaux WHERE seriesaux.serie = movcaja.serie)" +
                            "GROUP BY empresa,correlativo";
                    // Cash movements follow the same pattern as payments, including the fixed
                    // emitido of 1.
                    Cursor CursorCorrelativoMovCaja = getDB.getInstance().getAndroidApp().rawQuery(SqlMantieneCorr, null);
                    while (CursorCorrelativoMovCaja.moveToNext()) {


                        ContentValues reg = new ContentValues();
                        reg.put("empresa", CursorCorrelativoMovCaja.getInt(CursorCorrelativoMovCaja.getColumnIndex("empresa")));
                        reg.put("corr", CursorCorrelativoMovCaja.getString(CursorCorrelativoMovCaja.getColumnIndex("correlativo")));
                        reg.put("emitido", CursorCorrelativoMovCaja.getInt(CursorCorrelativoMovCaja.getColumnIndex("emi")));
                        reg.put("numero", CursorCorrelativoMovCaja.getLong(CursorCorrelativoMovCaja.getColumnIndex("num")));
                        reg.put("psw", CursorCorrelativoMovCaja.getInt(CursorCorrelativoMovCaja.getColumnIndex("psw")));

                        BasedeDatos.insert("correlativos", null, reg);
                        BasedeDatos.insert("correlativosa", null, reg);


                    }
                    CursorCorrelativoMovCaja.close();

                    //MOVIMIENTOS DE STOCK
                    InsertarCorrelativosMovimientoStock();

                }


                // FIN DE REGENERACION DE CORRELATIVOS

                // NUMERACION CLIENTE DEBE SER EL VALOR DADO POR AZURE FINAL O EL QUE SE USO POR LO MENOS
                // SACANDO LOS CODIGOS QUE NO ENTREN EN EL RANGO EN B.D.
                CodigoMayor = v.desdeCliente;

                // Starting from v.desdeCliente, the loop keeps the highest numeric prefix, before
                // the first "-", of the current client codes that lies above the running value and
                // at most hastaCliente. With desde 100, hasta 200 and codes "150-1", "250-3",
                // "120-0", the result is 150.
                String SqlCliente = "SELECT codigo FROM clientes ";
                Cursor c = getDB.getInstance().getAndroidApp().rawQuery(SqlCliente, null);
                try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    Integer codigoActual;

                    String tmp = c.getString(0);

                    // Se valida que solo traiga los codigos que estan en el rango
                    // desde y hasta
                    do {
                        tmp = c.getString(0);
                        // A code with no "-" makes indexOf return -1 and substring throw, and a
                        // non-numeric prefix throws NumberFormatException. Either one ends the
                        // receive through the outer catch, after the finally has closed the
                        // cursor.
                        codigoActual = Integer.parseInt(tmp.substring(0, tmp.indexOf("-")));
                        if ((codigoActual > CodigoMayor) && (codigoActual <= v.hastaCliente)) {
                            CodigoMayor = codigoActual;
                        }
                    } while (c.moveToNext());
                }
                } finally {
                    c.close();
                }
                // Stored in the copy's vendedor as desdecli, so the new base starts client
                // numbering at the highest code already used in range, or at the original lower
                // bound when no code is in range.
                BasedeDatos.execSQL("UPDATE vendedor SET desdecli = ? WHERE codigo = ?", new Object[]{CodigoMayor, v.codigo.trim()});

                //Actualizamos CAES Empresas
                publishProgress("Actualizando CAES empresas");
                // Lets last numbers from the current base overrule lower ones in the copy.
                ActualizarConstanciasVendedorCargado(v.codigo);

                // Called with cargador bound to the received copy.
                cargador.SuapultimoDobleStock();

                // Si la liquidacion no cambio se conservan los documentos anteriores

                if(mantenerDocumentos==true) {

                    publishProgress("Respaldando documentos");

                    int numeroNuevoLiq = 0;
                    // The liquidation number is read from the received copy through cargador's
                    // handle; the first row is used, and no row leaves 0.
                    Cursor cur = cargador.BasedeDatos.rawQuery("SELECT numero FROM liquidacion", null);
                    if (cur.moveToNext()) {
                        numeroNuevoLiq = cur.getInt(0);
                    }
                    cur.close();

                    // Documents are kept only when the number is non-zero and equal to
                    // liquidacionAnterior. For example, 35 and 35 keeps them, while 35 and 36, or
                    // no liquidation row, skips this step.
                    if (numeroNuevoLiq != 0 && numeroNuevoLiq == liquidacionAnterior) {

                        // A non-empty answer is treated as an error message and stops the receive
                        // before the swap.
                        String RespuestaMantenerDocumentos = cargador.SuapDocumentos();
                        if (!"".equals(RespuestaMantenerDocumentos)) {
                            ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion, "Segundo plano de carga, mantener documentos [" + RespuestaMantenerDocumentos + "]");
                            MainScreen.ErrorCarga =  RespuestaMantenerDocumentos;
                            return new String[]{"False", ""};
                        }
                    }
                }

                // Copies VersionMovil and RutaMovil from the current base onto the copy's rows
                // with the same CodigoArticulo and Orden. Only UPDATE is used, so images that
                // exist only in the current base are not added.
                String consultaImagenes = "SELECT CodigoArticulo, Orden, VersionMovil, RutaMovil FROM ArticuloImagenes ";
                Cursor CursorImagenesArt = getDB.getInstance().getAndroidApp().rawQuery(consultaImagenes, null);
                while (CursorImagenesArt.moveToNext()) {
                    String codArticuloImagen = CursorImagenesArt.getString(CursorImagenesArt.getColumnIndex("CodigoArticulo"));
                    int ordenArticuloImagen = CursorImagenesArt.getInt(CursorImagenesArt.getColumnIndex("Orden"));
                    int versionMovilImagen = CursorImagenesArt.getInt(CursorImagenesArt.getColumnIndex("VersionMovil"));
                    String rutaMovilImagen = CursorImagenesArt.getString(CursorImagenesArt.getColumnIndex("RutaMovil"));

                    BasedeDatos.execSQL("UPDATE ArticuloImagenes SET VersionMovil = ?, RutaMovil = ? WHERE CodigoArticulo = ? AND Orden = ?", new Object[]{versionMovilImagen, rutaMovilImagen, codArticuloImagen, ordenArticuloImagen});
                }

                if (!CursorImagenesArt.isClosed())
                    CursorImagenesArt.close();

               // Reopens the copy if its handle is closed, so the control query runs on an open
               // database.
               ControlDBRecepcionCargaOpen(frm);
               publishProgress("Validando base de datos");
               // Checks the copy's control tables and, if they pass, replaces the original base;
               // the returned text is also left in MainScreen.ErrorCarga.
               String RespuestaRemplazoBase = ControlesyRemplazoBaseDatos();
               if (!RespuestaRemplazoBase.isEmpty()) {
                   ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion, "Segundo plano de carga, validando de cambio base [" + RespuestaRemplazoBase + "]");

                   return new String[]{"False", ""};
               }

                // Old visit images are removed only after the swap succeeded, so a failed receive
                // leaves them in place. File.delete reports a missing or locked file by returning
                // false rather than throwing, so only thrown exceptions reach the log.
                for (String rutaImagen : rutasImagenesVisita) {
                    try {
                        File archivoBorrar = new File(rutaImagen);
                        archivoBorrar.delete();
                    } catch (Exception ex) {
                        ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion, "Segundo plano de carga, eliminando archivo de imagen de visita [" + ex.getMessage() + "]");
                        ex.printStackTrace();
                    }
                }

                publishProgress("Finalizando recepción de carga");
                return new String[]{"True", ""};

            }
            else{
                // The copy could not be prepared; its error text becomes ErrorCarga for the cancel
                // dialog.
                ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion, "Segundo plano de carga, copiando base [" + Respuesta + "]");
                MainScreen.ErrorCarga = Respuesta;
                return new String[]{"False", ""};

            }
        }
        catch (Exception ex)
        {
            // Any exception from the steps above, including the format check, ends here with its
            // message prefixed by "Inconveniente:".
            ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion, "Segundo plano de carga, cambiando base [" + ex.getMessage() + "]");
            MainScreen.ErrorCarga = "Inconveniente:" + ex.getMessage();
            ex.printStackTrace();
            return new String[]{"False", ""};
        }
        finally {
            try {
                // Logs the end and clears the in-progress flag on both the success and the failure
                // returns.
                MainScreen.LogActividad("Proceso recepción carga", mensajeLog);
                RecepcionCargaAzure.getInstancia().setProcesandoBaseEnRecepcionCarga(false);

            } catch (Exception ex)
            {
                ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion, "Segundo plano de carga, finalizando cambio de base [" + ex.getMessage() + "]");
                ex.printStackTrace();

            }

        }

    }


    /**
     * SGA variant: it runs the same copy, check and vendedor steps, but the check uses the
     * logged-in vendedor code with CargaControlador. Numbering is rebuilt only for stock
     * movements, and the swap is done directly with RemplazoBaseOriginalPorCopia, without the
     * control-table count.
     */
    private String[] RecepcionCargaMovilWebServiceAzureSGA(final Context frm){

        try{

            MainScreen.LogActividad("Proceso recepción carga","Iniciando función MiDescargaAsincrona => RecepcionCargaMovilWebServiceAzureSGA");
            RecepcionCargaAzure.getInstancia().setProcesandoBaseEnRecepcionCarga(true);
            MainScreen.ErrorCarga = "";
            this.publishProgress("Cargando base de datos");
            String RespuestaBaseDatos = getDB.getInstance().initDBCopia();
            if (!RespuestaBaseDatos.isEmpty()) {
                MainScreen.ErrorCarga = RespuestaBaseDatos;
                return new String[]{"False", ""};
            }
            CargarBaseDatosDescargadaEnRecepcionCarga(frm);
            this.publishProgress("Verificando base de datos");
            //Verificamos que el archivo recibido tenga el formato correcto, deberia ser una base SQLite
            VerificarEstadoDBEnRecepcionCargaAzure(MainScreen.UsuarioVendedor.getCodigoVendedorLogueado(), MetodosRemotos.TipoCarga.CargaControlador);
            this.publishProgress("Procesando certificados");
            MetodosRemotos.getInstancia().ProcesarCertificadosCargaAzure();
            //cargar los datos del vendedor
            this.publishProgress("Cargando vendedor");
            VendedorClass VendedorControladorCargado = new VendedorClass();
            VendedorControladorCargado.BasedeDatos = BasedeDatos;
            VendedorControladorCargado.Load();
            // The current base's serie, compared with the received vendedor's serie; an exception
            // here ends in the catch below with the "Inconveniente:" prefix.
            String serieYaCargada = getDB.getInstance().doScalar("SELECT serie FROM vendedor");
            //Si los correlativos son del mismo controlador repetimos los correlativos
            boolean cargoCorrelativos = (VendedorControladorCargado.serie.equalsIgnoreCase(serieYaCargada));
            // With the same serie, only stock-movement numbering is rebuilt; invoice, payment and
            // cash numbering stay as received.
            if(cargoCorrelativos) {
                InsertarCorrelativosMovimientoStock();
            }
            this.publishProgress("Actualizando CAES empresas");
            ActualizarConstanciasVendedorCargado(VendedorControladorCargado.codigo);


            ControlDBRecepcionCargaOpen(frm);
            // Without the permission to keep documents, any unfinished liquidation in the received
            // copy blocks the load.
            boolean TengoPermisoConservarLiquidacionesAlRecibirCarga = Permisos.Companion.getMantenerDocumentosRecepcionCargaSGA();
            if(!TengoPermisoConservarLiquidacionesAlRecibirCarga)  {
               boolean TengoLiquidacionesSinCerrar = LiquidacionClass.ExisteLiquidacionSinFinalizar(BasedeDatos);
                if(TengoLiquidacionesSinCerrar){
                    MainScreen.ErrorCarga = "No es posible recibir la carga hay liquidaciones sin cerrar";
                    return new String[]{"False", ""};
                }
            }
            cargador.SuapultimoDobleStock();

            // The same permission is read again. When it is granted, finished liquidations are
            // deleted through the getAndroidApp handle if that is allowed, and documents are then
            // kept through SOAPDocumentosSGA, whose non-empty answer counts as an error.
            boolean ExisteWebServiceMantenerDocumentosSGA  = Permisos.Companion.getMantenerDocumentosRecepcionCargaSGA();
            if (ExisteWebServiceMantenerDocumentosSGA ) {
                this.publishProgress("Respaldando documentos");
                boolean ExisteBorrarDocumentosFinalizados = Permisos.Companion.getPermiteBorrarLiquidacionFinalizadaSGA();
                if (ExisteBorrarDocumentosFinalizados)  {
                    //Borrado de documentos de liquidaciones finalizadas
                    LiquidacionClass.BorrarLiquidacionesFinalizadas(null, getDB.getInstance().getAndroidApp());
                }
                //Respaldo de los documentos SGA
                String RespuestaMantenerDocumentosSGA = cargador.SOAPDocumentosSGA();
                if(!"".equals(RespuestaMantenerDocumentosSGA)) {
                    ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion, "Segundo plano de carga, mantener documentos SGA [" + RespuestaMantenerDocumentosSGA + "]");
                    MainScreen.ErrorCarga = RespuestaMantenerDocumentosSGA;
                    return new String[]{"False", ""};
                }
            }

            //Ahora si se reemplaza la base original por la que descargamos
            //ya que no hubo errores y tiene el formato correcto
            String RespuestaSUAP = getDB.getInstance().RemplazoBaseOriginalPorCopia();
            // RemplazoBaseOriginalPorCopia answers with an empty string on success; otherwise its
            // text is the error.
            if (!RespuestaSUAP.isEmpty()) {
                MainScreen.ErrorCarga = RespuestaSUAP;
                return new String[]{"False", ""};
            }
            this.publishProgress("Finalizando recepción de carga");
        }
        catch(Exception ex) {
            MainScreen.ErrorCarga = "Inconveniente:"+  ex.getMessage();
            return new String[]{"False", ""};
        }
        finally {
            try {
                MainScreen.LogActividad("Proceso recepción carga","Finalizando función MiDescargaAsincrona => RecepcionCargaMovilWebServiceAzureSGA");
                RecepcionCargaAzure.getInstancia().setProcesandoBaseEnRecepcionCarga(false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Reached only when no step returned early and no exception was caught.
        return new String[]{"True", ""};
    }

    /**
     * Probes the copy with a one-row query on vendedor. An SQLException there means the file
     * cannot be read as a SQLite database with that table, so the failure is logged, reported
     * through MetodosRemotos.ActualizarEstadoCarga as "ConError" for the given load type, and
     * rethrown as a plain Exception. Other exception types pass through unchanged.
     */
    private void VerificarEstadoDBEnRecepcionCargaAzure(String CodigoVendedor, MetodosRemotos.TipoCarga TipoCargaGenerada) throws Exception {

        Cursor CursorComprobarBase = null;
        try {
            CursorComprobarBase = BasedeDatos.rawQuery("SELECT codigo FROM vendedor LIMIT 1 ;", null);
        } catch (SQLException ex) {
            try {
                ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion, "Segundo plano de carga, comprobando base [" + ex.getMessage() + "]");
            } catch (Exception exx) {
            }
            try {
                MetodosRemotos.getInstancia().ActualizarEstadoCarga(CodigoVendedor, "ConError", TipoCargaGenerada, "Se intento recibir la carga en el movil y se detecto que la misma no tiene el formato correcto, tiene que ser una base de datos SQLite");
            } catch (Exception exx) {
                exx.printStackTrace();
            }
            // Its message reaches the user through the caller's "Inconveniente:" error text.
            throw new Exception("La carga tiene formato incorrecto debe enviar una solicitud nueva");
        } finally {
            // The cursor is only opened and closed and its rows are not counted, so an empty
            // vendedor table passes here; in the non-SGA path ControlesyRemplazoBaseDatos checks
            // the count later.
            if(CursorComprobarBase != null) {
                try {
                    if (!CursorComprobarBase.isClosed()) {
                        CursorComprobarBase.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * If the handle from the singleton is closed, a helper over "DbRenraFenCopia" opens a
     * writable one.
     */
    private void CargarBaseDatosDescargadaEnRecepcionCarga(Context frm) {
        // getAndroidAppRecepcionCarga supplies the handle on the received copy.
        BasedeDatos = getDB.getInstance().getAndroidAppRecepcionCarga();
        // El cargador trabaja sobre la base recibida
        cargador.BasedeDatos = BasedeDatos;
        // Reopening replaces both myDbHelper and BasedeDatos, so cargador is pointed at the new
        // handle again.
        if (!BasedeDatos.isOpen()) {
            myDbHelper = new LocalDataBaseHelper(frm, "DbRenraFenCopia");
            this.BasedeDatos = myDbHelper.getWritableDatabase();
            myDbHelper.openDataBase();
            cargador.BasedeDatos = BasedeDatos;
        }
    }

    /**
     * When the handle is closed, a helper over "DbRenraFenCopia" reopens the received copy.
     */
    private void ControlDBRecepcionCargaOpen(Context frm) {

        // The same reopen as during loading, used before validation so that the control checks run
        // on an open copy.
        if (!BasedeDatos.isOpen()) {
            myDbHelper = new LocalDataBaseHelper(frm, "DbRenraFenCopia");
            BasedeDatos = myDbHelper.getWritableDatabase();
            myDbHelper.openDataBase();
            cargador.BasedeDatos = BasedeDatos;
        }

    }

    /**
     * Rebuilds stock-movement numbering from the current movstock as the highest numero per
     * empresa and correlativo, with emitido 1 and psw -1, leaving out series in seriesaux. These
     * rows go only into correlativos, not correlativosa.
     */
    private void InsertarCorrelativosMovimientoStock() {
        String SqlMantieneCorr = "SELECT empresa,correlativo,1 emi,max(numero)num,-1 as psw " +
                "FROM movstock  " +
                "WHERE NOT EXISTS(SELECT serie FROM seriesaux WHERE seriesaux.serie = movstock.serie)" +
                "GROUP BY empresa,correlativo";
        Cursor CursorCorrelativoMovStock = getDB.getInstance().getAndroidApp().rawQuery(SqlMantieneCorr, null);

        while (CursorCorrelativoMovStock.moveToNext()) {
            ContentValues values = new ContentValues();
            values.put("empresa", CursorCorrelativoMovStock.getInt(CursorCorrelativoMovStock.getColumnIndex("empresa")));
            values.put("corr", CursorCorrelativoMovStock.getString(CursorCorrelativoMovStock.getColumnIndex("correlativo")));
            values.put("emitido", CursorCorrelativoMovStock.getInt(CursorCorrelativoMovStock.getColumnIndex("emi")));
            values.put("numero", CursorCorrelativoMovStock.getLong(CursorCorrelativoMovStock.getColumnIndex("num")));
            values.put("psw", CursorCorrelativoMovStock.getInt(CursorCorrelativoMovStock.getColumnIndex("psw")));
            BasedeDatos.insert("correlativos", null, values);
        }
        // Cerrar el cursor
        CursorCorrelativoMovStock.close();
    }

    /**
     * Reads the current base's constancy rows only if its vendedor code equals CodigoVendedor;
     * with no vendedor row the comparison is against ''. Each row is keyed by its six identifying
     * fields, and its ultimoNumero is copied onto the matching row of the copy when it is equal or
     * higher.
     */
    private void ActualizarConstanciasVendedorCargado(String CodigoVendedor) {
        HashMap<String, String> map = new HashMap<String, String>();
        String SqlCaes = "SELECT empresa,tipo,numero,serie,desde,hasta,ultimoNumero FROM CFEConstanciaEmpresa WHERE ? = (SELECT IFNULL((SELECT Codigo FROM Vendedor),'') )";
        Cursor ccaes = getDB.getInstance().getAndroidApp().rawQuery(SqlCaes, new String[]{String.valueOf(CodigoVendedor)});
        while (ccaes.moveToNext()) {
            // Trimmed values joined with "-", for example 1-101-5-A-1-1000; a null in any of these
            // columns throws and fails the receive.
            String KEYPRO = ccaes.getString(0).trim() + "-" + ccaes.getString(1).trim() + "-" + ccaes.getString(2).trim() + "-" + ccaes.getString(3).trim() + "-" + ccaes.getString(4).trim() + "-" + ccaes.getString(5).trim();
            map.put(KEYPRO, ccaes.getString(6).trim());
        }
        ccaes.close();

        //Ahora si alguna igual o superior el numero actualizar el que esta en la base nueva
        if (!map.isEmpty()) {
            // Reads the copy's rows; keys built the same way decide which of them have a current
            // counterpart.
            Cursor CAESCarga = BasedeDatos.rawQuery("SELECT empresa,tipo,numero,serie,desde,hasta,ultimoNumero FROM CFEConstanciaEmpresa", null);
            String Empresa;
            String tipo;
            String Numero;
            String serie;
            String desde;
            String hasta;
            String KEYPROPC;
            String numeroEncontrado;
            long UltimoNum;
            BigInteger numeroCaeInserta;
            while (CAESCarga.moveToNext()) {
                Empresa = CAESCarga.getString(CAESCarga.getColumnIndex("empresa")).trim();
                tipo = CAESCarga.getString(CAESCarga.getColumnIndex("tipo")).trim();
                Numero = CAESCarga.getString(CAESCarga.getColumnIndex("numero")).trim();
                serie = CAESCarga.getString(CAESCarga.getColumnIndex("serie")).trim();
                desde = CAESCarga.getString(CAESCarga.getColumnIndex("desde")).trim();
                hasta = CAESCarga.getString(CAESCarga.getColumnIndex("hasta")).trim();
                KEYPROPC = Empresa + "-" + tipo + "-" + Numero + "-" + serie + "-" + desde + "-" + hasta;
                UltimoNum = CAESCarga.getLong(CAESCarga.getColumnIndex("ultimoNumero"));
                numeroCaeInserta = BigInteger.valueOf(UltimoNum);
                if (map.containsKey(KEYPROPC)) {
                    numeroEncontrado = map.get(KEYPROPC);
                    // A current 57 against a received 40 writes 57, while against 60 nothing
                    // changes. Long.valueOf throws on non-numeric text, and the chosen number is
                    // written into the SQL as digits while the key fields are bound.
                    if (BigInteger.valueOf(Long.valueOf(numeroEncontrado)).compareTo(numeroCaeInserta) >= 0) {
                        numeroCaeInserta = BigInteger.valueOf(Long.valueOf(numeroEncontrado));
                        BasedeDatos.execSQL("UPDATE CFEConstanciaEmpresa SET ultimoNumero = " + numeroCaeInserta + " WHERE empresa = ? AND tipo = ? AND  serie = ? AND numero = ? AND desde = ? AND hasta = ?",
                                new Object[]{Empresa, tipo, serie, Numero, desde, hasta});
                    }
                }
            }
            if (CAESCarga != null) {
                CAESCarga.close();
                CAESCarga = null;
            }
        }

    }

    /**
     * Counts rows in the copy's control tables and swaps the copy in only if every count is above
     * zero. The result is empty on success and error text otherwise, and the finally writes it to
     * MainScreen.ErrorCarga in every case, which clears an earlier message on success.
     */
    private String ControlesyRemplazoBaseDatos() {
        Cursor CursorControlDB = null;
        Boolean PaseControlTablasConRegistros = true;
        String RespuestaSuapDB = "";
        // Se controla que las tablas de control de la base recibida tengan registros
        try {
            String QUERY = " SELECT  COUNT(1) AS 'CantidadRegistros' FROM vendedor ";
            // Both comparisons are between differing literals, so only the vendedor count is
            // queried and rutas is left out.
            if ("Caja".equalsIgnoreCase("Movil") || "Caja".equalsIgnoreCase("movilSGA")) {
                QUERY = QUERY + " UNION ALL  SELECT  COUNT(1) AS 'CantidadRegistros' FROM rutas";
            }
            CursorControlDB = BasedeDatos.rawQuery(QUERY, null);
            // Each SELECT with COUNT yields one row, so this starts true unless nothing comes
            // back; the loop turns it false at the first count of 0 and stops.
            PaseControlTablasConRegistros = CursorControlDB.getCount() > 0;
            while (CursorControlDB.moveToNext()) {
                int CantidadRegistrosTabla = CursorControlDB.getInt(CursorControlDB.getColumnIndex("CantidadRegistros"));
                PaseControlTablasConRegistros = CantidadRegistrosTabla > 0;
                if (!PaseControlTablasConRegistros) {
                    break;
                }
            }
        } catch (Exception ex) {
            RespuestaSuapDB = "Ocurrió un problema en los controles y verificación de la base de datos en la recepción de la carga : "
                    + ex.getMessage();
        } finally {
            if (CursorControlDB != null) {
                try {
                    CursorControlDB.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        try {
            // When the query itself failed, neither branch runs and the exception text stays as
            // the result.
            if (PaseControlTablasConRegistros && RespuestaSuapDB.isEmpty()) {
                String RespuestaSUAP = getDB.getInstance().RemplazoBaseOriginalPorCopia();
                if (!RespuestaSUAP.isEmpty()) {
                    RespuestaSuapDB = RespuestaSUAP;
                }
            } else if (!PaseControlTablasConRegistros) {
                // An empty vendedor table in the copy ends here, and the original base is kept.
                RespuestaSuapDB = "El proceso de recepción de carga llego al final, pero no estaban todas las tablas de control con registros";
            }
        } catch (Exception ex) {
            RespuestaSuapDB = "Ocurrió el siguiente problema actualizando la base de datos original con la de recepción de carga: "
                    + ex.getMessage();
        } finally {
            MainScreen.ErrorCarga = RespuestaSuapDB;
        }
        return RespuestaSuapDB;
    }

    /**
     * Runs on the main thread from onProgressUpdate. The dialog is indeterminate and cannot be
     * cancelled by the user, so it stays until EliminarVentanasProgresoRecepcionCarga dismisses
     * it.
     */
    private void ActualizarProgresoRecepcionCargaAzure(final String Mensaje) {
        try{
            if(ProgresoRecepcionCargaAzure == null){
                // This will be initialized the first time this method is called
                ProgresoRecepcionCargaAzure = new ProgressDialog(MainScreen.ventanaActual);
                ProgresoRecepcionCargaAzure.setTitle("Espere");
                ProgresoRecepcionCargaAzure.setIndeterminate(true);
                ProgresoRecepcionCargaAzure.setCancelable(false);
            }
            ProgresoRecepcionCargaAzure.setMessage(Mensaje);
            // Display the progress dialog if not already
            if(!ProgresoRecepcionCargaAzure.isShowing()){
                ProgresoRecepcionCargaAzure.show();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Called from both completion callbacks; nulling the dialog makes the next run build a fresh
     * one on the window current at that time. The bar dialog is cleared only when it is showing.
     */
    private void EliminarVentanasProgresoRecepcionCarga(){
        try{
            if(ProgresoRecepcionCargaAzure!=null){
                if (ProgresoRecepcionCargaAzure.isShowing()) {
                    ProgresoRecepcionCargaAzure.dismiss();
                }
                ProgresoRecepcionCargaAzure = null;
            }
            if(adBarrasProcesoCarga!=null && adBarrasProcesoCarga.isShowing()) {
                adBarrasProcesoCarga.dismiss();
                adBarrasProcesoCarga = null;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Posts to the main looper, so it may be called from the worker thread. The bars and titles
     * are bound inside the posted Runnable and stay null until it has run; exceptions while
     * building the dialog are swallowed.
     */
    private void IniciarBarrasProgresoBlueHost(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try{
                    LayoutInflater li = ((Activity) MainScreen.ventanaActual).getLayoutInflater();
                    View dialogoLayoutBarras = li.inflate(R.layout.descarga_barras_carga, null);
                    adBarrasProcesoCarga = new AlertDialog.Builder(MainScreen.ventanaActual).create();
                    adBarrasProcesoCarga.setView(dialogoLayoutBarras);
                    adBarrasProcesoCarga.setCancelable(false);
                    adBarrasProcesoCarga.show();
                    pbPrincipal = (ProgressBar) dialogoLayoutBarras.findViewById(R.id.pbPrincipal);
                    pbSecundaria = (ProgressBar) dialogoLayoutBarras.findViewById(R.id.pbSecundaria);
                    pbProcesandoCarga = (ProgressBar) dialogoLayoutBarras.findViewById(R.id.pbProcesandoCarga);
                    txtTituloBarraSecundaria =  (TextView) dialogoLayoutBarras.findViewById(R.id.txtTituloBarraSecundaria);
                    txtTituloPrincipalBarras = (TextView) dialogoLayoutBarras.findViewById(R.id.txtTituloPrincipal);
                    txtTituloPrincipalBarras.setText("Procesando carga");
                    // The main bar gets a fixed maximum of 100, and genericInsert and
                    // insertarDescripcionASU add one per inserted element.
                    pbPrincipal.setMax(100);
                    pbPrincipal.setProgress(0);
                    pbSecundaria.setProgress(0);
                }catch (Exception ex){

                }
            }
        });
    }

    /**
     * Replaces the whole content of tabla with one row per element listed under elementoRaiz,
     * writing attribute Codigo to codigo (or to _id for motivos_devolucion) and Descripcion to
     * descripcion, in one transaction. cargoTodoInicial must have filled the map and
     * IniciarBarrasProgresoBlueHost must have bound the bars.
     */
    private void genericInsert(final WizardXML XMLWiz, final String tabla,final String elementoRaiz) {
        Element E_Ins;
        Node E_InsTmp;
        NodeList slElemento;
        ContentValues valores;
        try{
            BasedeDatos.beginTransaction();
            // The delete runs even when the list is null, so a package without that section leaves
            // the table empty.
            BasedeDatos.execSQL("DELETE FROM " + tabla);
            slElemento = (NodeList) listaNodosGeneral.get(elementoRaiz);
            if(slElemento != null) {
                for (int i = 0; i < slElemento.getLength(); i++) {
                    E_InsTmp = slElemento.item(i);
                    // The title is posted to the main looper once per element, while the bar calls
                    // below run on the calling thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            txtTituloBarraSecundaria.setText(elementoRaiz);
                        }
                    });
                    pbSecundaria.setMax(slElemento.getLength());

                    // Lists from getNodeList come from getElementsByTagName and hold only
                    // elements, so this check passes for them.
                    if (E_InsTmp.getNodeType() == Node.ELEMENT_NODE) {
                        pbPrincipal.setProgress(pbPrincipal.getProgress() + 1);
                        pbSecundaria.setProgress(i + 1);
                        E_Ins = (Element) E_InsTmp;
                        valores = new ContentValues();
                        String descripcionTabla = "codigo";
                        String descripcionNodo = "Descripcion";

                        //seteo/tomo  cada campo de acuerdo a la tabla
                        if (tabla.equalsIgnoreCase("motivos_devolucion")) {
                            descripcionTabla = "_id";
                        }
                        valores.put(descripcionTabla, XMLWiz.ObtenerAtributo(E_Ins, "Codigo"));
                        valores.put("descripcion",XMLWiz.ObtenerAtributo(E_Ins, descripcionNodo));

                        //insertamos
                        BasedeDatos.insert(tabla, null, valores);
                    }
                }
            }
        }catch (SQLException e)	{
            throw e;
        }finally {
            BasedeDatos.setTransactionSuccessful();
            BasedeDatos.endTransaction();
        }
    }
    /**
     * Same loop as genericInsert, but rows are inserted positionally into unidadASU as (Codigo,
     * DescripcionAsu) whatever tabla names, so unidadASU must have exactly those two columns in
     * that order; tabla is only cleared.
     */
    private void insertarDescripcionASU(final WizardXML XMLWiz, String tabla, String elementoRaiz) {
        Element E_Ins;
        Node E_InsTmp;
        NodeList slElemento;
        try {
            BasedeDatos.beginTransaction();
            BasedeDatos.execSQL("DELETE FROM " + tabla);
            slElemento = (NodeList) listaNodosGeneral.get(elementoRaiz);
            if(slElemento != null) {
                for (int i = 0; i < slElemento.getLength(); i++) {
                    E_InsTmp = slElemento.item(i);
                    pbSecundaria.setMax(slElemento.getLength());
                    if (E_InsTmp.getNodeType() == Node.ELEMENT_NODE) {
                        pbPrincipal.setProgress(pbPrincipal.getProgress() + 1);
                        pbSecundaria.setProgress(i + 1);
                        E_Ins = (Element) E_InsTmp;
                        String CodigoInsertar = XMLWiz.ObtenerAtributo(E_Ins, "Codigo");
                        String DescripcionASU = XMLWiz.ObtenerAtributo(E_Ins, "DescripcionAsu");
                        BasedeDatos.execSQL("INSERT INTO unidadASU VALUES (?,?)",
                                new Object[]{CodigoInsertar, DescripcionASU});
                    }
                }
            }
        }catch (SQLException e)	{
            throw e;
        }finally {

            BasedeDatos.setTransactionSuccessful();
            BasedeDatos.endTransaction();
        }
    }
    /**
     * Resets listaNodosGeneral and stores, under each container name, the list of its child
     * elements with the given tag, or null when the container is absent. Several containers share
     * a child tag such as "S", which works because each lookup starts from its own container.
     */
    private void cargoTodoInicial(WizardXML xmlWiz, Node ePaquete){
        listaNodosGeneral = new HashMap<>();
        listaNodosGeneral.put("Empresas",getNodeList(xmlWiz, ePaquete,"Empresas","Empresa"));
        listaNodosGeneral.put("Certificados",getNodeList(xmlWiz, ePaquete,"Certificados","Certificado"));
        listaNodosGeneral.put("Series",getNodeList(xmlWiz, ePaquete,"Series","Serie"));
        listaNodosGeneral.put("Correlativos",getNodeList(xmlWiz, ePaquete,"Correlativos","Correlativo"));
        listaNodosGeneral.put("Impuestos",getNodeList(xmlWiz, ePaquete,"Impuestos","Impuesto"));
        listaNodosGeneral.put("Lineas",getNodeList(xmlWiz, ePaquete,"Lineas","Linea"));
        listaNodosGeneral.put("Categorias1Articulos",getNodeList(xmlWiz, ePaquete,"Categorias1Articulos","Cate1Articulo"));
        listaNodosGeneral.put("TiposVisitas",getNodeList(xmlWiz, ePaquete,"TiposVisitas","TipoVisita"));
        listaNodosGeneral.put("RubrosCaja",getNodeList(xmlWiz, ePaquete,"RubrosCaja","RubroCaja"));
        listaNodosGeneral.put("Monedas",getNodeList(xmlWiz, ePaquete,"Monedas","moneda"));
        listaNodosGeneral.put("Bancos",getNodeList(xmlWiz, ePaquete,"Bancos","Banco"));
        listaNodosGeneral.put("BancosCuentas",getNodeList(xmlWiz, ePaquete,"BancosCuentas","BancoCuenta"));
        listaNodosGeneral.put("MotivosAnulacion",getNodeList(xmlWiz, ePaquete,"MotivosAnulacion","MotivoAnulacion"));
        listaNodosGeneral.put("MotivosDevolucion",getNodeList(xmlWiz, ePaquete,"MotivosDevolucion","MotivoDevolucion"));
        listaNodosGeneral.put("ListasPrecio",getNodeList(xmlWiz, ePaquete,"ListasPrecio","Lista"));
        listaNodosGeneral.put("Depositos",getNodeList(xmlWiz, ePaquete,"Depositos","Deposito"));
        listaNodosGeneral.put("Documentos",getNodeList(xmlWiz, ePaquete,"Documentos","Documento"));
        listaNodosGeneral.put("LimitesCreditos",getNodeList(xmlWiz, ePaquete,"LimitesCreditos","LimitesCredito"));
        listaNodosGeneral.put("Paises",getNodeList(xmlWiz, ePaquete,"Paises","Pais"));
        listaNodosGeneral.put("Departamentos",getNodeList(xmlWiz, ePaquete,"Departamentos","Departamento"));
        listaNodosGeneral.put("TiposClientes",getNodeList(xmlWiz, ePaquete,"TiposClientes","TipoCliente"));
        listaNodosGeneral.put("CondicionesVentas",getNodeList(xmlWiz, ePaquete,"CondicionesVentas","CondicionVenta"));
        listaNodosGeneral.put("ZonasVenta",getNodeList(xmlWiz, ePaquete,"ZonasVenta","ZonaVenta"));
        listaNodosGeneral.put("ZonasReparto",getNodeList(xmlWiz, ePaquete,"ZonasReparto","ZonaReparto"));
        listaNodosGeneral.put("Clientes",getNodeList(xmlWiz, ePaquete,"Clientes","Cliente"));
        listaNodosGeneral.put("Rutas",getNodeList(xmlWiz, ePaquete,"Rutas","Ruta"));
        listaNodosGeneral.put("Articulos",getNodeList(xmlWiz, ePaquete,"Articulos","Articulo"));
        listaNodosGeneral.put("ArticulosDelCliente",getNodeList(xmlWiz, ePaquete,"ArticulosDelCliente","ArticuloCliente"));
        listaNodosGeneral.put("SaldosStock",getNodeList(xmlWiz, ePaquete,"SaldosStock","S"));
        listaNodosGeneral.put("Politicas",getNodeList(xmlWiz, ePaquete,"Politicas","Politica"));
        listaNodosGeneral.put("FactxCliente",getNodeList(xmlWiz, ePaquete,"FactxCliente","FC"));
        listaNodosGeneral.put("CancelacionesDoc",getNodeList(xmlWiz, ePaquete,"CancelacionesDoc","C"));
        listaNodosGeneral.put("AvisosClientes",getNodeList(xmlWiz, ePaquete,"AvisosClientes","Aviso"));
        listaNodosGeneral.put("Familias",getNodeList(xmlWiz, ePaquete,"Familias","Familia"));
        listaNodosGeneral.put("Marcas",getNodeList(xmlWiz, ePaquete,"Marcas","Marca"));
        listaNodosGeneral.put("Tamanos",getNodeList(xmlWiz, ePaquete,"Tamanos","Tamano"));
        listaNodosGeneral.put("UnidadesMedida",getNodeList(xmlWiz, ePaquete,"UnidadesMedida","S"));
        listaNodosGeneral.put("UltimasVentas",getNodeList(xmlWiz, ePaquete,"UltimasVentas","UV"));
        listaNodosGeneral.put("Informes",getNodeList(xmlWiz, ePaquete,"Informes","Informe"));
        listaNodosGeneral.put("SaldosStockLote",getNodeList(xmlWiz, ePaquete,"SaldosStockLote","S"));
        listaNodosGeneral.put("OtrosVendedores",getNodeList(xmlWiz, ePaquete,"OtrosVendedores","Vendedor"));
        listaNodosGeneral.put("Usuarios",getNodeList(xmlWiz, ePaquete,"Usuarios","Usuario"));
        listaNodosGeneral.put("Tarjetas",getNodeList(xmlWiz, ePaquete,"Tarjetas","Tarjeta"));
        listaNodosGeneral.put("Vouchers",getNodeList(xmlWiz, ePaquete,"Vouchers","Voucher"));
        listaNodosGeneral.put("CamposPersonalizados",getNodeList(xmlWiz, ePaquete,"CamposPersonalizados","Campo"));
        listaNodosGeneral.put("UltimosCFE",getNodeList(xmlWiz, ePaquete,"UltimosCFE","UltimoCFE"));
        listaNodosGeneral.put("CertificadosMoviles",getNodeList(xmlWiz, ePaquete,"CertificadosMoviles","Certificado"));

    }

    /**
     * Asks xmlWiz for the container under ePaquete. getElementsByTagName then returns every
     * descendant with that tag, nested ones included, and their count is added to
     * contadorBarraProgreso; an absent container returns null and adds nothing.
     */
    private NodeList getNodeList(WizardXML xmlWiz, Node ePaquete, String nombreNodoPrincipal, String nombreNodoSecundario){
        Node nodoPrincipal;
        Element eNodoPrincipal;
        NodeList unaLista;
        nodoPrincipal = xmlWiz.ObtenerElementoRaiz(ePaquete, nombreNodoPrincipal);
        // Casting a null Node is allowed, so the null check below covers an absent container.
        eNodoPrincipal = (Element) nodoPrincipal;
        if (eNodoPrincipal != null) {
            unaLista = eNodoPrincipal.getElementsByTagName(nombreNodoSecundario);
            contadorBarraProgreso += unaLista.getLength();
            return unaLista;
        }else{
            return null;
        }
    }

    /**
     * True from API 23 on (LOLLIPOP_MR1 is 22), the levels where dangerous permissions are granted
     * at run time.
     */
    private boolean deboPedirPermiso() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    // Rethrows any throwable without declaring it as checked
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is erased and never checked, so the original throwable leaves unchanged,
        // checked or not; the RuntimeException return type lets callers write throw rethrow$(e).
        throw (T) thrown;
    }

}
