package com.renrafen.app.altocontrolmovil;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.renrafen.app.altocontrolmovil.Conecciones.LineaComandosCargaDescarga;
import com.renrafen.app.altocontrolmovil.Conecciones.Resultado;
import java.util.HashMap;

/**
 * Receives the load off the UI thread. The result is true when the reception's first returned
 * value parses as true.
 */
public class MiDescargaAsincrona extends AsyncTask<Void, String, Boolean>
{
	public interface RespuestaAsync {
		void processFinish(Boolean retorno);
	}
	/*Mensajes de progreso*/
	private ProgressDialog ProgresoRecepcionCargaAzure;
	public RespuestaAsync delegate = null;
	/*---------------------*/
	/*Ventanas de progreso*/
	public TextView txtTituloPrincipalBarras,txtTituloBarraSecundaria; //Textos encima de las barras indicando por que estamos haciendo el proceso
	public ProgressBar pbPrincipal,pbSecundaria; //Barras que indican el avance del proceso
	/*-----------------------*/
	public HashMap<String, Object> listaNodosGeneral; //Item que contiene el listview general de todas las listas
	public LocalDataBaseHelper myDbHelper;
	private MainScreen main;
	CargayDescarga cargador;
	public SQLiteDatabase BasedeDatos;
	public boolean mantenerDocumentos=false;
	public static MiDescargaAsincrona instancia=null;
	String [] retorno=null;
	private int contadorBarraProgreso=0;
	public AlertDialog adBarrasProcesoCarga;
	public ProgressBar pbProcesandoCarga;
	public int liquidacionAnterior;

	private MiDescargaAsincrona(RespuestaAsync delegate)
	{
		super();
		this.delegate = delegate;
		main = new MainScreen();
		// The constant comparison is always true, so the helper is always created from the current
		// screen.
		if ("Caja".equalsIgnoreCase("Caja")){myDbHelper = new LocalDataBaseHelper(MainScreen.ventanaActual);}
		cargador = new CargayDescarga();
	}
	
	/**
	 * Single shared task. The delegate is used only when no instance exists; a later call returns
	 * the running task with its first delegate.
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
        if (this.isCancelled()){return false;}
        if (this.isCancelled()){return false;}
        publishProgress("Procesando carga");
		// Both comparisons use constant strings, so this test is always false and the
		// RecepcionCargaMovilWebServiceAzure branch is the one that runs.
		if (!"Caja".equalsIgnoreCase("Movil") && !"Caja".equalsIgnoreCase("Caja"))
			retorno=RecepcionCargaMovilWebServiceAzureSGA(MainScreen.ventanaActual);
		else
			retorno=RecepcionCargaMovilWebServiceAzure(MainScreen.ventanaActual);
		// Boolean.parseBoolean yields true only for "true" in any case; anything else cancels the
		// task, so onCancelled runs instead of onPostExecute.
		if(!Boolean.parseBoolean(retorno[0]))
		{
			this.cancel(true);
			return false;
		}
		return true;
    }

	@Override
    protected void onProgressUpdate(String... values) 
	{ 	  
	  try
	  {
		  // Progress is shown only in the Azure mobile mode; other modes ignore the messages.
		  if(MainScreen.usaWSAzureModoMovil)
			ActualizarProgresoRecepcionCargaAzure(values[0]);
	  }
	  catch(Exception ex)
	  {
		 ex.printStackTrace();
	 }
    } 
	
	@Override
	protected void onPreExecute() 
	{
	}
 
    @Override
	protected void onPostExecute(Boolean result) 
    {
		// Cleared because an AsyncTask can execute only once, so the next getInstance builds a
		// fresh task.
		instancia=null;
    	if (result)
    	{
    		try
      	    {
    			EliminarVentanasProgresoRecepcionCarga(); /*Elimina las barras de progreso*/
    			main.load();
      	    }
      	    catch(Exception e)
      	    {
      	    	e.printStackTrace();  
      	    }
    	    // An empty ErrorCarga counts as success. Otherwise the error is shown and the delegate
    	    // is never called.
    	    if (MainScreen.ErrorCarga.equalsIgnoreCase(""))
        		delegate.processFinish(true);
        	else
        	{	
            	AlertDialog.Builder builder = new AlertDialog.Builder(MainScreen.ventanaActual);
    			builder.setMessage(MainScreen.ErrorCarga)
    			.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
    			{
    				public void onClick(DialogInterface ViewDialogo, int id)
    				{
    			        try
    			        {	
    			        	LineaComandosCargaDescarga LineaComandos = new LineaComandosCargaDescarga();
    				    	// The debug report is sent only after a successful login. Any
    				    	// exception is printed and the dialog still closes.
    				    	Resultado RespuestaInicioSession = LineaComandos.IniciarSesion(MainScreen.s_user, MainScreen.s_pass, MainScreen.ingresarWsManual, MainScreen.WsDesdePc, MainScreen.WsFijo, MainScreen.ventanaActual);
    		    			if (RespuestaInicioSession.StatusBoolean)
    		    				LineaComandos.EnviarInfoDebug(MainScreen.vendedor, MainScreen.ErrorCarga, "", "", "Error Carga", null);
    			        }
    			        catch (Exception ex)
    			        {
    			        	ex.printStackTrace();
    			        }
    			        // Reset so the next reception starts without the old error.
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
		// Cleared here too, because a cancelled task never reaches onPostExecute.
		instancia=null;
		Log.i("grode_carga", "carga cancelada");
		EliminarVentanasProgresoRecepcionCarga(); /*Elimina las barras de progreso*/
		if(MainScreen.ErrorCarga.trim().length()>0)
		{
			final TextView message = new TextView(MainScreen.ventanaActual);
			message.setText(MainScreen.ErrorCarga);    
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
					ViewDialogo.dismiss();
				}
			}).setView(message).show();
		}
    }
}
