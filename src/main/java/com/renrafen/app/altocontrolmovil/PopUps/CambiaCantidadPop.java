/*
 * Shows one item passed in as a serialized map, with its image, description and current quantity,
 * and lets the user enter a new quantity on the app's custom keyboard. When Accept is pressed with
 * a nonzero number, the popup returns the row position and the new quantity to the caller through
 * setResult. Other input shows a toast and places the keyboard again. While open, the popup sets
 * the static MainScreen.posicionTeclado flag and registers itself as MainScreen.ventanaActual;
 * finalizar clears the flag. Touching the outer layout closes the popup without a result.
 */
package com.renrafen.app.altocontrolmovil.PopUps;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.renrafen.app.altocontrolmovil.ArticuloClass;
import com.renrafen.app.altocontrolmovil.Imagenes.ImagenArticulo.ImagenArticulo;
import com.renrafen.app.altocontrolmovil.KeyboardCustom;
import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.NumerosClass;
import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.HashMap;

public class CambiaCantidadPop extends FragmentActivity {

    /**
     * The item row taken from the intent extra "ArticuloSeleccionado"; this class reads its
     * codigo, description, quantity and posicion keys.
     */
    private HashMap<String, Object> articuloSeleccionado;
    private TextView tvCantidadActual;
    private EditText etCantidadNueva;

    @Override
    protected  void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_cambio_cantidad);

        FrameLayout layout = findViewById(R.id.ubicacionTeclado);

        TextView tvCantidadNueva;
        etCantidadNueva = findViewById(R.id.etCantidadNueva);

        // Any custom keyboard left open is closed first. The static flags then mark that a
        // keyboard position is in use and that this activity is the current window.
        KeyboardCustom.CerrarTecladoPersonalizado();
        MainScreen.posicionTeclado = true;
        MainScreen.ventanaActual = this;

        ConstraintLayout constraintExterior = findViewById(R.id.layoutExterior);
        // Any touch that reaches the outer layout closes the popup without calling setResult, so
        // the caller gets the default cancelled result. Returning true consumes the event.
        constraintExterior.setOnTouchListener((v, event) -> {
            if (v != null) {
                finalizar();
            }
            return true;
        });

        Intent datos = getIntent();
        if (datos != null) {

            // The caller must supply this extra, because every later read of the map depends on
            // it.
            articuloSeleccionado = (HashMap<String, Object>) datos.getSerializableExtra("ArticuloSeleccionado");

            ImageView imagen = findViewById(R.id.imageView);
            ArticuloClass articuloRow;
            articuloRow = new ArticuloClass();
            // Looks up the item's image by its code and decodes it at 150 by 150; when no bitmap
            // comes back, the ImageView keeps its layout default.
            Bitmap imagenCargar = ImagenArticulo.ObtenerBitmap(ImagenArticulo.ObtenerImagen(articuloSeleccionado.get("codigo").toString(),
                    1, getDB.getInstance().getAndroidApp()), true, 150, 150);
            if (imagenCargar != null) {
                imagen.setImageBitmap(imagenCargar);
            }
        }

        TextView descripcion = findViewById(R.id.tvDescripcion);
        descripcion.setText((String)articuloSeleccionado.get("description"));

        tvCantidadActual = findViewById(R.id.tvCantidadActual);
        // The cast needs a Double stored under "quantity"; any other boxed type throws
        // ClassCastException.
        double cantidad = (double)articuloSeleccionado.get("quantity");

        tvCantidadActual.setText(String.valueOf(cantidad));

        tvCantidadNueva = findViewById(R.id.tvAccion);
        // For a negative current quantity, such as -2.0, " -" is appended to the action label's
        // existing text.
        if (cantidad < 0)
        {
            tvCantidadNueva.setText(tvCantidadNueva.getText().toString() + " -");
        }

        // Touching the field places the custom keyboard in the frame, focuses the field and
        // selects its text, so the next key replaces the whole value. Returning true stops the
        // EditText's default touch handling.
        etCantidadNueva.setOnTouchListener((v, event) -> {
            if (v != null) {
                MainScreen.posicionTeclado = true;
                KeyboardCustom.ubicarTeclado(etCantidadNueva,layout);
                v.requestFocus();
                etCantidadNueva.selectAll();
            }
            return true;
        });

        Button aceptar = findViewById(R.id.botonAceptarCantidadNueva);
        aceptar.setOnClickListener(v -> {
            // Empty or non-numeric input keeps the popup open and shows the keyboard again.
            if (etCantidadNueva.getText().toString().isEmpty() || !NumerosClass.esNumero(etCantidadNueva.getText().toString()))
            {
                Toast.makeText(this, "Debe ingresar una cantidad", Toast.LENGTH_SHORT).show();

                KeyboardCustom.ubicarTeclado(etCantidadNueva,layout);
                etCantidadNueva.requestFocus();
            }
            else if (Double.parseDouble(etCantidadNueva.getText().toString()) == 0)
            {
                // Input that passed the numeric check but parses to zero is rejected the same way
                // and the popup stays open.
                Toast.makeText(this, "Debe ingresar una cantidad distinta a 0", Toast.LENGTH_SHORT).show();

                KeyboardCustom.ubicarTeclado(etCantidadNueva,layout);
                etCantidadNueva.requestFocus();
            }
            else
            {
                // Any nonzero value is accepted here, fractions and negatives included. For
                // example, "-1.5" returns NuevaCantidad -1.5.
                double nuevaCantidad = Double.parseDouble(etCantidadNueva.getText().toString());
                Intent intent = new Intent();
                // The cast needs an Integer stored under "posicion".
                int posicion = (int) articuloSeleccionado.get("posicion");
                intent.putExtra("PosicionRenglon", posicion);
                intent.putExtra("NuevaCantidad", nuevaCantidad);
                setResult(RESULT_OK, intent);
                finalizar();
            }
        });
    }

    /**
     * Single close path for both Accept and the outer touch. It clears posicionTeclado and closes
     * the custom keyboard before finishing, so the flag is not left set after this popup goes
     * away.
     */
    private void finalizar() {
        MainScreen.posicionTeclado = false;
        KeyboardCustom.CerrarTecladoPersonalizado();
        this.finish();
    }

    /**
     * Runs on each focus gain, including first display and return from another window. It
     * registers this activity as the current window again, then closes the keyboard and places it
     * under the quantity field.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            MainScreen.posicionTeclado = true;
            MainScreen.ventanaActual = this;
            KeyboardCustom.CerrarTecladoPersonalizado();

            FrameLayout layout = findViewById(R.id.ubicacionTeclado);

            KeyboardCustom.ubicarTeclado(etCantidadNueva,layout);
        }
    }
}
