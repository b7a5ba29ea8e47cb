package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Shows an article's image over the whole screen; a tap closes it. With the extra
 * "Origen" = "ProductList" the image is the one tapped in the stock movement's list
 * (MovimientoStock.imagenseleccionada); without an image it shows the "no image" drawable.
 */
public class ImagenZoom extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imagen = new ImageView(this);
        imagen.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imagen.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imagen.setBackgroundColor(Color.BLACK);

        Bitmap mostrar = null;
        if ("ProductList".equals(getIntent().getStringExtra("Origen"))) {
            mostrar = MovimientoStock.imagenseleccionada;
        }
        if (mostrar != null) {
            imagen.setImageBitmap(mostrar);
        } else {
            imagen.setImageResource(R.drawable.sinimagen);
        }
        imagen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(imagen);
    }
}
