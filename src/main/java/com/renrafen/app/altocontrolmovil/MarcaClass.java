package com.renrafen.app.altocontrolmovil;

import java.util.Arrays;
import java.util.List;

/**
 * The article brands of the load (table marcas), for the filters of the line grid.
 */
public class MarcaClass {

    /**
     * Each as "code-description".
     */
    public static List<String> marcasParaSpinner() {
        return Arrays.asList(ListaDePreciosClass.CodigoDescripcion.lista("SELECT codigo, descripcion FROM marcas ORDER BY codigo"));
    }
}
