package com.renrafen.app.altocontrolmovil;

import com.renrafen.app.altocontrolmovil.Articulos.ItemLinea;

public interface ArticuloLineaListener {
        /**
         * Este método es invocado cuando se hace un click sobre una línea, la línea seleccionada es
         * pasada como parámetro.
         *
         * @param linea la línea seleccionada
         */
        void SeleccionoArticuloLinea(ItemLinea linea);
}
