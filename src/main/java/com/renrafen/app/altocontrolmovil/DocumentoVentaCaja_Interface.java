/*
 * Callbacks the sale-line adapter uses to remove lines and keep the sale consistent.
 */
package com.renrafen.app.altocontrolmovil;

public interface DocumentoVentaCaja_Interface {
    void QuitarRenglon(int posicion);
    void limpiarImagen();
    void ReOrdenarPosiciones();
    boolean Bloqueado();
    void recalcularTotal();
}
