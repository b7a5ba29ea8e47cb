/*
 * Callback with two outcomes: Confirmar gets the typed voucher data, Cancelar gets nothing.
 */
package com.renrafen.app.altocontrolmovil.Tarjetas.VentanaDialog;

/**
 * The answer of CargaManualPOSDialog.
 */
public interface ICargaManualPOSDIalogRespuesta {
    void Confirmar(ResultadoCargaManualPOS resultado);

    void Cancelar();
}
