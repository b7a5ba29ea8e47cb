package com.renrafen.app.altocontrolmovil;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A customer of the load (table clientes), with what a sale needs of it: price list, tax,
 * contributor type for the CFE and the documents it accepts.
 */
public class ClienteClass {
    public SQLiteDatabase BasedeDatos;
    public String codigo = "";
    public String nombre = "";
    public String razon = "";
    public String ruc = "";
    public String direccion = "";
    public String direccionEntrega = "";
    public String telefono = "";
    public String pais = "";
    public int departamento;
    public int barrio;
    public int latitud;
    public int longitud;
    public int lista;
    public int impuesto;
    public int tipoCliente;
    public int tipoContribuyenteCFE;
    public int serief;
    public int facturaEnvases;
    public int nuevo;
    public int sucursal;
    /** The codes of the documents the customer may get, e.g. "FC,FCR". */
    public String documentosAceptados = "";
    protected String mail = "";

    /**
     * Reads the customer; a code the load does not hold leaves an empty customer with that code.
     */
    public void Load(String _codigo) {
        codigo = _codigo;
        Cursor c = BasedeDatos.rawQuery("SELECT * FROM clientes WHERE codigo = ?", new String[]{_codigo});
        if (c.moveToFirst()) {
            codigo = texto(c, "codigo");
            nombre = texto(c, "nombre");
            razon = texto(c, "razon");
            ruc = texto(c, "ruc");
            direccion = texto(c, "direccion");
            direccionEntrega = texto(c, "direccionentrega");
            telefono = texto(c, "telefono");
            mail = texto(c, "mail");
            pais = texto(c, "pais");
            departamento = c.getInt(c.getColumnIndex("departamento"));
            barrio = c.getInt(c.getColumnIndex("barrio"));
            latitud = c.getInt(c.getColumnIndex("latitud"));
            longitud = c.getInt(c.getColumnIndex("longitud"));
            lista = c.getInt(c.getColumnIndex("lista"));
            impuesto = c.getInt(c.getColumnIndex("impuesto"));
            tipoCliente = c.getInt(c.getColumnIndex("tipocliente"));
            tipoContribuyenteCFE = c.getInt(c.getColumnIndex("tipocontribuyentecfe"));
            serief = c.getInt(c.getColumnIndex("serief"));
            facturaEnvases = c.getInt(c.getColumnIndex("facturaenvases"));
            nuevo = c.getInt(c.getColumnIndex("nuevo"));
            sucursal = c.getInt(c.getColumnIndex("sucursal"));
            documentosAceptados = texto(c, "documentosaceptados");
        }
        c.close();
    }

    protected static String texto(Cursor c, String columna) {
        String valor = c.getString(c.getColumnIndex(columna));
        return valor == null ? "" : valor.trim();
    }
}
