package com.renrafen.app.altocontrolmovil.Tarjetas;

import android.database.Cursor;

import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.ArrayList;

/**
 * The cards of the load (table tarjetas: codigo, descripcion, tipo 1 credit / 2 debit), for the
 * cards and meal tickets typed in by hand.
 */
public class TarjetasClass {

    public enum tipoTarjeta {todas, debido}

    static final int CREDITO = 1;
    static final int DEBITO = 2;

    /** The cards of the kind asked as "codigo - descripcion", by code. */
    public ArrayList<String> regresaListaTarjetas(tipoTarjeta tipo) {
        ArrayList<String> tarjetas = new ArrayList<>();
        String sql = "SELECT codigo, descripcion FROM tarjetas";
        String[] argumentos = null;
        if (tipo == tipoTarjeta.debido) {
            sql += " WHERE tipo = ?";
            argumentos = new String[]{Integer.toString(DEBITO)};
        }
        sql += " ORDER BY CAST(codigo AS INTEGER)";
        Cursor c = getDB.getInstance().getAndroidApp().rawQuery(sql, argumentos);
        while (c.moveToNext()) {
            String codigo = c.isNull(0) ? "" : c.getString(0).trim();
            String descripcion = c.isNull(1) ? "" : c.getString(1).trim();
            tarjetas.add(codigo + " - " + descripcion);
        }
        c.close();
        return tarjetas;
    }

    /** The card's name, "" when the load does not have it. */
    public String regresaNombre(int codigo) {
        Cursor c = getDB.getInstance().getAndroidApp().rawQuery("SELECT descripcion FROM tarjetas WHERE CAST(codigo AS INTEGER) = ?",
                new String[]{Integer.toString(codigo)});
        String nombre = "";
        if (c.moveToFirst() && !c.isNull(0)) nombre = c.getString(0).trim();
        c.close();
        return nombre;
    }

    /** "Crédito" or "Débito", "" for a card the load does not have. */
    public String regresaTipoTarjeta(int codigo) {
        switch (tipo(codigo)) {
            case CREDITO:
                return "Crédito";
            case DEBITO:
                return "Débito";
            default:
                return "";
        }
    }

    /** The picture of the card's kind. */
    public int regresaImagen(int codigo) {
        return tipo(codigo) == CREDITO ? R.drawable.credit_card : R.drawable.iconotarjeta_generica;
    }

    private int tipo(int codigo) {
        Cursor c = getDB.getInstance().getAndroidApp().rawQuery("SELECT tipo FROM tarjetas WHERE CAST(codigo AS INTEGER) = ?",
                new String[]{Integer.toString(codigo)});
        int tipo = 0;
        if (c.moveToFirst()) tipo = c.getInt(0);
        c.close();
        return tipo;
    }
}
