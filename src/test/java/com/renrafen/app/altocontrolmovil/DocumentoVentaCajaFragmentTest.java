/*
 * Robolectric tests of the counter-sale screen's ways of adding articles, and of an article that
 * has no price. The first test adds lines through a keypad quantity plus a barcode, two
 * scale-label masks, a text search with the add button, the favourites tab and the line grid. It
 * then checks every line, the total, and the refusal of an unknown code. The second test sets a
 * price through IngresaPrecioPop, once with plain accept and once with accept-and-emit, which also
 * opens the "ModoPago" fragment.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.renrafen.app.altocontrolmovil.PopUps.IngresaPrecioPop;
import com.renrafen.app.altocontrolmovil.stubs.ServidorBackOffice.Fila;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DocumentoVentaCajaFragmentTest extends PruebaVentaCaja {

    @Test
    public void articulosPorCodigoMascaraBotonMasFavoritosYLineas() {
        // scale labels: 20 or 21, article, quantity in thousandths or price (tax included) in cents, check digit
        backOffice.tablasAdicionales.put("mascaras", new ArrayList<>(List.of(
                new Fila().con("documento", "CON").con("tipo", "Venta").con("mascara", "20AAAACCCCCX").con("decimalescantidad", 3).con("decimalesprecio", 0),
                new Fila().con("documento", "CON").con("tipo", "Venta").con("mascara", "21AAAAPPPPPX").con("decimalescantidad", 0).con("decimalesprecio", 2))));
        // Yerba sells at 180.0 on list 1; with 22 % tax that is the 219.6 of its line.
        backOffice.AgregarArticulo("1003", "Yerba 1 kg", "7730000000059", "1", 1, 180.0, 170.0, 10, 10);
        abrirVenta("1234");

        // quantity 3 on the keypad of the quantity field, then a scanned barcode
        tocar(main.findViewById(R.id.documentoVentaCajaCantidad));
        teclado("3");
        // The quantity typed just before applies to this read, giving 1001 x 3.0.
        leer("7730000000011");
        // Mask 20AAAACCCCCX: prefix 20, article 1002, quantity 01250 with 3 decimals, so 1.250,
        // and check digit 7, giving "1002 x 1.25 @ 140.3".
        leer("201002012507");
        // Mask 21AAAAPPPPPX: prefix 21, article 1003, price 01500 with 2 decimals, so 15.00, and
        // check digit 3, giving "1003 x 1.0 @ 15.0".
        leer("211003015003");
        completar(main.findViewById(R.id.autoCompleteTextView1), "yerba");
        tocar(main.findViewById(R.id.documentoVentaCajaCantidad));
        teclado("2");
        // The add button adds the article chosen by the "yerba" search, with the quantity 2 typed
        // just before.
        main.findViewById(R.id.documentoVentaCajaAgregar).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pestanas = main.findViewById(R.id.viewpager);
        pestanas.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        pausa();
        RecyclerView favoritos = main.findViewById(R.id.listaArticulosFavoritos);
        // The second favourite, at position 1, is added with quantity 1.
        favoritos.findViewHolderForAdapterPosition(1).itemView.performClick();

        pestanas.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        Spinner lineas = main.findViewById(R.id.spinnerLinea);
        lineas.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grilla = main.findViewById(R.id.listaArticulosLinea);
        assertEquals(2, grilla.getAdapter().getItemCount()); // line 2, drinks
        pausa();
        grilla.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // list 1 prices plus the article's tax (22 %, water 10 %)
        assertEquals(List.of("1001 x 3.0 @ 75.64", "1002 x 1.25 @ 140.3", "1003 x 1.0 @ 15.0", "1003 x 2.0 @ 219.6", "2001 x 1.0 @ 53.35", "2002 x 1.0 @ 115.9"), renglones());
        // 226.92 + 175.375 + 15 + 439.2 + 53.35 + 115.9 = 1025.745, shown to two decimals as
        // 1025.75.
        assertEquals("1025.75", ((TextView) main.findViewById(R.id.documentoVentaCajaTxtTotal)).getText().toString());

        leer("999");
        assertEquals("El código 999 no corresponde a ningún artículo ni máscara", ShadowToast.getTextOfLatestToast());
        // An unknown code only shows the toast; the six lines stay as they were.
        assertEquals(6, inicial.miDocumento.Renglones.size());
    }

    @Test
    public void articuloSinPrecioPideUnoYPuedeSeguirAlPago() {
        // A price of 0.0 on list 1 is what makes reading this article ask for a price.
        backOffice.AgregarArticulo("3001", "Pan casero", "7730000000066", "1", 3, 0.0, 0.0, 5, 5);
        // emitoDirecto is committed before the sale opens, so the screen sees it when the price
        // popup is shown.
        RuntimeEnvironment.getApplication().getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE).edit().putBoolean("emitoDirecto", true).commit();
        abrirVenta("1234");

        leer("7730000000066");
        IngresaPrecioPop pop = abrirPop(IngresaPrecioPop.class);
        teclado("80");
        pop.findViewById(R.id.botonAceptar).performClick();
        devolver(pop);
        assertEquals(List.of("3001 x 1.0 @ 80.0"), renglones());
        // Plain accept only adds the line and does not move on to payment.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ModoPago"));

        leer("7730000000066");
        pop = abrirPop(IngresaPrecioPop.class);
        assertEquals(View.VISIBLE, pop.findViewById(R.id.botonAceptarEmitir).getVisibility());
        teclado("25");
        // Accept-and-emit adds the 25.0 line and then heads for payment.
        pop.findViewById(R.id.botonAceptarEmitir).performClick();
        devolver(pop);
        // no printer here: "connect it?", no
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("3001 x 1.0 @ 80.0", "3001 x 1.0 @ 25.0"), renglones());
        // After the printer question is answered with no, the payment fragment "ModoPago" is
        // shown.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("ModoPago"));
    }
}
