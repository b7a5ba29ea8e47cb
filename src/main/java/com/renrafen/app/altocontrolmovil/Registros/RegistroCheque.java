/*
 * A cheque log row. It extends the shared activity columns with bank, series, number and a unique
 * ID, and writes them to RegistroXCheque.
 */
package com.renrafen.app.altocontrolmovil.Registros;

import android.content.ContentValues;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.Date;

/**
 * One row of the cheque log (RegistroXCheque).
 */
public class RegistroCheque extends RegistroActividad {
    public String Banco;
    public String Serie;
    public String Numero;
    public String IDUnico;

    public RegistroCheque(String ID, String Vendedor, int Liquidacion, ManejadorRegistros.TipoRegistro Tipo, Date Fecha, String Banco, String Serie, String Numero, String Mensaje, String IDUnico) {
        super(ID, Vendedor, Liquidacion, Tipo, Fecha, Mensaje);
        this.Banco = Banco;
        this.Serie = Serie;
        this.Numero = Numero;
        this.IDUnico = IDUnico;
    }

    /**
     * This starts from the shared Valores() columns and adds the cheque ones. It writes through
     * the app-wide database instead of taking one as a parameter. SQLiteDatabase.insert returns -1
     * on failure instead of throwing, and that result is discarded here.
     */
    public void Guardar() {
        ContentValues valores = Valores();
        valores.put("Banco", Banco);
        valores.put("Serie", Serie);
        valores.put("Numero", Numero);
        valores.put("IDUnico", IDUnico);
        getDB.getInstance().getAndroidApp().insert("RegistroXCheque", null, valores);
    }
}
