/*
 * Saves one article with a tax, a barcode, an image and a price on list 1. It then checks that the
 * article is found by barcode with that tax and price and that its image can be read back. It also
 * checks that an unknown barcode or code finds nothing.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.renrafen.app.altocontrolmovil.Imagenes.ImagenArticulo.ImagenArticulo;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArticuloClassTest extends PruebaConBase {

    @Test
    public void unArticuloNuevoSeEncuentraPorCodigoYBarrasConSuPrecioEImpuesto() throws Exception {
        // Tax code 2 at 22%, which the article saved next refers to.
        sql("INSERT INTO impuestos (codigo, descripcion, porcentaje) VALUES (?,?,?)", 2, "IVA", 22.0);
        Bitmap foto = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        new ArticuloClass().guardarBD("A1", "Yerba", 2, 0.0, 0.0, 1, 3, "0", "0", "0", "1", "7730001", "0", "0", 1,
                foto, RuntimeEnvironment.getApplication(), 1, 150.0);

        ArticuloClass articulo = new ArticuloClass();
        assertTrue(articulo.LoadCodigoBarras("7730001", null));
        assertEquals("A1", articulo.codigo);
        assertEquals(22.0, articulo.impuestoporcentaje, 0);
        // List 1 holds the saved price; a list with no price, such as 9, yields 0.
        assertEquals(150.0, articulo.Precio(1), 0);
        assertEquals(0.0, articulo.Precio(9), 0);
        assertNotNull(ImagenArticulo.ObtenerImagen("A1", 1, getDB.getInstance().getAndroidApp()));

        assertFalse(articulo.LoadCodigoBarras("999", null));
        // Loading a missing code leaves codigo null instead of failing.
        articulo.Load("NO-EXISTE");
        assertNull(articulo.codigo);
    }
}
