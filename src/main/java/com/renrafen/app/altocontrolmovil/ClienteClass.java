/*
 * Holds one row of the clientes table in the device's SQLite database, which the caller must put
 * in BasedeDatos before calling Load or Guardar. Load copies the row into the public fields.
 * Guardar writes those fields back, either inserting a customer numbered from the seller's range
 * or updating an existing one. ToXMLNode turns the same fields into the element that is uploaded.
 * existeCliente is static and checks a code through the shared getDB database instead of
 * BasedeDatos, so it needs no loaded instance.
 */
package com.renrafen.app.altocontrolmovil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import org.w3c.dom.Element;

/**
 * A customer of the load (table clientes), with what a sale needs of it: price list, tax,
 * contributor type for the CFE and the documents it accepts.
 */
public class ClienteClass {
    /**
     * Load and Guardar both run on this handle, so it must be set first; existeCliente ignores it.
     */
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
    /**
     * Guardar always writes 1 here, on both insert and update.
     */
    public int nuevo;
    public int sucursal;
    /** The codes of the documents the customer may get, e.g. "FC,FCR". */
    public String documentosAceptados = "";
    /**
     * Load leaves this untouched. Guardar stores its codigo, or 0 when it is null.
     */
    public ClienteCondicionClass condicionVenta;
    protected String mail = "";
    /**
     * Filled by Load and returned by RutasCSV. Guardar writes its _ruta argument to the column
     * rather than this field.
     */
    protected String ruta = "";

    /**
     * Reads the customer; a code the load does not hold leaves an empty customer with that code.
     */
    public void Load(String _codigo) {
        // The code is set before the query, so an unknown code still stays in codigo while every
        // other field keeps its current value.
        codigo = _codigo;
        Cursor c = BasedeDatos.rawQuery("SELECT * FROM clientes WHERE codigo = ?", new String[]{_codigo});
        // Only the first matching row is read.
        if (c.moveToFirst()) {
            // Replaces the argument with the stored code, trimmed.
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
            ruta = texto(c, "ruta");
        }
        // The cursor is closed whether or not a row matched.
        c.close();
    }

    /**
     * A text column trimmed, "" for NULL.
     */
    static String texto(Cursor c, String columna) {
        // Columns are looked up by name, so a renamed column changes what is read. A stored value
        // such as "  Juan " comes back as "Juan".
        String valor = c.getString(c.getColumnIndex(columna));
        return valor == null ? "" : valor.trim();
    }

    public static boolean existeCliente(String _codigo) {
        // SELECT 1 only tests whether a row exists; no column is read.
        Cursor c = getDB.getInstance().getAndroidApp().rawQuery("SELECT 1 FROM clientes WHERE codigo = ?", new String[]{_codigo});
        boolean existe = c.moveToFirst();
        c.close();
        return existe;
    }

    public String getCodigoCliente() {
        return codigo;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public void setRazon(String razon) {
        this.razon = razon;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String RutasCSV() {
        return ruta;
    }

    /**
     * Saves the customer and marks it to be sent (nuevo = 1). An empty code makes a new customer,
     * numbered after the seller's last one (vendedor.desdecli) up to hastacli, as "number-1".
     */
    public boolean Guardar(String _codigo, String _ruta, String posicion, Context contexto) {
        try {
            ContentValues valores = new ContentValues();
            // A code that is empty or only spaces takes the insert path; any other code is treated
            // as an existing customer.
            if (_codigo.trim().length() == 0) {
                // Only the first row of vendedor is used.
                Cursor c = BasedeDatos.rawQuery("SELECT desdecli, hastacli FROM vendedor", null);
                // For example, desdecli 120 and hastacli 150 give numero 121 and the code "121-1".
                // With no vendedor row, numero is 1 and there is no upper limit.
                int numero = c.moveToFirst() ? c.getInt(0) + 1 : 1;
                int hasta = c.getCount() > 0 ? c.getInt(1) : Integer.MAX_VALUE;
                c.close();
                // When the range is used up, for example desdecli 150 and hastacli 150, numero is
                // 151 and nothing is written.
                if (numero > hasta) return false;
                codigo = numero + "-1";
                // The counter is advanced before the insert, so a failing insert still leaves
                // desdecli at the new number. The UPDATE has no WHERE, so it sets every vendedor
                // row.
                BasedeDatos.execSQL("UPDATE vendedor SET desdecli = ?", new Object[]{numero});
                valores.put("codigo", codigo);
                // tipocliente, facturaenvases and sucursal (always 1) are set only for a new
                // customer; an update leaves the stored values as they are.
                valores.put("tipocliente", tipoCliente);
                valores.put("facturaenvases", facturaEnvases);
                valores.put("sucursal", 1);
            } else {
                codigo = _codigo;
            }
            // Shared by both paths. direccionEntrega, impuesto, serief and documentosAceptados are
            // not written.
            valores.put("nombre", nombre);
            valores.put("razon", razon);
            valores.put("ruc", ruc);
            valores.put("direccion", direccion);
            valores.put("telefono", telefono);
            valores.put("mail", mail);
            valores.put("pais", pais);
            valores.put("departamento", departamento);
            valores.put("barrio", barrio);
            valores.put("latitud", latitud);
            valores.put("longitud", longitud);
            valores.put("lista", lista);
            valores.put("tipocontribuyentecfe", tipoContribuyenteCFE);
            valores.put("condicionventa", condicionVenta == null ? 0 : condicionVenta.codigo);
            // The route and position come from the arguments, not from the object's fields.
            valores.put("ruta", _ruta);
            valores.put("posicion", posicion);
            valores.put("nuevo", 1);
            // This tests the argument again, not codigo, because codigo now holds the new number.
            if (_codigo.trim().length() == 0) {
                BasedeDatos.insertOrThrow("clientes", null, valores);
            } else {
                // A code with no row updates nothing and still returns true.
                BasedeDatos.update("clientes", valores, "codigo = ?", new String[]{codigo});
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /** The customer as the <Cliente> element that is uploaded to the gateway. */
    public Element ToXMLNode(WizardXML wiz, Object pantalla) {
        // Numeric fields are written as decimal text, and Rutas takes the loaded ruta through
        // RutasCSV.
        Element cliente = wiz.CrearElemento("Cliente");
        wiz.AgregarAtributo(cliente, "Codigo", codigo);
        wiz.AgregarAtributo(cliente, "Nombre", nombre);
        wiz.AgregarAtributo(cliente, "Razon", razon);
        wiz.AgregarAtributo(cliente, "Ruc", ruc);
        wiz.AgregarAtributo(cliente, "Direccion", direccion);
        wiz.AgregarAtributo(cliente, "Telefono", telefono);
        wiz.AgregarAtributo(cliente, "Mail", mail);
        wiz.AgregarAtributo(cliente, "Lista", String.valueOf(lista));
        wiz.AgregarAtributo(cliente, "TipoCliente", String.valueOf(tipoCliente));
        wiz.AgregarAtributo(cliente, "Sucursal", String.valueOf(sucursal));
        wiz.AgregarAtributo(cliente, "Rutas", RutasCSV());
        return cliente;
    }
}
