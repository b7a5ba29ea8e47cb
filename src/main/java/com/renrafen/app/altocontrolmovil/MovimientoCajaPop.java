/*
 * Popup activity that records a cash movement. It titles itself with the "TipoDocumento" extra and
 * fills a spinner from the rubros that MovCajaClass returns. The emit button validates the amount
 * and the rubro, stores the movement through GuardoMovcaja, and may start a background send before
 * closing. The title text also picks the document code: "INC" for "Ingreso de caja" and "SAC" for
 * anything else. Both buttons call cierraTeclado and then finish the activity.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.MensajeWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.MetodosRemotos;

public class MovimientoCajaPop extends Activity {

    TextView titulo;
    MovCajaClass movimientoCajaClass;
    EditText edittext_monto, edittext_observacion;
    Spinner spinner_rubro;
    String[] rubrosItems;
    String rubroSeleccionado;
    /**
     * Elapsed-realtime milliseconds of the last emit press that passed the double-click guard.
     */
    private long ultimoClick = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.popup_movimientocaja);

        // With no extras the title stays an empty string, which later maps to the "SAC" document
        // code.
        Bundle b = getIntent().getExtras();

        String tipoDocumento = "";

        if (b != null) {

            tipoDocumento = b.getString("TipoDocumento");

        }

        titulo = (TextView) findViewById(R.id.tw_titulo);
        titulo.setText(tipoDocumento);

        edittext_monto = (EditText) findViewById(R.id.et_monto);

        edittext_observacion = (EditText) findViewById(R.id.et_observacion);

        Button btn_emitir = (Button) findViewById(R.id.btn_emitir);

        final Button cancelar = (Button) findViewById(R.id.botonCerrarMovimiento);

        movimientoCajaClass = new MovCajaClass();

        movimientoCajaClass.BasedeDatos = getDB.getInstance().getAndroidApp();

        spinner_rubro = (Spinner) findViewById(R.id.spinner_rubro);
        // The array is sized by MovCajaClass.cantidadRubros(), and the loop writes one slot per
        // cursor row from the "tipo" column, so it relies on that count matching the cursor's
        // rows.
        rubrosItems = new String[MovCajaClass.cantidadRubros()];

        Cursor tiposItems = movimientoCajaClass.regresaRubros();

        if (tiposItems.moveToFirst()) {

            for (int i = 0; i < tiposItems.getCount(); i++) {

                rubrosItems[i] = tiposItems.getString(tiposItems.getColumnIndex("tipo"));
                tiposItems.moveToNext();

            }

        }

        // The cursor is closed once its values are copied into the array, because the adapter only
        // needs the strings.
        tiposItems.close();

        ArrayAdapter<String> tiposAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, rubrosItems);
        tiposAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_rubro.setAdapter(tiposAdapter);

        spinner_rubro.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                String seleccion = spinner_rubro.getSelectedItem().toString();

                // The rubro code is the text before the first dash. For example, "12-Varios" gives
                // "12", and an item with no dash is used whole.
                int codigoRubro = seleccion.indexOf("-");

                if (codigoRubro == -1) {

                    codigoRubro = seleccion.length();

                }

                rubroSeleccionado = seleccion.substring(0, codigoRubro);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btn_emitir.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Preveo el Doble CLICK

                long tiempoActual = SystemClock.elapsedRealtime();

                // Presses within 3000 ms of the last accepted one are ignored. ultimoClick is
                // updated before validation, so a press rejected by a toast below still starts a
                // new 3-second window.
                if ((tiempoActual - ultimoClick) < 3000) {

                    return;

                }

                ultimoClick = SystemClock.elapsedRealtime();

                if (edittext_monto.getText().toString().length() == 0) {

                    Toast toast1 = Toast.makeText(getBaseContext(),"Ingrese un monto antes de emitir el documento", Toast.LENGTH_LONG);

                    toast1.show();

                    return;

                }

                // The document code comes from the title text, compared without regard to case.
                if (titulo.getText().toString().equalsIgnoreCase("Ingreso de caja")) {

                    movimientoCajaClass.Documento = "INC";

                } else {

                    movimientoCajaClass.Documento = "SAC";

                }

                movimientoCajaClass.observacion = edittext_observacion.getText().toString();

                try {

                    movimientoCajaClass.Monto = Double.parseDouble(edittext_monto.getText().toString());

                    // Only zero is rejected here. A negative amount passes this check, and
                    // non-numeric text is caught by the NumberFormatException branch.
                    if (movimientoCajaClass.Monto == 0) {

                        Toast toast1 = Toast.makeText(getBaseContext(), "Ingrese un monto mayor a 0", Toast.LENGTH_LONG);

                        toast1.show();

                        return;

                    }

                } catch (NumberFormatException e) {

                    Toast toast1 = Toast.makeText(getBaseContext(), "Ingrese un monto valido", Toast.LENGTH_LONG);

                    toast1.show();

                    return;

                }

                try {

                    // rubroSeleccionado is null until the spinner fires a selection.
                    // Integer.parseInt(null) throws NumberFormatException, so that case also ends
                    // in the "Seleccione un rubro valido" toast.
                    movimientoCajaClass.Rubro = Integer.parseInt(rubroSeleccionado);

                } catch (NumberFormatException e) {

                    Toast toast1 = Toast.makeText(getBaseContext(), "Seleccione un rubro valido", Toast.LENGTH_LONG);

                    toast1.show();

                    return;

                }
                movimientoCajaClass.detalle = "";

                // The movement is saved before any sending is attempted, so it is stored even if
                // the automatic send never runs or fails.
                movimientoCajaClass.GuardoMovcaja(getApplication().getApplicationContext());

                // The background send starts only when both MainScreen flags are true.
                if (MainScreen.doc_envioautomatico && MainScreen.envioAutomaticoAlFacturar) {

                    AsyncTask<Object, Integer, Object> envioAutomatico = new AsyncTask<Object, Integer, Object>() {

                        @Override
                        protected Object doInBackground(Object... arg0) {

                            // On the Azure path, documents are sent only if Ping returns resultado
                            // 1. Any other result skips the send silently.
                            if (MainScreen.usaWSAzure) {

                                MetodosRemotos metodosRemotos = MetodosRemotos.getInstancia();
                                MensajeWS mensaje = metodosRemotos.Ping();

                                if (mensaje.resultado == 1) {

                                    metodosRemotos.SincronizarDocumentosPDV(true);

                                }

                            } else {

                                MovCajaClass.sincronizarDocumentosCajaPDV();
                            }

                            return null;
                        }
                    };

                    // executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run in parallel,
                    // instead of waiting behind other AsyncTasks on the default serial executor.
                    envioAutomatico.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }

                cierraTeclado();
                // The activity finishes right away and does not wait for the background task.
                finish();

            }
        });

        cancelar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                cierraTeclado();
                finish();

            }
        });

    }

    private void cierraTeclado() {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden using the window token of whichever view currently has focus.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

    }

}
