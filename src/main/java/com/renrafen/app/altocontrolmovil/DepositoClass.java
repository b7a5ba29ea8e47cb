/*
 * Lists the stock deposits of the load, read from the singleton's database in code order with code
 * and description trimmed, and turns them into display texts. ListarDepositosString keeps the
 * list's order, so a position chosen among the texts is the position of the same deposit in the
 * list it came from.
 */
package com.renrafen.app.altocontrolmovil;

import android.database.Cursor;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.ArrayList;

/**
 * A stock deposit of the load (table depositos).
 */
public class DepositoClass {
    private final String codigo;
    private final String descripcion;

    private DepositoClass(String codigo, String descripcion) {
        this.codigo = codigo;
        this.descripcion = descripcion;
    }

    public String get_codigo() {
        return codigo;
    }

    public static ArrayList<DepositoClass> ListarDepositos() {
        ArrayList<DepositoClass> depositos = new ArrayList<DepositoClass>();
        Cursor c = getDB.getInstance().getAndroidApp().rawQuery("SELECT codigo, descripcion FROM depositos ORDER BY codigo", null);
        while (c.moveToNext()) depositos.add(new DepositoClass(c.getString(0).trim(), c.getString(1).trim()));
        c.close();
        return depositos;
    }

    /**
     * Each deposit as "code-description", in the same order.
     */
    public static ArrayList<String> ListarDepositosString(ArrayList<DepositoClass> depositos) {
        ArrayList<String> textos = new ArrayList<String>();
        // For example, code "3" and description "Central" give "3-Central".
        for (DepositoClass deposito : depositos) textos.add(deposito.codigo + "-" + deposito.descripcion);
        return textos;
    }
}
