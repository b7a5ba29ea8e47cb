/*
 * Shows and stores the thermal printer parameters. onCreate binds the fields and fills them from
 * the "RenraFenMovil" preferences. onDestroy writes them back as normalised integer strings and
 * copies them into static fields of MainScreen, so edits reach MainScreen only when the activity
 * is destroyed. The size spinner is stored by position but published as a value one lower.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class Parametros_Termico extends Activity {

    TextView t_cantidad;
    TextView t_cantidad2;
    TextView t_tamContenedor;
    TextView t_tamQRImagen;
    TextView t_intensidad;
    TextView t_avance;
    Spinner t_tamano;
    TextView lblTamano;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, so the title bar is removed and
        // the fullscreen flags are set before the layout is applied.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parametros_termico);

        t_cantidad = findViewById(R.id.p_t_tacoscantidad);
        t_cantidad2 = findViewById(R.id.p_t_tacoscantidad2);
        t_avance = findViewById(R.id.p_t_tacosavance);
        t_intensidad = findViewById(R.id.p_t_tacosintensidad);
        t_tamano = findViewById(R.id.p_t_tacostamano);
        lblTamano = findViewById(R.id.txttacos5);
        t_tamQRImagen = findViewById(R.id.p_t_tamanioQR);
        t_tamContenedor = findViewById(R.id.p_t_tamaniocontenedor);

        // The condition compares two equal constants, so it is always true and the size label and
        // spinner are always hidden. The spinner is still loaded and saved.
        if("Caja".equalsIgnoreCase("Caja")){
            lblTamano.setVisibility(View.GONE);
            t_tamano.setVisibility(View.GONE);
        }

        cargarConfiguracion();
    }






    public void cargarConfiguracion() {
        SharedPreferences prefs =
                getSharedPreferences("RenraFenMovil",MODE_PRIVATE);

        t_cantidad.setText(prefs.getString("taco_cant", "1"));
        t_cantidad2.setText(prefs.getString("taco_cant2", "7"));
        t_avance.setText(prefs.getString("taco_avance", "80"));
        t_intensidad.setText(prefs.getString("taco_intensidad", "9"));
        t_tamQRImagen.setText(prefs.getString("tamanioQR", "350"));
        t_tamContenedor.setText(prefs.getString("tamanioContenedor", "250"));

        // Position i shows the value i - 1, so positions 0..10 show -1..9.
        String [] tamanospinner = {"-1","0","1","2","3","4","5","6","7","8","9"};
        ArrayAdapter<String> tamanoadapter= new ArrayAdapter<>(this, R.layout.item_spinner,tamanospinner);
        tamanoadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        t_tamano.setAdapter(tamanoadapter);
        // The preference holds a position, not the shown value, so the default "0" selects the
        // "-1" entry.
        String postamano = prefs.getString("taco_tamano", "0");
        t_tamano.setSelection(Integer.parseInt(postamano));
    }

    @Override
    protected void onDestroy() {
        // Saving here, before super.onDestroy, is the only point where the edits are persisted.
        guardarconfiguracion();
        super.onDestroy();
    }

    /**
     * An empty text field is saved as 0 and any other is parsed as an int, so "007" is stored as
     * "7".
     */
    private void guardarconfiguracion(){
        int cantidadDeTacos;
        int cantidadDeTacos2;
        int TamanioQR;
        int TamanioContenedor;
        int intensidad;
        int avance;
        if (t_cantidad.getText().toString().equals("")) {
            cantidadDeTacos = 0;
        } else {
            cantidadDeTacos = Integer.parseInt(t_cantidad.getText().toString());
        }

        if (t_cantidad2.getText().toString().equals("")) {
            cantidadDeTacos2 = 0;
        } else {
            cantidadDeTacos2 = Integer.parseInt(t_cantidad2.getText().toString());
        }

        if (t_avance.getText().toString().equals("")) {
            avance = 0;
        } else {
            avance = Integer.parseInt(t_avance.getText().toString());
        }

        if (t_intensidad.getText().toString().equals("")) {
            intensidad = 0;
        } else {
            intensidad = Integer.parseInt(t_intensidad.getText().toString());
        }

        if (t_tamQRImagen.getText().toString().equals("")) {
            TamanioQR = 0;
        } else {
            TamanioQR = Integer.parseInt(t_tamQRImagen.getText().toString());
        }

        if (t_tamContenedor.getText().toString().equals("")) {
            TamanioContenedor = 0;
        } else {
            TamanioContenedor = Integer.parseInt(t_tamContenedor.getText().toString());
        }

        SharedPreferences prefs =
                getSharedPreferences("RenraFenMovil",MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("taco_cant", Integer.toString(cantidadDeTacos));
        editor.putString("taco_cant2", Integer.toString(cantidadDeTacos2));

        editor.putString("taco_avance", Integer.toString(avance));
        editor.putString("taco_intensidad", Integer.toString(intensidad));
        editor.putString("tamanioQR", Integer.toString(TamanioQR));
        editor.putString("tamanioContenedor", Integer.toString(TamanioContenedor));
        editor.putString("taco_tamano", Integer.toString(t_tamano.getSelectedItemPosition()));
        // commit writes synchronously, so the preferences are on disk before the static copies
        // below are updated.
        editor.commit();

        MainScreen.taco_cantidad = cantidadDeTacos;
        MainScreen.taco_cantidad2 = cantidadDeTacos2;
        MainScreen.TamanioQR = TamanioQR;
        MainScreen.TamanioContenedor = TamanioContenedor;
        MainScreen.taco_avance = avance;
        MainScreen.taco_intensidad = intensidad;

        //Resto 1 porque la posicion 0 del spinner corresponde a -1
        MainScreen.taco_tamano = t_tamano.getSelectedItemPosition()- 1;
    }


}
