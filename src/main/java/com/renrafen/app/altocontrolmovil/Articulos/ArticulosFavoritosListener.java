/*
 * Callback that receives the favorite article a user taps in AdaptadorFavoritos.
 */
package com.renrafen.app.altocontrolmovil.Articulos;

public interface ArticulosFavoritosListener {
    void SeleccionoFavorito(ItemArticuloFavorito item);
}
