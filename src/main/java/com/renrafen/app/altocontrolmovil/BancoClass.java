package com.renrafen.app.altocontrolmovil;

import android.database.Cursor;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.ArrayList;

/**
 * The banks of the load (table bancos), for the cheques taken as payment.
 */
public class BancoClass {

    /** Every bank as "codigo - descripcion", by code. */
    public ArrayList<String> regresaListaBancos() {
        ArrayList<String> bancos = new ArrayList<>();
        Cursor c = getDB.getInstance().getAndroidApp().rawQuery("SELECT codigo, descripcion FROM bancos ORDER BY codigo", null);
        while (c.moveToNext()) {
            String codigo = c.isNull(0) ? "" : c.getString(0).trim();
            String descripcion = c.isNull(1) ? "" : c.getString(1).trim();
            bancos.add(codigo + " - " + descripcion);
        }
        c.close();
        return bancos;
    }
}
