/*
 * Holds the app's process-wide state as static fields that screens read and write directly. load()
 * fills the device settings from SharedPreferences, then reads the seller and the highest
 * liquidación number from the database singleton. CargarConfiguracionesIniciales fills the general
 * parameters from the same database, so the database must be open before either of them runs. The
 * CFE task and LogActividad depend on what load() last set, through ventanaActual, vendedor and
 * numeroliquidacion.
 */
package com.renrafen.app.altocontrolmovil;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.renrafen.app.altocontrolmovil.CFE.CfeDocumento;
import com.renrafen.app.altocontrolmovil.Conecciones.LineaComandosCargaDescarga;
import com.renrafen.app.altocontrolmovil.Registros.ManejadorRegistros;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.zj.usbsdk.UsbController;

import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipOutputStream;

/**
 * The app's shared state: the settings of the device (SharedPreferences "RenraFenMovil"), the
 * seller of the load, the general parameters and the current screen.
 */
public class MainScreen {

    /**
     * load() turns the stored "modoimpresion" into a constant with valueOf, so the stored text
     * must be one of these names with the same case, or load() throws.
     */
    public enum modoimpresiondef {Usb, Apex, UsbGral, Nativo}

    public enum modoTarjetas {manual, ITD, Getnet}

    /**
     * load() picks suma only for "Suma" in any case; any other text, including a missing setting,
     * gives lista.
     */
    public enum modoListado {lista, suma}

    public static Context ventanaActual;
    public static VendedorClass miVendedor;
    public static VendedorClass UsuarioVendedor;
    /**
     * load() sets this only when the seller loads. The liquidación queries compare it trimmed,
     * with null taken as "".
     */
    public static String vendedor = "";
    /**
     * Holds the highest liquidación number in the database for any seller, or 0 when there is
     * none.
     */
    public static int numeroliquidacion;
    public static Date fechaCarga;
    public static String versionName = "";
    public static String ErrorCarga = "";
    public static String informacionAdicionalSincro = "";
    public static ParametrosGenerales ParametrosGeneralesSistema;
    public static Configuraciones ConfiguraciondelSistema;

    /* Device settings, read by load() */
    public static String s_user = "";
    public static String s_pass = "";
    public static String s_vend = "";
    public static boolean ingresarWsManual;
    /** The gateway address typed in the settings ("WsRemoto"), used when ingresarWsManual. */
    public static String WsDesdePc = "";
    /** The gateway address used when none is typed. */
    public static String WsFijo = "http://www.gateway.example/ACGateway/";
    public static boolean usaWSAzure;
    public static boolean usaWSAzureModoMovil;
    public static boolean doc_envioautomatico;
    public static boolean envioAutomaticoAlFacturar;
    public static long milisegundosSincroAutomatica;
    public static boolean mostrarVentanSincro;
    public static boolean mantenerOrdenImpresion;
    public static boolean CFE_ModoTest;
    /**
     * From here to TamanioContenedor, each field that load() reads starts at the same default
     * load() uses for a missing setting, so it reads the same before load() as after a load from
     * empty preferences.
     */
    public static String ordenArticulosDocumento = "descripcion";
    public static modoListado modoListadoArticulos = modoListado.lista;
    public static int cantidadArticulosFiltrosRapidos = 400;
    public static int ventanaInicial;
    public static boolean montoObligatorio = true;
    public static boolean emitoDirecto;
    public static int tamanofuente;
    public static boolean reducirTamañoListas;
    public static modoTarjetas modoIngresoTarjetas = modoTarjetas.ITD;
    public static modoimpresiondef modoimpresion = modoimpresiondef.Usb;
    public static String imp_mac = "";
    public static int taco_cantidad = 1;
    public static int taco_cantidad2 = 7;
    public static int taco_avance = 80;
    public static int taco_intensidad = 9;
    public static int taco_tamano;
    public static int TamanioQR = 350;
    public static int TamanioContenedor = 250;

