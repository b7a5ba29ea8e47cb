/*
 * Tests card charges through the Geocom ITD stub from a counter sale's payment screen. It also
 * holds the static helpers that the GetNet and ticket tests import: starting the stub, ringing up
 * an article, delayed taps, answering the printer question, and charging and emitting. One test
 * has a blocked card rejected, then an approved card paid and emitted. The other loses the
 * terminal mid-charge and enters the result by hand after supervisor approval.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renrafen.app.altocontrolmovil.ModosDePago.ModoDePagoTarjeta;
import com.renrafen.app.altocontrolmovil.PopUps.IngresoPasswordSupervisor;
import com.renrafen.app.altocontrolmovil.stubs.ServidorBackOffice;
import com.renrafen.app.altocontrolmovil.stubs.ServidorGeocomITD;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Card payments on the Geocom ITD terminal, from the payment screen of a counter sale. */
@RunWith(RobolectricTestRunner.class)
public class ModoDePagoTarjetaTest extends PruebaConApp {

    static final String TARJETA_BLOQUEADA = "5895620000000038";

    private ServidorGeocomITD geocom;

    @After
    public void geocomDetenido() {
        if (geocom != null) geocom.detener();
    }

    /** The Geocom service on this machine, named by the load's ConfiguracionGeocom. */
    static ServidorGeocomITD conGeocom(ServidorBackOffice backOffice) throws Exception {
        // Started on 0; its getUrl goes into both the productive and testing URLs, so either
        // setting reaches the stub.
        ServidorGeocomITD geocom = new ServidorGeocomITD(0);
        geocom.iniciar();
        backOffice.parametrosGenerales.put("ConfiguracionGeocom", "{\"systemID\":\"" + ServidorGeocomITD.SISTEMA + "\",\"urlProductivo\":\"" + geocom.getUrl()
                + "\",\"urlTesting\":\"" + geocom.getUrl() + "\",\"POS\":[{\"codigoHash\":\"" + ServidorGeocomITD.POS_1 + "\",\"descripcion\":\"Caja 1\"}]}");
        return geocom;
    }

    /** A sale of the article (its barcode), taken to the payment screen with the confirm button. */
    static void venta(MainActivityMostrador main, String codigoBarra) {
        ((EditText) main.findViewById(R.id.autoCompleteTextView1)).setText(codigoBarra);
        // The add button is clicked directly, without pulsar's delay; only the confirm goes
        // through pulsar.
        main.findViewById(R.id.documentoVentaCajaAgregar).performClick();
        pulsar(main.findViewById(R.id.articuloYClienteConfirmar));
        // Moving to payment can raise the printer-connection question, which is answered No before
        // waiting for the voucher button.
        sinImpresora();
        esperar(() -> main.findViewById(R.id.agregarVoucher) != null);
    }

    /** A tap after the screens' two-second guard against double taps. */
    static void pulsar(View boton) {
        // Advances the main looper 3 s of fake time so the screens' tap guard has run out before
        // the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        boton.performClick();
        esperar(() -> true);
    }

    /** Answers "No" when the app asks whether to connect the printer (none is attached here). */
    static void sinImpresora() {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        // No dialog, or one already dismissed, means there is nothing to answer; the message view
        // is read only from a showing dialog.
        TextView mensaje = dialogo == null || !dialogo.isShowing() ? null : dialogo.findViewById(android.R.id.message);
        // Only the printer-disconnected question is answered, so any other dialog is left for the
        // caller.
        if (mensaje != null && mensaje.getText().toString().equals(dialogo.getContext().getString(R.string.impresora_desconectada)))
            responder(DialogInterface.BUTTON_NEGATIVE);
    }

