package com.renrafen.app.altocontrolmovil;

/**
 * A unit price and its taxes handed to a price calculation and read back after it.
 */
public class PrecioPorReferencia {
    private double precio;
    private double totalImpuestos;

    public double getPrecio() {
        return precio;
    }

    public void setPrecio(double precio) {
        this.precio = precio;
    }

    public double getTotalImpuestos() {
        return totalImpuestos;
    }

    public void setTotalImpuestos(double totalImpuestos) {
        this.totalImpuestos = totalImpuestos;
    }
}
