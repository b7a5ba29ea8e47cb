package com.renrafen.app.altocontrolmovil.Tarjetas.Geocom;

/**
 * One Geocom POS terminal of the configuration: its hash (the POS id sent to the service) and a
 * description shown in the settings spinner.
 */
public class GeocomConfiguracionPOS {
    private String _codigoHash = "";
    private String _descripcion = "";

    public GeocomConfiguracionPOS() {
    }

    public String get_codigoHash() {
        return _codigoHash;
    }

    public void set_codigoHash(String codigoHash) {
        _codigoHash = codigoHash == null ? "" : codigoHash;
    }

    public String get_descripcion() {
        return _descripcion;
    }

    public void set_descripcion(String descripcion) {
        _descripcion = descripcion == null ? "" : descripcion;
    }

    @Override
    public String toString() {
        return _descripcion.length() > 0 ? _descripcion + " (" + _codigoHash + ")" : _codigoHash;
    }
}
