package com.renrafen.app.altocontrolmovil;

import android.database.Cursor;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.ArrayList;

/**
 * The price lists of the load (table listas), shown as "code-description".
 */
public class ListaDePreciosClass {

    public String[] listaDePrecios() {
        return CodigoDescripcion.lista("SELECT codigo, descripcion FROM listas ORDER BY codigo");
    }

    public boolean listaDePrecioCargada(int lista) {
        return obtenerDescripcion(lista) != null;
    }

    /**
     * The list as "code-description", or null when the load does not hold it.
     */
    public String obtenerDescripcion(int lista) {
        return CodigoDescripcion.uno("SELECT codigo, descripcion FROM listas WHERE codigo = ?", lista);
    }

    /**
     * Reads rows of (code, description) as "code-description".
     */
    static class CodigoDescripcion {
        static String[] lista(String sql) {
            ArrayList<String> items = new ArrayList<String>();
            Cursor c = getDB.getInstance().getAndroidApp().rawQuery(sql, null);
            while (c.moveToNext()) items.add(c.getString(0).trim() + "-" + c.getString(1).trim());
            c.close();
            return items.toArray(new String[0]);
        }

        static String uno(String sql, int codigo) {
            Cursor c = getDB.getInstance().getAndroidApp().rawQuery(sql, new String[]{String.valueOf(codigo)});
            String item = c.moveToFirst() ? c.getString(0).trim() + "-" + c.getString(1).trim() : null;
            c.close();
            return item;
        }
    }
}
