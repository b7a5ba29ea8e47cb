/*
 * Runs a card charge through the Transact stub. The back office's load carries a
 * ConfiguracionTransact that points at the local stub, and a one-item sale is taken to the card
 * screen. A first read is cancelled while the terminal waits for a card. A second read is approved
 * once the stub presents a card, and both outcomes are checked on screen and in the stub's own
 * record.
 */
package com.renrafen.app.altocontrolmovil;

import static com.renrafen.app.altocontrolmovil.ModoDePagoTarjetaTest.pulsar;
import static com.renrafen.app.altocontrolmovil.ModoDePagoTarjetaTest.texto;
import static com.renrafen.app.altocontrolmovil.ModoDePagoTarjetaTest.venta;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.renrafen.app.altocontrolmovil.ModosDePago.ModoDePagoTarjetaGETNET;
import com.renrafen.app.altocontrolmovil.stubs.ServidorTransact;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Card payments on the GetNet (Transact) terminal, from the payment screen of a counter sale. */
@RunWith(RobolectricTestRunner.class)
public class ModoDePagoTarjetaGETNETTest extends PruebaConApp {

    private ServidorTransact transact;

    @After
    public void transactDetenido() {
        if (transact != null) transact.detener();
    }

    @Test
    public void elCobroEsperandoTarjetaSeCancelaYElSiguienteSeAprueba() throws Exception {
        // Built on 0, with its real address read back through getUrl for the configuration below.
        transact = new ServidorTransact(0);
        transact.iniciar();
        // No card is presented, so the first read stays waiting and can be cancelled.
        transact.setTarjetaAutomatica(null, 0);
        backOffice.parametrosGenerales.put("ConfiguracionTransact", "{\"IDEmpresa\":\"" + ServidorTransact.EMPRESA + "\",\"Hash\":\"" + ServidorTransact.HASH_EMPRESA
                + "\",\"URLTrans\":\"" + transact.getUrl() + "\",\"URLTransTesting\":\"" + transact.getUrl() + "\",\"POS\":[{\"CodigoHASH\":\"" + ServidorTransact.TERMINAL_1 + "\",\"Descripcion\":\"Caja 1\"}]}");
        RuntimeEnvironment.getApplication().getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE).edit().putString("modoPOS", "1").commit();
        MainActivityMostrador main = abrirPrincipal("9876").get();
        venta(main, "7730000000011");
        pulsar(main.findViewById(R.id.agregarVoucher));
        ModoDePagoTarjetaGETNET tarjeta = ModoDePagoTarjetaGETNET.getInstance();
        ((EditText) tarjeta.getView().findViewById(R.id.cantidadCuotas)).setText("1");

        pulsar(tarjeta.getView().findViewById(R.id.iniciarLecturaTarjeta));
        esperar(() -> ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textEstado)).getText().toString().equals("Esperando por tarjeta..."));
        pulsar(ShadowDialog.getLatestDialog().findViewById(R.id.btnCancelar));
        esperar(() -> texto(tarjeta.getView(), R.id.statusProceso).startsWith("ERROR"));
        // Only one transaction row exists at this point, the cancelled one, so no filter is
        // needed.
        String cancelada = valor("SELECT idunico FROM postransacciones");
        assertEquals("CANCELADA", transact.obtenerPorIDUnico(cancelada).estado);

        transact.setTarjetaAutomatica(ServidorTransact.TARJETA_AUTOMATICA, 500);
        pulsar(tarjeta.getView().findViewById(R.id.iniciarLecturaTarjeta));
        esperar(() -> texto(tarjeta.getView(), R.id.statusProceso).matches("(OPERACION|ERROR).*"));
        assertEquals("OPERACION APROBADA", texto(tarjeta.getView(), R.id.statusProceso));
        // Two rows exist now; the approved one is picked by its FINALIZADA state.
        String aprobada = valor("SELECT idunico FROM postransacciones WHERE estado = 'FINALIZADA'");
        assertEquals("APROBADA", transact.obtenerPorIDUnico(aprobada).estado);
        // The stub keeps amounts in hundredths: the 75.64 sale is 7564, and its tax of 13.64 (62
        // plus 22 %) is 1364.
        assertEquals(7564, transact.obtenerPorIDUnico(aprobada).monto);
        assertEquals(1364, transact.obtenerPorIDUnico(aprobada).facturaIVA);
    }
}
