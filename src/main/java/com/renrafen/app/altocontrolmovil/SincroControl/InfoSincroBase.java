/*
 * Keeps a process-wide registry of items being synchronised, keyed by a string, each with its
 * state, retry count, last attempt date, description and item date. The static methods add, merge,
 * look up and remove entries under one lock; adding an entry whose key already exists only copies
 * the attempt date, retry count and state into the stored object. Equality and hashing use only
 * the key. Instances also give a display color for their state and a formatted attempt date, and
 * textoDiferencia turns a past date into an elapsed-time text.
 */
package com.renrafen.app.altocontrolmovil.SincroControl;

import android.graphics.Color;

import com.renrafen.app.altocontrolmovil.DocumentoClass;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public abstract class InfoSincroBase {

    /**
     * Guarded by mutexLista in each method that changes or reads it here, except
     * getListaElementosSincro, which hands out this same map.
     */
    private static HashMap<String, InfoSincroBase> ListaElementosSincro = new HashMap<String, InfoSincroBase>();
    private static final Object mutexLista = new Object();
    /**
     * Set from outside; Notificar forwards to it only when it is not null.
     */
    public static INotificarSincro callback;

    public static HashMap<String, InfoSincroBase> getListaElementosSincro(){
        return ListaElementosSincro;
    }

    /**
     * The stored object keeps its own descripcion and fechaElemento and is updated in place, so
     * holders of that object see the new state; a new key stores the passed object itself.
     */
    public static void agregarSetearElementoSincro(InfoSincroBase elementoSincro) {
        synchronized(mutexLista) {
            if (ListaElementosSincro.containsKey(elementoSincro.clave))
            {
                InfoSincroBase elementoGuardado = ListaElementosSincro.get(elementoSincro.clave);
                elementoGuardado.setFechaUltimoIntento(elementoSincro.getFechaUltimoIntento());
                elementoGuardado.setIntentos(elementoSincro.getIntentos());
                elementoGuardado.setEstadoSincro(elementoSincro.getEstadoSincro());
            }
            else
                ListaElementosSincro.put(elementoSincro.clave, elementoSincro);
        }
    }

    /**
     * Removes by key, so a different object with the same key also removes the stored one; an
     * unknown key does nothing.
     */
    public static void quitarElementoSincro(InfoSincroBase elementoSincro) {
        synchronized(mutexLista) {
            if (ListaElementosSincro.containsKey(elementoSincro.clave))
            {
                ListaElementosSincro.remove(elementoSincro.clave);
            }
        }
    }

    public static void Notificar(){
        if (callback != null){
            callback.Notificar();
        }
    }

    /**
     * Returns null when the key is not registered.
     */
    public static InfoSincroBase obtenerElementoSincro(String claveElementoSincro) {
        synchronized(mutexLista) {
            InfoSincroBase respuesta = null;
            if (ListaElementosSincro.containsKey(claveElementoSincro))
            {
                respuesta = ListaElementosSincro.get(claveElementoSincro);
            }
            return respuesta;
        }
    }

    /**
     * Same merge rule as agregarSetearElementoSincro, but the whole list is applied under one
     * lock, so other locked callers never see it half applied.
     */
    public static void agregarSetearElementoSincroLista(ArrayList<InfoSincroBase> elementoSincros) {
        synchronized (mutexLista) {
            for (InfoSincroBase elementoSincro : elementoSincros){
                if (ListaElementosSincro.containsKey(elementoSincro.clave))
                {
                    InfoSincroBase elementoGuardado = ListaElementosSincro.get(elementoSincro.clave);
                    elementoGuardado.setFechaUltimoIntento(elementoSincro.getFechaUltimoIntento());
                    elementoGuardado.setIntentos(elementoSincro.getIntentos());
                    elementoGuardado.setEstadoSincro(elementoSincro.getEstadoSincro());
                }
                else
                    ListaElementosSincro.put(elementoSincro.clave, elementoSincro);
            }
        }
    }

    /**
     * Identity of the element: it is the registry key and the only field used by equals and
     * hashCode.
     */
    private final String clave;


    private Date fechaUltimoIntento;
    private DocumentoClass.EstadoSincro estadoSincro;
    private int intentos;
    private String descripcion;
    /**
     * Date of the item itself, separate from fechaUltimoIntento, which records the latest sync
     * attempt.
     */
    private Date fechaElemento;

    public Date getFechaUltimoIntento() {
        return fechaUltimoIntento;
    }

    public void setFechaUltimoIntento(Date fechaUltimoIntento) {
        this.fechaUltimoIntento = fechaUltimoIntento;
    }

    public DocumentoClass.EstadoSincro getEstadoSincro() {
        return estadoSincro;
    }

    public void setEstadoSincro(DocumentoClass.EstadoSincro estadoSincro) {
        this.estadoSincro = estadoSincro;
    }

    public int getIntentos() {
        return intentos;
    }

    public void setIntentos(int intentos) {
        this.intentos = intentos;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public InfoSincroBase(DocumentoClass.EstadoSincro estado, Date fechaIntento,int intento, String descripcion, String clave,Date fechaElemento) {
        this.estadoSincro = estado;
        this.fechaUltimoIntento = fechaIntento;
        this.intentos = intento;
        this.descripcion = descripcion;
        this.clave = clave;
        this.fechaElemento = fechaElemento;

    }


    /**
     * estadoSincro must not be null, since switching on a null enum throws NullPointerException;
     * any state not listed keeps dark gray.
     */
    public int getColor(){
        int respuesta = Color.DKGRAY;

        switch (estadoSincro) {
            case SinDescargar:
                respuesta = Color.DKGRAY;
                break;

            case Subido:
                respuesta = Color.BLUE;
                break;

            case FinalizadoSinConfirmar:
                respuesta = Color.RED;
                break;

            case Finalizado:
                respuesta = Color.GREEN;


                break;

            case NoExiste:
                respuesta = Color.RED;

                break;
            case BorradoEnPC:
                // Deleted-on-PC, duplicate, already-backed-up and error states share this
                // rgb(255,165,0) color, distinct from the red used for unconfirmed and missing
                // items.
                respuesta = Color.rgb(255,165,0);
                break;

            case Duplicado:
                respuesta = Color.rgb(255,165,0);
                break;

            case NoExisteYaFueRespaldado:
                respuesta = Color.rgb(255,165,0);
                break;

            case ConError:
                respuesta = Color.rgb(255,165,0);
                break;
        }
        return respuesta;
    }

    @Override
    public final boolean equals(Object object) {
        boolean respuesta = false;

        if (object == this) {
            respuesta = true;
        } else if ((object == null) || (object.getClass() != this.getClass())) {
            respuesta = false;
        } else {
            InfoSincroBase testobject = (InfoSincroBase)object;

            respuesta = clave.equals(testobject.clave);
        }
        return respuesta;
    }

    @Override
    public final int hashCode() {
        return clave.hashCode();
    }

    public String fechaFormateada(){
        // A new formatter per call, using the default locale and time zone; fechaUltimoIntento
        // must not be null.
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        return dateFormat.format(this.fechaUltimoIntento);
    }


    /**
     * For a date 1 day, 2 hours and 5 minutes ago the difference converts to 1 day, 26 hours and
     * 1565 minutes; the loops below reduce 26 to 2 and 1565 to 5, giving "(hace 1 dia , 2 horas y
     * 5 minutos)". Days and hours appear only when above zero, minutes always, so a few seconds
     * give "(hace 0 minutos)"; a null date throws inside the try and yields "".
     */
    public static String textoDiferencia(Date fechaDiferencia) {
        String respuesta;
        try {


            Date hoy = new Date();
            long diferencia = hoy.getTime() - fechaDiferencia.getTime();
            // TimeUnit.convert truncates, so each value counts only complete units of the whole
            // difference, not the remainder.
            long diferenciaDias = TimeUnit.DAYS.convert(diferencia, TimeUnit.MILLISECONDS);
            long horasDif = TimeUnit.HOURS.convert(diferencia, TimeUnit.MILLISECONDS);
            long minutosDif = TimeUnit.MINUTES.convert(diferencia, TimeUnit.MILLISECONDS);

            // horas y minutos restantes despues de quitar los dias y horas completos
            boolean control = true;
            // Same result as horasDif % 24 for a non-negative value: hours left over after
            // complete days.
            while(control) {
                if (horasDif < 24)
                    control = false;
                else
                    horasDif -= 24;
            }

            control = true;
            // Likewise leaves the minutes left over after complete hours.
            while(control) {
                if (minutosDif < 60)
                    control = false;
                else
                    minutosDif -= 60;
            }

            StringBuilder constructorString = new StringBuilder("(hace ");

            // Each unit takes the singular form only when its count is exactly 1.
            constructorString.append((diferenciaDias > 0 ? diferenciaDias + " dia" + (diferenciaDias == 1 ? "" : "s") + " , " : ""));
            constructorString.append((horasDif > 0 ? horasDif + " hora" + (horasDif == 1? "" : "s") + " y " : ""));
            constructorString.append(minutosDif + " minuto" + (minutosDif == 1? "" : "s") + ")");

            respuesta = constructorString.toString();

        } catch (Exception e) {
            respuesta = "";
        }

        return respuesta;
    }

    public Date getFechaElemento() {
        return fechaElemento;
    }

    public void setFechaElemento(Date fechaElemento) {
        this.fechaElemento = fechaElemento;
    }
}
