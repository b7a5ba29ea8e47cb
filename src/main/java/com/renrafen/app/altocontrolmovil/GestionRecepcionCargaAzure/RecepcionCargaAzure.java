package com.renrafen.app.altocontrolmovil.GestionRecepcionCargaAzure;

import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.CargaWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.MetodosRemotos;

/**
 * The state of the load reception: the download of the seller's load into the copy database
 * (getRespuestaBajadaCarga "" = downloaded), and whether the received base is being processed.
 */
public class RecepcionCargaAzure {
    private static RecepcionCargaAzure instancia = null;
    private String respuestaBajadaCarga = "";
    private boolean procesandoBaseEnRecepcionCarga = false;

    private RecepcionCargaAzure() {
    }

    public static synchronized RecepcionCargaAzure getInstancia() {
        if (instancia == null) instancia = new RecepcionCargaAzure();
        return instancia;
    }

    public String getRespuestaBajadaCarga() {
        return respuestaBajadaCarga;
    }

    public boolean isProcesandoBaseEnRecepcionCarga() {
        return procesandoBaseEnRecepcionCarga;
    }

    public void setProcesandoBaseEnRecepcionCarga(boolean procesando) {
        procesandoBaseEnRecepcionCarga = procesando;
    }

    /**
     * Downloads the seller's load as the copy database. Refused while a received base is being
     * processed, since that base is the file the download would replace.
     */
    public CargaWS DescargarCarga(String vendedor, MetodosRemotos.TipoCarga tipo) {
        CargaWS carga;
        if (procesandoBaseEnRecepcionCarga) {
            carga = new CargaWS();
            carga.resultado = 0;
            carga.mensaje = "Se está procesando una carga recibida, aguarde a que finalice";
            respuestaBajadaCarga = carga.mensaje;
            return carga;
        }
        try {
            carga = MetodosRemotos.getInstancia().SolicitarCarga(vendedor, tipo);
        } catch (Exception ex) {
            carga = new CargaWS();
            carga.resultado = 0;
            carga.mensaje = "No se pudo descargar la carga: " + ex.getMessage();
        }
        respuestaBajadaCarga = carga.resultado == 1 ? "" : carga.mensaje;
        return carga;
    }
}
