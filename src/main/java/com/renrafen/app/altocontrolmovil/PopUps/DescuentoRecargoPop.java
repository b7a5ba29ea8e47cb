/*
 * Popup activity that takes a percentage for one sale line and returns it to the caller as a
 * discount or a surcharge, depending on the EsDescuento extra. onCreate reads the line item map
 * from the intent and shows its image, description and base unit price. It also binds the input
 * field to the app's custom on-screen keyboard through static state in MainScreen and
 * KeyboardCustom. A text watcher previews the resulting price as the percentage is typed, and the
 * accept button validates it and returns the row position and percentage with RESULT_OK. Every
 * exit goes through finalizar, so the shared keyboard flag is cleared before the activity
 * finishes.
 */
package com.renrafen.app.altocontrolmovil.PopUps;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

import com.renrafen.app.altocontrolmovil.Imagenes.ImagenArticulo.ImagenArticulo;
import com.renrafen.app.altocontrolmovil.InicioProgramaMostrador;
import com.renrafen.app.altocontrolmovil.KeyboardCustom;
import com.renrafen.app.altocontrolmovil.MainActivityMostrador;
import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.HashMap;
import java.util.Locale;

public class DescuentoRecargoPop extends FragmentActivity
{
    /**
     * Line item map received from the caller; the keys read here are codigo, description,
     * precioUnitarioSinDescuento, precio and posicion.
     */
    private HashMap<String, Object> articuloSeleccionado;
    private TextView tvPrecioActual, tvPrecioFinal;
    private EditText etAccion;
    private boolean esDescuento;
    /**
     * Base unit price that the preview falls back to when the typed percentage cannot be parsed.
     */
    private Double precioInicialDouble;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_descuento_recargo);

        TextView monedaUno = findViewById(R.id.tvMoneda1);
        TextView monedaDos = findViewById(R.id.tvMoneda2);
        monedaUno.setText(MainActivityMostrador.monedaBase.simbolo);
        monedaDos.setText(MainActivityMostrador.monedaBase.simbolo);

        FrameLayout layout = findViewById(R.id.ubicacionTeclado);
        etAccion = (EditText) findViewById(R.id.etPrecioNuevo);
        // Any custom keyboard still open is closed first, then the shared MainScreen fields point
        // at this popup before the keyboard is placed in its frame and bound to etAccion;
        // onWindowFocusChanged repeats the same sequence.
        KeyboardCustom.CerrarTecladoPersonalizado();
        MainScreen.posicionTeclado = true;
        MainScreen.ventanaActual = this;
        KeyboardCustom.ubicarTeclado(etAccion, layout);

        ConstraintLayout constraintExterior = (ConstraintLayout) findViewById(R.id.layoutExterior);
        // Any touch that reaches the outer background layout closes the popup without setting a
        // result, so the caller receives the default cancelled result.
        constraintExterior.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (v!=null){
                    finalizar();
                }
                return true;
            }
        });

        Intent datos = getIntent();
        if(datos != null) {
            // EsDescuento chooses both the labels shown and whether the percentage is later
            // subtracted from or added to the base price.
            articuloSeleccionado = (HashMap<String, Object>) datos.getSerializableExtra("ArticuloSeleccionado");
            esDescuento = (Boolean) datos.getSerializableExtra("EsDescuento");
            TextView titulo = (TextView) findViewById(R.id.tvTitulo);
            TextView accion = (TextView)findViewById(R.id.tvAccion);
            if(esDescuento){
                titulo.setText("Ingreso descuento");
                accion.setText("Descuento:");
            }else{
                titulo.setText("Ingreso recargo");
                accion.setText("Recargo:");
            }
            ImageView imagen = (ImageView) findViewById(R.id.imageView);
            Bitmap imagenCargar = ImagenArticulo.ObtenerBitmap(ImagenArticulo.ObtenerImagen(articuloSeleccionado.get("codigo").toString(), 1, getDB.getInstance().getAndroidApp()), true, 150, 150);
            // When no bitmap is found for the article code, the layout keeps its default image.
            if(imagenCargar != null)
            {
                imagen.setImageBitmap(imagenCargar);
            }
        }

        TextView descripcion = (TextView)findViewById(R.id.viewDescripcion);
        descripcion.setText((String) articuloSeleccionado.get("description"));

        tvPrecioActual = findViewById(R.id.tvPrecioActual);
        precioInicialDouble = (Double) articuloSeleccionado.get("precioUnitarioSinDescuento");
        // When the undiscounted unit price is zero, the current selling price becomes the base
        // instead.
        if(precioInicialDouble == 0){
            precioInicialDouble = (Double) articuloSeleccionado.get("precio");
        }

        // The base is shown with two decimals and the result with three; the preview below reads
        // this two-decimal text back as its base.
        tvPrecioActual.setText(String.format(Locale.US,"%.2f",precioInicialDouble));

        tvPrecioFinal = findViewById(R.id.tvPrecioResultante);
        tvPrecioFinal.setText(String.format(Locale.US,"%.3f",precioInicialDouble));

        etAccion.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                //Consume el toque para que el campo no lo procese.
                return true;
            }
        });

        etAccion.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                try {
                    // The base comes from the displayed two-decimal text, not from
                    // precioInicialDouble. Example: a base of 100.00 and an input of 15 give a
                    // change of 15.0, so a discount shows 85.000 and a surcharge shows 115.000.
                    double precioActual = Double.valueOf(tvPrecioActual.getText().toString());
                    double montoPorcentaje = (Double.valueOf(etAccion.getText().toString()) / 100) * precioActual;

                    if (esDescuento) {
                        precioActual -= montoPorcentaje;
                    } else {
                        precioActual += montoPorcentaje;
                    }

                    tvPrecioFinal.setText(String.format(Locale.US, "%.3f", precioActual));
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                    // An empty or non-numeric entry, such as a cleared field, resets the preview
                    // to the unmodified base price.
                    tvPrecioFinal.setText(String.format(Locale.US,"%.3f",precioInicialDouble));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        Button aceptar = findViewById(R.id.botonAceptar);
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Double porcentajeFinal;

                try {
                    // Only discounts are capped, first by the user's topeDescuento and then by
                    // 100. Surcharges have no upper limit here, but cannot be negative.
                    porcentajeFinal = Double.parseDouble(etAccion.getText().toString().trim());

                    if(esDescuento) {
                        if (InicioProgramaMostrador.usuario.topeDescuento < porcentajeFinal) {
                            Toast.makeText(DescuentoRecargoPop.this, "No puede superar el descuento permitido para su usuario -> " + InicioProgramaMostrador.usuario.topeDescuento + "%", Toast.LENGTH_LONG).show();
                            return;
                        } else if (porcentajeFinal > 100) {
                            Toast.makeText(DescuentoRecargoPop.this, "No puede ingresar un descuento mayor a 100", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else if (porcentajeFinal < 0) {
                        Toast.makeText(DescuentoRecargoPop.this, "No puede ingresar un recargo negativo", Toast.LENGTH_SHORT).show();
                        return;
                    }

                } catch (NumberFormatException ex){
                    porcentajeFinal = 0.0;     // Texto no numerico: sin porcentaje
                }

                //Enviamos el resultado de vuelta a la activity que abrio el popup
                Intent intent = new Intent();
                // Only the row position and the percentage are returned, and the caller applies
                // the percentage to the line. The map must hold posicion as an integer for this
                // cast to unbox.
                int posicion = (int) articuloSeleccionado.get("posicion");
                intent.putExtra("PosicionRenglon", posicion);
                intent.putExtra("Porcentaje", porcentajeFinal);
                setResult(RESULT_OK, intent);
                finalizar();
            }
        });
    }

    /**
     * The back key closes through finalizar with no result set; every other key is reported as not
     * handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(keyCode == KeyEvent.KEYCODE_BACK ) {

            finalizar();
            return true;
        }
        return false;
    }
    /**
     * Shared exit path. It clears the keyboard flag set in onCreate and onWindowFocusChanged and
     * hides the custom keyboard before the activity finishes.
     */
    private void finalizar(){
        MainScreen.posicionTeclado = false;
        KeyboardCustom.CerrarTecladoPersonalizado();
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Each time focus returns, the keyboard is re-registered for this popup and re-anchored to
        // the field. The field's text is selected so the next key replaces it.
        if(hasFocus)
        {
            MainScreen.posicionTeclado = true;
            MainScreen.ventanaActual = this;
            KeyboardCustom.CerrarTecladoPersonalizado();
            FrameLayout layout = findViewById(R.id.ubicacionTeclado);
            KeyboardCustom.ubicarTeclado(etAccion, layout);
            etAccion.selectAll();
        }
    }
}
