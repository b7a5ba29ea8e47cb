package com.renrafen.app.altocontrolmovil;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MenuItem;

import com.renrafen.app.altocontrolmovil.ModosDePago.ModoDePagoFragment;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.BackgroundSincroDocumentos;
import com.renrafen.app.altocontrolmovil.stubs.ServidorBackOffice;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Runs the app as a user does, from the login screen, against the stand-in back office on this
 * machine: the settings point at it, a load is received through the login screen's options and a
 * user logs in with the keypad.
 */
public abstract class PruebaConApp extends PruebaConBase {

    protected ServidorBackOffice backOffice;

    @Before
    public void backOfficeEnMarcha() throws Exception {
        backOffice = new ServidorBackOffice(0);
        backOffice.iniciar();
        apuntarAlBackOffice(backOffice).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The app's settings pointed at the stand-in back office, with its account for seller 1. */
    static SharedPreferences.Editor apuntarAlBackOffice(ServidorBackOffice servidor) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE).edit()
                .putString("UrlWSAzure", servidor.getURLBase())
                .putString("UsaWSDeAzure", "true")
                .putString("sinc_user", "_Movil")
                .putString("sinc_pass", "movil2024")
                .putString("sinc_vend", "1");
    }

    @After
    public void backOfficeDetenido() {
        backOffice.detener();
    }

    protected ActivityController<InicioProgramaMostrador> abrirInicio() {
        return Robolectric.buildActivity(InicioProgramaMostrador.class).setup();
    }

    /** "Recibir carga" from the options of the login screen, confirmed, waited for. */
    protected void recibirCarga(InicioProgramaMostrador inicio) {
        opcion(inicio, R.id.menurecibircarga);
        confirmar();
        esperar(() -> MainScreen.miVendedor != null);
    }

    /**
     * Chooses an entry of the options of the login screen. Its androidx PopupMenu has no shadow, so
     * the entry is handed to the screen's own handler, as the popup's listener does.
     */
    protected static void opcion(InicioProgramaMostrador inicio, int id) {
        inicio.findViewById(R.id.botonOpciones).performClick();
        androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(inicio, inicio.findViewById(R.id.botonOpciones));
        popup.getMenuInflater().inflate(R.menu.menupopup, popup.getMenu());
        try {
            Method menuClick = InicioProgramaMostrador.class.getDeclaredMethod("menuClick", MenuItem.class);
            menuClick.setAccessible(true);
            menuClick.invoke(inicio, popup.getMenu().findItem(id));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clears the field, types the password on the keypad and presses "Ingresar". */
    protected void ingresar(InicioProgramaMostrador inicio, String clave) {
        inicio.findViewById(R.id.botonBorrar).performClick();
        for (char digito : clave.toCharArray()) {
            int id = inicio.getResources().getIdentifier("boton" + digito, "id", inicio.getPackageName());
            inicio.findViewById(id).performClick();
        }
        inicio.findViewById(R.id.botonIngreso).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Receives a load and logs in: the main window that opens. */
    protected ActivityController<MainActivityMostrador> abrirPrincipal(String clave) {
        InicioProgramaMostrador inicio = abrirInicio().get();
        recibirCarga(inicio);
        ingresar(inicio, clave);
        Intent siguiente = shadowOf(inicio).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivityMostrador.class, siguiente).setup();
    }

    /** Presses the positive button of the dialog shown last. */
    protected static void confirmar() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (dialogo instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialogo).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((AlertDialog) dialogo).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The sale screens keep their state in statics, which outlive a test in this JVM: the bar's
     * guard against double clicks (its last click, by a clock that starts again with each test),
     * the lines, the keypad, the modes of the bar and the payment's rounding, and the outcome of
     * the last upload check that a load reads. Each test starts with a new sale.
     */
    @Before
    public void ventaNueva() throws Exception {
        for (Class<?> pantalla : new Class<?>[]{DevolucionConsultaFragmento.class, ModoDePagoFragment.class}) {
            for (Field campo : pantalla.getDeclaredFields()) {
                if (campo.getName().startsWith("mLastClickTime") && Modifier.isStatic(campo.getModifiers())) {
                    campo.setAccessible(true);
                    campo.setLong(null, 0);
                }
            }
        }
        FragmentoInicial.renglones.clear();
        KeyboardCustom.mPopup = null;
        DocumentoVentaCaja_Fragment.devolucion = false;
        DocumentoVentaCaja_Fragment.devolucionVoucher = false;
        DocumentoVentaCaja_Fragment.consultaPrecio = false;
        DocumentoVentaCaja_Fragment.consultaStock = false;
        ModoDePagoFragment.Redondeo = false;
        BackgroundSincroDocumentos.getInstance().ResultadoPaquetesSincroSubida = null;
    }
}
