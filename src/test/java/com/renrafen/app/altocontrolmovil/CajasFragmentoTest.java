/*
 * Robolectric tests of the cash-box closing screens reached through the "Opciones de caja" dialog
 * of the main window. Each test opens a box from the drawer and records one sale with a fixed set
 * of payments. It then either closes the box through the count screen IngresoEfectivo, or closes
 * it directly through Cajas and views the previous and current closings. The figures on the
 * closing fragments, the cajacierre rows and the closings the back office receives are checked
 * against totals traced from that sale. A third test shows that a user without the right to view
 * the box is sent to the supervisor password screen first.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renrafen.app.altocontrolmovil.Entregas.EntregaDocumentoCheque;
import com.renrafen.app.altocontrolmovil.Entregas.EntregaDocumentoEfectivo;
import com.renrafen.app.altocontrolmovil.Entregas.EntregaDocumentoTarjeta;
import com.renrafen.app.altocontrolmovil.PopUps.IngresoPasswordSupervisor;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CajasFragmentoTest extends PruebaConApp {

    /** An emitted cash sale with the payments the payment screens store for it. */
    private static void venta(int numero, double total) {
        // The net and tax columns split the total by 1.22. For 2750 the net is about 2254.10 and
        // the tax about 495.90, which add back up to the total.
        sql("INSERT INTO facturas (empresa, correlativo, serie, numero, emitido, documento, cliente, fecha, total, netobasico, ivabasico, anulado) "
                + "VALUES (1, '1', 'A', ?, 1, 'CON', '1-1', ?, ?, ?, ?, 0)", numero, Cajas.ahora(), total, total / 1.22, total - total / 1.22);
        // Five payments, numbered 1 to 5 by the sixth argument. All are saved against the same
        // invoice key: empresa 1, correlativo "1", serie "A" and this number.
        new EntregaDocumentoEfectivo("e" + numero, 1, "1", "A", numero, 1, new BigDecimal(1000), 1, 1, "", null, null, "", 0, new Date(), null, null, null).Guardar(1, "1", "A", numero, 1);
        // The second payment is 25 in currency 2, labelled "Dólares". The closing counts it apart
        // from the peso cash.
        new EntregaDocumentoEfectivo("d" + numero, 1, "1", "A", numero, 2, new BigDecimal(25), 40, 2, "Dólares", null, null, "", 0, new Date(), null, null, null).Guardar(1, "1", "A", numero, 1);
        new EntregaDocumentoTarjeta("t" + numero, 1, "1", "A", numero, 3, new BigDecimal(500), 1, 1, "", null, null, "", 0, "VISA", "4111", false, "", new Date(), null).Guardar(1, "1", "A", numero, 1);
        // The two card payments differ only in the boolean flag. The closing shows the 500 one
        // under cards and the 50 one, flagged true, under tickets.
        new EntregaDocumentoTarjeta("k" + numero, 1, "1", "A", numero, 4, new BigDecimal(50), 1, 1, "", null, null, "", 0, "EDENRED", "7000", true, "", new Date(), null).Guardar(1, "1", "A", numero, 1);
        // A cheque of 200, which adds to the detail total but to none of the cash, card or ticket
        // totals.
        new EntregaDocumentoCheque("c" + numero, 1, "1", "A", numero, 5, new BigDecimal(200), 1, 1, "", null, null, "", 0, "BROU", "1", "A", 77, new Date(), new Date(), null).Guardar(1, "1", "A", numero, 1);
    }

    static String texto(View vista, int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }

    @Test
    public void cerrarCajaConElRecuentoEnPesosYDolares() {
        MainActivityMostrador principal = abrirPrincipal("9876").get();
        CajasTest.menu(principal, "Abrir caja");
        venta(1, 2750);

        CajasTest.menu(principal, "Opciones de caja");
        // The close button belongs to the latest dialog, the one the drawer entry just showed.
        // confirmar() is then called before the count screen is looked for.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCerrarCaja).performClick();
        confirmar();
        // The main window starts IngresoEfectivo for result only after the confirmation.
        ShadowActivity.IntentForResult pedido = shadowOf(principal).getNextStartedActivityForResult();
        assertEquals(IngresoEfectivo.class.getName(), pedido.intent.getComponent().getClassName());
        IngresoEfectivo recuento = Robolectric.buildActivity(IngresoEfectivo.class, pedido.intent).setup().get();
        // The second currency is labelled "Dólares", the same label given to the sale's second
        // payment.
        assertEquals("Dólares", ((TextView) recuento.findViewById(R.id.tvMoneda2)).getText().toString());
        EditText base = recuento.findViewById(R.id.txtEfectivoBase);
        // The peso field gets focus in the shadow activity as well as its text. The foreign amount
        // is only typed.
        shadowOf(recuento).setCurrentFocus(base);
        base.setText("950");
        ((EditText) recuento.findViewById(R.id.etMonedaDos)).setText("25");
        // Accepting sets RESULT_OK and a result intent. These are handed to the main window as if
        // the count screen had finished.
        recuento.findViewById(R.id.botonAceptar).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(recuento).getResultCode());
        Intent resultado = shadowOf(recuento).getResultIntent();
        shadowOf(principal).receiveResult(pedido.intent, Activity.RESULT_OK, resultado);
        // Lets the closing fragment's transaction run before the fragment is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();

        View cierre = principal.getSupportFragmentManager().findFragmentByTag("CajaCierre").getView();
        // Cash 1000, card 500, tickets 50, detail 1750 (1000 + 500 + 50 + 200, the dollars left
        // out), count 950, and difference 950 − 1000 = −50.
        assertEquals("1000.0 500.0 50.0 1750.0 950.0 -50.0", texto(cierre, R.id.txtTotalEfectivo) + " " + texto(cierre, R.id.txtTotalTarjeta) + " "
                + texto(cierre, R.id.txtTotalTickets) + " " + texto(cierre, R.id.txtTotalDetalle) + " " + texto(cierre, R.id.txtRecuento) + " " + texto(cierre, R.id.txtDiferencia));
        // In the second currency the total is 25 and the count 25, so the difference is 0.
        assertEquals("US$25.0 US$ 0.0", texto(cierre, R.id.tvTotalExDos) + " " + texto(cierre, R.id.tvTotalExDifDos));
        // After closing no box is open. The closed box keeps the peso count 950, and
        // cajacierremonedas keeps 25 for currency 2.
        assertEquals("0 950.0 25.0", getDB.getInstance().doScalar("SELECT COUNT(*) FROM cajacierre WHERE cerrada = 0") + " "
                + getDB.getInstance().doScalar("SELECT recuento FROM cajacierre WHERE cerrada = 1") + " "
                + getDB.getInstance().doScalar("SELECT recuento FROM cajacierremonedas WHERE moneda = 2"));
        // Exactly one closing reaches the back office, and it carries the same count.
        assertEquals(1, backOffice.cierresRecibidos().size());
        assertEquals(950.0, backOffice.cierresRecibidos().get(0).get("Recuento").getAsDouble(), 0.001);
    }

    /** Chooses a button of the "Opciones de caja" dialog; the closing it shows, by its tag. */
    private static View opcionDeCaja(MainActivityMostrador principal, int boton, String tag) {
        CajasTest.menu(principal, "Opciones de caja");
        ShadowDialog.getLatestDialog().findViewById(boton).performClick();
        // Runs the transaction the button posts, so the fragment exists by now if one was shown.
        shadowOf(Looper.getMainLooper()).idle();
        androidx.fragment.app.Fragment fragmento = principal.getSupportFragmentManager().findFragmentByTag(tag);
        // Null when no fragment has that tag, as when the user lacks the right and is asked for a
        // supervisor password instead.
        return fragmento == null ? null : fragmento.getView();
    }

    @Test
    public void verElCierreAnteriorConSuRecuentoYElActualSinCerrarlo() {
        MainActivityMostrador principal = abrirPrincipal("9876").get();
        CajasTest.menu(principal, "Abrir caja");
        venta(1, 2750);
        // The first box is closed straight through Cajas instead of the screens: documents
        // assigned, 24 counted in currency 2, 990 counted in pesos.
        Cajas caja = new Cajas();
        caja.asignoDocumentosaCaja();
        caja.guardoRecuentoExtranjero(2, 24);
        caja.cierroCaja(990.0);
        // Opens a second box, so the current closing below belongs to a box with no sales.
        CajasTest.menu(principal, "Abrir caja");

        View anterior = opcionDeCaja(principal, R.id.btnVerCierreAnterior, "CajaCierreAnterior");
        // Previous closing: cash 1000 and card 500 from the sale, count 990, difference 990 − 1000
        // = −10, and 24 counted in the second currency.
        assertEquals("1000.0 500.0 990.0 -10.0 US$ 24.0", texto(anterior, R.id.txtTotalEfectivo) + " " + texto(anterior, R.id.txtTotalTarjeta) + " "
                + texto(anterior, R.id.txtRecuento) + " " + texto(anterior, R.id.txtDiferencia) + " " + texto(anterior, R.id.tvTotalExRecDos));
        // The previous closing can be printed; the current one hides its print button.
        assertEquals(View.VISIBLE, anterior.findViewById(R.id.btnImprimir).getVisibility());

        View actual = opcionDeCaja(principal, R.id.btnVerCierreActual, "CajaCierreActual");
        // The new box has no documents, so its cash and detail totals are zero.
        assertEquals("0.0 0.0", texto(actual, R.id.txtTotalEfectivo) + " " + texto(actual, R.id.txtTotalDetalle));
        assertEquals(View.GONE, actual.findViewById(R.id.btnImprimir).getVisibility());
        // Viewing the current closing leaves the second box open.
        assertEquals(1, CajasTest.cajasAbiertas());
    }

    @Test
    public void sinPermisoVerLaCajaPideLaClaveDeUnSupervisor() {
        // User "1234" lacks the right to view the box, while "9876" is accepted below as a
        // supervisor password.
        MainActivityMostrador principal = abrirPrincipal("1234").get();
        CajasTest.menu(principal, "Abrir caja");
        // No closing is shown yet. Instead, the main window starts the password screen for result.
        assertEquals(null, opcionDeCaja(principal, R.id.btnVerCierreActual, "CajaCierreActual"));
        ShadowActivity.IntentForResult pedido = shadowOf(principal).getNextStartedActivityForResult();
        assertEquals(IngresoPasswordSupervisor.class.getName(), pedido.intent.getComponent().getClassName());

        IngresoPasswordSupervisor clave = Robolectric.buildActivity(IngresoPasswordSupervisor.class, pedido.intent).setup().get();
        EditText campo = clave.findViewById(R.id.etPassword);
        // A password that matches no enabled supervisor is refused with a toast, and the screen
        // stays open for another try.
        campo.setText("1234");
        clave.findViewById(R.id.botonAceptar).performClick();
        assertEquals("La constraseña ingresada no corresponde a ningun supervisor habilitado", ShadowToast.getTextOfLatestToast());
        campo.setText("9876");
        clave.findViewById(R.id.botonAceptar).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(clave).getResultCode());
        // Delivering the accepted result is what finally shows the current closing.
        shadowOf(principal).receiveResult(pedido.intent, Activity.RESULT_OK, shadowOf(clave).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        View actual = principal.getSupportFragmentManager().findFragmentByTag("CajaCierreActual").getView();
        assertEquals("0.0", texto(actual, R.id.txtTotalEfectivo));
    }
}
