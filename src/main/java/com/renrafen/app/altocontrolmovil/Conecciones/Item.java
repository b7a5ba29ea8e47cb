package com.renrafen.app.altocontrolmovil.Conecciones;

import java.util.Hashtable;

/**
 * One row of the list a gateway command answers with (Resultado.Datos): named text values, such
 * as C (code), V (date), O (compressed object XML), I (compressed image XML), Vendedor and
 * IDDocumento.
 */
public class Item {
    private final Hashtable<String, String> atributos = new Hashtable<String, String>();

    void AgregarAtributo(String nombre, String valor) {
        atributos.put(nombre, valor == null ? "" : valor);
    }

    /**
     * "" when the row has no value of that name.
     */
    public String ObtenerAtributo(String nombre) {
        String valor = atributos.get(nombre);
        return valor == null ? "" : valor;
    }
}
