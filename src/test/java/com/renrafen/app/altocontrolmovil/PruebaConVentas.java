package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.app.altocontrolmovil.stubs.ServidorBackOffice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** Sales made at the counter on the sale screen, and the explorers the drawer opens over them. */
public abstract class PruebaConVentas extends PruebaVentaCaja {

    /** The main window with the generic USB printer attached. */
    void abrir(String clave) {
        RuntimeEnvironment.getApplication().getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE).edit().putString("modoimpresion", "UsbGral").commit();
        UsbDevice impresora = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(impresora, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(impresora, "mVendorId", 8401);
        ReflectionHelpers.setField(impresora, "mProductId", 28680);
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(impresora, true);
        abrirVenta(clave);
    }


    /** Emits the sale paid in cash, as the payment screen does, and starts a new one. */
    void emitir() {
        double total = inicial.miDocumento.Total;
        assertEquals("", inicial.guardoDocumento(1, total, total, 0, false, false, false, true));
        ((DevolucionConsultaFragmento) main.getSupportFragmentManager().findFragmentByTag("DevolucionConsulta")).reiniciarValores();
    }

    /** The explorer from the drawer, coming from the sale so that it reads the documents again. */
    RecyclerView explorador() {
        return explorador(3, "ExploradorDocumentos", R.id.lista);
    }

    /** A drawer entry (its position), its fragment's tag and its list. */
    RecyclerView explorador(int entrada, String tag, int idLista) {
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, entrada, entrada);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView lista = main.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(idLista);
        lista.measure(0, 0);
        lista.layout(0, 0, 1000, 2000);
        return lista;
    }

    /** Long-presses a row and picks an option of its menu. */
    static void opcion(RecyclerView lista, int fila, int opcion) {
        lista.measure(0, 0);
        lista.layout(0, 0, 1000, 2000);
        lista.getChildAt(fila).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(opcion);
        shadowOf(Looper.getMainLooper()).idle();
    }


    /** Before abrir: cards are typed in by hand, and the load has one card type. */
    void conTarjetasManuales() {
        RuntimeEnvironment.getApplication().getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE).edit().putString("modoIngresoTarjetas", "manual").commit();
        backOffice.tablasAdicionales.put("tarjetas", List.of(new ServidorBackOffice.Fila().con("codigo", "1").con("descripcion", "Visa").con("tipo", 1)));
    }

    /**
     * "Agregar medios de pago" on the first emitted document: the card typed in by hand for the
     * whole balance, then saved. Needs conTarjetasManuales and a user allowed to add cards (the
     * supervisor).
     */
    void agregarTarjeta() {
        opcion(explorador(), 0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.findViewById(R.id.agregarVoucher).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) main.findViewById(R.id.cantidadCuotasManual)).setText("1");
        main.findViewById(R.id.buttonAceptarTarjetaManual).performClick();
        main.findViewById(R.id.fbGuardarMP).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
