package com.renrafen.app.altocontrolmovil;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.ArrayList;

/**
 * The currencies of the load (table monedas): the base one (base = 1) and the foreign ones with
 * their rate against it.
 */
public class MonedasClass {

    public SQLiteDatabase BasedeDatos = getDB.getInstance().getAndroidApp();

    /**
     * One currency. Built from its code, or with no code for the base currency.
     */
    public class Moneda {
        public int codigo;
        public String descripcion = "";
        public String simbolo = "";
        public String codigoDgi = "";
        public double cotizacion = 1;

        public Moneda() {
            cargar("SELECT * FROM monedas ORDER BY base DESC, codigo LIMIT 1", null);
        }

        public Moneda(int _codigo) {
            codigo = _codigo;
            cargar("SELECT * FROM monedas WHERE codigo = ?", new String[]{String.valueOf(_codigo)});
        }

        private void cargar(String sql, String[] valores) {
            Cursor c = BasedeDatos.rawQuery(sql, valores);
            if (c.moveToFirst()) {
                codigo = c.getInt(c.getColumnIndex("codigo"));
                descripcion = ClienteClass.texto(c, "descripcion");
                simbolo = ClienteClass.texto(c, "simbolo");
                codigoDgi = ClienteClass.texto(c, "codigodgi");
                cotizacion = c.isNull(c.getColumnIndex("cotizacion")) ? 1 : c.getDouble(c.getColumnIndex("cotizacion"));
            }
            c.close();
        }
    }

    /**
     * The foreign currencies as "codigo - descripcion", the form the payment screen parses.
     */
    public String[] regresaListaMonedas() {
        ArrayList<String> lista = new ArrayList<String>();
        Cursor c = BasedeDatos.rawQuery("SELECT codigo, descripcion FROM monedas WHERE IFNULL(base, '0') NOT IN ('1', 'true') ORDER BY codigo", null);
        while (c.moveToNext()) {
            lista.add(c.getInt(0) + " - " + ClienteClass.texto(c, "descripcion"));
        }
        c.close();
        return lista.toArray(new String[0]);
    }

    /**
     * The picture of a currency by its DGI code; the app has one cash picture for all of them.
     */
    public int regresaImagen(String codigoDgi) {
        return R.drawable.cash_negro1;
    }
}
