package com.renrafen.app.altocontrolmovil;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

/**
 * A company of the load (table empresas) as the issuer of its documents, and, for an electronic
 * document, the CAE range (CFEConstanciaEmpresa) its number belongs to.
 */
public class EmpresaClass {
    public SQLiteDatabase BasedeDatos = getDB.getInstance().getAndroidApp();
    public int codigo;
    public String rut = "";
    public String razon = "";
    public String nombre = "";
    public String telefono = "";
    public String mail = "";
    public String direccion = "";
    public String localidad = "";
    public String departamento = "";
    public String cfeSucursal = "";
    public boolean ContribuyenteIVAMinimo;
    /** The tax-refund law applied to card payments, as the card terminal takes it. */
    public int descuentoLey;
    public String CAE_Id = "";
    public String CAE_Desde = "";
    public String CAE_Hasta = "";
    public String CAE_Vence = "";

    public EmpresaClass(int _codigo) {
        codigo = _codigo;
        Cursor c = BasedeDatos.rawQuery("SELECT * FROM empresas WHERE codigo = ?", new String[]{String.valueOf(_codigo)});
        if (c.moveToFirst()) {
            rut = ClienteClass.texto(c, "rut");
            razon = ClienteClass.texto(c, "razon");
            nombre = ClienteClass.texto(c, "nombre");
            telefono = ClienteClass.texto(c, "telefono");
            mail = ClienteClass.texto(c, "mail");
            direccion = ClienteClass.texto(c, "direccion");
            localidad = ClienteClass.texto(c, "localidad");
            departamento = ClienteClass.texto(c, "departamento");
            cfeSucursal = ClienteClass.texto(c, "cfesucursal");
            ContribuyenteIVAMinimo = c.getInt(c.getColumnIndex("ivaminimo")) == 1;
            descuentoLey = c.getInt(c.getColumnIndex("descuentoley"));
        }
        c.close();
    }

    /**
     * The company with the CAE range of that CFE type and series that holds the number.
     */
    public EmpresaClass(int _codigo, String tipoCfe, String serieCfe, String numeroCfe) {
        this(_codigo);
        Cursor c = BasedeDatos.rawQuery("SELECT numero, desde, hasta, vence FROM CFEConstanciaEmpresa WHERE trim(empresa) = ? AND trim(tipo) = ? AND trim(serie) = ? "
                        + "AND CAST(desde AS INTEGER) <= ? AND CAST(hasta AS INTEGER) >= ? ORDER BY CAST(desde AS INTEGER)",
                new String[]{String.valueOf(_codigo), tipoCfe.trim(), serieCfe.trim(), numeroCfe.trim(), numeroCfe.trim()});
        if (c.moveToFirst()) {
            CAE_Id = ClienteClass.texto(c, "numero");
            CAE_Desde = ClienteClass.texto(c, "desde");
            CAE_Hasta = ClienteClass.texto(c, "hasta");
            CAE_Vence = ClienteClass.texto(c, "vence");
        }
        c.close();
    }
}
