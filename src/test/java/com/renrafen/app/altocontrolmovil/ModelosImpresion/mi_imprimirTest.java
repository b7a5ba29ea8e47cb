package com.renrafen.app.altocontrolmovil.ModelosImpresion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.app.altocontrolmovil.DocumentoVentaCaja_Fragment;
import com.renrafen.app.altocontrolmovil.Impresion.ConexionImpresora;
import com.renrafen.app.altocontrolmovil.IngresoEfectivo;
import com.renrafen.app.altocontrolmovil.MainActivityMostrador;
import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.PruebaConApp;
import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.zj.usbsdk.UsbController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Printing on the generic USB printer (UsbGral): the printer is attached to Robolectric's
 * UsbManager with its permission, and the USB SDK's stand-in keeps the bytes it is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class mi_imprimirTest extends PruebaConApp {

    /** ESC @ (start) and the drawer pulse ESC p 0. */
    private static final String CAJON = "\u001B@\u001Bp\u0000\u0019\u00FA";
    /** The thermal settings' defaults: 7 lines fed (ESC d), 80 dots (ESC J), a partial cut. */
    private static final String CORTE = "\u001Bd\u0007\u001BJP\u001DV\u0001";

    @Before
    public void impresoraUsbConectada() {
        Context contexto = RuntimeEnvironment.getApplication();
        contexto.getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE).edit().putString("modoimpresion", "UsbGral").commit();
        UsbDevice impresora = new UsbDevice.Builder("/dev/bus/usb/001/002", mi_imprimir.VID_USB_GRAL, mi_imprimir.PID_USB_GRAL, 0, 0, 0,
                "ZJ", "POS-80", "1.0", new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String paquete) {
                        return "1";
                    }
                });
        shadowOf((UsbManager) contexto.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(impresora, true);
        UsbController.limpiarBytesEnviados();
    }

    private static String impreso() {
        return UsbController.getTextoEnviado("ISO-8859-1");
    }

    /** Sells one "Arroz 1 kg" (by its barcode), goes to payment, pays 100 in cash and emits. */
    private void venderArroz(MainActivityMostrador principal) {
        DocumentoVentaCaja_Fragment venta = (DocumentoVentaCaja_Fragment) principal.getSupportFragmentManager().findFragmentByTag("VentaCaja");
        AutoCompleteTextView articulo = venta.getView().findViewById(R.id.autoCompleteTextView1);
        articulo.setText("7730000000011");
        articulo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        pulsar(principal.findViewById(R.id.articuloYClienteConfirmar));
        ((EditText) principal.findViewById(R.id.entregaCliente)).setText("100");
        pulsar(principal.findViewById(R.id.btnImprimir));
        esperar(() -> impreso().contains("TOTAL"));
    }

    /** Chooses an entry of the main window's drawer by its title. */
    private static void menu(MainActivityMostrador principal, String titulo) {
        ListView cajon = principal.findViewById(R.id.left_drawer);
        int posicion = Arrays.asList(principal.getResources().getStringArray(R.array.Menu)).indexOf(titulo);
        cajon.performItemClick(null, posicion, posicion);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button after the screens' 3 s guard against repeated clicks. */
    private static void pulsar(View boton) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        boton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void laVentaEmitidaImprimeSuReciboYAbreElCajon() {
        MainActivityMostrador principal = abrirPrincipal("1234").get();
        venderArroz(principal);

        String recibo = impreso();
        assertTrue(recibo, recibo.contains("Contado A-1"));
        assertTrue(recibo, recibo.contains("     1Arroz 1 kg                           75.64"));
        assertTrue(recibo, recibo.contains("TOTAL 76.00"));
        assertTrue("el cajón se abre al cobrar en efectivo", recibo.startsWith(CAJON));
        assertTrue("avance y corte de Parametros_Termico", recibo.endsWith(CORTE));
        assertEquals("1", getDB.getInstance().doScalar("SELECT COUNT(*) FROM facturas WHERE emitido = 1"));
    }

    @Test
    public void elBotonDelCajonLoAbreEnCadaModoYEnStarSinImpresoraAvisa() {
        MainActivityMostrador principal = abrirPrincipal("1234").get();
        for (MainScreen.modoimpresiondef modo : new MainScreen.modoimpresiondef[]{MainScreen.modoimpresiondef.UsbGral,
                MainScreen.modoimpresiondef.Apex, MainScreen.modoimpresiondef.Nativo}) {
            MainScreen.modoimpresion = modo;
            UsbController.limpiarBytesEnviados();
            pulsar(principal.findViewById(R.id.btnabrecajon));
            esperar(() -> impreso().length() > 0);
            assertEquals(modo.name(), CAJON, impreso());
        }

        MainScreen.modoimpresion = MainScreen.modoimpresiondef.Usb;
        pulsar(principal.findViewById(R.id.btnabrecajon));
        esperar(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("No se encontró la impresora"));
        assertEquals(CAJON, impreso());
    }

    @Test
    public void unDocumentoSeReimprimeDesdeElExplorador() {
        MainActivityMostrador principal = abrirPrincipal("1234").get();
        venderArroz(principal);
        UsbController.limpiarBytesEnviados();

        menu(principal, "Explorador de documentos");
        RecyclerView lista = principal.getSupportFragmentManager().findFragmentByTag("ExploradorDocumentos").getView().findViewById(R.id.lista);
        lista.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1000, 1000);
        lista.getChildAt(0).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        esperar(() -> impreso().contains("TOTAL"));
        assertTrue(impreso(), impreso().contains("Contado A-1"));
        assertTrue(impreso(), impreso().contains("REIMPRESION"));
    }

    @Test
    public void elCierreDeCajaSeImprime() {
        MainActivityMostrador principal = abrirPrincipal("9876").get();
        menu(principal, "Abrir caja");
        menu(principal, "Opciones de caja");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCerrarCaja).performClick();
        confirmar();
        Intent recuento = shadowOf(principal).getNextStartedActivity();
        assertEquals(IngresoEfectivo.class.getName(), recuento.getComponent().getClassName());
        shadowOf(principal).receiveResult(recuento, Activity.RESULT_OK, new Intent().putExtra("CantidadEfectivo", 1500.0)
                .putExtra("CantidadDos", 0.0).putExtra("CantidadTres", 0.0).putExtra("CantidadCuatro", 0.0).putExtra("CantidadCinco", 0.0));
        shadowOf(Looper.getMainLooper()).idle();

        pulsar(principal.getSupportFragmentManager().findFragmentByTag("CajaCierre").getView().findViewById(R.id.btnImprimir));
        esperar(() -> impreso().contains("CIERRE CAJA"));
        assertTrue(impreso(), impreso().contains("USUARIO: SUPERVISORA"));
    }

    @Test
    public void laVentanaPrincipalAvisaCuandoSeConectaYSeDesconectaLaImpresoraUsb() {
        MainActivityMostrador principal = abrirPrincipal("1234").get();
        principal.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Impresora USB conectada", ShadowToast.getTextOfLatestToast());
        principal.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Impresora USB desconectada", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void enModoUsbElAvisoDiceLoQueEncontroLaBusqueda() {
        Context contexto = RuntimeEnvironment.getApplication();
        contexto.getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE).edit().putString("modoimpresion", "Usb").commit();
        MainActivityMostrador principal = abrirPrincipal("1234").get();
        // the Star printer answered an earlier search; the device attached now is no Star printer
        contexto.getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE).edit().putBoolean("star_estado", true).commit();
        principal.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Error al conectar impresora USB", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void conectarLaImpresoraUsbAbreLaActividadQueFiltraPorEsaImpresora() throws Exception {
        Context contexto = RuntimeEnvironment.getApplication();
        Intent conectada = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(contexto.getPackageName());
        List<ResolveInfo> actividades = contexto.getPackageManager().queryIntentActivities(conectada, PackageManager.GET_META_DATA);
        assertEquals(1, actividades.size());
        ActivityInfo actividad = actividades.get(0).activityInfo;
        assertEquals(ConexionImpresora.ImpresoraConectada.class.getName(), actividad.name);
        XmlResourceParser filtro = contexto.getResources().getXml(actividad.metaData.getInt(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        while (filtro.next() != XmlPullParser.START_TAG || !filtro.getName().equals("usb-device")) ;
        assertEquals(String.valueOf(mi_imprimir.VID_USB_GRAL), filtro.getAttributeValue(null, "vendor-id"));
        assertEquals(String.valueOf(mi_imprimir.PID_USB_GRAL), filtro.getAttributeValue(null, "product-id"));
    }
}
