/*
 * Holds article data in static collections shared across the app. CargarArticulos refills ITEMS
 * and ITEM_MAP from the articulos table sorted by description, and cargarFavoritos refills
 * listaFavoritos from the favorites joined to their articles. Both methods clear their collections
 * first, so calling them again replaces the contents rather than appending.
 */
package com.renrafen.app.altocontrolmovil.Articulos;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.renrafen.app.altocontrolmovil.Imagenes.ImagenArticulo.ImagenArticulo;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArticuloContenido {

    public static final List<ArticuloItem> ITEMS = new ArrayList<ArticuloItem>();
    public static final List<ItemArticuloFavorito> listaFavoritos = new ArrayList<>();

    /**
     * Keyed by descripcion, so when two articles share a description the later row replaces the
     * earlier one here while ITEMS keeps both.
     */
    public static final Map<String, ArticuloItem> ITEM_MAP = new HashMap<String, ArticuloItem>();

    private static String[] codigo;
    static String[] descripcion;
    static String[] saldo;

    private static void addItem(ArticuloItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.descripcion, item);
    }

    private static ArticuloItem crearArticuloItem(int position) {
        return new ArticuloItem(String.valueOf(position), "Item " + position, "Saldo");
    }

    public static class ArticuloItem {

        public final String descripcion;
        public final String codigo;
        public final String saldo;


        public ArticuloItem(String codigo, String descripcion, String saldo) {
            this.descripcion = descripcion;
            this.codigo = codigo;
            this.saldo = saldo;
        }

        public String regresaDescripcion() {
            return descripcion;
        }

        public String regresaCodigo() {
            return codigo;
        }

    }

    public static void CargarArticulos() {
        // Both ITEMS and ITEM_MAP are cleared before reloading.
        ITEMS.clear();
        ITEM_MAP.clear();
        String sql ="";

            // COLLATE NOCASE sorts without regard to case, so "apple" comes before "Banana".
            sql = "SELECT codigo, descripcion, saldo FROM articulos ORDER BY descripcion COLLATE NOCASE";

        Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery(sql, null);
        while (cursor.moveToNext()) {
            // Columns are looked up by name, so reordering the SELECT list does not change what is
            // read.
            String codigo = cursor.getString(cursor.getColumnIndex("codigo"));
            String descripcion = cursor.getString(cursor.getColumnIndex("descripcion"));
            String saldo = cursor.getString(cursor.getColumnIndex("saldo"));
            ArticuloItem articulo = new ArticuloContenido.ArticuloItem(codigo,descripcion, saldo);
            addItem(articulo);
        }
        cursor.close();
    }

    public static void cargarFavoritos() {
        Cursor cursor = null;
        listaFavoritos.clear();
        // Any exception ends the loop silently, leaving listaFavoritos with only the rows read
        // before it; the finally block still closes the cursor.
        try {

            // Only favorites whose article exists and has HabilitadoVenta = 1 come back; the inner
            // join drops favorites with no matching article.
            String comandoPro = "SELECT af.codigo, ar.descripcion, ar.saldo FROM ArticulosFavoritos af JOIN articulos ar ON af.codigo = ar.codigo WHERE ar.HabilitadoVenta = 1";
            cursor = getDB.getInstance().getAndroidApp().rawQuery(comandoPro, null);
            while (cursor.moveToNext()) {
                String codigo = cursor.getString(cursor.getColumnIndex("codigo"));
                String nombre = cursor.getString(cursor.getColumnIndex("descripcion"));
                // The image is fetched and converted once per row, and ItemArticuloFavorito keeps
                // whatever ObtenerBitmap returns; AdaptadorFavoritos shows its placeholder when
                // that is null.
                Bitmap imagen = ImagenArticulo.ObtenerBitmap(ImagenArticulo.ObtenerImagen(codigo, 1, getDB.getInstance().getAndroidApp()),true,150,150);
                ItemArticuloFavorito itemFavorito = new ItemArticuloFavorito(imagen, nombre, codigo);
                listaFavoritos.add(itemFavorito);
            }

        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
    }
}
