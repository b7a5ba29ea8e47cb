package com.renrafen.app.altocontrolmovil;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrafen.app.altocontrolmovil.Lotes.PalletClass;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One line of a stock movement (table movstockrenglones): an article and the quantity moved,
 * with the lots it is taken from (table movstocklotes).
 */
public class MovimientoStockRenglonClass {
    public SQLiteDatabase BasedeDatos = getDB.getInstance().getAndroidApp();
    public ArticuloClass Articulo;
    public double Cantidad;
    /** Entries "lote" (LoteClass) and "pallet" (PalletClass) whose pallet has a quantity to move. */
    public ArrayList<HashMap<String, Object>> listaLotes = new ArrayList<HashMap<String, Object>>();

    /** Lots read back with the line: lot code, pallet code, deposit and quantity. */
    ArrayList<String[]> lotesGuardados = new ArrayList<String[]>();

    /**
     * Saves the line and its lots under the movement's key. Each pallet's quantity to move becomes
     * a lot row; the lot is the one the pallet belongs to in lotespallet.
     */
    void Guardar(int empresa, String correlativo, String serie, long numero, int renglon) {
        ContentValues valores = new ContentValues();
        valores.put("empresa", empresa);
        valores.put("correlativo", correlativo);
        valores.put("serie", serie);
        valores.put("numero", numero);
        valores.put("renglon", renglon);
        valores.put("articulo", Articulo.codigo);
        valores.put("cantidad", Cantidad);
        BasedeDatos.insertOrThrow("movstockrenglones", null, valores);

        lotesGuardados.clear();
        for (HashMap<String, Object> unItem : listaLotes) {
            PalletClass unPallet = (PalletClass) unItem.get("pallet");
            if (unPallet == null || unPallet.get_cantidadAVender() <= 0) continue;
            String lote = "";
            Cursor c = BasedeDatos.rawQuery("SELECT lote FROM lotespallet WHERE codigo = ? AND articulo = ? AND deposito = ?",
                    new String[]{unPallet.get_codigo(), Articulo.codigo, String.valueOf(unPallet.get_deposito())});
            if (c.moveToFirst()) lote = c.getString(0);
            c.close();

            ContentValues valoresLote = new ContentValues();
            valoresLote.put("empresa", empresa);
            valoresLote.put("correlativo", correlativo);
            valoresLote.put("serie", serie);
            valoresLote.put("numero", numero);
            valoresLote.put("renglon", renglon);
            valoresLote.put("articulo", Articulo.codigo);
            valoresLote.put("lote", lote);
            valoresLote.put("pallet", unPallet.get_codigo());
            valoresLote.put("deposito", unPallet.get_deposito());
            valoresLote.put("cantidad", unPallet.get_cantidadAVender());
            BasedeDatos.insertOrThrow("movstocklotes", null, valoresLote);
            lotesGuardados.add(new String[]{lote, unPallet.get_codigo(), String.valueOf(unPallet.get_deposito()),
                    String.valueOf(unPallet.get_cantidadAVender())});
        }
    }

    /**
     * Reads the lines of a movement, in order, each with its article and lots.
     */
    static ArrayList<MovimientoStockRenglonClass> Cargar(SQLiteDatabase base, String empresa, String correlativo, String serie, String numero) {
        ArrayList<MovimientoStockRenglonClass> renglones = new ArrayList<MovimientoStockRenglonClass>();
        String[] clave = new String[]{empresa, correlativo, serie, numero};
        Cursor c = base.rawQuery("SELECT renglon, articulo, cantidad FROM movstockrenglones WHERE empresa = ? AND correlativo = ? AND serie = ? AND numero = ? ORDER BY renglon", clave);
        while (c.moveToNext()) {
            MovimientoStockRenglonClass renglon = new MovimientoStockRenglonClass();
            renglon.BasedeDatos = base;
            renglon.Articulo = new ArticuloClass();
            renglon.Articulo.BasedeDatos = base;
            renglon.Articulo.Load(c.getString(1));
            if (renglon.Articulo.codigo == null) renglon.Articulo.codigo = c.getString(1).trim();
            renglon.Cantidad = c.getDouble(2);
            Cursor l = base.rawQuery("SELECT lote, pallet, deposito, cantidad FROM movstocklotes WHERE empresa = ? AND correlativo = ? AND serie = ? AND numero = ? AND renglon = ?",
                    new String[]{empresa, correlativo, serie, numero, String.valueOf(c.getInt(0))});
            while (l.moveToNext()) {
                renglon.lotesGuardados.add(new String[]{l.getString(0), l.getString(1), l.getString(2), l.getString(3)});
            }
            l.close();
            renglones.add(renglon);
        }
        c.close();
        return renglones;
    }
}
