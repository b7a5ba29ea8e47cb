/*
 * Popup activity that collects a customer code from key events, typed or scanned, and returns it
 * when it matches an existing customer. Keys pressed on the container are appended to
 * codigoCliente one character at a time, and Enter ends the code, which is then looked up through
 * ClienteClass. A match is returned under the cliente extra with RESULT_OK. An unknown code shows
 * the error text and clears the buffer for the next attempt, and Cancel closes without a result.
 */
package com.renrafen.app.altocontrolmovil.PopUps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renrafen.app.altocontrolmovil.Animacion.Blink;
import com.renrafen.app.altocontrolmovil.ClienteClass;
import com.renrafen.app.altocontrolmovil.R;

public class EscanearClientePop extends Activity {

    ImageView imgScaner;
    Button btnCancelar;
    ConstraintLayout clEscanear;
    TextView txtError;
    String codigoCliente;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.escanear_cliente);

        imgScaner = findViewById(R.id.imgScaner);
        btnCancelar = findViewById(R.id.btnCancelar);
        txtError = findViewById(R.id.txtError);
        clEscanear = findViewById(R.id.clEscanear);

        Blink animacion = new Blink();
        animacion.animacionBlink(imgScaner);


        // The buffer starts empty and is cleared after each failed lookup, so each Enter checks
        // only the characters typed since the previous attempt.
        codigoCliente = "";
        clEscanear.setOnKeyListener((view, keyCode, event) -> {

            // Only ACTION_DOWN is handled, so each key press adds one character; key-up events are
            // returned as unhandled.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        try {
                            // Slashes in the collected code are turned into hyphens before the
                            // customer lookup.
                            if (codigoCliente.contains("/")) {
                                codigoCliente = codigoCliente.replace("/", "-");
                            }
                            if (!ClienteClass.existeCliente(codigoCliente)) {
                                txtError.setVisibility(View.VISIBLE);
                                codigoCliente = "";
                                return true;
                            }
                            else {
                                Intent intent = new Intent();
                                intent.putExtra("cliente", codigoCliente);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                                break;
                            }

                        } catch (Exception ex) {
                            // Any exception from the lookup is reported as a badly formatted code.
                            // The buffer is kept, and returning false leaves the Enter event
                            // unhandled.
                            Toast.makeText(getBaseContext(), "El formato del codigo ingresado no parece ser corecto", Toast.LENGTH_LONG).show();
                            return false;
                        }
                    default:
                        break;
                }
                // Keys other than Enter append the character that KeyEvent.getNumber reports for
                // them.
                codigoCliente = codigoCliente + event.getNumber();
                return true;

            }
            return false;
        });

        btnCancelar.setOnClickListener(view -> finish());
    }
}
