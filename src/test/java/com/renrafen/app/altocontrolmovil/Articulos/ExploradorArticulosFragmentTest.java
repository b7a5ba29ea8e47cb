/*
 * Robolectric tests of the article explorer opened from the main window's drawer. One test checks
 * that the toolbar search narrows the list. The other creates an article through the
 * ArticuloAgregar form and checks the rows it writes. The explorer starts that form for result;
 * the test builds it from the captured intent, fills it in and picks its image from a fake gallery
 * provider registered under the "media" authority. The form's result is then delivered back to the
 * main window so the explorer reloads, and the list is counted again.
 */
package com.renrafen.app.altocontrolmovil.Articulos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ExploradorArticulosFragmentTest extends PruebaConApp {

    /**
     * Set by abrirExplorador and read afterwards, so each test calls abrirExplorador first.
     */
    private MainActivityMostrador main;

    /** A spinner tells its choice once laid out, with the chosen row's view, as on a device. */
    @Before
    public void seleccionDeSpinnerReal() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void seleccionDeSpinnerDeRobolectric() {
        // System properties are process-wide, so this is cleared after every test to give other
        // test classes Robolectric's default spinner behaviour again.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** The gallery's pictures: the path of the one picked, in MediaStore's DATA column. */
    public static class Galeria extends ContentProvider {
        /**
         * Static so the test can set it without a reference to the instance Robolectric creates.
         * It must be set before the pick result is delivered.
         */
        static String ruta;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, projection, selection and sort, and always answers with one row holding
         * ruta. Any picked content URI therefore resolves to the file the test wrote.
         */
        @Override public Cursor query(Uri uri, String[] columnas, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{ruta});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The main window with "Explorador de articulos" chosen in the drawer: the explorer's list. */
    private RecyclerView abrirExplorador() {
        main = abrirPrincipal("1234").get();
        ListView cajon = main.findViewById(R.id.left_drawer);
        cajon.performItemClick(null, 2, 2);
        // Runs the fragment transaction that the drawer click posts, so the fragment can be found
        // by its tag on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag("ExploradorArticulos").getView().findViewById(R.id.articuloExploradorList);
    }

    /** Touches the field (Robolectric's activity keeps its focus apart) and types in it. */
    private static void escribir(Activity pantalla, int id, String texto) {
        EditText campo = pantalla.findViewById(id);
        campo.requestFocus();
        shadowOf(pantalla).setCurrentFocus(campo);
        campo.setText(texto);
    }


    @Test
    public void elExploradorListaYBuscaArticulos() {
        RecyclerView lista = abrirExplorador();
        // The seeded catalogue holds four articles.
        assertEquals(4, lista.getAdapter().getItemCount());

        Toolbar barra = main.findViewById(R.id.mibarrita);
        SearchView buscador = (SearchView) barra.getMenu().findItem(R.id.busquedaArticulo).getActionView();
        // With submit false only the query text changes, so the count below comes from filtering
        // as text is typed, not from a submitted search.
        buscador.setQuery("AGUA", false);
        assertEquals(1, lista.getAdapter().getItemCount());
        // A new query replaces the old one instead of narrowing it further: "100" matches two of
        // the four articles.
        buscador.setQuery("100", false);
        assertEquals(2, lista.getAdapter().getItemCount());
    }

    @Test
    public void seCreaUnArticuloConSuListaLineaImpuestoBarrasPrecioEImagen() throws Exception {
        RecyclerView lista = abrirExplorador();
        Toolbar barra = main.findViewById(R.id.mibarrita);
        barra.getMenu().performIdentifierAction(R.id.crearArticulo, 0);
        // The captured intent is used twice: to build the form here, and at the end to deliver the
        // form's result back to the main window.
        ShadowActivity.IntentForResult pedido = shadowOf(main).getNextStartedActivityForResult();
        ArticuloAgregar alta = Robolectric.buildActivity(ArticuloAgregar.class, pedido.intent).setup().get();
        escribir(alta, R.id.eTxtCodigo, "3001");
        escribir(alta, R.id.eTxtDescripcion, "Yerba 1 kg");
        escribir(alta, R.id.eTxtCodigoBarra, "7730000000059");
        escribir(alta, R.id.eTxtPrecio, "210.5");
        ((Spinner) alta.findViewById(R.id.sLista)).setSelection(2);
        ((Spinner) alta.findViewById(R.id.sLinea)).setSelection(1);
        ((Spinner) alta.findViewById(R.id.sImpuestos)).setSelection(2);

        // A real 4x4 PNG is written so that whatever path the form stores points to a non-empty
        // file.
        File foto = new File(alta.getCacheDir(), "yerba.png");
        try (FileOutputStream salida = new FileOutputStream(foto)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        Galeria.ruta = foto.getPath();
        // Registered under "media", the authority of the URI returned below, so the form's query
        // of that URI reaches Galeria.
        ShadowContentResolver.registerProviderInternal("media", Robolectric.setupContentProvider(Galeria.class));
        alta.findViewById(R.id.iBtnImagen).performClick();
        Intent galeria = shadowOf(alta).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, galeria.getAction());
        // Hands the form a successful pick. Galeria never reads the number at the end of the URI.
        shadowOf(alta).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/internal/images/media/7")));

        alta.findViewById(R.id.btnGuardar).performClick();
        assertTrue(alta.isFinishing());
        // Spinner positions 2, 1 and 2 chosen above are stored as lista 2, linea 1 and impuesto 2,
        // and the article is marked nuevo = 1.
        assertEquals("3001|Yerba 1 kg|1|2|7730000000059|1", sqlTexto("SELECT codigo, descripcion, linea, impuesto, codigobarra, nuevo FROM articulos WHERE codigo = ?", "3001"));
        assertEquals("2|210.5", sqlTexto("SELECT lista, precio FROM precios WHERE articulo = ?", "3001"));
        String ruta = sqlTexto("SELECT RutaMovil FROM ArticuloImagenes WHERE CodigoArticulo = ?", "3001");
        // File.length() is 0 for a missing file, so this requires RutaMovil to name an existing
        // file with content.
        assertTrue(new File(ruta).length() > 0);

        // Delivering the form's result to the main window makes the explorer reload, and the count
        // goes from four to five.
        shadowOf(main).receiveResult(pedido.intent, Activity.RESULT_OK, null);
        assertEquals(5, lista.getAdapter().getItemCount());
    }
}
