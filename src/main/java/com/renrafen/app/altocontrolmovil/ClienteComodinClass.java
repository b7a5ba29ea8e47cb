/*
 * Takes an occasional customer's five values at construction and inserts them as one
 * clientescomodin row through the shared getDB database.
 */
package com.renrafen.app.altocontrolmovil;

import android.content.ContentValues;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

/**
 * The details of an occasional customer of a sale, kept in clientescomodin.
 */
public class ClienteComodinClass {
    private final String nombre;
    private final String razon;
    private final String ruc;
    private final String direccion;
    private final String codigo;

    public ClienteComodinClass(String nombre, String razon, String ruc, String direccion, String codigo) {
        this.nombre = nombre;
        this.razon = razon;
        this.ruc = ruc;
        this.direccion = direccion;
        this.codigo = codigo;
    }

    /**
     * Each call inserts a new row. SQLiteDatabase.insert does not throw on failure; it reports
     * failure only in its return value.
     */
    public void guardoClienteComodin() {
        ContentValues valores = new ContentValues();
        valores.put("codigo", codigo);
        valores.put("nombre", nombre);
        valores.put("razon", razon);
        valores.put("ruc", ruc);
        valores.put("direccion", direccion);
        getDB.getInstance().getAndroidApp().insert("clientescomodin", null, valores);
    }
}
