/*
 * Holds an article's image, name and code for a favourites entry; the fields are set only by the
 * three-argument constructor and read through getters, while the empty constructor leaves them all
 * null.
 */
package com.renrafen.app.altocontrolmovil.Articulos;

import android.graphics.Bitmap;

public class ItemArticuloFavorito {

    private Bitmap imagen;
    private String nombre;
    private String codigo;

    public ItemArticuloFavorito() {

    }

    public ItemArticuloFavorito(Bitmap imagen, String nombre, String codigo) {

        this.imagen = imagen;
        this.nombre = nombre;
        this.codigo = codigo;
    }



    public String obtenerNombre() {
        return nombre;
    }

    public Bitmap obtenerImagen() {
        return imagen;
    }

    public String obtenerCodigo() {
        return codigo;
    }
}
