package com.renrafen.app.altocontrolmovil.CamposAdicionales;

/**
 * An extra field of a document (code and value), carried into its CFE.
 */
public class ItemCampoAdicional {
    public String codigo;
    public String valor;

    public ItemCampoAdicional(String codigo, String valor) {
        this.codigo = codigo;
        this.valor = valor;
    }
}
