package com.renrafen.app.altocontrolmovil;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * Carries data of the database in use into a received load (BasedeDatos, the copy) before the
 * copy replaces it: the documents, when the liquidación goes on, and the stock documents still
 * being built. Tables are matched by name and rows are copied column by column, for the columns
 * both bases have. A document table is carried only when the load brought it empty, so data the
 * back-office sent is never overwritten.
 */
public class CargayDescarga {
    public SQLiteDatabase BasedeDatos;
    private HashSet<String> tablasConDatos = null;
    private SQLiteDatabase baseInspeccionada = null;

    /** Document tables, and the prefix of the tables that hang from each (lines, payments...). */
    private static final String[] TablasDocumentos = {"facturas", "pagos", "movcaja", "movstock", "cheques", "visitas",
            "entregas", "documentossincronizados", "documentosanuladossincronizados"};
    private static final String[] TablasDocumentosStock = {"movstock", "documentossincronizados", "controlliquidacion"};
    /** Tables of a document's parts (its lines, its deliveries) go with the documents. */
    private static final String[] PartesDocumentos = {"renglon", "entrega"};

    /**
     * The stock documents still being built (movstock not emitted) go on in the received base.
     */
    public void SuapultimoDobleStock() {
        TablasConDatosDeLaCarga();
        SQLiteDatabase actual = getDB.getInstance().getAndroidApp();
        if (!ExisteTabla(actual, "movstock") || !ExisteTabla(BasedeDatos, "movstock")) return;
        ArrayList<String> columnas = ColumnasComunes(actual, BasedeDatos, "movstock");
        Cursor c = actual.rawQuery("SELECT * FROM movstock WHERE IFNULL(emitido, 0) = 0", null);
        try {
            while (c.moveToNext()) {
                String[] clave = {c.getString(c.getColumnIndex("empresa")), c.getString(c.getColumnIndex("correlativo")),
                        c.getString(c.getColumnIndex("serie")), c.getString(c.getColumnIndex("numero"))};
                BasedeDatos.delete("movstock", "empresa = ? AND correlativo = ? AND serie = ? AND numero = ?", clave);
                BasedeDatos.insert("movstock", null, Fila(c, columnas));
            }
        } finally {
            c.close();
        }
    }

    /**
     * Keeps every document of the base in use in the received base. "" when done, else the error.
     */
    public String SuapDocumentos() {
        return CopiarTablas(TablasDocumentos, PartesDocumentos);
    }

    /**
     * Keeps the stock documents and the truck controls. "" when done, else the error.
     */
    public String SOAPDocumentosSGA() {
        return CopiarTablas(TablasDocumentosStock, new String[]{"movstockrenglon"});
    }

    private String CopiarTablas(String[] prefijos, String[] partes) {
        SQLiteDatabase actual = getDB.getInstance().getAndroidApp();
        try {
            LinkedHashSet<String> tablas = new LinkedHashSet<String>();
            Cursor c = actual.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
            while (c.moveToNext()) {
                String tabla = c.getString(0);
                for (String prefijo : prefijos) {
                    if (tabla.toLowerCase().startsWith(prefijo.toLowerCase())) tablas.add(tabla);
                }
                for (String parte : partes) {
                    if (tabla.toLowerCase().contains(parte)) tablas.add(tabla);
                }
            }
            c.close();
            BasedeDatos.beginTransaction();
            try {
                for (String tabla : tablas) {
                    if (!ExisteTabla(BasedeDatos, tabla) || TablasConDatosDeLaCarga().contains(tabla)) continue;
                    ArrayList<String> columnas = ColumnasComunes(actual, BasedeDatos, tabla);
                    if (columnas.isEmpty()) continue;
                    // rows carried before (SuapultimoDobleStock) come again with the rest
                    BasedeDatos.delete(tabla, null, null);
                    Cursor filas = actual.rawQuery("SELECT * FROM " + tabla, null);
                    while (filas.moveToNext()) {
                        if (BasedeDatos.insert(tabla, null, Fila(filas, columnas)) == -1) {
                            filas.close();
                            throw new Exception("no se pudo copiar un registro de " + tabla);
                        }
                    }
                    filas.close();
                }
                BasedeDatos.setTransactionSuccessful();
            } finally {
                BasedeDatos.endTransaction();
            }
            return "";
        } catch (Exception ex) {
            return "No se pudieron conservar los documentos: " + ex.getMessage();
        }
    }

    private static boolean ExisteTabla(SQLiteDatabase base, String tabla) {
        Cursor c = base.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{tabla});
        try {
            return c.moveToFirst() && c.getLong(0) > 0;
        } finally {
            c.close();
        }
    }

    /**
     * The tables the received load brought with rows, taken before anything is carried into it.
     */
    private HashSet<String> TablasConDatosDeLaCarga() {
        if (tablasConDatos != null && baseInspeccionada == BasedeDatos) return tablasConDatos;
        tablasConDatos = new HashSet<String>();
        baseInspeccionada = BasedeDatos;
        ArrayList<String> tablas = new ArrayList<String>();
        Cursor c = BasedeDatos.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        while (c.moveToNext()) tablas.add(c.getString(0));
        c.close();
        for (String tabla : tablas) {
            Cursor filas = BasedeDatos.rawQuery("SELECT 1 FROM " + tabla + " LIMIT 1", null);
            if (filas.moveToFirst()) tablasConDatos.add(tabla);
            filas.close();
        }
        return tablasConDatos;
    }

    private static ArrayList<String> Columnas(SQLiteDatabase base, String tabla) {
        ArrayList<String> columnas = new ArrayList<String>();
        Cursor c = base.rawQuery("PRAGMA table_info(" + tabla + ")", null);
        while (c.moveToNext()) columnas.add(c.getString(c.getColumnIndex("name")));
        c.close();
        return columnas;
    }

    private static ArrayList<String> ColumnasComunes(SQLiteDatabase origen, SQLiteDatabase destino, String tabla) {
        ArrayList<String> comunes = Columnas(origen, tabla);
        comunes.retainAll(Columnas(destino, tabla));
        return comunes;
    }

    private static ContentValues Fila(Cursor c, ArrayList<String> columnas) {
        ContentValues valores = new ContentValues();
        for (String columna : columnas) {
            int i = c.getColumnIndex(columna);
            switch (c.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    valores.putNull(columna);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    valores.put(columna, c.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    valores.put(columna, c.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    valores.put(columna, c.getBlob(i));
                    break;
                default:
                    valores.put(columna, c.getString(i));
            }
        }
        return valores;
    }
}
