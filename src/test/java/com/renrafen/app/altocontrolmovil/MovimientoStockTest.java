/*
 * Opens the stock movement screen straight from an intent, with an adjustment document brought by
 * the load and an article that needs lots. It sends a barcode through key events as a scanner that
 * acts as a keyboard would, and checks that a line for article 1001 with quantity 1 results.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.renrafen.app.altocontrolmovil.stubs.ServidorBackOffice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The stock movement screen (no menu opens it in this flavour), read with the barcode scanner. */
@RunWith(RobolectricTestRunner.class)
public class MovimientoStockTest extends PruebaConApp {

    @Test
    public void unArticuloConLotesSeLeePorSuCodigoDeBarras() {
        // Registered before login so that the load brings this adjustment document: correlative 6,
        // tipo 2, with stock 1 and caja 0.
        backOffice.documentos.add(new ServidorBackOffice.Fila().con("codigo", "AJS").con("descripcion", "Ajuste de stock").con("correlativo", "6").con("tipo", 2)
                .con("stock", 1).con("caja", 0).con("esmanual", "0"));
        MainActivityMostrador principal = abrirPrincipal("1234").get();
        // After the load, article 1001 is made to require a lot and gets one lot, L1, and one
        // pallet, P1, holding 10 units in depot 1, so the scanned article is one with lots.
        sql("UPDATE articulos SET exigelote = '1' WHERE codigo = '1001'");
        sql("INSERT INTO lotes (codigo, articulo, vencimiento) VALUES ('L1', '1001', '31/12/2027')");
        sql("INSERT INTO lotespallet (codigo, lote, articulo, saldo, deposito, cantidadavender) VALUES ('P1', 'L1', '1001', 10, 1, 0)");
        MovimientoStock pantalla = Robolectric.buildActivity(MovimientoStock.class,
                new Intent(principal, MovimientoStock.class).putExtra("idmodifica", "").putExtra("esDobleStock", 0)).setup().get();
        KeyCharacterMap teclado = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        // Each character becomes the virtual keyboard's events, and only the key-down events are
        // passed to the screen's onKeyDown.
        for (KeyEvent tecla : teclado.getEvents("7730000000011".toCharArray())) {
            if (tecla.getAction() == KeyEvent.ACTION_DOWN) pantalla.onKeyDown(tecla.getKeyCode(), tecla);
        }
        // Enter ends the code, and idling lets the work it posts finish before the line is read.
        pantalla.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
        // The barcode resolves to article 1001, whose line holds one unit.
        assertEquals(1.0, pantalla.MiDocumento.RecuperarRenglon("1001", pantalla).Cantidad, 0);
    }
}
