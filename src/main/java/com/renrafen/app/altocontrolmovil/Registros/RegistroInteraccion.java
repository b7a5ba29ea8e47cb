/*
 * A single user step that is saved into RegistroXInteraccion. The ID links the step to an error,
 * and Orden gives its position among that error's steps.
 */
package com.renrafen.app.altocontrolmovil.Registros;

import android.content.ContentValues;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One step the user took (RegistroXInteraccion), saved under the ID of the error it led to.
 */
public class RegistroInteraccion {
    public String ID;
    public int Orden;
    public Date Fecha;
    public String Ventana;
    public String Elemento;
    public String Mensaje;

    public RegistroInteraccion(String ID, int Orden, Date Fecha, String Ventana, String Elemento, String Mensaje) {
        this.ID = ID;
        this.Orden = Orden;
        this.Fecha = Fecha;
        this.Ventana = Ventana;
        this.Elemento = Elemento;
        this.Mensaje = Mensaje;
    }

    /**
     * This lets a step recorded earlier be attached to an error ID once that ID exists.
     */
    public void set_id(String ID) {
        this.ID = ID;
    }

    /**
     * This renumbers a step when it is placed in an error's sequence.
     */
    public void set_orden(int Orden) {
        this.Orden = Orden;
    }

    public void Guardar() {
        ContentValues valores = new ContentValues();
        valores.put("ID", ID);
        valores.put("Orden", Orden);
        // This uses the same pattern as the activity log, formatted in the device's default locale
        // and time zone.
        valores.put("Fecha", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(Fecha));
        valores.put("Ventana", Ventana);
        valores.put("Elemento", Elemento);
        valores.put("Mensaje", Mensaje);
        getDB.getInstance().getAndroidApp().insert("RegistroXInteraccion", null, valores);
    }
}
