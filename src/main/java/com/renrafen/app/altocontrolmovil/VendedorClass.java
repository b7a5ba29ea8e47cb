package com.renrafen.app.altocontrolmovil;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The seller of the load (table vendedor, one row): who sells at this point of sale, from which
 * cash box, company and deposits, and how pending documents move between points of sale.
 */
public class VendedorClass {
    public SQLiteDatabase BasedeDatos;
    public String codigo = "";
    public String nombre = "";
    public String pass = "";
    public String serie = "";
    public int desdeCliente;
    public int hastaCliente;
    public int caja;
    public int empresa;
    public int deposito;
    public int DepositoSecundario;
    public boolean controlaCierreCaja;
    public boolean pendientesRecibe;
    /** 0: sends no pending documents to other points of sale. */
    public int pendientesEnvia;
    /** The points of sale whose pending documents this one takes. */
    public List<String> pendientesDesdePDVs = new ArrayList<String>();

    /**
     * Reads the seller row; returns false when the load has none.
     */
    public boolean Load() {
        Cursor c = BasedeDatos.rawQuery("SELECT * FROM vendedor", null);
        try {
            if (!c.moveToFirst()) return false;
            codigo = ClienteClass.texto(c, "codigo");
            nombre = ClienteClass.texto(c, "nombre");
            pass = ClienteClass.texto(c, "pass");
            serie = ClienteClass.texto(c, "serie");
            desdeCliente = c.getInt(c.getColumnIndex("desdecli"));
            hastaCliente = c.getInt(c.getColumnIndex("hastacli"));
            caja = c.getInt(c.getColumnIndex("caja"));
            empresa = c.getInt(c.getColumnIndex("empresa"));
            deposito = c.getInt(c.getColumnIndex("deposito"));
            DepositoSecundario = c.getInt(c.getColumnIndex("depositosecundario"));
            controlaCierreCaja = c.getInt(c.getColumnIndex("controlacierrecaja")) == 1;
            pendientesRecibe = c.getInt(c.getColumnIndex("pendientesrecibe")) == 1;
            pendientesEnvia = c.getInt(c.getColumnIndex("pendientesenvia"));
            pendientesDesdePDVs.clear();
            for (String pdv : ClienteClass.texto(c, "pendientesdesdepdvs").split(",")) {
                if (pdv.trim().length() > 0) pendientesDesdePDVs.add(pdv.trim());
            }
            return true;
        } finally {
            c.close();
        }
    }

    public String getCodigoVendedorLogueado() {
        return codigo;
    }
}
