/*
 * Loads one sale condition's description by code, through the database the caller must set in
 * BasedeDatos first.
 */
package com.renrafen.app.altocontrolmovil;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A customer's sale condition (table condicionesventa).
 */
public class ClienteCondicionClass {
    public SQLiteDatabase BasedeDatos;
    public int codigo;
    public String descripcion = "";

    public void load(int _codigo) {
        codigo = _codigo;
        Cursor c = BasedeDatos.rawQuery("SELECT descripcion FROM condicionesventa WHERE codigo = ?", new String[]{String.valueOf(_codigo)});
        // When the code has no row or its description is NULL, descripcion keeps its earlier
        // value.
        if (c.moveToFirst() && !c.isNull(0)) descripcion = c.getString(0).trim();
        c.close();
    }
}
