/*
 * Covers emission from the payment screen in two cases. A cash sale with change takes the next
 * correlative number after a too-small tender is refused. A credit sale for a scanned client is
 * sent to the back office at emission when sincroAlFacturar is set.
 */
package com.renrafen.app.altocontrolmovil.ModosDePago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.renrafen.app.altocontrolmovil.PruebaDeVenta;
import com.renrafen.app.altocontrolmovil.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModoDePagoFragmentTest extends PruebaDeVenta {

    @Test
    public void alContadoConCambioSeEmiteConElSiguienteNumeroYPocoEfectivoSeRechaza() {
        abrir("1234", false);
        // Emitted correlative 1 is set to 41, so this sale should take 42.
        sql("UPDATE correlativos SET numero = 41 WHERE corr = '1' AND emitido = 1");
        vender("7730000000011", 2); // 2 x 62 + 22 % = 151.28, 151 to pay
        irAlCobro();
        EditText entrega = main.findViewById(R.id.entregaCliente);
        entrega.setText("100");
        tocar(R.id.btnImprimir);
        responder(android.content.DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Debe ingresar un monto de entrega mayor o igual al saldo a pagar", ShadowToast.getTextOfLatestToast());
        // The rejected tender writes no invoice at all.
        assertEquals("0", valor("SELECT count(*) FROM facturas"));

        entrega.setText("200");
        assertEquals("Facturación finalizada", emitir());
        // the receipt went to the Star printer, which is not there
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No se encontró la impresora"));
        // 151 is paid (rounded from 151.28); the subtotal is 124 = 2 x 62, and the tax of 27.28 is
        // 22 % of 124.
        assertEquals("CON|42|151.0|124.0|27.28", valor("SELECT documento || '|' || numero || '|' || total || '|' || subtotal || '|' || impuestos FROM facturas WHERE emitido = 1"));
        assertEquals("42", valor("SELECT numero FROM correlativos WHERE corr = '1' AND emitido = 1"));
        // The line keeps the unrounded 151.28; only the header total and the payment are rounded.
        assertEquals("1001|2.0|151.28", valor("SELECT articulo || '|' || cantidad || '|' || total FROM facturasrenglones WHERE numero = 42"));
        assertEquals("1|27.28", valor("SELECT impuesto || '|' || total FROM facturasimpuestos WHERE numero = 42"));
        assertEquals("1|151.0", valor("SELECT tipo || '|' || monto FROM facturas_caja WHERE numero = 42"));
        // The change is 200 - 151 = 49.00; 14 characters starting at 'Cambio=' cover the key and
        // the quoted value.
        assertEquals("Cambio=\"49.00\"", valor("SELECT substr(detalles, instr(detalles, 'Cambio='), 14) FROM facturas_caja"));
    }

    @Test
    public void aCreditoParaUnClienteQueLoAdmiteYConEnvioAlFacturarLlegaAlBackOffice() {
        // Set before the app opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE).edit().putString("sincroAlFacturar", "1").commit();
        abrir("1234", false);
        tocar(R.id.btnEscanearCliente);
        Intent escaneo = shadowOf(main).getNextStartedActivity();
        // The scanner activity is faked: its result hands back client 1001-1.
        shadowOf(main).receiveResult(escaneo, Activity.RESULT_OK, new Intent().putExtra("cliente", "1001-1"));
        vender("7730000000011", 2);
        irAlCobro();
        // Tapping fbContado switches the payment from cash to credit, as the label check confirms.
        presionar(R.id.fbContado);
        assertEquals("Pago a credito", ((TextView) main.findViewById(R.id.tvPagoEn)).getText().toString());
        assertEquals("Facturación finalizada", emitir());
        assertEquals("CRE|1001-1|1", valor("SELECT documento || '|' || cliente || '|' || numero FROM facturas"));
        // Sending happens after emission with no further UI, so the test waits for the sync
        // record.
        esperar(() -> "1".equals(valor("SELECT COUNT(*) FROM documentossincronizados")));
        assertEquals("E#1-2-A-1", backOffice.documentosRecibidos().get(0).idLocal);
    }
}
