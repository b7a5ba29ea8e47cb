package com.renrafen.app.altocontrolmovil;

/**
 * One tax of a document line: its code in impuestos, the rate, the amount it applies to and the
 * tax amount (Total).
 */
public class DocumentoImpuestoClass {
    public int ImpuestoCodigo;
    public double Porcentaje;
    public double Base;
    public double Total;
}
