package com.renrafen.app.altocontrolmovil.SincroControl;

/**
 * Told when the synchronisation state that InfoSincroBase shows has changed.
 */
public interface INotificarSincro {
    void Notificar();
}
