package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MiDescargaAsincrona extends AsyncTask<Void, String, Boolean> {
    /**
     * Receives the task's Boolean result when it completes.
     */
    public interface RespuestaAsync{
        void processFinish(Boolean result);
    }
    public SQLiteDatabase BasedeDatos;
    public ProgressBar pbPrincipal;
    public ProgressBar pbSecundaria;
    public ProgressBar pbProcesandoCarga;
    public AlertDialog adBarrasProcesoCarga;
    public TextView txtTituloBarraSecundaria;
    public TextView txtTituloPrincipalBarras;
    private ProgressDialog ProgresoRecepcionCargaAzure;
    private int contadorBarraProgreso = 0;

    /**
     * The dialog is created lazily on the first call and then reused, so later calls only replace
     * the message. Because it is not cancelable, the user cannot dismiss it; only
     * EliminarVentanasProgresoRecepcionCarga removes it.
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
    private void EliminarVentanasProgresoRecepcionCarga(){
        try{
            if(ProgresoRecepcionCargaAzure!=null){
                if (ProgresoRecepcionCargaAzure.isShowing()) {
                    ProgresoRecepcionCargaAzure.dismiss();
                }
                // Cleared so the next progress update builds a new dialog for the window that is
                // current then.
                ProgresoRecepcionCargaAzure = null;
            }
            if(adBarrasProcesoCarga!=null && adBarrasProcesoCarga.isShowing()) {
                // Cleared only when it was showing. A dialog that was hidden keeps its reference.
                adBarrasProcesoCarga.dismiss();
                adBarrasProcesoCarga = null;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Views may only be built on the main thread, so the work is posted there. The pb* and txt*
     * fields stay unset until the posted code runs, which is some time after this method returns.
     * Any failure here is swallowed, so those fields may stay unset.
     */
    private void IniciarBarrasProgresoBlueHost(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try{
                    // The cast requires MainScreen.ventanaActual to be an Activity.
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
                    pbPrincipal.setMax(100);
                    pbPrincipal.setProgress(0);
                    pbSecundaria.setProgress(0);
                }catch (Exception ex){

                }
            }
        });
    }

    /**
     * Replaces the whole table inside one transaction: every row is deleted first, then one row is
     * inserted per element of the list stored under elementoRaiz. If that key maps to null, the
     * table is left empty.
     */
    private void genericInsert(final WizardXML XMLWiz, final String tabla,final String elementoRaiz) {
        Element E_Ins;
        Node E_InsTmp;
        NodeList slElemento;
        ContentValues valores;
        try{
            BasedeDatos.beginTransaction();
            BasedeDatos.execSQL("DELETE FROM " + tabla);
            slElemento = (NodeList) listaNodosGeneral.get(elementoRaiz);
            if(slElemento != null) {
                for (int i = 0; i < slElemento.getLength(); i++) {
                    E_InsTmp = slElemento.item(i);
                    // Posts one label update per node, each to the main thread. Every post sets
                    // the same text.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            txtTituloBarraSecundaria.setText(elementoRaiz);
                        }
                    });
                    pbSecundaria.setMax(slElemento.getLength());

                    if (E_InsTmp.getNodeType() == Node.ELEMENT_NODE) {
                        pbPrincipal.setProgress(pbPrincipal.getProgress() + 1);
                        // The secondary bar shows the position within the current list. The
                        // principal bar keeps growing across all the lists.
                        pbSecundaria.setProgress(i + 1);
                        E_Ins = (Element) E_InsTmp;
                        valores = new ContentValues();
                        // Default column and attribute names. Only motivos_devolucion keys its
                        // code by "_id" instead of "codigo".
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
                        // Positional insert, so unidadASU's column order must be code first, then
                        // description.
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
    public HashMap<String, Object> listaNodosGeneral;
    private void cargoTodoInicial(WizardXML xmlWiz, Node ePaquete){
        // A fresh map on each call, so lists from an earlier package never linger. Keys are the
        // parent tag names that genericInsert and insertarDescripcionASU receive as elementoRaiz.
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
     * Returns every descendant named nombreNodoSecundario under the first nombreNodoPrincipal, or
     * null when that parent is absent. The child tag is looked up only inside its own parent, so
     * the shared tag "S" never mixes SaldosStock, UnidadesMedida and SaldosStockLote, and
     * "Certificado" never mixes Certificados with CertificadosMoviles.
     */
    private NodeList getNodeList(WizardXML xmlWiz, Node ePaquete, String nombreNodoPrincipal, String nombreNodoSecundario){
        Node nodoPrincipal;
        Element eNodoPrincipal;
        NodeList unaLista;
        nodoPrincipal = xmlWiz.ObtenerElementoRaiz(ePaquete, nombreNodoPrincipal);
        eNodoPrincipal = (Element) nodoPrincipal;
        if (eNodoPrincipal != null) {
            unaLista = eNodoPrincipal.getElementsByTagName(nombreNodoSecundario);
            // Running total of elements across all lists, so the counts for every list add up. For
            // example, 3 Empresas and 40 Clientes add 43. It is never reset, so a second
            // cargoTodoInicial adds onto the first total.
            contadorBarraProgreso += unaLista.getLength();
            return unaLista;
        }else{
            return null;
        }
    }

    /**
     * True from API 23 onward, since LOLLIPOP_MR1 is API 22 and runtime permission requests start
     * after it.
     */
    private boolean deboPedirPermiso() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    // Rethrows any throwable without declaring it as checked
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
