/*
 * Shows one item's image, description and current unit price, and lets the user type a new price
 * on the app's custom keyboard. When Accept is pressed with a nonzero number, the popup returns
 * the row position and the new price to the caller through setResult. Empty, non-numeric or zero
 * input shows a toast and places the keyboard again. It reads the base currency symbol from the
 * static MainActivityMostrador.monedaBase and, while open, sets MainScreen.posicionTeclado and
 * MainScreen.ventanaActual; finalizar clears the flag. Touching the outer layout closes the popup
 * without a result.
 */
package com.renrafen.app.altocontrolmovil.PopUps;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.renrafen.app.altocontrolmovil.Imagenes.ImagenArticulo.ImagenArticulo;
import com.renrafen.app.altocontrolmovil.KeyboardCustom;
import com.renrafen.app.altocontrolmovil.MainActivityMostrador;
import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.NumerosClass;
import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.HashMap;
import java.util.Locale;

public class CambiaPrecioPop extends FragmentActivity {

    private HashMap<String, Object> articuloSeleccionado;
    /**
     * The undiscounted unit price read from the map; in this class it is used only to fill the
     * current-price label.
     */
    private double precioInicialDouble;
    private TextView tvPrecioActual;
    private EditText etPrecioNuevo;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_cambio_precio);

        TextView monedaUno = findViewById(R.id.tvMoneda1);
        TextView monedaDos = findViewById(R.id.tvMoneda2);

        // Both currency labels show the symbol of the static base currency, which must already be
        // set when this popup opens.
        monedaUno.setText(MainActivityMostrador.monedaBase.simbolo);
        monedaDos.setText(MainActivityMostrador.monedaBase.simbolo);

        final FrameLayout layout = findViewById(R.id.ubicacionTeclado);
        etPrecioNuevo= findViewById(R.id.etPrecioNuevo);
        KeyboardCustom.CerrarTecladoPersonalizado();
        MainScreen.posicionTeclado = true;

        MainScreen.ventanaActual = this;

        ConstraintLayout constraintExterior = findViewById(R.id.layoutExterior);
        // A touch on the outer layout closes the popup with the default cancelled result and
        // consumes the event.
        constraintExterior.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v != null){
                    finalizar();
                }
                return true;
            }
        });

        Intent datos = getIntent();
        if (datos != null) {

            // The caller must supply this extra, because the code, description, price and position
            // reads below all use it.
            articuloSeleccionado = (HashMap<String, Object>) datos.getSerializableExtra("ArticuloSeleccionado");

            ImageView imagen = findViewById(R.id.imageView);
            // Looks up the item's image by code and decodes it at 150 by 150; a null bitmap leaves
            // the ImageView's layout default.
            Bitmap imagenCargar = ImagenArticulo.ObtenerBitmap(ImagenArticulo.ObtenerImagen(articuloSeleccionado.get("codigo").toString(),
                    1, getDB.getInstance().getAndroidApp()), true, 150, 150);
            if (imagenCargar != null) {
                imagen.setImageBitmap(imagenCargar);
            }
        }

        TextView descripcion = findViewById(R.id.viewDescripcion);
        descripcion.setText((String)articuloSeleccionado.get("description"));


        tvPrecioActual = findViewById(R.id.tvPrecioActual);
        // The cast needs a Double stored under "precioUnitarioSinDescuento"; any other type throws
        // ClassCastException.
        precioInicialDouble = (double) articuloSeleccionado.get("precioUnitarioSinDescuento");

        // Locale.US keeps a dot as the decimal separator whatever the device locale. For example,
        // 1234.5 shows as "1234.50", with no grouping.
        tvPrecioActual.setText(String.format(Locale.US, "%.2f", precioInicialDouble));

        // Touching the field places the keyboard, focuses the field and selects all of its text,
        // so typing replaces the old value. Returning true stops the default EditText touch
        // handling.
        etPrecioNuevo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v != null){
                    MainScreen.posicionTeclado = true;
                    KeyboardCustom.ubicarTeclado(etPrecioNuevo,layout);
                    v.requestFocus();
                    etPrecioNuevo.selectAll();
                }
                return true;
            }
        });

        Button aceptar = findViewById(R.id.botonAceptar);
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Because of trim, whitespace-only input counts as empty here. Any text that
                // NumerosClass.esNumero rejects takes the same branch.
                if(etPrecioNuevo.getText().toString().trim().length() == 0 || !NumerosClass.esNumero(etPrecioNuevo.getText().toString())){
                    Toast.makeText(CambiaPrecioPop.this, "Debe ingresar un precio", Toast.LENGTH_SHORT).show();
                    KeyboardCustom.ubicarTeclado(etPrecioNuevo,layout);
                    etPrecioNuevo.requestFocus();
                } else if(Double.parseDouble(etPrecioNuevo.getText().toString()) == 0){
                    Toast.makeText(CambiaPrecioPop.this, "Debe ingresar un precio distinto a 0", Toast.LENGTH_SHORT).show();
                    KeyboardCustom.ubicarTeclado(etPrecioNuevo,layout);
                    etPrecioNuevo.requestFocus();
                } else{

                    // Any nonzero value that passed both checks is returned, negatives included.
                    // For example, "12.5" gives NuevoPrecio 12.5.
                    double nuevoPrecio = Double.valueOf(etPrecioNuevo.getText().toString());

                    Intent intent = new Intent();
                    // The cast needs an Integer stored under "posicion".
                    int posicion = (int) articuloSeleccionado.get("posicion");
                    intent.putExtra("PosicionRenglon",posicion);
                    intent.putExtra("NuevoPrecio",nuevoPrecio);

                    setResult(RESULT_OK,intent);
                    finalizar();
                }
            }
        });
    }

    /**
     * Shared close path for Accept and the outer touch. It resets posicionTeclado and closes the
     * custom keyboard before finishing the activity.
     */
    private void finalizar() {
        MainScreen.posicionTeclado = false;
        KeyboardCustom.CerrarTecladoPersonalizado();
        this.finish();
    }

    /**
     * On each focus gain, this activity registers as the current window again, then closes the
     * keyboard and places it under the price field.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            MainScreen.posicionTeclado = true;
            MainScreen.ventanaActual = this;
            KeyboardCustom.CerrarTecladoPersonalizado();

            FrameLayout layout = findViewById(R.id.ubicacionTeclado);

            KeyboardCustom.ubicarTeclado(etPrecioNuevo,layout);
        }
    }
}