    /** Presses a button of the question shown last. */
    static void responder(int boton) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(boton).performClick();
        esperar(() -> true);
    }

    static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }


    /** Types the installments and starts the charge; waits for its end. */
    static String cobrar(ModoDePagoTarjeta tarjeta) {
        ((EditText) tarjeta.getView().findViewById(R.id.cantidadCuotas)).setText("1");
        pulsar(tarjeta.getView().findViewById(R.id.iniciarLecturaTarjeta));
        // A status starting with OPERACION or ERROR marks the end of a charge; any other text
        // means it is still in progress.
        esperar(() -> texto(tarjeta.getView(), R.id.statusProceso).matches("(OPERACION|ERROR).*"));
        return texto(tarjeta.getView(), R.id.statusProceso);
    }

    static ModoDePagoTarjeta agregarTarjeta(MainActivityMostrador main) {
        pulsar(main.findViewById(R.id.agregarVoucher));
        return ModoDePagoTarjeta.getInstance();
    }

    /** Answers "No" to the printer question and waits for the sale to be emitted. */
    static void emitir(MainActivityMostrador main) {
        pulsar(main.findViewById(R.id.btnImprimir));
        sinImpresora();
        // Emission is detected in the database, by exactly one row with emitido = 1, not on
        // screen.
        esperar(() -> "1".equals(valor("SELECT COUNT(*) FROM facturas WHERE emitido = 1")));
    }

    @Test
    public void tarjetaRechazadaNoPagaYLaAprobadaQuedaConElDocumentoEmitido() throws Exception {
        geocom = conGeocom(backOffice);
        geocom.setTarjetaAutomatica(TARJETA_BLOQUEADA, 500);
        MainActivityMostrador main = abrirPrincipal("9876").get();
        venta(main, "7730000000011");
        ModoDePagoTarjeta tarjeta = agregarTarjeta(main);

        assertEquals("ERROR: No autorizada: tarjeta bloqueada", cobrar(tarjeta));
        // A rejected charge still leaves its transaction row, in RECHAZADA state.
        assertEquals("RECHAZADA", valor("SELECT estado FROM postransacciones"));

        // Changing the stub's card lets the same card screen charge again without rebuilding the
        // sale.
        geocom.setTarjetaAutomatica(ServidorGeocomITD.TARJETA_AUTOMATICA, 500);
        assertEquals("OPERACION APROBADA", cobrar(tarjeta));
        emitir(main);

        String transaccion = valor("SELECT idunico FROM postransacciones WHERE estado = 'FINALIZADA'");
        // The sale total and the card payment row (tipo 2) linked to the FINALIZADA transaction
        // both hold 75.64.
        assertEquals("75.64", valor("SELECT total FROM facturas"));
        assertEquals("75.64", valor("SELECT monto FROM facturas_caja WHERE tipo = 2 AND transaccion = ?", transaccion));
        // The stub issuer's balance drops by 7564, which is the 75.64 charge in hundredths.
        assertEquals(5000000 - 7564, geocom.getEmisor().saldo(ServidorGeocomITD.TARJETA_AUTOMATICA));
    }

    @Test
    public void sinRespuestaDelPOSElCobroSeIngresaAManoConUnSupervisor() throws Exception {
        geocom = conGeocom(backOffice);
        // No card is presented, so the charge is posted and then left waiting.
        geocom.setTarjetaAutomatica(null, 0);
        // The cashier takes cards but may not enter a POS result by hand.
        backOffice.usuariosPermisos.add(new ServidorBackOffice.Fila().con("usuario", "10").con("permiso", "ModoPagoTarjetas").con("habilitado", "1"));
        MainActivityMostrador main = abrirPrincipal("1234").get();
        venta(main, "7730000000011");
        ModoDePagoTarjeta tarjeta = agregarTarjeta(main);
        ((EditText) tarjeta.getView().findViewById(R.id.cantidadCuotas)).setText("1");
        pulsar(tarjeta.getView().findViewById(R.id.iniciarLecturaTarjeta));
        // The stub is stopped only after the row reaches POSTEADA_OK, so the lost terminal is met
        // after the charge was posted.
        esperar(() -> "POSTEADA_OK".equals(valor("SELECT estado FROM postransacciones")));
        geocom.detener();
        // Cleared so the @After method does not stop the stub a second time.
        geocom = null;
        esperar(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        responder(DialogInterface.BUTTON_NEUTRAL); // "Ingresar manual"

        // Entering the result by hand goes through IngresoPasswordSupervisor because this cashier
        // lacks that permission; its result is faked as OK.
        Intent supervisor = shadowOf(main).getNextStartedActivity();
        assertEquals(IngresoPasswordSupervisor.class.getName(), supervisor.getComponent().getClassName());
        shadowOf(main).receiveResult(supervisor, Activity.RESULT_OK, new Intent());
        esperar(() -> true);

        Dialog manual = ShadowDialog.getLatestDialog();
        List<EditText> campos = new ArrayList<>();
        // The fields are collected in depth-first view order, and the indexes used below depend on
        // that order; index 0 is left untouched.
        juntarCampos(manual.getWindow().getDecorView(), campos);
        campos.get(1).setText("4905");
        campos.get(2).setText("777");
        campos.get(3).setText("A123");
        ((android.app.AlertDialog) manual).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(() -> true);

        assertEquals("OPERACION APROBADA", texto(tarjeta.getView(), R.id.statusProceso));
        // Only the last four typed digits are kept, padded to 16 characters with asterisks.
        assertEquals("************4905", valor("SELECT numerotarjeta FROM postransacciones"));
        assertEquals("777", valor("SELECT numeroticket FROM postransacciones"));
    }

    /**
     * Depth-first walk: each EditText is added when it is met, and each ViewGroup's children are
     * visited in index order.
     */
    private static void juntarCampos(View vista, List<EditText> campos) {
        if (vista instanceof EditText) campos.add((EditText) vista);
        if (vista instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) juntarCampos(((ViewGroup) vista).getChildAt(i), campos);
    }
}