    /* State of the session */
    public static boolean UtilizaCFE;
    public static boolean CFE_Logico;
    public static String ClienteEventual = "";
    public static String SQLClienteEventual = "";
    public static boolean CreaNuevoCliente;
    public static int ContadorSubeClientes;
    public static boolean ejecutosincro;
    public static boolean regresodeventa;
    public static boolean regresodepagocfe;
    public static int estadoenvio;
    public static boolean abrirCajon;
    public static boolean mostrarMensajeImpresora = true;
    public static boolean posicionTeclado;
    public static double VBtn1 = 1, VBtn2 = 2, VBtn3 = 3, VBtn4 = 4, VBtn5 = 5, VBtn6 = 6, VBtn7 = 10;
    public static UsbController usbCtrl;
    public static UsbDevice dev;
    public static ZipOutputStream zos;
    /** The last CFE sending started by a synchronisation. */
    public static MiSincronizacionCFE tareasincroCFE;

    /**
     * Sends through LineaCfe the CFE of the synchronised invoices (DocumentosCfe) or of the
     * synchronised payment (DocumentoPagoCfe). The result is the number of CFE the gateway took.
     */
    public static class MiSincronizacionCFE extends AsyncTask<Void, Void, Integer> {
        public ArrayList<DocumentoClass> DocumentosCfe;
        public PagoClass DocumentoPagoCfe;
        public LineaComandosCargaDescarga LineaCfe;

        @Override
        protected Integer doInBackground(Void... params) {
            // Each document is sent on its own, so a failed send is not counted and does not stop
            // the rest, and the payment adds at most one more. The sends run on the background
            // thread and read the static ventanaActual at that moment. With both fields null the
            // result is 0.
            int enviados = 0;
            if (DocumentosCfe != null) {
                for (DocumentoClass documento : DocumentosCfe) {
                    if (CfeDocumento.Enviar(documento, LineaCfe, ventanaActual)) enviados++;
                }
            }
            if (DocumentoPagoCfe != null && CfeDocumento.Enviar(DocumentoPagoCfe, LineaCfe, ventanaActual)) enviados++;
            return enviados;
        }
    }

