/*
 * Dialog-style activity where the cashier enters cash amounts in the base currency and in up to
 * four foreign currencies. onCreate asks Cajas for the foreign currency codes and reveals one
 * labelled field per currency, in list order. Saving parses every field, with empty meaning 0, and
 * returns the five amounts as double extras with RESULT_OK. Cancelling finishes without setting a
 * result, so the caller gets the default RESULT_CANCELED.
 */
package com.renrafen.app.altocontrolmovil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Iterator;

public class IngresoEfectivo  extends FragmentActivity {
    private EditText textoEfectivoBase;
    EditText etMonedaDos;
    TextView tvMonedaDos;
    EditText etMonedaTres;
    TextView tvMonedaTres;
    EditText etMonedaCuatro;
    TextView tvMonedaCuatro;
    EditText etMonedaCinco;
    TextView tvMonedaCinco;
    /**
     * Foreign currency codes. Their order decides which row each one takes.
     */
    private ArrayList<Integer> listaMonedas;
    private  MonedasClass monedasClass = new MonedasClass();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cajas caja = new Cajas();
        caja.asignoDocumentosaCaja();
        setContentView(R.layout.ingreso_efectivo_pop);
        textoEfectivoBase = (EditText) findViewById(R.id.txtEfectivoBase);
        textoEfectivoBase.setHint(MainActivityMostrador.monedaBase.simbolo);
        tvMonedaDos = (TextView) findViewById(R.id.tvMoneda2);
        etMonedaDos = (EditText) findViewById(R.id.etMonedaDos);
        tvMonedaTres = (TextView) findViewById(R.id.tvMonedaTres);
        etMonedaTres = (EditText) findViewById(R.id.etMonedaTres);
        tvMonedaCuatro = (TextView) findViewById(R.id.tvMonedaCuatro);
        etMonedaCuatro = (EditText) findViewById(R.id.etMonedaCuatro);
        tvMonedaCinco = (TextView) findViewById(R.id.tvMonedaCinco);
        etMonedaCinco = (EditText) findViewById(R.id.etMonedaCinco);
        listaMonedas = caja.regresaMonedasExtranjerasEnDocumentos(true, false);
        int contador = 0;
        int moneda;
        // contador maps the 1st to 4th codes onto rows Dos to Cinco. Any fifth or later code
        // changes nothing. For example, two codes reveal rows Dos and Tres, and Cuatro and Cinco
        // keep their layout visibility.
        for (Iterator<Integer> iterator = listaMonedas.iterator(); iterator.hasNext();) {
            moneda = iterator.next();
            contador ++;
            if(contador == 1){
                // Each Moneda is built from its code and supplies the label text and the field
                // hint.
                MonedasClass.Moneda moneda2 = (new MonedasClass().new Moneda(moneda));
                tvMonedaDos.setVisibility(View.VISIBLE);
                tvMonedaDos.setText(moneda2.descripcion);
                etMonedaDos.setVisibility(View.VISIBLE);
                etMonedaDos.setHint(moneda2.simbolo);
            }
            if(contador == 2){
                MonedasClass.Moneda moneda3 = (new MonedasClass().new Moneda(moneda));
                tvMonedaTres.setVisibility(View.VISIBLE);
                tvMonedaTres.setText(moneda3.descripcion);
                etMonedaTres.setVisibility(View.VISIBLE);
                etMonedaTres.setHint(moneda3.simbolo);
            }
            if(contador == 3){
                MonedasClass.Moneda moneda4 = (new MonedasClass().new Moneda(moneda));
                tvMonedaCuatro.setVisibility(View.VISIBLE);
                tvMonedaCuatro.setText(moneda4.descripcion);
                etMonedaCuatro.setVisibility(View.VISIBLE);
                etMonedaCuatro.setHint(moneda4.simbolo);
            }
            if(contador == 4){
                MonedasClass.Moneda moneda5 = (new MonedasClass().new Moneda(moneda));
                tvMonedaCinco.setVisibility(View.VISIBLE);
                tvMonedaCinco.setText(moneda5.descripcion);
                etMonedaCinco.setVisibility(View.VISIBLE);
                etMonedaCinco.setHint(moneda5.simbolo);
            }
        }
        TextView simboloBase = findViewById(R.id.tvSimboloBase);
        simboloBase.setText(MainActivityMostrador.monedaBase.descripcion);
        Button botonGuardar = (Button) findViewById(R.id.botonAceptar);
        Button cancelar = (Button) findViewById(R.id.botonCerrar);
        MainScreen.ventanaActual=this;

            botonGuardar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empty fields count as 0.00. Any field that does not parse as a double, such
                    // as "12,5", throws NumberFormatException. That is only logged, so the
                    // activity stays open and no result is set.
                    double totalBase = 0.00;
                    try {
                    // Only the base field is trimmed before the emptiness check, so a base field
                    // of spaces counts as 0. In the other fields, spaces reach parseDouble and
                    // throw.
                    if (textoEfectivoBase.getText().toString().trim().length() != 0){
                    totalBase = Double.valueOf(textoEfectivoBase.getText().toString());}

                    double totalDos = 0.00;
                    double totalTres = 0.00;
                    double totalCuatro = 0.00;
                    double totalCinco = 0.00;
                    if(etMonedaDos.getText().toString().length() > 0){
                        totalDos = Double.parseDouble(etMonedaDos.getText().toString());
                    }
                    if(etMonedaTres.getText().toString().length() > 0){
                        totalTres = Double.parseDouble(etMonedaTres.getText().toString());
                    }
                    if(etMonedaCuatro.getText().toString().length() > 0){
                        totalCuatro = Double.parseDouble(etMonedaCuatro.getText().toString());
                    }
                    if(etMonedaCinco.getText().toString().length() > 0){
                        totalCinco = Double.parseDouble(etMonedaCinco.getText().toString());
                    }
                    // Extra names follow the row order: CantidadEfectivo is the base, then Dos to
                    // Cinco. Hidden rows send 0.00.
                    Intent intent = new Intent();
                    intent.putExtra("CantidadEfectivo", totalBase);
                    intent.putExtra("CantidadDos",totalDos);
                    intent.putExtra("CantidadTres",totalTres);
                    intent.putExtra("CantidadCuatro",totalCuatro);
                    intent.putExtra("CantidadCinco",totalCinco);
                    setResult(RESULT_OK, intent);
                    // The keyboard is hidden while the window still has its focused view, before
                    // finish.
                    cierraTeclado();
                    finish();
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            });

            // No setResult here, so the caller receives RESULT_CANCELED with no data.
            cancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cierraTeclado();
                    finish();
                }
            });

    }

    /**
     * HIDE_IMPLICIT_ONLY hides the keyboard only if the user did not explicitly open it. The token
     * comes from the currently focused view.
     */
    private void cierraTeclado() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any failure, including having no focused view, is only logged and the activity still
        // finishes.
        if (imm != null) {try {imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);}catch (Exception e){e.printStackTrace();}}
    }
}
