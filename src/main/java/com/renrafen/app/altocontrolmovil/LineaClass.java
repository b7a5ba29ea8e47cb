package com.renrafen.app.altocontrolmovil;

import java.util.Arrays;
import java.util.List;

/**
 * The article lines of the load (table lineas), for the filters of the line grid.
 */
public class LineaClass {

    /**
     * Each as "code-description".
     */
    public static List<String> lineasParaSpinner() {
        return Arrays.asList(ListaDePreciosClass.CodigoDescripcion.lista("SELECT codigo, descripcion FROM lineas ORDER BY codigo"));
    }
}
