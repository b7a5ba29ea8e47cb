package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows at full size the article image tapped in a list. "Origen" "ProductList" is
 * MovimientoStock, which leaves the bitmap in imagenseleccionada.
 */
public class ImagenZoom extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imagen = new ImageView(this);
        if ("ProductList".equals(getIntent().getStringExtra("Origen"))
                && MovimientoStock.imagenseleccionada != null) {
            imagen.setImageBitmap(MovimientoStock.imagenseleccionada);
        } else {
            imagen.setImageResource(R.drawable.sinimagen);
        }
        imagen.setOnClickListener(v -> finish());
        setContentView(imagen);
    }
}
