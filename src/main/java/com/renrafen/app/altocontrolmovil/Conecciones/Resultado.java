package com.renrafen.app.altocontrolmovil.Conecciones;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The answer of one gateway command: whether it succeeded, the reason when it did not, the named
 * values it returns (Estado, CargaXML, ObjetoXML, Fecha, ...) and its list of rows.
 */
public class Resultado {
    /** False until a command answers that it succeeded. */
    public boolean StatusBoolean = false;
    /** Why the command failed: the gateway's message, or the connection error. */
    public String Detalle = "";
    /** Never null: empty when the command lists nothing or failed. */
    public List<Item> Datos = new ArrayList<Item>();
    private final Hashtable<String, String> atributos = new Hashtable<String, String>();

    void AgregarAtributo(String nombre, String valor) {
        atributos.put(nombre, valor == null ? "" : valor);
    }

    /**
     * "" when the answer has no value of that name.
     */
    public String ObtenerAtributo(String nombre) {
        String valor = atributos.get(nombre);
        return valor == null ? "" : valor;
    }
}
