/*
 * Loads one article row, by trimmed code or exact barcode, into public fields with a single query
 * that left-joins its tax percentage. Precio then reads a price from precios using the loaded
 * codigo. guardarBD inserts an article made on the device with one price and an optional picture.
 * CreardesdeXML inserts or updates one received from the gateway and rewrites all its prices. Both
 * writers run inside a transaction, so the article and price rows are stored together or not at
 * all.
 */
package com.renrafen.app.altocontrolmovil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Base64;

import com.renrafen.app.altocontrolmovil.Imagenes.ImagenArticulo.ImagenArticulo;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An article of the load (table articulos) with its tax, barcode and prices by list (table
 * precios).
 */
public class ArticuloClass {

    public enum OrdenVentaLote {Numero, Vencimiento}

    /**
     * Taken from the shared database holder when the object is built; every query and write of the
     * instance goes through it.
     */
    public SQLiteDatabase BasedeDatos = getDB.getInstance().getAndroidApp();
    public String _id;
    /** Null when the last code looked up is not an article. */
    public String codigo;
    public String descripcion = "";
    public String codigobarra = "";
    public String codigoUnico = "";
    public String codigoUnicoTipo = "";
    public String descripcionUnidadMedidaASU = "";
    public int linea;
    public int impuesto;
    /**
     * 0 when the tax code has no impuestos row, through the LEFT JOIN and IFNULL in CONSULTA.
     */
    public double impuestoporcentaje;
    public int escombo;
    public int comboCerrado;
    public int tieneEnvase;
    public int valorMedida;
    public OrdenVentaLote ordenVentaLote = OrdenVentaLote.Numero;
    /**
     * 1 by default and whenever the row's unidadmin is blank or NULL; otherwise it is parsed, so
     * "2.5" gives 2.5.
     */
    private double unidadmin = 1;

    /**
     * Shared prefix of both lookups; each caller appends its own WHERE condition with one ?
     * placeholder.
     */
    private static final String CONSULTA = "SELECT a.*, IFNULL(i.porcentaje, 0) AS impuestoporcentaje FROM articulos a LEFT JOIN impuestos i ON i.codigo = a.impuesto WHERE ";

    public void Load(String _codigo) {
        // The input is trimmed on both sides and the column of trailing blanks, so a stored "A12
        // " matches a lookup of " A12". The found flag is dropped, so callers test codigo.
        cargar(CONSULTA + "rtrim(a.codigo) = ?", _codigo.trim());
    }

    /**
     * Loads the article whose barcode this is; false when none has it.
     */
    public boolean LoadCodigoBarras(String codigoBarras, Object pantalla) {
        // A blank barcode returns false before any query, leaving codigo as it was. Otherwise the
        // stored barcode must equal the trimmed input exactly.
        return codigoBarras.trim().length() > 0 && cargar(CONSULTA + "a.codigobarra = ?", codigoBarras.trim());
    }

    private boolean cargar(String sql, String valor) {
        // Cleared first so that a lookup finding no row leaves codigo null; the other fields keep
        // the previous article's values.
        codigo = null;
        Cursor c = BasedeDatos.rawQuery(sql, new String[]{valor});
        try {
            if (!c.moveToFirst()) return false;
            _id = c.getString(c.getColumnIndex("_id"));
            codigo = c.getString(c.getColumnIndex("codigo")).trim();
            descripcion = texto(c, "descripcion");
            codigobarra = texto(c, "codigobarra");
            codigoUnico = texto(c, "codigounico");
            codigoUnicoTipo = texto(c, "codigounicotipo");
            descripcionUnidadMedidaASU = texto(c, "descripcionunidadmedidaasu");
            linea = c.getInt(c.getColumnIndex("linea"));
            impuesto = c.getInt(c.getColumnIndex("impuesto"));
            impuestoporcentaje = c.getDouble(c.getColumnIndex("impuestoporcentaje"));
            escombo = c.getInt(c.getColumnIndex("escombo"));
            comboCerrado = c.getInt(c.getColumnIndex("combocerrado"));
            tieneEnvase = c.getInt(c.getColumnIndex("tieneenvase"));
            valorMedida = c.getInt(c.getColumnIndex("valormedida"));
            String minima = texto(c, "unidadmin");
            unidadmin = minima.length() == 0 ? 1 : Double.parseDouble(minima);
            return true;
        } finally {
            // Runs on every exit, including the early false and a NumberFormatException from a
            // non-numeric unidadmin.
            c.close();
        }
    }

    private static String texto(Cursor c, String columna) {
        int indice = c.getColumnIndex(columna);
        // getColumnIndex gives -1 for a column the query did not return, which reads as empty,
        // like NULL.
        return indice < 0 || c.isNull(indice) ? "" : c.getString(indice).trim();
    }

    public double getUnidadmin() {
        return unidadmin;
    }

    /**
     * The article's price in that list, 0 when the list has none.
     */
    public double Precio(int lista) {
        Cursor c = BasedeDatos.rawQuery("SELECT precio FROM precios WHERE articulo = ? AND lista = ?", new String[]{codigo, String.valueOf(lista)});
        // With no row the price is 0, so a missing price and a zero price look the same.
        double precio = c.moveToFirst() ? c.getDouble(0) : 0;
        c.close();
        return precio;
    }

