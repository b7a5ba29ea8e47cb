package com.renrafen.app.altocontrolmovil.Registros;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One row of the activity log (RegistroXActividad). The document and cheque logs add their own
 * columns to the same ones.
 */
public class RegistroActividad {
    public String ID;
    public String Vendedor;
    public int Liquidacion;
    public ManejadorRegistros.TipoRegistro Tipo;
    public Date Fecha;
    public String Mensaje;

    public RegistroActividad(String ID, String Vendedor, int Liquidacion, ManejadorRegistros.TipoRegistro Tipo, Date Fecha, String Mensaje) {
        this.ID = ID;
        this.Vendedor = Vendedor;
        this.Liquidacion = Liquidacion;
        this.Tipo = Tipo;
        this.Fecha = Fecha;
        this.Mensaje = Mensaje;
    }

    /**
     * The columns every log shares; Fecha is written in the pattern that the readers parse.
     */
    protected ContentValues Valores() {
        ContentValues valores = new ContentValues();
        valores.put("ID", ID);
        valores.put("Vendedor", Vendedor);
        valores.put("Liquidacion", Liquidacion);
        valores.put("Tipo", Tipo.toString());
        valores.put("Fecha", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(Fecha));
        valores.put("Mensaje", Mensaje);
        return valores;
    }

    public void Guardar(SQLiteDatabase BaseSQLite) {
        BaseSQLite.insert("RegistroXActividad", null, Valores());
    }
}
