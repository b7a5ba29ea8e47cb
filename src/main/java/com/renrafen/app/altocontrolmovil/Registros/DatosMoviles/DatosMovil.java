/*
 * Holds a device record of identity, seller, Android version, app type and extra details. Equality
 * and hashing ignore fecha, so a newer snapshot of an unchanged device compares equal to the
 * stored one.
 */
package com.renrafen.app.altocontrolmovil.Registros.DatosMoviles;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Snapshot of the device, kept as Gson JSON in the "DatosMovil" preferences.
 */
public class DatosMovil {
    private String idUnico;
    private Date fecha;
    private String vendedor;
    private String versionAndroid;
    private String tipoAplicacion;
    /**
     * The list starts empty, and the getter returns this same list, so callers add details to it
     * directly.
     */
    private List<InformacionExtra> informacionExtra = new ArrayList<InformacionExtra>();

    public DatosMovil(String idUnico, Date fecha, String vendedor, String versionAndroid, String tipoAplicacion) {
        this.idUnico = idUnico;
        this.fecha = fecha;
        this.vendedor = vendedor;
        this.versionAndroid = versionAndroid;
        this.tipoAplicacion = tipoAplicacion;
    }

    public List<InformacionExtra> getInformacionExtra() {
        return informacionExtra;
    }

    /**
     * The moment the snapshot was taken is left out: two snapshots of the same device are equal.
     */
    public boolean equals(DatosMovil otro) {
        // Objects.equals treats two nulls as equal. The lists match only when they hold equal
        // InformacionExtra items in the same order.
        return otro != null && Objects.equals(idUnico, otro.idUnico) && Objects.equals(vendedor, otro.vendedor)
                && Objects.equals(versionAndroid, otro.versionAndroid) && Objects.equals(tipoAplicacion, otro.tipoAplicacion)
                && Objects.equals(informacionExtra, otro.informacionExtra);
    }

    @Override
    public boolean equals(Object otro) {
        // Collections call this overload, which delegates so they apply the same rule that ignores
        // fecha.
        return otro instanceof DatosMovil && equals((DatosMovil) otro);
    }

    @Override
    public int hashCode() {
        // This hashes exactly the fields equals compares, so equal snapshots always get the same
        // hash.
        return Objects.hash(idUnico, vendedor, versionAndroid, tipoAplicacion, informacionExtra);
    }
}
