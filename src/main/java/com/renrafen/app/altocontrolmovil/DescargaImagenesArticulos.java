/*
 * Logs in to the remote service in the background, empties the app's private image directory, then
 * asks the service for an image for each article code in the local articulos table and writes each
 * one through ArticuloClass. Errors travel through the shared static MainScreen.ErrorCarga string
 * rather than the return value. onPostExecute notifies the delegate with true only when that
 * string is still empty.
 */
package com.renrafen.app.altocontrolmovil;

import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.renrafen.app.altocontrolmovil.Conecciones.LineaComandosCargaDescarga;
import com.renrafen.app.altocontrolmovil.Conecciones.Resultado;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.io.File;
import java.util.Hashtable;

public class DescargaImagenesArticulos extends AsyncTask<Void, Integer, Boolean>
{
    private CargayDescarga cargador;
    public LocalDataBaseHelper myDbHelper;
    public SQLiteDatabase BasedeDatos;


    public interface RespuestaInter
    {
        public void processFinish(Boolean resultado);

    }

    public RespuestaInter delegate = null;

    public DescargaImagenesArticulos(RespuestaInter delegate) {

        this.delegate = delegate;
        myDbHelper = new LocalDataBaseHelper(MainScreen.ventanaActual);
        cargador = new CargayDescarga();
    }


    @Override
    protected Boolean doInBackground(Void...params)
    {
        // The shared database is fetched here, on the worker thread, and handed to the
        // CargayDescarga instance.
        BasedeDatos= getDB.getInstance().getAndroidApp();
        cargador.BasedeDatos=BasedeDatos;
        publishProgress(0);
        boolean retorno;
        retorno=descargarImagenes();
        if (!retorno)
        {
            cancel(true);
            return false;
        }

        return true;
    }


    @Override
    protected void onPostExecute(final Boolean result)
    {
        if (result)
        {
            // A non-empty ErrorCarga means login or the download failed. The delegate is then
            // skipped and the message reset, so a later run does not fail this check on a stale
            // error.
            if (MainScreen.ErrorCarga.equalsIgnoreCase(""))
            {
                delegate.processFinish(true);
            }
            else
            {
                MainScreen.ErrorCarga="";
            }
        }
    }

    private boolean descargarImagenes()
    {
        Resultado resLogueoMovil = new Resultado();
        LineaComandosCargaDescarga linea = new LineaComandosCargaDescarga();

        try {
            // If this throws, the message goes into ErrorCarga and resLogueoMovil keeps the fresh
            // Resultado created above.
            resLogueoMovil = linea.IniciarSesion(MainScreen.s_user.trim(), MainScreen.s_pass.trim(),
                    MainScreen.ingresarWsManual, MainScreen.WsDesdePc, MainScreen.WsFijo,
                    MainScreen.ventanaActual);
        } catch (Exception e) {
            MainScreen.ErrorCarga = "Inconveniente:" + e.getMessage();
        }

        if (resLogueoMovil!=null)
        {
            if (resLogueoMovil.StatusBoolean)
            {
                try
                {

                    //vacia el directorio de imagenes
                    ContextWrapper cw = new ContextWrapper(MainScreen.ventanaActual);
                    // getDir creates the directory when it does not exist yet, so listFiles below
                    // has a directory to read.
                    File dirImages = cw.getDir("Imagenes", MainScreen.ventanaActual.MODE_PRIVATE);

                    // Old images are deleted before downloading, so an article whose image is not
                    // returned again is left without one.
                    for (File imagen : dirImages.listFiles())
                    {
                        imagen.delete();
                    }


                    Hashtable<String,Boolean> Http= new Hashtable<>();


                    String SQLConsulta ="SELECT codigo FROM articulos ";
                    Cursor ArLista = getDB.getInstance().getAndroidApp().rawQuery(SQLConsulta, null);

                    while (ArLista.moveToNext())
                    {

                        // Each code gets its own try, so one failing article is only logged and
                        // the loop continues with the next code.
                        try
                        {
                            String Codigo = ArLista.getString(ArLista.getColumnIndex("codigo"));

                            Resultado resultadoObtenerImagen = linea.ObtenerArticuloImagen(Codigo, MainScreen.ventanaActual);

                            if (resultadoObtenerImagen.StatusBoolean)
                            {
                                ArticuloClass articuloDescargado = new ArticuloClass();

                                String objetoXMLArticuloImagen = resultadoObtenerImagen.ObtenerAtributo("ObjetoXML");

                                articuloDescargado.crearImagenDesdeXML(objetoXMLArticuloImagen,Codigo,MainScreen.ventanaActual);
                            }

                        } catch (Exception e)
                        {
                            Log.i("", "Error al descargar la imagen del articulo");
                        }

                    }
                    ArLista.close();
                }
                catch (Exception e)
                {
                    // Reached for failures outside the per-article block, such as clearing the
                    // directory or running the query.
                    MainScreen.ErrorCarga="Inconveniente:"+e.getMessage();
                    Log.i("", "Error general "+e.getMessage() + e.getCause());
                }


            }
            else if (MainScreen.ErrorCarga.equalsIgnoreCase(""))
            {
                // Set only when ErrorCarga is still empty, so an exception message recorded during
                // login is not overwritten.
                MainScreen.ErrorCarga="Inconveniente: no se pudo iniciar sesion";
            }
        }

        return true;
    }


}
