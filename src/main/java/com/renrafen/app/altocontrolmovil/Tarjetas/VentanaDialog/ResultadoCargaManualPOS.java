package com.renrafen.app.altocontrolmovil.Tarjetas.VentanaDialog;

import com.renrafen.app.altocontrolmovil.Tarjetas.Clases.POSTransaccion;

/**
 * What the user typed from the POS voucher in CargaManualPOSDialog.
 */
public class ResultadoCargaManualPOS {
    public int cuotas;
    /**
     * The last four digits of the card.
     */
    public String ultimosDigitos;
    public String numeroTicket;
    public String numeroAuth;
    public POSTransaccion.DatosTarjeta tarjeta;
}
