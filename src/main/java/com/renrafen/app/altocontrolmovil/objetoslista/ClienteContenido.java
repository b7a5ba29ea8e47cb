/*
 * Keeps one static customer list that cargarClientes empties and refills from the clientes table,
 * sorted by name without regard to case, so readers see the latest load.
 */
package com.renrafen.app.altocontrolmovil.objetoslista;

import android.database.Cursor;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.ArrayList;
import java.util.List;

/**
 * The customer list shared by the explorer and the look-ups, filled from the local database.
 */
public class ClienteContenido {

    /**
     * Shared by every reader; only cargarClientes clears and refills it.
     */
    public static final List<ClienteItem> ITEMS = new ArrayList<ClienteItem>();

    public static class ClienteItem {
        public final String nombre;
        public final String codigo;
        public final String direccion;
        public final String rut;
        public final String razon;
        /** 0: a company (RUT); otherwise a final consumer (C.I.). */
        public final int tipoContribuyente;

        public ClienteItem(String nombre, String codigo, String direccion, String rut, String razon, int tipoContribuyente) {
            this.nombre = nombre;
            this.codigo = codigo;
            this.direccion = direccion;
            this.rut = rut;
            this.razon = razon;
            this.tipoContribuyente = tipoContribuyente;
        }

        public String regresaNombre() {
            return nombre;
        }

        public String regresaCodigo() {
            return codigo;
        }

        public String regresaRazon() {
            return razon;
        }

        public String regresaRut() {
            return rut;
        }
    }

    public static void cargarClientes() {
        ITEMS.clear();
        // The column order differs from the constructor's: index 1 (nombre) is passed first and
        // index 0 (codigo) second, and the ruc column fills rut.
        Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery("SELECT codigo, nombre, direccion, ruc, razon, tipocontribuyentecfe FROM clientes ORDER BY nombre COLLATE NOCASE", null);
        while (cursor.moveToNext()) {
            // Each text column is trimmed and NULL becomes "", so no text field is null; the sixth
            // column is read directly as an int.
            ITEMS.add(new ClienteItem(texto(cursor, 1), texto(cursor, 0), texto(cursor, 2), texto(cursor, 3), texto(cursor, 4), cursor.getInt(5)));
        }
        cursor.close();
    }

    private static String texto(Cursor cursor, int columna) {
        // For example, a stored "  C001 " is returned as "C001".
        return cursor.isNull(columna) ? "" : cursor.getString(columna).trim();
    }
}
