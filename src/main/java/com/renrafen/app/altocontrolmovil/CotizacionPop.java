/*
 * Popup activity that edits the exchange rates stored in the monedas table. onCreate sizes the
 * window and fills the spinner with currency descriptions ordered by base descending. The first
 * entry is then locked at rate 1, and choosing any other entry loads its stored cotizacion into
 * the field. The save button rejects blank input and otherwise writes the parsed rate back for the
 * selected description. All database access goes through the getDB singleton.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

/**
 * Actividad con la que se guarda la cotizacion de las distintas monedas
 */

public class CotizacionPop extends Activity {

    private Spinner sp_listaMoneda;
    private String[] listaMonedasString;
    private EditText editCotizacion;
    private String monedaSeleccionada;
    private Button botonGuardar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_cotizacion);

        sp_listaMoneda=(Spinner) findViewById(R.id.spinnMoneda);
        editCotizacion=(EditText) findViewById(R.id.editCotizacion);
        botonGuardar=(Button) findViewById(R.id.botonAceptar);

        // Fixes the popup window at 400 by 250 pixels.
        getWindow().setLayout(400,250);

        // Runs after the views are found, because the selection listener it installs writes to
        // editCotizacion.
        cargarMonedas();

        botonGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(editCotizacion.getText().toString().trim().length()==0){
                    Toast.makeText(CotizacionPop.this, R.string.cotizacion_valida, Toast.LENGTH_SHORT).show();
                }else{

                    guardoCotizacion(Double.parseDouble(editCotizacion.getText().toString()),sp_listaMoneda.getSelectedItem().toString());
                }

            }
        });

    }

    /**
     * Se cargan todas las monedas en el spinner
     */
    private void cargarMonedas() {
        try{
            // Sorting by base descending puts the row with the largest base value at position 0,
            // which the selection listener treats as fixed at rate 1.
            String sqlMoneda = "SELECT trim(descripcion)moneda FROM monedas ORDER BY base DESC";
            Cursor cMoneda=getDB.getInstance().getAndroidApp().rawQuery(sqlMoneda,null);
            // The array is sized from the row count and filled by index, with the cursor advancing
            // once per iteration.
            listaMonedasString=new String[cMoneda.getCount()];

            try{
            if(cMoneda.moveToFirst()){

                for(int i = 0; i< cMoneda.getCount(); i++){

                    String monedaActual=cMoneda.getString(cMoneda.getColumnIndex("moneda"));
                    listaMonedasString[i]=monedaActual;
                    cMoneda.moveToNext();
                }
            }
            }finally{
                cMoneda.close();
            }

            ArrayAdapter<String> monedaListAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,listaMonedasString);
            monedaListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp_listaMoneda.setAdapter(monedaListAdapter);
            sp_listaMoneda.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

                    monedaSeleccionada=sp_listaMoneda.getSelectedItem().toString();

                    // Position 0 shows "1" and blocks editing. Any other position enables the
                    // field and shows the stored rate.
                    if (position == 0){
                        editCotizacion.setText("1");
                        editCotizacion.setEnabled(false);
                    }
                    else {
                        editCotizacion.setEnabled(true);
                        editCotizacion.setText(String.valueOf(cargoCotizacion(monedaSeleccionada)));
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


        }catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    /**
     * Retorna el valor de la cotizacion de una moneda
     */
    private double cargoCotizacion(String moneda){

        // The CASE turns a NULL cotizacion into 0, so a currency without a stored rate shows 0.0.
        String sqlMoneda="SELECT (CASE WHEN cotizacion IS null THEN 0 ELSE cotizacion END)cotizacion FROM monedas WHERE descripcion ='"+moneda +"'";

        try{
            // Text that does not parse as a number is caught below, and 0 is returned.
            return Double.parseDouble(getDB.getInstance().doScalar(sqlMoneda));


        }catch (NumberFormatException ex){
            ex.printStackTrace();
            return 0;
        }

    }

    /**
     * Se realiza un update con los datos ingresados
     */
    private void guardoCotizacion(double cotizacion,String moneda){


       try{
           // Builds the statement from Java's text form of the double, so 41.5 becomes "41.5".
           // Every row whose description matches is updated.
           String sqlMoneda ="UPDATE monedas SET cotizacion ="+ cotizacion +" WHERE descripcion = '"+moneda+"'";
           getDB.getInstance().doCommand(sqlMoneda);
           Toast.makeText(getApplicationContext(),"Cotización guardada correctamente",Toast.LENGTH_SHORT).show();
       }catch (Exception ex){
           ex.printStackTrace();
           Toast.makeText(getApplicationContext(),"No se pudo guardar la cotización",Toast.LENGTH_SHORT).show();
       }



    }


}
