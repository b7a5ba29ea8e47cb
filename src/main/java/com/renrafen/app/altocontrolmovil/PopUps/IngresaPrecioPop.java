/*
 * Popup activity that edits the quantity and unit price of one sale line and returns the updated
 * line map to the caller. onCreate reads the line map and two flags from the intent, fills the
 * quantity field with the sign inverted for returned items, and starts the custom keyboard on the
 * price field. Enter or the accept button runs acepto, which validates both fields, writes the
 * price and totals into the map through manejoDeDatos and finishes with RESULT_OK. Numpad multiply
 * or the accept-and-emit button does the same with result code 2 when direct emission is on.
 * Numpad minus, the back key and touches on the outer layout close the popup without a result.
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
import com.renrafen.app.altocontrolmovil.Permisos;
import com.renrafen.app.altocontrolmovil.R;

import java.util.HashMap;

public class IngresaPrecioPop extends FragmentActivity {

    /**
     * The map is changed in place by manejoDeDatos and sent back whole in the result.
     */
    private HashMap<String, Object> articuloSeleccionado;
    /**
     * A returned item inverts the quantity sign. desdeCambioCliente hides the emit button and is
     * echoed back to the caller as CambioCliente.
     */
    private Boolean articuloSeleccionadoEsDevolucion,  desdeCambioCliente;
    private EditText textoCantidad,textoPrecio;
    private TextView descripcion;
    /**
     * Filled by manejoDeDatos; before that, cantidadRenglon holds only the starting quantity that
     * is displayed.
     */
    private double cantidadRenglon,precioRenglon, totalRenglon;
    /**
     * Keyboard container. It is assigned near the end of onCreate, before any of the listeners
     * that use it can run.
     */
    private FrameLayout frameLayout;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        articuloSeleccionado = (HashMap<String, Object>) getIntent().getSerializableExtra("ArticuloSeleccionado");
        articuloSeleccionadoEsDevolucion = (Boolean) getIntent().getSerializableExtra("ArticuloSeleccionadoEsDevolucion");
        desdeCambioCliente =(Boolean) getIntent().getSerializableExtra("DesdeCambioCliente");

        setContentView(R.layout.popup_ingreso_precio);

        Button botonAceptar = findViewById(R.id.botonAceptar);
        Button botonAceptarEmitir = findViewById(R.id.botonAceptarEmitir);


        textoCantidad = findViewById(R.id.etPrecioNuevo);
        textoPrecio = findViewById(R.id.txtPrecio);

        descripcion = findViewById(R.id.viewDescripcion);
        descripcion.setText((String) articuloSeleccionado.get("description"));

        // For a returned item the sign is flipped for display and flipped back when the field is
        // parsed, so an unchanged field returns the stored value. Example: a stored 2.0 shows as
        // -2.0 and comes back as 2.0.
        cantidadRenglon = (double) articuloSeleccionado.get("quantity");
        if (articuloSeleccionadoEsDevolucion) {
            cantidadRenglon = -cantidadRenglon;
        }
        textoCantidad.setText(Double.toString(cantidadRenglon));
        textoCantidad.selectAll();

        // The touch is consumed so the system keyboard does not open; instead the custom keyboard
        // moves to this field and the field's text is selected for replacement.
        textoCantidad.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (v != null)
                {
                    MainScreen.posicionTeclado = true;
                    KeyboardCustom.ubicarTeclado(textoCantidad, frameLayout);
                    v.requestFocus();
                    textoCantidad.selectAll();
                }
                return true;
            }
        });

        // Enter accepts, numpad multiply accepts and emits, and numpad minus cancels; the price
        // field below uses the same keys.
        textoCantidad.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                            case KeyEvent.KEYCODE_ENTER:
                                acepto();
                                return true;
                            case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
                                aceptoYEmito();
                                return true;
                            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                                finalizar();
                                return true;
                        }
                    }
                    return false;
                }
            }
        });

        textoPrecio.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (v != null)
                {
                    MainScreen.posicionTeclado = true;
                    KeyboardCustom.ubicarTeclado(textoPrecio, frameLayout);
                    v.requestFocus();
                }
                return true;
            }
        });

        textoPrecio.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                            case KeyEvent.KEYCODE_ENTER:
                                acepto();
                                return true;
                            case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
                                aceptoYEmito();
                                return true;
                            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                                finalizar();
                                return true;
                        }
                    }
                    return false;
                }
            }
        });


        ImageView imagen = findViewById(R.id.imageView);
        // The picture comes from a static bitmap in FragmentoInicial, not from the intent; without
        // one, the layout's default image stays.
        if(FragmentoInicial.imagen != null)
        {
            imagen.setImageBitmap(FragmentoInicial.imagen);
        }

        ConstraintLayout constraintExterior = findViewById(R.id.layoutExterior);
        constraintExterior.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (v!=null){
                    finalizar();
                }
                return true;
            }
        });

        ConstraintLayout constraintInterior = findViewById(R.id.constraintLayout4);
        // Touches on the inner panel are consumed and move focus back to the price field.
        constraintInterior.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (v!=null){
                    textoPrecio.requestFocus();
                }
                return true;
            }
        });

        botonAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                acepto();
            }
        });
        botonAceptarEmitir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
               aceptoYEmito();

            }
        });



        frameLayout = findViewById(R.id.ubicacionTeclado);
        MainScreen.posicionTeclado = true;
        MainScreen.ventanaActual = this;
        KeyboardCustom.CerrarTecladoPersonalizado();
        KeyboardCustom.ubicarTeclado(textoPrecio, frameLayout);
        textoPrecio.requestFocus();



        // The accept-and-emit button shows only when direct emission is on and the popup was not
        // opened from a customer change. The Permisos check below runs last, so it can still hide
        // the button.
        if(MainScreen.emitoDirecto){
            if(desdeCambioCliente){
                botonAceptarEmitir.setVisibility(View.GONE);
            }else{
                botonAceptarEmitir.setVisibility(View.VISIBLE);
            }
        }else{
            botonAceptarEmitir.setVisibility(View.GONE);
        }




        if(!Permisos.Companion.getPermiteEmitido()){
            botonAceptarEmitir.setVisibility(View.GONE);
        }


    }
    /**
     * Returns false, and leaves the popup open, when validation or number parsing fails; otherwise
     * the popup closes. An empty description skips the result entirely, so the caller receives a
     * cancellation.
     */
    private boolean acepto(){
        try {
            if (descripcion.getText().length() != 0) {
                if (!controloControles()) {
                    return false;
                }

                manejoDeDatos();
                Intent intent = new Intent();
                intent.putExtra("ArticuloSeleccionado", articuloSeleccionado);
                intent.putExtra("CantidadArticulo", cantidadRenglon);
                intent.putExtra("CambioCliente", desdeCambioCliente);

                setResult(RESULT_OK, intent);
                finalizar();
            }
            // Also reached when the description is empty, which closes the popup with no result
            // set.
            finish();
        }
        catch (NumberFormatException ex)
        {
            ex.printStackTrace();
            return false;
        }

        return true;
    }
    private boolean aceptoYEmito(){
        try {

            // Without direct emission this does exactly what the plain accept does and returns
            // RESULT_OK.
            if(!MainScreen.emitoDirecto){
                return acepto();
            }

            if (descripcion.getText().length() != 0) {
                if (!controloControles()) {
                    return false;
                }

                manejoDeDatos();
                Intent intent = new Intent();
                intent.putExtra("ArticuloSeleccionado", articuloSeleccionado);
                intent.putExtra("CantidadArticulo", cantidadRenglon);
                intent.putExtra("CambioCliente",desdeCambioCliente);

                // Result code 2 lets the caller tell accept-and-emit apart from a plain accept,
                // which uses RESULT_OK.
                setResult(2,intent);
                finalizar();
            }
            finish();
        }
        catch (NumberFormatException ex)
        {
            ex.printStackTrace();
            return false;
        }

        return true;
    }
    /**
     * Checks the quantity first, then the price. The first field that is empty or zero gets a
     * toast, the keyboard and focus. A non-numeric value throws NumberFormatException, which both
     * callers catch.
     */
    private boolean controloControles() {
        if (textoCantidad.getText().toString().trim().length() == 0) {
            Toast.makeText(this, "Debe ingresar una cantidad", Toast.LENGTH_SHORT).show();
            KeyboardCustom.ubicarTeclado(textoCantidad, frameLayout);
            textoCantidad.requestFocus();
            return false;
        }
        if (Double.parseDouble(textoCantidad.getText().toString()) == 0) {
            Toast.makeText(this, "Debe ingresar una cantidad distinta de 0", Toast.LENGTH_SHORT).show();
            KeyboardCustom.ubicarTeclado(textoCantidad, frameLayout);
            textoCantidad.requestFocus();
            return false;
        }
        if (textoPrecio.getText().toString().trim().length() == 0) {
            Toast.makeText(this, "Debe ingresar un precio", Toast.LENGTH_SHORT).show();
            KeyboardCustom.ubicarTeclado(textoPrecio, frameLayout);
            textoPrecio.requestFocus();
            return false;
        }
        if (Double.parseDouble(textoPrecio.getText().toString()) == 0) {
            Toast.makeText(this, "Debe ingresar un precio distinto de 0", Toast.LENGTH_SHORT).show();
            KeyboardCustom.ubicarTeclado(textoPrecio, frameLayout);
            textoPrecio.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Requires controloControles to have passed. The new price is written both as precio and as
     * precioUnitarioSinDescuento, replacing any earlier discount base. total and totalSinDescuento
     * are set to price times the signed quantity. Example: a price of 10.5 and a field value of 2
     * on a returned item give a quantity of -2 and a total of -21.0.
     */
    private void manejoDeDatos(){

        precioRenglon= Double.parseDouble(textoPrecio.getText().toString());
        articuloSeleccionado.put("precio", precioRenglon);

        cantidadRenglon = Double.parseDouble(textoCantidad.getText().toString());
        articuloSeleccionado.put("precioUnitarioSinDescuento", precioRenglon);

        if (articuloSeleccionadoEsDevolucion) {
            cantidadRenglon = -cantidadRenglon;
        }
        totalRenglon = precioRenglon * cantidadRenglon;
        articuloSeleccionado.put("total", totalRenglon);         //SUBTOTAL DEL RENGLON
        articuloSeleccionado.put("totalSinDescuento", totalRenglon);
    }

    /**
     * The back key closes through finalizar without a result; every other key is reported as not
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
     * Clears the shared keyboard flag and hides the custom keyboard before finishing, matching the
     * state set when the popup opened.
     */
    private void finalizar(){

        MainScreen.posicionTeclado = false;
        KeyboardCustom.CerrarTecladoPersonalizado();
        finish();
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // When focus returns, the keyboard is re-registered for this popup and always goes back to
        // the price field, even if the quantity field was being edited.
        if(hasFocus)
        {
            MainScreen.posicionTeclado = true;
            MainScreen.ventanaActual = this;
            KeyboardCustom.CerrarTecladoPersonalizado();
            KeyboardCustom.ubicarTeclado(textoPrecio, frameLayout);
            textoPrecio.requestFocus();
        }

    }
}
