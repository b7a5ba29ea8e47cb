package com.renrafen.app.altocontrolmovil;

/**
 * What a payment cancels of an earlier document: the document (Empresa, Correlativo, Serie,
 * Numero, iddoc "empresa-correlativo-serie-numero"), its amount and the part cancelled now.
 */
public class PagoCancelacionClass {
    public int Empresa;
    public String Correlativo = "";
    public String Serie = "";
    public int Numero;
    public String iddoc = "";
    public double ImporteDocumento;
    public double EstaCancelacion;
}
