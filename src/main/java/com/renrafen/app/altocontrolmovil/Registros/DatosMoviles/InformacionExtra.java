/*
 * A name/value pair that is equal to another only when both name and value match, with nulls
 * allowed.
 */
package com.renrafen.app.altocontrolmovil.Registros.DatosMoviles;

import java.util.Objects;

/**
 * A named detail of the device (brand, model, memory, ...).
 */
public class InformacionExtra {
    private String nombre;
    private String valor;

    public InformacionExtra(String nombre, String valor) {
        this.nombre = nombre;
        this.valor = valor;
    }

    @Override
    public boolean equals(Object otro) {
        if (!(otro instanceof InformacionExtra)) return false;
        InformacionExtra info = (InformacionExtra) otro;
        // Two details with the same name but different values are not equal.
        return Objects.equals(nombre, info.nombre) && Objects.equals(valor, info.valor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(nombre, valor);
    }
}
