/*
 * Shared helper methods reached through one lazily created instance. They check and request the
 * storage write permission, test network connectivity in two ways, and convert between base units
 * and billing units with BigDecimal at three decimals. The last method validates a settlement's
 * state before opening the stock movement screen. No method keeps state of its own: the
 * stock-screen check reads the stock document configuration from MainScreen and settlement records
 * through getDB's app reference, and it needs an Activity that can show dialogs and receive an
 * activity result.
 */
package com.renrafen.app.altocontrolmovil.Singletons;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.renrafen.app.altocontrolmovil.Configuraciones;
import com.renrafen.app.altocontrolmovil.Liquidacion.ControlLiquidacion;
import com.renrafen.app.altocontrolmovil.Liquidacion.LiquidacionClass;
import com.renrafen.app.altocontrolmovil.Logico;
import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.MovimientoStock;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public class MetodosCompartidos {
    private static MetodosCompartidos instancia;
    public static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 42069;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 69420;

    /**
     * Creates the instance on first call; synchronized so two threads arriving together cannot
     * both see null and build two objects.
     */
    public synchronized static MetodosCompartidos getInstance() {
        if (instancia==null) {
            instancia=new MetodosCompartidos();
        }
        return instancia;
    }

    /**
     * Private so getInstance is the only way to obtain an object.
     */
    private MetodosCompartidos() {}

    //region UTILIDADES DISPOSITIVO
    public boolean necesitoPermisosEscrituraArchivos(Context contexto)
    {
        // Below API 23 storage permission is granted at install time, so false is returned; from
        // API 23 on the result is true while WRITE_EXTERNAL_STORAGE is not granted.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            int PermisosEscrituraCarpeta = PermissionChecker.checkSelfPermission(contexto.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE );
            return PermisosEscrituraCarpeta != PermissionChecker.PERMISSION_GRANTED;
        }
        return false;
    }

    public void solicitarPermisoEscrituraCarpeta(Context contexto, final Activity act)
    {
        // Does nothing below API 23. Otherwise, when the permission is missing, a dialog is shown
        // first and the request is made only when the user taps Aceptar; when it is already
        // granted the request is made directly. The answer reaches the Activity's permission
        // callback with MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE as request code.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            int permisosCarpeta = PermissionChecker.checkSelfPermission(contexto.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permisosCarpeta != PermissionChecker.PERMISSION_GRANTED)
            {
                new AlertDialog.Builder(contexto)
                        .setTitle("Permiso escritura")
                        .setMessage("Debe habilitar los permisos de uso de archivos para continuar")
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // A failing request is printed and swallowed so it cannot crash
                                // the dialog's click handler.
                                try {
                                    ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                                }catch (Exception PermisoEx){
                                    PermisoEx.printStackTrace();
                                }
                            }
                        })
                        .create()
                        .show();
            }
            else
            {
                ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    public boolean isNetworkAvailable(Activity RefActivity)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) RefActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when there is an active network and it reports connected; no active network
        // gives false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Walks manager, active network and its capabilities; a missing piece at any step, or any
     * exception, leaves the result false. The internet capability says the network claims internet
     * access, not that a server was actually reached.
     */
    public boolean verificarConeccion() {
        boolean TengoInternet = false;
        Context AppContext;
        try {
            AppContext = Logico.getAppContext();
            ConnectivityManager connMgr = (ConnectivityManager) AppContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr != null) {
                Network activeNetwork = connMgr.getActiveNetwork();
                if (activeNetwork != null) {
                    NetworkCapabilities networkCapabilities = connMgr.getNetworkCapabilities(activeNetwork);
                    if (networkCapabilities != null) {
                        TengoInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    }
                }
            }
        }
        catch (Exception errorConexionApp){
            TengoInternet = false;
        }
        return TengoInternet;
    }
    //endregion

    //region UTILIDADES DE CONVERSION
    public synchronized double ConvertirCantidadAFacturacion(double CantidadUnidadesBase,int UnidadMinimaArticulo)
    {
        // Divides base units by the article's minimum unit and rounds the quotient half-up to 3
        // decimals, e.g. 25 with unit 12 gives 2.083. A minimum unit of 0 makes divide throw
        // ArithmeticException, which this method does not catch.
        BigDecimal BigUnidadMinimaArticulo=BigDecimal.valueOf(UnidadMinimaArticulo).setScale(3,RoundingMode.HALF_UP);
        BigDecimal BigCantidadUnidadBase=BigDecimal.valueOf(CantidadUnidadesBase);
        double UnidadesFacturacion = BigCantidadUnidadBase.divide(BigUnidadMinimaArticulo, 3, RoundingMode.HALF_UP).doubleValue();
        return UnidadesFacturacion;
    }

    public synchronized double ConvertirCantidadABase(double CantidadUnidadesFacturacion,int UnidadMinimaArticulo)
    {
        BigDecimal BigUnidadMinimaArticulo=BigDecimal.valueOf(UnidadMinimaArticulo).setScale(3,RoundingMode.HALF_UP);
        BigDecimal BigCantidadFacturacion=BigDecimal.valueOf(CantidadUnidadesFacturacion);
        // Multiplies and rounds to 3 decimals, e.g. 2.083 with unit 12 gives 24.996, so converting
        // 25 to billing and back does not return exactly 25.
        double UnidadesBase=BigCantidadFacturacion.multiply(BigUnidadMinimaArticulo).setScale(3,RoundingMode.HALF_UP).doubleValue();
        return UnidadesBase;
    }
    //endregion

    //region SGA
    public boolean IniciarPantallaMovimientoStockSGA(String Vendedor,long NumeroLiquidacion,ControlLiquidacion.TipoControlLiquidacion ModoPantallaStock,Activity PantallaOrigen)
    {
        // True only when the MovimientoStock screen is launched; every blocked path shows a dialog
        // and returns false, and a null origin returns false with no dialog since none could be
        // attached.
        if (PantallaOrigen == null) return false;
        boolean Respuesta = false;
        ArrayList<Configuraciones.DocumentoConfiguracion> ListaDocumentosTipoStock=null;
        try {
            // At least one stock-type document must be configured; the first one supplies the
            // esDobleStock flag sent to the screen.
            ListaDocumentosTipoStock = MainScreen.ConfiguraciondelSistema.documentosListado.obtenerDocumentoPorTipo(Configuraciones.tipodocumento.Stock);
            if (ListaDocumentosTipoStock.size()==0)
            {
                new AlertDialog.Builder(PantallaOrigen).setMessage("No hay documentos precargados de tipo stock, no es posible la acción!").setPositiveButton("OK",null).show();
            }
            else
            {
                // The settlement state picks the path: "Finalizado" (closed) and "Nuevo" (not yet
                // confirmed by central for this user) stop with a message, and any other value
                // goes on toward the launch.
                String EstadoLiquidacion=LiquidacionClass.EstadoLiquidacion(Vendedor,NumeroLiquidacion,getDB.getInstance().getAndroidApp());
                switch (EstadoLiquidacion)
                {
                    case "Finalizado":
                        new AlertDialog.Builder(PantallaOrigen).setMessage("Liquidación cerrada no es posible realizar cargas o descargas").setPositiveButton("OK",null).show();
                        break;
                    case "Nuevo":
                        new AlertDialog.Builder(PantallaOrigen).setMessage("No es posible realizar acciones en esta liquidación, no se confirmo en la central que la misma este asociado al usuario logueado").setPositiveButton("OK",null).show();
                        break;
                    default:
                        //Si es una descarga camion hay que validar que para la liquidación no hayan cargas camión sin finalizar en central.
                        if (ModoPantallaStock== ControlLiquidacion.TipoControlLiquidacion.DescargaCamion)
                        {
                            // For a truck unloading, three checks run in order and the first hit
                            // stops with its own message: unfinished truck-loading controls,
                            // unfinished truck-unloading controls, then stock documents not
                            // finalized in central. Each break leaves the switch and skips the
                            // launch; other modes go straight to it.
                            boolean ExistenCargasCamionSinFinalizar = ControlLiquidacion.ExisteControlLiquidacionCargaCamionSinFinalizar(Vendedor,NumeroLiquidacion,getDB.getInstance().getAndroidApp());
                            if (ExistenCargasCamionSinFinalizar)
                            {
                                new AlertDialog.Builder(PantallaOrigen).setMessage("Hay documentos de cargas camión parcialmente controlados, debe finalizar para poder iniciar la descarga camión").setPositiveButton("OK",null).show();
                                break;
                            }
                            boolean ExistenDescargasCamionSinFinalizar = ControlLiquidacion.ExisteControlLiquidacionDescargaCamionSinFinalizar(Vendedor,NumeroLiquidacion,getDB.getInstance().getAndroidApp());
                            if (ExistenDescargasCamionSinFinalizar)
                            {
                                new AlertDialog.Builder(PantallaOrigen).setMessage("La descarga del camión no se puede iniciar debido a que hay documentos de stock asociados a la liquidación que no están finalizados en la central. Aguarde un momento y vuelva a intentar").setPositiveButton("OK",null).show();
                                break;
                            }
                            //Verifico que para la liquidación actual no tenga documentos de stock que no esté complemente finalizados en la central. En ese caso evito la descarga.
                            boolean ExistenDocumentosDeStockAsociadosALiquidacionSinFinalizarEnCentral = LiquidacionClass.DocumentosStockEmitidosAsociadosALiquidacionSinFinalizarEnCentral(Vendedor,NumeroLiquidacion,getDB.getInstance().getAndroidApp());
                            if (ExistenDocumentosDeStockAsociadosALiquidacionSinFinalizarEnCentral)
                            {
                                new AlertDialog.Builder(PantallaOrigen).setMessage("No es posible iniciar una descarga camión, hay documento de stock asociados a la liquidación que no están finalizados en la central, aguarde un momento y vuelva a intentar").setPositiveButton("OK",null).show();
                                break;
                            }
                        }

                        // Extras read by MovimientoStock to open in SGA control mode; the mode
                        // enum travels as its toString text. The result comes back to
                        // PantallaOrigen's onActivityResult with request code 180.
                        Intent IntentAbrirPantallaDocumentos = new Intent();
                        IntentAbrirPantallaDocumentos.setClass(PantallaOrigen, MovimientoStock.class);
                        IntentAbrirPantallaDocumentos.putExtra("PantallaControlSGA", true);
                        IntentAbrirPantallaDocumentos.putExtra("ModoStockSGA", ModoPantallaStock.toString());
                        IntentAbrirPantallaDocumentos.putExtra("esDobleStock", ListaDocumentosTipoStock.get(0).esDobleStock);
                        IntentAbrirPantallaDocumentos.putExtra("CodigoVendedor", Vendedor);
                        IntentAbrirPantallaDocumentos.putExtra("NumeroLiquidacion", NumeroLiquidacion);
                        IntentAbrirPantallaDocumentos.putExtra("idmodifica","");
                        PantallaOrigen.startActivityForResult(IntentAbrirPantallaDocumentos, 180);
                        Respuesta=true;
                        break;
                }
            }
        }
        catch (Exception errorAlDirigir)
        {
            // Any exception in the lookups or the launch, such as a null list from the
            // configuration, ends here with a generic message and a false result.
            new AlertDialog.Builder(PantallaOrigen).setMessage("Ocurrió el siguiente problema al dirigirnos a control de artículos").setPositiveButton("OK",null).show();
        }
        finally
        {
            // Empties the document list once the outcome is settled; an error while clearing is
            // ignored and does not change the returned value.
            if (ListaDocumentosTipoStock!=null)
            {
                try {
                    ListaDocumentosTipoStock.clear();
                } catch (Exception errorLimpieza) {
                }
            }
        }
        return Respuesta;
    }
    //endregion
}
