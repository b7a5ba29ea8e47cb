package com.renrafen.app.altocontrolmovil;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The department of a customer's address (table departamentos), by country and code.
 */
public class DepartamentoClass {
    public SQLiteDatabase BasedeDatos;
    public String DescripcionDepartamento = "";

    /**
     * The neighbourhood is not kept per department: only country and department are read.
     */
    public void load(String pais, int departamento, int barrio) {
        Cursor c = BasedeDatos.rawQuery("SELECT descripcion FROM departamentos WHERE pais = ? AND codigo = ?", new String[]{pais, String.valueOf(departamento)});
        DescripcionDepartamento = c.moveToFirst() && !c.isNull(0) ? c.getString(0).trim() : "";
        c.close();
    }
}
