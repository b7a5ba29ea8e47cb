/*
 * Declares the callback an article list uses to return the article the user tapped.
 */
package com.renrafen.app.altocontrolmovil;

import java.util.HashMap;

public interface ArticuloDetalle_Interface {

    public void retornarArticulo(HashMap<String, Object> articulo);

}
