/*
 * Shows an item's description, price and image, and lets the user confirm or change its quantity;
 * the field starts with the current quantity selected. Input comes through the custom keyboard or
 * key events. Enter, numpad Enter and numpad multiply submit through guardo, while numpad subtract
 * and Back close through finalizar. guardo validates the text, writes the new quantity into the
 * received map and returns the whole map plus the quantity to the caller. The image comes from the
 * static FragmentoInicial.imagen, and any exception during setup is printed and not rethrown.
 */
package com.renrafen.app.altocontrolmovil.PopUps;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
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

import com.renrafen.app.altocontrolmovil.FragmentoInicial;
import com.renrafen.app.altocontrolmovil.KeyboardCustom;
import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.R;

import java.util.HashMap;
import java.util.Locale;

public class ConsultaPrecioPop extends FragmentActivity
{
    private HashMap<String, Object> articuloSeleccionado;
    /**
     * Last parsed quantity, sent as CantidadArticulo. It is assigned before the zero check, so it
     * can hold 0 after a rejected submission.
     */
    private double cantidadRenglon;
    /**
     * Kept as a field so the field's touch listener can place the keyboard in it.
     */
    private FrameLayout frameLayout;

    private EditText textoCantidad;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try{
            super.onCreate(savedInstanceState);
            setContentView(R.layout.popup_consulta_precio);

            frameLayout = findViewById(R.id.ubicacionTeclado);
            KeyboardCustom.CerrarTecladoPersonalizado();

            MainScreen.posicionTeclado = true;
            MainScreen.ventanaActual = this;

            Intent datos = getIntent();

            // There is no null check here; the caller must put the item map in the intent, or the
            // reads below throw and are caught by the outer catch.
            articuloSeleccionado = (HashMap<String, Object>) datos.getSerializableExtra("ArticuloSeleccionado");

            Button botonGuardar = findViewById(R.id.botonAceptar);
            textoCantidad = findViewById(R.id.etPrecioNuevo);

            final TextView textoDescripcion = findViewById(R.id.textoDescripcion);
            final TextView textoPrecio = findViewById(R.id.textoPrecio);

            //Carga los datos que vienen del intent
            textoDescripcion.setText((String)articuloSeleccionado.get("description"));

            // Needs a Double stored under "precio". The "$ " prefix is fixed text, so 12.5 shows
            // as "$ 12.50".
            double precio = (Double) articuloSeleccionado.get("precio");
            textoPrecio.setText("$ " + String.format (Locale.US, "%.2f",precio));
            // Double.toString always shows a decimal part, so a quantity of 3 appears as "3.0".
            // Selecting all lets the first key replace it.
            textoCantidad.setText(Double.toString((Double) articuloSeleccionado.get("quantity")));
            textoCantidad.selectAll();

            textoCantidad.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (v != null){
                        MainScreen.posicionTeclado = true;
                        v.requestFocus();
                        textoCantidad.selectAll();
                        // Here the keyboard is placed after focusing and selecting, and it
                        // receives the touched view itself.
                        KeyboardCustom.ubicarTeclado(v, frameLayout);
                    }
                    return true;
                }
            });

            // Only key-down events act, so each press triggers once. Unhandled keys return false,
            // so ordinary digits still reach the EditText.
            textoCantidad.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_ENTER:
                            // Numpad multiply works as a submit key, the same as both Enter keys.
                            case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
                            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                                if(!guardo()){
                                    textoCantidad.requestFocus();
                                }
                                // The key is consumed whether or not the save succeeds; after a
                                // failure the field gets focus back for correction.
                                return true;
                            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                                // Closes without calling setResult, so the caller gets the default
                                // cancelled result.
                                finalizar();
                                return true;
                        }
                    }
                    return false;
                }
            });

            //Carga la imagen
            ImageView imagen = findViewById(R.id.imageView);
            // When the static bitmap is null, the ImageView keeps its layout default.
            if (FragmentoInicial.imagen != null) {
                imagen.setImageBitmap(FragmentoInicial.imagen);
            }

            ConstraintLayout constraintExterior = findViewById(R.id.layoutExterior);
            constraintExterior.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (v != null){
                        finalizar();
                    }
                    return true;
                }
            });

            ConstraintLayout constraintInterior = findViewById(R.id.constraintLayout4);
            // Touches on this inner layout only refocus the quantity field and are consumed here.
            constraintInterior.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (v != null){
                        textoCantidad.requestFocus();
                    }
                    return true;
                }
            });

            botonGuardar.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The boolean result is ignored here; on failure guardo has already shown a
                    // toast and the popup stays open.
                    guardo();
                }
            });
        }catch (Exception ex){ex.printStackTrace();}
    }

        /**
         * Returns true only after it has set the result and closed the popup. It returns false
         * after a toast for empty, unparsable or zero input. For example, "2.5" sets quantity 2.5
         * and returns true, "abc" fails in parseDouble and "0" fails the zero check.
         * Whitespace-only text counts as empty.
         */
        private boolean guardo() {
        //Verifica que se haya ingresado una cantidad correcta
        if (textoCantidad.getText().toString().trim().length() == 0) {
            Toast.makeText(ConsultaPrecioPop.this, "Debe ingresar una cantidad", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            double cantidadCorrecta;
            try {
                cantidadCorrecta = Double.parseDouble(textoCantidad.getText().toString());
                cantidadRenglon = cantidadCorrecta;
            } catch (Exception ex) {
                Toast.makeText(ConsultaPrecioPop.this, "Debe ingresar un número correcto", Toast.LENGTH_SHORT).show();
                return false;
            }
            if (cantidadCorrecta == 0) {
                Toast.makeText(ConsultaPrecioPop.this, "Debe ingresar una cantidad distinta de 0", Toast.LENGTH_SHORT).show();
                return false;
            } else {
                // The map from the intent is updated in place and sent back whole, so the caller
                // gets every original key plus the new quantity.
                articuloSeleccionado.put("quantity", cantidadCorrecta);

                Intent intent = new Intent();
                intent.putExtra("ArticuloSeleccionado", articuloSeleccionado);
                intent.putExtra("CantidadArticulo", cantidadRenglon);
                setResult(RESULT_OK, intent);
                finalizar();
                return true;
            }
        }
    }

    /**
     * Back closes through finalizar so posicionTeclado is cleared. Every other key returns false
     * without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finalizar();
            return true;
        }
        return false;
    }

    /**
     * Common exit for Back, numpad subtract, the outer touch and a successful save. It resets the
     * keyboard flag and closes the custom keyboard before finishing.
     */
    private void finalizar()
    {
        MainScreen.posicionTeclado = false;
        KeyboardCustom.CerrarTecladoPersonalizado();
        this.finish();
    }

    /**
     * On each focus gain, this activity registers as the current window again, then closes the
     * keyboard and places it under the quantity field.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            MainScreen.posicionTeclado = true;
            MainScreen.ventanaActual = this;
            KeyboardCustom.CerrarTecladoPersonalizado();

            FrameLayout layout = findViewById(R.id.ubicacionTeclado);

            KeyboardCustom.ubicarTeclado(textoCantidad,layout);
        }
    }
}