    /**
     * Opens the database and reads the device settings and the seller of the load. Without a
     * load there is no seller, and miVendedor stays null.
     */
    public void load() {
        Context contexto = ventanaActual != null ? ventanaActual : Logico.getAppContext();
        SharedPreferences prefs = contexto.getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE);
        s_user = prefs.getString("sinc_user", "_Movil");
        s_pass = prefs.getString("sinc_pass", "");
        s_vend = prefs.getString("sinc_vend", "1");
        // Most flags are stored as text, and only "true" in any case turns them on.
        // envioAutomaticoAlFacturar instead needs exactly "1".
        ingresarWsManual = prefs.getString("ingresarWsManual", "false").equalsIgnoreCase("true");
        // A missing "WsRemoto" falls back to the fixed gateway address.
        WsDesdePc = prefs.getString("WsRemoto", WsFijo);
        usaWSAzure = prefs.getString("UsaWSDeAzure", "false").equalsIgnoreCase("true");
        doc_envioautomatico = prefs.getString("sinc_envio", "true").equalsIgnoreCase("true");
        envioAutomaticoAlFacturar = prefs.getString("sincroAlFacturar", "0").equals("1");
        // The stored value is in minutes, so the default "5" gives 5 × 60000 = 300000 ms. Text
        // that is not a whole number makes Long.parseLong throw, and load() stops there.
        milisegundosSincroAutomatica = Long.parseLong(prefs.getString("tiempoSincro", "5").trim()) * 60000L;
        mostrarVentanSincro = prefs.getString("mostrar_sincro", "false").equalsIgnoreCase("true");
        mantenerOrdenImpresion = prefs.getString("mantieneOrdenImpresion", "false").equalsIgnoreCase("true");
        CFE_ModoTest = prefs.getString("cfe_test", "false").equalsIgnoreCase("true");
        ordenArticulosDocumento = prefs.getString("ordenarticulos", "descripcion");
        modoListadoArticulos = prefs.getString("modoListadoArticulos", "Lista").equalsIgnoreCase("Suma") ? modoListado.suma : modoListado.lista;
        // These four settings are stored as int or boolean, unlike their neighbours; getInt and
        // getBoolean throw ClassCastException when the stored value has another type.
        cantidadArticulosFiltrosRapidos = prefs.getInt("cantidadArticulos", 400);
        ventanaInicial = prefs.getInt("ventanaInicial", 0);
        montoObligatorio = prefs.getBoolean("montoObligatorio", true);
        emitoDirecto = prefs.getBoolean("emitoDirecto", false);
        // As with the taco and size settings below, stored text that is not a whole number makes
        // Integer.parseInt throw.
        tamanofuente = Integer.parseInt(prefs.getString("tamanofuente", "0"));
        reducirTamañoListas = prefs.getString("reducirTamañoListas", "false").equalsIgnoreCase("true");
        String modoPOS = prefs.getString("modoPOS", "0");
        // Manual wins when either setting asks for it. Otherwise modoPOS "1" gives Getnet, and any
        // other value, such as the default "0", gives ITD.
        if (prefs.getString("modoIngresoTarjetas", "").equalsIgnoreCase("manual") || modoPOS.equals("-1")) {
            modoIngresoTarjetas = modoTarjetas.manual;
        } else {
            modoIngresoTarjetas = modoPOS.equals("1") ? modoTarjetas.Getnet : modoTarjetas.ITD;
        }
        modoimpresion = modoimpresiondef.valueOf(prefs.getString("modoimpresion", modoimpresiondef.Usb.name()));
        taco_cantidad = Integer.parseInt(prefs.getString("taco_cant", "1"));
        taco_cantidad2 = Integer.parseInt(prefs.getString("taco_cant2", "7"));
        taco_avance = Integer.parseInt(prefs.getString("taco_avance", "80"));
        taco_intensidad = Integer.parseInt(prefs.getString("taco_intensidad", "9"));
        taco_tamano = Integer.parseInt(prefs.getString("taco_tamano", "0"));
        TamanioQR = Integer.parseInt(prefs.getString("tamanioQR", "350"));
        TamanioContenedor = Integer.parseInt(prefs.getString("tamanioContenedor", "250"));

        VendedorClass v = new VendedorClass();
        v.BasedeDatos = getDB.getInstance().getAndroidApp();
        // On failure only miVendedor and UsuarioVendedor are cleared; vendedor keeps the code it
        // had.
        if (v.Load()) {
            miVendedor = v;
            UsuarioVendedor = v;
            vendedor = v.codigo;
        } else {
            miVendedor = null;
            UsuarioVendedor = null;
        }
        // IFNULL turns the NULL maximum of an empty table into 0. The query covers all sellers,
        // not only the one just loaded.
        Cursor c = getDB.getInstance().getAndroidApp().rawQuery("SELECT IFNULL(MAX(numero), 0) FROM liquidacion", null);
        numeroliquidacion = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
    }

    /**
     * Reads the general parameters of the load, before the first screen uses them.
     */
    public static void CargarConfiguracionesIniciales(Context contexto) {
        ParametrosGeneralesSistema = new ParametrosGenerales();
        ParametrosGeneralesSistema.BasedeDatos = getDB.getInstance().getAndroidApp();
        ParametrosGeneralesSistema.InicializarParametros();
    }

    public static boolean estoyConectado() {
        ConnectivityManager cm = (ConnectivityManager) Logico.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both count as disconnected. This needs
        // Logico.onCreate to have run, since the application context comes from there.
        NetworkInfo red = cm == null ? null : cm.getActiveNetworkInfo();
        return red != null && red.isConnected();
    }

    public static void LogActividad(String proceso, String mensaje) {
        Log.i(proceso, mensaje);
        // Writes to logcat with the process as the tag, then to the app's records with the current
        // seller and liquidación number.
        ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, vendedor, numeroliquidacion, proceso + ": " + mensaje);
    }
}
