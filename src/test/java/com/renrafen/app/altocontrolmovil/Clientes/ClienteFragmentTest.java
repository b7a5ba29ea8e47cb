/*
 * Robolectric tests of the customer explorer opened from the main window's drawer and of the
 * CrearClientePop form. The form is reached in two ways: the toolbar's create action starts it for
 * result, and the long-press menu starts it for editing. The tests search the list, create a
 * customer and check the stored row, edit one customer's address, and walk through the form's
 * required-field checks in order. The main window's controller is kept so a test can pause and
 * resume the window to reload the list.
 */
package com.renrafen.app.altocontrolmovil.Clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.app.altocontrolmovil.MainActivityMostrador;
import com.renrafen.app.altocontrolmovil.PruebaConApp;
import com.renrafen.app.altocontrolmovil.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClienteFragmentTest extends PruebaConApp {

    /**
     * Kept so a test can pause and resume the main window, which makes the explorer reload its
     * list.
     */
    private ActivityController<MainActivityMostrador> ventana;
    private MainActivityMostrador main;

    /** A spinner tells its choice once laid out, with the chosen row's view, as on a device. */
    @Before
    public void seleccionDeSpinnerReal() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void seleccionDeSpinnerDeRobolectric() {
        // Cleared after each test because system properties outlive the test that set them.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** The main window with "Explorador de clientes" chosen in the drawer: the explorer's list. */
    private RecyclerView abrirExplorador() {
        ventana = abrirPrincipal("1234");
        main = ventana.get();
        ListView cajon = main.findViewById(R.id.left_drawer);
        // Drawer position 1 opens the customer explorer.
        cajon.performItemClick(null, 1, 1);
        // Runs the posted fragment transaction so the explorer can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        ClienteFragment explorador = (ClienteFragment) main.getSupportFragmentManager().findFragmentByTag("ExploradorClientes");
        return explorador.getView().findViewById(R.id.list);
    }

    /** The customer form as the explorer's menu "Crear" starts it. */
    private CrearClientePop abrirCreacion() {
        Toolbar barra = main.findViewById(R.id.mibarrita);
        // The create action starts CrearClientePop for result. Its intent is taken from the shadow
        // and used to build the form by hand.
        barra.getMenu().performIdentifierAction(R.id.crearCliente, 0);
        Intent pedido = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(CrearClientePop.class, pedido).setup().get();
    }

    private static void escribir(Activity pantalla, int id, String texto) {
        EditText campo = pantalla.findViewById(id);
        // Unlike the article test's helper, this one sets no focus and only sets the text.
        campo.setText(texto);
    }


    @Test
    public void elExploradorListaYBuscaClientes() {
        RecyclerView lista = abrirExplorador();
        // Three customers are listed before any search.
        assertEquals(3, lista.getAdapter().getItemCount());

        Toolbar barra = main.findViewById(R.id.mibarrita);
        SearchView buscador = (SearchView) barra.getMenu().findItem(R.id.busquedaCliente).getActionView();
        buscador.setQuery("esquina", false);
        // Idles so the filtered result reaches the adapter before it is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, lista.getAdapter().getItemCount());
    }

    @Test
    public void seCreaUnClienteConSuListaYTipo() {
        RecyclerView lista = abrirExplorador();
        CrearClientePop alta = abrirCreacion();
        escribir(alta, R.id.txtNombre, "Panadería Sol");
        escribir(alta, R.id.txtRazon, "Sol SRL");
        escribir(alta, R.id.txtDireccion, "Colonia 55");
        escribir(alta, R.id.txtRut, "210000000029");
        ((Spinner) alta.findViewById(R.id.spinnerLista)).setSelection(1);
        ((Spinner) alta.findViewById(R.id.spinnerTipoCliente)).setSelection(1);
        // With real spinner selection on, the choices reach the form only after a layout pass,
        // hence the idle before saving.
        shadowOf(Looper.getMainLooper()).idle();
        alta.findViewById(R.id.guardarCliente).performClick();

        assertTrue(alta.isFinishing());
        // Expected row: the next code 1003-1, spinner positions 1 and 1 stored as lista 2 and
        // tipocliente 2, tipocontribuyentecfe 0 and nuevo 1.
        assertEquals("1003-1|Panadería Sol|Sol SRL|210000000029|Colonia 55|2|2|0|1",
                sqlTexto("SELECT codigo, nombre, razon, ruc, direccion, lista, tipocliente, tipocontribuyentecfe, nuevo FROM clientes WHERE razon = ?", "Sol SRL"));
        // Pausing and resuming the window reloads the explorer, and the list grows from three to
        // four.
        ventana.pause().resume();
        assertEquals(4, lista.getAdapter().getItemCount());
    }

    @Test
    public void seEditaUnClienteConPulsacionLarga() {
        RecyclerView lista = abrirExplorador();
        // A long press on the first row shows a menu, and its first item opens the customer for
        // editing.
        lista.getChildAt(0).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0);
        // Editing starts the form with startActivity, not for result.
        Intent pedido = shadowOf(main).getNextStartedActivity();
        CrearClientePop edicion = Robolectric.buildActivity(CrearClientePop.class, pedido).setup().get();
        EditText direccion = edicion.findViewById(R.id.txtDireccion);
        // The form comes filled from the stored customer.
        assertEquals("Rivera 1234", direccion.getText().toString());
        direccion.setText("Rivera 1300");
        edicion.findViewById(R.id.guardarCliente).performClick();

        // After the edit the code and list stay the same, and the customer is marked nuevo = 1.
        assertEquals("1001-1|Rivera 1300|2|1", sqlTexto("SELECT codigo, direccion, lista, nuevo FROM clientes WHERE nombre = ?", "Almacén La Esquina"));
    }

    @Test
    public void unCampoObligatorioVacioSeRechaza() {
        abrirExplorador();
        CrearClientePop alta = abrirCreacion();
        alta.findViewById(R.id.guardarCliente).performClick();
        // Each press reports only the first missing field, in a fixed order: razón, tax number,
        // name, then address.
        assertEquals("Debe ingresar una razón", ShadowToast.getTextOfLatestToast());
        escribir(alta, R.id.txtRazon, "Sol SRL");
        alta.findViewById(R.id.guardarCliente).performClick();
        assertEquals("Debe ingresar un rut", ShadowToast.getTextOfLatestToast());
        ((RadioButton) alta.findViewById(R.id.rbFinal)).setChecked(true);
        alta.findViewById(R.id.guardarCliente).performClick();
        // Checking rbFinal changes the required document from a rut to a cédula, and "12345678" is
        // then accepted.
        assertEquals("Debe ingresar una cedula", ShadowToast.getTextOfLatestToast());
        escribir(alta, R.id.txtRut, "12345678");
        alta.findViewById(R.id.guardarCliente).performClick();
        assertEquals("Debe ingresar un nombre", ShadowToast.getTextOfLatestToast());
        escribir(alta, R.id.txtNombre, "Sol");
        alta.findViewById(R.id.guardarCliente).performClick();
        assertEquals("Debe ingresar una dirección", ShadowToast.getTextOfLatestToast());

        // While any field is missing the form stays open and nothing is stored. sqlTexto gives ""
        // when no row matches.
        assertFalse(alta.isFinishing());
        assertEquals("", sqlTexto("SELECT codigo FROM clientes WHERE razon = ?", "Sol SRL"));
    }
}
