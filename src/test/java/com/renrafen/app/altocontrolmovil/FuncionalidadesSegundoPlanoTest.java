/*
 * Checks the sale screen's stock query against the stub back office. The static helper is shared
 * with the gateway variant. It turns the query toggle on, submits a barcode with Enter, waits for
 * the dialog's progress bar to go away and reads the balances straight from the adapter's
 * listaDepositos.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** "Consultar stock" in the sale: the balances of an article in every warehouse. */
@RunWith(RobolectricTestRunner.class)
public class FuncionalidadesSegundoPlanoTest extends PruebaConApp {

    /** Turns "Consultar stock" on, reads the article's barcode with Enter and waits for the balances: deposit=balance. */
    static List<String> consultarStock(MainActivityMostrador principal, String articulo) {
        ((ToggleButton) principal.findViewById(R.id.articuloYClienteConsultarStock)).setChecked(true);
        EditText codigo = principal.findViewById(R.id.autoCompleteTextView1);
        codigo.setText(articulo);
        // Only the key-down of Enter is sent. With the toggle on, this brings up the stock dialog
        // that is read below.
        codigo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's view is kept so the wait can poll its progress bar while the balances load.
        View vista = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // pbLoading turning GONE marks the end of the load.
        esperar(() -> vista.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        RecyclerView lista = vista.findViewById(R.id.rvListaDepositos);
        List<String> saldos = new ArrayList<String>();
        // Reading the adapter's data needs no layout pass. Each entry becomes deposito=saldo, and
        // saldo is read as a Double, so 40 shows as 40.0.
        for (ContentValues deposito : ((ConsultaStockDetalleCustomAdapter) lista.getAdapter()).listaDepositos) {
            saldos.add(deposito.getAsString("deposito") + "=" + deposito.getAsDouble("saldo"));
        }
        return saldos;
    }

    @Test
    public void elStockDeUnArticuloPorDepositoLlegaDelBackOffice() {
        backOffice.parametrosGenerales.put("CFEActivo", "1");
        MainActivityMostrador principal = abrirPrincipal("1234").get();
        // Warehouse 1 holds 40 units of the article and warehouse 2 holds 300.
        assertEquals(List.of("1=40.0", "2=300.0"), consultarStock(principal, "7730000000011"));
    }
}
