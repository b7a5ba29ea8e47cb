package com.renrafen.app.altocontrolmovil.Articulos;

/**
 * An article chosen in the line grid, as ArticuloLineaListener receives it.
 */
public class ItemLinea {
}
