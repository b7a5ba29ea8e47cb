package com.renrafen.app.altocontrolmovil;

import java.util.Arrays;
import java.util.List;

/**
 * The article families of the load (table familias), for the filters of the line grid.
 */
public class FamiliaClass {

    /**
     * Each as "code-description".
     */
    public static List<String> familiasParaSpinner() {
        return Arrays.asList(ListaDePreciosClass.CodigoDescripcion.lista("SELECT codigo, descripcion FROM familias ORDER BY codigo"));
    }
}
