/*
 * Activity that shows the sale-detail layout in a fixed-size window.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.os.Bundle;

public class DetalleVenta extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalle_venta);

        // Width 400 and height 500, in pixels.
        this.getWindow().setLayout(400,500);
    }

}
