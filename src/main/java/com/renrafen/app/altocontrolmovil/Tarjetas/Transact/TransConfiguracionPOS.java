package com.renrafen.app.altocontrolmovil.Tarjetas.Transact;

/**
 * One GetNet POS terminal of the configuration: its hash (the terminal code sent to the service)
 * and a description shown in the settings spinner.
 */
public class TransConfiguracionPOS {
    private final String _CodigoHASH;
    private final String _Descripcion;

    public TransConfiguracionPOS(String codigoHASH, String descripcion) {
        _CodigoHASH = codigoHASH == null ? "" : codigoHASH;
        _Descripcion = descripcion == null ? "" : descripcion;
    }

    public String get_CodigoHASH() {
        return _CodigoHASH;
    }

    @Override
    public String toString() {
        return _Descripcion.length() > 0 ? _Descripcion + " (" + _CodigoHASH + ")" : _CodigoHASH;
    }
}