    /**
     * Saves a new article made on the device, with its price in the list and its picture, marked
     * to be sent (nuevo = 1).
     */
    public void guardarBD(String _codigo, String _descripcion, Integer _impuesto, double saldo, double variacion, int unidadMinima,
                          Integer _linea, String familia, String marca, String tamano, String habilitadoVenta, String _codigobarra,
                          String esCombo, String _tieneEnvase, int habilitadoStock, Bitmap imagen, Context contexto,
                          Integer lista, Double precio) throws Exception {
        ContentValues valores = new ContentValues();
        valores.put("codigo", _codigo);
        valores.put("descripcion", _descripcion);
        valores.put("impuesto", _impuesto);
        valores.put("saldo", saldo);
        valores.put("variacion", variacion);
        valores.put("unidadmin", unidadMinima);
        valores.put("linea", _linea);
        valores.put("familia", familia);
        valores.put("marca", marca);
        valores.put("tamano", tamano);
        // The three flag strings are parsed before the transaction begins, so a non-numeric one
        // throws with nothing written.
        valores.put("HabilitadoVenta", Integer.parseInt(habilitadoVenta));
        valores.put("codigobarra", _codigobarra);
        valores.put("escombo", Integer.parseInt(esCombo));
        valores.put("tieneenvase", Integer.parseInt(_tieneEnvase));
        valores.put("HabilitadoStock", habilitadoStock);
        valores.put("nuevo", 1);
        // If either insert or GuardarImagen throws, setTransactionSuccessful is skipped and
        // endTransaction rolls back what was written through BasedeDatos.
        BasedeDatos.beginTransaction();
        try {
            BasedeDatos.insertOrThrow("articulos", null, valores);
            ContentValues valorPrecio = new ContentValues();
            valorPrecio.put("articulo", _codigo);
            valorPrecio.put("lista", lista);
            valorPrecio.put("precio", precio);
            BasedeDatos.insertOrThrow("precios", null, valorPrecio);
            if (imagen != null) {
                ImagenArticulo.GuardarImagen(_codigo, 1, 0, ImagenArticulo.BytesDeBitmap(imagen), contexto, BasedeDatos);
            }
            BasedeDatos.setTransactionSuccessful();
        } finally {
            BasedeDatos.endTransaction();
        }
    }

    /**
     * Saves the article the gateway sends (a compressed <Articulo> with its <Precio> rows):
     * inserted when esNuevo, else updated, with its prices replaced.
     */
    public void CreardesdeXML(String objetoXML, boolean esNuevo) throws Exception {
        Element articulo = WizardXML.stringToDomNS(new WizardXML().DescomprimirXML(objetoXML)).getDocumentElement();
        // Sets this object's codigo so Precio then reads this article's prices; the other fields
        // are not loaded.
        codigo = articulo.getAttribute("Codigo").trim();
        ContentValues valores = new ContentValues();
        valores.put("codigo", codigo);
        // Attributes are stored as strings; a missing one is stored as "", since DOM getAttribute
        // returns an empty string for it.
        valores.put("descripcion", articulo.getAttribute("Descripcion"));
        valores.put("linea", articulo.getAttribute("Linea"));
        valores.put("impuesto", articulo.getAttribute("Impuesto"));
        valores.put("codigobarra", articulo.getAttribute("CodigoBarra"));
        valores.put("unidadmin", articulo.getAttribute("UnidadMinima"));
        valores.put("saldo", articulo.getAttribute("Saldo"));
        valores.put("HabilitadoVenta", articulo.getAttribute("HabilitadoVenta"));
        valores.put("HabilitadoStock", articulo.getAttribute("HabilitadoStock"));
        valores.put("exigelote", articulo.getAttribute("ExigeLote"));
        valores.put("modificacion", articulo.getAttribute("Modificacion"));
        BasedeDatos.beginTransaction();
        try {
            if (esNuevo) {
                BasedeDatos.insertOrThrow("articulos", null, valores);
            } else {
                BasedeDatos.update("articulos", valores, "codigo = ?", new String[]{codigo});
            }
            // All prices of the article are deleted and rebuilt from the message, so a list no
            // longer sent loses its price here.
            BasedeDatos.delete("precios", "articulo = ?", new String[]{codigo});
            NodeList precios = articulo.getElementsByTagName("Precio");
            for (int i = 0; i < precios.getLength(); i++) {
                Element precio = (Element) precios.item(i);
                ContentValues valorPrecio = new ContentValues();
                valorPrecio.put("articulo", codigo);
                valorPrecio.put("lista", precio.getAttribute("Lista"));
                valorPrecio.put("precio", precio.getAttribute("Precio"));
                BasedeDatos.insertOrThrow("precios", null, valorPrecio);
            }
            BasedeDatos.setTransactionSuccessful();
        } finally {
            BasedeDatos.endTransaction();
        }
    }

    /** Keeps on the device the picture the gateway sends (a compressed <ArticuloImagen>). */
    public void crearImagenDesdeXML(String objetoXML, String _codigo, Context contexto) throws Exception {
        Element imagen = WizardXML.stringToDomNS(new WizardXML().DescomprimirXML(objetoXML)).getDocumentElement();
        // A missing Orden or Version reads as "" and parseInt throws, and bad Base64 makes decode
        // throw. Both happen before GuardarImagen is called.
        ImagenArticulo.GuardarImagen(_codigo, Integer.parseInt(imagen.getAttribute("Orden")), Integer.parseInt(imagen.getAttribute("Version")),
                Base64.decode(imagen.getAttribute("Imagen"), Base64.DEFAULT), contexto, getDB.getInstance().getAndroidApp());
    }
}
