package com.renrafen.app.altocontrolmovil;

import java.util.Arrays;
import java.util.List;

/**
 * The article sizes of the load (table tamanos), for the filters of the line grid.
 */
public class TamanoClass {

    /**
     * Each as "code-description".
     */
    public static List<String> tamanoParaSpinner() {
        return Arrays.asList(ListaDePreciosClass.CodigoDescripcion.lista("SELECT codigo, descripcion FROM tamanos ORDER BY codigo"));
    }
}
