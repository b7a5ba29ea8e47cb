/*
 * Robolectric tests of returns made inside a counter sale, and of the rule that a sale with an
 * eventual client cannot be left pending. Activities the screen starts, such as the supervisor
 * password and the client form, are answered through the activity shadow: getNextStartedActivity,
 * then receiveResult. Each test ends by reading the local SQLite rows written for facturas,
 * facturasrenglones, documentosasociados, vouchersdocumento and facturas_caja.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.renrafen.app.altocontrolmovil.Clientes.CrearClientePop;
import com.renrafen.app.altocontrolmovil.PopUps.IngresoPasswordSupervisor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DevolucionConsultaFragmentoVentaTest extends PruebaDeVenta {

    @Test
    public void unArticuloDevueltoConPermisoDelSupervisorVaAUnDocumentoDeDevolucion() {
        abrir("1234", false);
        vender("7730000000011", 3); // 226.92
        presionar(R.id.articuloYClienteDevolucion);
        // The return button does not switch on by itself: it first starts the supervisor popup,
        // and only a RESULT_OK answer leaves the toggle checked.
        Intent supervisor = shadowOf(main).getNextStartedActivity();
        assertEquals(IngresoPasswordSupervisor.class.getName(), supervisor.getComponent().getClassName());
        shadowOf(main).receiveResult(supervisor, Activity.RESULT_OK, new Intent());
        assertTrue(((ToggleButton) main.findViewById(R.id.articuloYClienteDevolucion)).isChecked());
        // With return mode on, the next article read becomes a returned line instead of a sold
        // one.
        vender("7730000000028", 1); // returned: 140.30
        irAlCobro();
        ((EditText) main.findViewById(R.id.entregaCliente)).setText("100"); // 87 to pay
        // Three sold at 75.64 give 226.92; one returned at 140.30 leaves 86.62 to pay, which 100
        // delivered covers.
        assertEquals("Facturación finalizada", emitir());
        // The sale document, correlativo 1, keeps only the sold article 1001 x 3.
        assertEquals("1001|3.0", valor("SELECT articulo || '|' || cantidad FROM facturasrenglones WHERE correlativo = '1'"));
        // The returned article is split off into its own DEV document, correlativo 3, numbered 1,
        // with a stored total of 140.0.
        assertEquals("DEV|1|140.0", valor("SELECT documento || '|' || numero || '|' || total FROM facturas WHERE correlativo = '3'"));
        assertEquals("1002|1.0", valor("SELECT articulo || '|' || cantidad FROM facturasrenglones WHERE correlativo = '3'"));
        // The sale and its return are linked as correlativo 1 with associated correlativo 3.
        assertEquals("1|3", valor("SELECT correlativo || '|' || correlativoasociado FROM documentosasociados"));
    }

    @Test
    public void unaDevolucionContraVoucherGeneraElDocumentoYElVoucherQuePagaLaVenta() {
        abrir("1234", false);
        vender("7730000000011", 3); // 226.92
        // This toggle returns the next article against a voucher rather than as a plain return.
        tocar(R.id.articuloYClienteDevolucionVoucher);
        vender("7730000000028", 1); // returned for a voucher: 140.30
        irAlCobro();
        ((EditText) main.findViewById(R.id.entregaCliente)).setText("100");
        assertEquals("Facturación finalizada", emitir());
        // The voucher return is stored as a DVV document, correlativo 6, holding the one returned
        // 1002.
        assertEquals("DVV|1002|1.0", valor("SELECT f.documento || '|' || r.articulo || '|' || r.cantidad FROM facturas f JOIN facturasrenglones r ON r.correlativo = f.correlativo WHERE f.correlativo = '6'"));
        // The voucher for 140.3 is tied to correlativo 1, the sale it helps pay.
        assertEquals("20|140.3|1", valor("SELECT definicion || '|' || monto || '|' || correlativo FROM vouchersdocumento"));
        // The same 140.3 appears among the sale's payments as a tipo 4 row, next to the 100 in
        // cash.
        assertEquals("140.3", valor("SELECT monto FROM facturas_caja WHERE tipo = 4 AND correlativo = '1'"));
    }

    @Test
    public void unaVentaQuedaPendienteSalvoConClienteEventual() {
        abrir("1234", false);
        vender("7730000000011", 1);
        tocar(R.id.articuloYClienteClienteEventual);
        // This map is the "unClienteSeleccionado" extra that the client form returns; eventual set
        // to 1 marks the client as eventual.
        HashMap<String, Object> eventual = new HashMap<>();
        eventual.put("eventual", 1);
        eventual.put("rut", "211111110018");
        eventual.put("nombre", "De paso");
        eventual.put("razon", "De paso");
        eventual.put("direccion", "");
        eventual.put("esFinal", 1);
        Intent alta = shadowOf(main).getNextStartedActivity();
        assertEquals(CrearClientePop.class.getName(), alta.getComponent().getClassName());
        shadowOf(main).receiveResult(alta, Activity.RESULT_OK, new Intent().putExtra("unClienteSeleccionado", eventual));
        presionar(R.id.fbPendiente);
        // Leaving the sale pending is refused while the eventual client is set, and nothing is
        // written to facturas.
        assertEquals("No es posible dejar pendiente un documento con cliente eventual", ShadowToast.getTextOfLatestToast());
        assertEquals("0", valor("SELECT count(*) FROM facturas"));

        // Touching the toggle again removes the eventual client, after which the pending action
        // asks for confirmation.
        tocar(R.id.articuloYClienteClienteEventual);
        presionar(R.id.fbPendiente);
        responder(DialogInterface.BUTTON_POSITIVE);
        // The pending sale is stored unemitted (emitido 0) as CON, for client 1-1, with its 1001
        // line.
        assertEquals("CON|0|1-1|1001", valor("SELECT f.documento || '|' || f.emitido || '|' || f.cliente || '|' || r.articulo FROM facturas f JOIN facturasrenglones r ON r.numero = f.numero"));
        // The cash row's details carry Monto="75.64", the price of the single 1001 read.
        assertEquals("1", valor("SELECT instr(detalles, ' Monto=\"75.64\"') > 0 FROM facturas_caja"));
    }
}
