/*
 * Fetches stock balances in the background and hands them to a UpdateVisuals_Interface callback.
 * When MainScreen.usaWSAzure is false, it logs in through LineaComandosCargaDescarga, downloads a
 * compressed SaldoStock XML and parses it in guardarResultado. Otherwise it asks MetodosRemotos
 * for the selected article's stock as JSON and parses it in procesarResultado. Both paths yield
 * ContentValues rows with deposito, descripcion, articulo, saldo and FechaDescarga keys.
 * Exceptions are caught and turned into an error string, so the callback gets either onError or
 * actualizarVisual.
 */
package com.renrafen.app.altocontrolmovil;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.renrafen.app.altocontrolmovil.Conecciones.LineaComandosCargaDescarga;
import com.renrafen.app.altocontrolmovil.Conecciones.Resultado;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.MensajeWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.MetodosRemotos;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FuncionalidadesSegundoPlano {

    private SQLiteDatabase baseDeDatos;


    /**
     * Fetched once from the getDB singleton and then cached in baseDeDatos.
     */
    public SQLiteDatabase getBasedeDatos() {
        if (baseDeDatos == null) {
            baseDeDatos = getDB.getInstance().getAndroidApp();
        }
        return baseDeDatos;
    }

    /**
     * onLoad(true) is signalled before the task starts. TareaSaldosStock later calls
     * onLoad(false), followed by either onError or actualizarVisual.
     */
    public void actualizarSaldosStock(final UpdateVisuals_Interface updateVisuals_interface) {

        updateVisuals_interface.onLoad(true);

        // A new task is created on each call because an AsyncTask instance can be executed only
        // once.
        TareaSaldosStock tarea = new TareaSaldosStock(updateVisuals_interface);
        try {
            tarea.execute();
        } catch (Exception ex) {

        }

    }

    /**
     * Parses the compressed SaldoStock XML into one row per Articulo element. Any parsing failure
     * is rethrown with the "Inconveniente:" prefix.
     */
    private List<ContentValues> guardarResultado(Resultado resultado) throws Exception {
        List<ContentValues> aRetornar = new ArrayList<>();
        //parseamos el XML comprimido a Xml
        try {
            WizardXML XMLWiz = new WizardXML();
            String ContenidoDescomprimido = XMLWiz.DescomprimirXML(resultado.ObtenerAtributo("ObjetoXML"));
            XMLWiz.crearWizCompleto(new ByteArrayInputStream(ContenidoDescomprimido.getBytes()));
            Node E_ArticulosG = XMLWiz.ObtenerElementoRaiz("SaldoStock");
            NodeList E_ArticulosList = ((Element) E_ArticulosG).getElementsByTagName("Articulo");
            for (int pos = 0; pos < E_ArticulosList.getLength(); pos++) {
                Element E_Ins;
                Node E_InsTmp = E_ArticulosList.item(pos);
                if (E_InsTmp.getNodeType() == Node.ELEMENT_NODE) {
                    E_Ins = (Element) E_InsTmp;

                    NodeList nodeListDeposito = E_Ins.getElementsByTagName("Deposito");
                    // Only the first Deposito child of each Articulo is read. An Articulo with no
                    // Deposito makes getAttribute fail, and the whole parse is rethrown with the
                    // prefix.
                    Element depositoDescargado = (Element) nodeListDeposito.item(0);
                    String articuloCodigo = E_Ins.getAttribute("Codigo");
                    String depositoCodigo = depositoDescargado.getAttribute("Codigo");
                    String depositoSaldo = depositoDescargado.getAttribute("Saldo");
                    String depositoDescripcion = depositoDescargado.getAttribute("descripcion");

                    ContentValues values = new ContentValues();
                    values.put("deposito", depositoCodigo);
                    values.put("descripcion", depositoDescripcion);
                    values.put("articulo", articuloCodigo);
                    values.put("saldo", depositoSaldo);
                    aRetornar.add(values);
                }

            }

        } catch (Exception ex) {
            throw new Exception("Inconveniente:" + ex.getMessage());
        }


        // The download date is added as a separate final row holding only FechaDescarga. For
        // example, two Articulo elements give a list of three entries.
        ContentValues values = new ContentValues();
        values.put("FechaDescarga", resultado.ObtenerAtributo("Fecha"));

        aRetornar.add(values);

        return aRetornar;
    }
    /**
     * Builds a map from deposit code to description first, then one row per Stock entry. Each row
     * carries its own FechaDescarga, so there is no trailing date row as in the XML path.
     */
    private List<ContentValues> procesarResultado(MensajeWS mensaje)
    {
        List<ContentValues> respuesta = new ArrayList<>();
        try {
            JSONObject jsonContenido = new JSONObject(mensaje.contenido);
            Hashtable<Integer, String> depositos = new Hashtable<>();

                JSONArray arrayDeposito,arrayStock;
                JSONObject depositoActual,articuloActual;
                int i,codigoDeposito,depositoActual_;
                String articuloCodigo,descripcionDeposito,FechaFormateada;
                Double cantidadActual;
                SimpleDateFormat df3;
                Date fechaFinal;

                arrayDeposito = jsonContenido.getJSONArray("Depositos");
                for (i=0;i<arrayDeposito.length();i++)
                {
                    depositoActual = arrayDeposito.getJSONObject(i);
                    codigoDeposito = depositoActual.getInt("Codigo");
                   descripcionDeposito  = depositoActual.getString("Descripcion");
                   // A repeated deposit code keeps the last description seen.
                   depositos.put(codigoDeposito, descripcionDeposito);
                }

            arrayStock = jsonContenido.getJSONArray("Stock");
            for (i=0;i<arrayStock.length();i++)
            {
                articuloActual = arrayStock.getJSONObject(i);
                articuloCodigo  = articuloActual.getString("Articulo");
                cantidadActual  = articuloActual.getDouble("Stock");
                depositoActual_  = articuloActual.getInt("Deposito");
                // The date is the device's current time when the row is built, formatted as
                // dd/MM/yyyy HH:mm:ss, not a server-supplied date.
                df3 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                fechaFinal = new Date();
                FechaFormateada = df3.format(fechaFinal);

                ContentValues values = new ContentValues();
                values.put("deposito", depositoActual_);
                // A Stock entry whose Deposito code is missing from the Depositos array gets a
                // null description, because Hashtable.get returns null for an absent key.
                values.put("descripcion", depositos.get(depositoActual_));
                values.put("articulo", articuloCodigo);
                values.put("saldo", cantidadActual);
                values.put("FechaDescarga", FechaFormateada);
                respuesta.add(values);
            }

           } catch (Exception e) {
            // The RuntimeException is still caught by doInBackground's catch of Exception and
            // becomes errorString.
            throw new RuntimeException("Inconveniente:" + e.getMessage());
        }


        return respuesta;
    }


    /**
     * Returns null when login throws nothing but fails or reports a false status. doInBackground
     * treats that null as a login error.
     */
    private Resultado ejecutarComandoCargaDescarga() throws Exception {
        Resultado ResLogueoMovil = null;
        Resultado resSaldoStock = null;
        LineaComandosCargaDescarga linea = new LineaComandosCargaDescarga();
        try {
            ResLogueoMovil = linea.IniciarSesionConsultaStock(MainScreen.s_user.trim(), MainScreen.s_pass.trim(), MainScreen.ingresarWsManual, MainScreen.WsDesdePc, MainScreen.WsFijo, MainScreen.ventanaActual);
        } catch (Exception ex) {
            throw new Exception("Inconveniente:" + ex.getMessage());
        }
        if ((ResLogueoMovil != null) && (ResLogueoMovil.StatusBoolean)) {
            try {
                resSaldoStock = linea.DescargarSaldoStock(MainScreen.ventanaActual);
            } catch (Exception ex) {
                throw new Exception("Inconveniente:" + ex.getMessage());
            }
        }

        return resSaldoStock;
    }

    class TareaSaldosStock extends AsyncTask<Void, Void, String> {

        UpdateVisuals_Interface updateVisuals_interface;
        String errorString = "";
        List<ContentValues> listaSaldos = new ArrayList<>();
        public TareaSaldosStock(UpdateVisuals_Interface uCallBack)
        {
            updateVisuals_interface=uCallBack;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Void... arg0) {
            Resultado resultado;
            try {

                if(!MainScreen.usaWSAzure) {
                    resultado = ejecutarComandoCargaDescarga();
                    if (resultado == null) {
                        throw new Exception("Inconveniente: no se pudo iniciar sesion");
                    }

                    // When the download reports a false status, listaSaldos stays empty and
                    // actualizarVisual receives an empty list rather than an error.
                    if (resultado.StatusBoolean) {
                        listaSaldos = guardarResultado(resultado);
                    }
                }
                else
                {
                   // The Azure path queries only the article currently selected in
                   // DocumentoVentaCaja_Fragment, read from its "codigo" entry.
                   String articuloMandar = DocumentoVentaCaja_Fragment.articuloSeleccionado.get("codigo").toString();
                    MensajeWS respuestaWS = MetodosRemotos.getInstancia().ObtenerStockArticulo(articuloMandar,false,0);
                    // Any result other than 1 leaves listaSaldos empty without setting an error.
                    if(respuestaWS.resultado==1){
                        listaSaldos = procesarResultado(respuestaWS);

                    }
                }
            } catch (Exception e) {

                // Falls back to toString when the message is null, so any caught exception leaves
                // errorString non-empty and selects onError.
                errorString = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {


            if (errorString.length() > 0) {



                // onLoad(false) is signalled on both branches before the outcome callback.
                updateVisuals_interface.onLoad(false);
                updateVisuals_interface.onError(errorString);
            }
            else
            {
                updateVisuals_interface.onLoad(false);
                updateVisuals_interface.actualizarVisual("DocumentoVentaCaja_Frag", listaSaldos);
            }


            super.onPostExecute(result);
        }



    }

}
