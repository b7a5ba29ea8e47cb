/*
 * Checks that each way of choosing a customer on the sale screen reprices the lines already
 * entered: autocomplete, the search screen's result, a scanned customer card and an occasional
 * customer. The cashier sells at the customer's list, so the same article moves between 75.64 and
 * 67.1 as the chosen customer's list changes. Each step asserts the customer shown and the
 * repriced line.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.renrafen.app.altocontrolmovil.Clientes.CrearClientePop;
import com.renrafen.app.altocontrolmovil.PopUps.EscanearClientePop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImagenArticuloClienteFragmentoTest extends PruebaVentaCaja {

    @Test
    public void elClienteElegidoEnLaPestanaCRecalculaLosRenglones() {
        backOffice.usuarios.get(0).con("ListaPrecio", -1); // the cashier sells at the customer's list
        abrirVenta("1234");
        leer("7730000000011");
        // With no customer chosen, the article is priced at 75.64.
        assertEquals(List.of("1001 x 1.0 @ 75.64"), renglones());

        // autocomplete
        AutoCompleteTextView cliente = main.findViewById(R.id.articuloYClienteCliente);
        // Typing esquina selects customer 1001-1, whose RUT fills in and whose list prices the
        // article at 67.1.
        completar(cliente, "esquina");
        assertEquals("1001-1", inicial.miCliente.codigo);
        assertEquals("210000000011", ((TextView) main.findViewById(R.id.articuloYClienteClienteRut)).getText().toString());
        assertEquals(List.of("1001 x 1.0 @ 67.1"), renglones());

        // search: what ClienteDetalle returns for a chosen customer (list 1)
        main.findViewById(R.id.articuloYClienteClienteConsultar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HashMap<String, Object> elegido = new HashMap<>();
        elegido.put("codigo", "1002-1");
        // The detail screen is started directly with the extra the search returns, skipping the
        // search list.
        abrirPopSinEsperar(ClienteDetalle.class, new Intent().putExtra("unClienteSeleccionado", elegido));
        assertEquals("Kiosco Central", cliente.getText().toString());
        assertEquals(List.of("1001 x 1.0 @ 75.64"), renglones());

        // scan of a customer card (list 2): "1001/1"
        main.findViewById(R.id.btnEscanearCliente).performClick();
        EscanearClientePop escaner = abrirPop(EscanearClientePop.class);
        // Each key is sent as a key-down only, and Enter ends the scanned code.
        for (int tecla : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_SLASH, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_ENTER}) {
            escaner.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, tecla));
        }
        devolver(escaner);
        // The card gives the same customer the autocomplete gave, so the price goes back to 67.1.
        assertEquals("Almacén La Esquina", cliente.getText().toString());
        assertEquals(List.of("1001 x 1.0 @ 67.1"), renglones());

        // occasional customer: the wildcard customer (list 1) with the data typed
        main.findViewById(R.id.articuloYClienteClienteEventual).performClick();
        CrearClientePop eventual = abrirPop(CrearClientePop.class);
        ((EditText) eventual.findViewById(R.id.txtRazon)).setText("Juan Pérez");
        ((EditText) eventual.findViewById(R.id.txtNombre)).setText("Juan Pérez");
        ((EditText) eventual.findViewById(R.id.txtRut)).setText("12345672");
        eventual.findViewById(R.id.guardarCliente).performClick();
        devolver(eventual);
        // The typed RUT and name stay on the current customer, while the price goes back to the
        // list-1 value.
        assertEquals("12345672", inicial.miCliente.ruc);
        assertEquals("Juan Pérez", inicial.miCliente.nombre);
        assertEquals(List.of("1001 x 1.0 @ 75.64"), renglones());
    }
}
