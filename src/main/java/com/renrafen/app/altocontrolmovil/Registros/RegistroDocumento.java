/*
 * A document log row. It adds company, correlative, series, number, emitted flag and unique ID to
 * the shared activity columns, and is stored in RegistroXDocumento.
 */
package com.renrafen.app.altocontrolmovil.Registros;

import android.content.ContentValues;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.Date;

/**
 * One row of the document log (RegistroXDocumento).
 */
public class RegistroDocumento extends RegistroActividad {
    public int Empresa;
    public String Correlativo;
    public String Serie;
    public String Numero;
    /**
     * This is stored as the int it holds, with no check on its range.
     */
    public int Emitido;
    public String IDUnico;

    public RegistroDocumento(String ID, String Vendedor, int Liquidacion, ManejadorRegistros.TipoRegistro Tipo, Date Fecha, int Empresa, String Correlativo, String Serie, String Numero, String Mensaje, int Emitido, String IDUnico) {
        super(ID, Vendedor, Liquidacion, Tipo, Fecha, Mensaje);
        this.Empresa = Empresa;
        this.Correlativo = Correlativo;
        this.Serie = Serie;
        this.Numero = Numero;
        this.Emitido = Emitido;
        this.IDUnico = IDUnico;
    }

    /**
     * The shared columns come from Valores(), including Fecha formatted with milliseconds. Insert
     * failures return -1, which is discarded here, so a failed log write goes unnoticed.
     */
    public void Guardar() {
        ContentValues valores = Valores();
        valores.put("Empresa", Empresa);
        valores.put("Correlativo", Correlativo);
        valores.put("Serie", Serie);
        valores.put("Numero", Numero);
        valores.put("Emitido", Emitido);
        valores.put("IDUnico", IDUnico);
        getDB.getInstance().getAndroidApp().insert("RegistroXDocumento", null, valores);
    }
}
