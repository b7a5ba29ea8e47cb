package com.renrafen.app.altocontrolmovil;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.HashMap;

/**
 * The general parameters of the load (table parametrosgenerales), read once and kept in memory.
 */
public class ParametrosGenerales {
    public SQLiteDatabase BasedeDatos;
    private final HashMap<String, ParametroItem> parametros = new HashMap<String, ParametroItem>();

    public static class ParametroItem {
        public String Parametro;
        public String Valor;
    }

    public void InicializarParametros() {
        parametros.clear();
        Cursor c = BasedeDatos.rawQuery("SELECT parametro, valor FROM parametrosgenerales", null);
        while (c.moveToNext()) {
            ParametroItem item = new ParametroItem();
            item.Parametro = c.getString(0);
            item.Valor = c.getString(1);
            parametros.put(item.Parametro, item);
        }
        c.close();
    }

    /**
     * Null when the load has no such parameter.
     */
    public ParametroItem ObtengoParametro(String parametro) {
        return parametros.get(parametro);
    }

    public void ModificarParametroItem(ParametroItem item) {
        ContentValues valores = new ContentValues();
        valores.put("parametro", item.Parametro);
        valores.put("valor", item.Valor);
        // A received load replaces the database and closes the connection read at start.
        if (!BasedeDatos.isOpen()) BasedeDatos = getDB.getInstance().getAndroidApp();
        BasedeDatos.insertWithOnConflict("parametrosgenerales", null, valores, SQLiteDatabase.CONFLICT_REPLACE);
        parametros.put(item.Parametro, item);
    }
}
