/*
 * Presents a form for creating or modifying a customer in the local SQLite database. Intent extras
 * choose the mode ("Crear" or "Modificar") and supply the route, position and customer code. Three
 * spinners are filled: the price list comes from ListaDePreciosClass, and customer types and sale
 * conditions come from database tables. Each spinner's listener keeps the numeric code of its
 * current choice. Saving is reached from the options menu, or from the context menu that a tap on
 * the icon opens. guardoCliente validates the form, copies the fields into a shared ClienteClass
 * and calls Guardar; only when Guardar succeeds does it close the helper, raise
 * MainScreen.CreaNuevoCliente and finish.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Implements View.OnClickListener so that a tap on the menu icon can open the same context menu as
 * a long press.
 */
public class ClienteFicha extends Activity implements View.OnClickListener {

    Spinner spinLista = null;
    Spinner spinTipoCliente = null;
    Spinner spinCondicionVenta = null;
    TextView txtNombre = null;
    private EditText txtMail = null;
    TextView txtRazon = null;
    TextView txtDireccion = null;
    TextView txtTelefono = null;
    TextView txtRut = null;
    ImageView icono;
    TextView tituloLista  = null;
    private RadioButton rdbContribuyenteE = null;
    private RadioButton rdbContribuyenteCF = null;
    private TextView tv_RutCi = null;
    private RadioGroup radioGroup = null;
    /**
     * Defaults apply only when the intent has no extras; when extras exist, all four values are
     * overwritten from them.
     */
    String ruta = "";
    String posicion = "";
    String accion = "Crear";
    String cliente = "";

    String[] listaItem;
    String[] tipoClienteItem;
    String[] condicionVentaItem;

    /**
     * Each holds the text before the first '-' of its spinner's current item, for example "3" from
     * "3-Contado". In "Crear" mode guardoCliente passes them to Integer.parseInt.
     */
    String codigoListaSeleccionado;
    String codigoTipoSeleccionado;
    String codigoCondicionSeleccionado;

    /**
     * Shared by loading and saving; its BasedeDatos is reassigned from the helper before each Load
     * and Guardar.
     */
    ClienteClass miCliente;

    LocalDataBaseHelper miBaseHelper;
    private SQLiteDatabase miBase;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before setContentView; requesting them
        // afterwards throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.clienteficha);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            ruta = extras.getString("Ruta");
            posicion = extras.getString("Posicion");
            accion = extras.getString("Accion");
            cliente= extras.getString("Cliente");
        }

        tituloLista = (TextView) findViewById(R.id.topText);
        tv_RutCi = (TextView) findViewById(R.id.titulo_clf_rut);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup1);
        spinLista = (Spinner) findViewById(R.id.clf_listaprecio);
        spinTipoCliente = (Spinner) findViewById(R.id.clf_tipocliente);
        spinCondicionVenta = (Spinner) findViewById(R.id.clf_condicionventa);
        txtNombre = (TextView)findViewById(R.id.clf_nombre);
        txtRazon = (TextView)findViewById(R.id.clf_razonsocial);
        txtDireccion = (TextView)findViewById(R.id.clf_direccion);
        txtTelefono = (TextView)findViewById(R.id.clf_telefono);
        txtRut = (TextView)findViewById(R.id.clf_rut);
        txtMail = (EditText) findViewById(R.id.clf_mail);
        this.rdbContribuyenteE = (RadioButton) findViewById(R.id.rdbContribuyenteEmpresa);
        this.rdbContribuyenteCF= (RadioButton) findViewById(R.id.rdbContribuyenteConsumidorFinal);

        // Any action other than "Crear" locks the three spinners, because an existing customer's
        // list, type and condition are not edited here.
        if(accion.equalsIgnoreCase("Crear")){
            tituloLista.setText("Seleccione: Lista, tipo y condici\u00f3n");
        }
        else{
            tituloLista.setText("Modificar cliente");
            spinCondicionVenta.setEnabled(false);
            spinTipoCliente.setEnabled(false);
            spinLista.setEnabled(false);
        }

        tituloLista.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Negro));

        miBaseHelper= new LocalDataBaseHelper(this);
        // A failed database creation is turned into an Error, which ends the activity.
        try {
            miBaseHelper.createDataBase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }

        try {
            miBaseHelper.openDataBase();
        } catch(SQLException sqle){
            throw sqle;
        }

        icono= (ImageView) findViewById(R.id.menuUltima);
        // Registering the icon for a context menu and making it its own click target lets a plain
        // tap open that menu through onClick.
        registerForContextMenu(icono);
        icono.setOnClickListener(this);

        miBase  = miBaseHelper.getWritableDatabase();

        miCliente= new ClienteClass();
        miCliente.BasedeDatos = miBase;

        //--- Lista de precios ---//

        ListaDePreciosClass listaDePrecios = new ListaDePreciosClass();
        this.listaItem = listaDePrecios.listaDePrecios();

        ArrayAdapter<String> tiposAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,listaItem);
        tiposAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinLista.setAdapter(tiposAdapter);
        spinLista.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            // Spinner reports its initial selection too, so the code field is set even when the
            // user never touches the spinner.
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                ((TextView) v).setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Negro));

                String Separa="-";
                String Text = spinLista.getSelectedItem().toString();
                int SeparaPos = Text.indexOf(Separa);
                // An item without a '-' gives its whole text as the code.
                if (SeparaPos == -1) {
                    SeparaPos = Text.length();
                }
                codigoListaSeleccionado=Text.substring(0, SeparaPos);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //--- Tipo cliente ---//

        String Sqltipo = "select count(codigo) as countValue from tiposcliente";
        // The count query is run first so the array can be sized before the second query fills it.
        int cantidad=0;
        Cursor filtertipoCursor = miBase.rawQuery(Sqltipo, null);
        if(filtertipoCursor.moveToFirst()){
            cantidad = filtertipoCursor.getInt(filtertipoCursor.getColumnIndex("countValue"));
            filtertipoCursor.close();
        }
        this.tipoClienteItem = new String[cantidad];

        // Each row becomes "codigo-descripcion" with both parts trimmed, so the listener's split
        // on the first '-' recovers the code. For example, codigo " 2 " and descripcion
        // "Mayorista" give "2-Mayorista" and then "2".
        Sqltipo="select trim(codigo) || '-' || trim(descripcion) tipo from tiposcliente order by codigo ";
        Cursor tipoclienteitems = miBase.rawQuery(Sqltipo, null);
        if(tipoclienteitems.moveToFirst()){
            // The array is filled one cursor row at a time in codigo order; the position in the
            // array matches the spinner position.
            for(int i=0;i<tipoclienteitems.getCount();i++){
                tipoClienteItem[i]=tipoclienteitems.getString(tipoclienteitems.getColumnIndex("tipo"));
                tipoclienteitems.moveToNext();
            }
        }
        tipoclienteitems.close();

        ArrayAdapter<String> tipoclienteAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,tipoClienteItem);
        tipoclienteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinTipoCliente.setAdapter(tipoclienteAdapter);
        spinTipoCliente.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                ((TextView) v).setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Negro));

                String Separa="-";
                String Text = spinTipoCliente.getSelectedItem().toString();
                int SeparaPos = Text.indexOf(Separa);
                if (SeparaPos == -1) {
                    SeparaPos = Text.length();
                }
                codigoTipoSeleccionado=Text.substring(0, SeparaPos);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        //--- Condicion de venta ---//

        Sqltipo = "SELECT COUNT(codigo) AS countValue FROM condicionesventa";
        // The sale conditions use the same count-then-fill pattern as the customer types above.
        cantidad=0;
        Cursor filtercondicionCursor = miBase.rawQuery(Sqltipo, null);
        if(filtercondicionCursor.moveToFirst()){
            cantidad = filtercondicionCursor.getInt(filtercondicionCursor.getColumnIndex("countValue"));
            filtercondicionCursor.close();
        }
        this.condicionVentaItem = new String[cantidad];

        Sqltipo="SELECT TRIM(codigo) || '-' || TRIM(descripcion) tipo FROM condicionesventa ORDER BY codigo ";
        Cursor condicionventaitems = miBase.rawQuery(Sqltipo, null);
        if(condicionventaitems.moveToFirst()){
            for(int i=0;i<condicionventaitems.getCount();i++){
                condicionVentaItem[i]=condicionventaitems.getString(condicionventaitems.getColumnIndex("tipo"));
                condicionventaitems.moveToNext();
            }
        }
        condicionventaitems.close();

        ArrayAdapter<String> condicionventaAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,condicionVentaItem);
        condicionventaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinCondicionVenta.setAdapter(condicionventaAdapter);
        spinCondicionVenta.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                ((TextView) v).setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Negro));

                String Separa="-";
                String Text = spinCondicionVenta.getSelectedItem().toString();
                int SeparaPos = Text.indexOf(Separa);
                if (SeparaPos == -1) {
                    SeparaPos = Text.length();
                }
                codigoCondicionSeleccionado=Text.substring(0, SeparaPos);

            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Only "Modificar" loads stored data into the text fields and radio buttons. The disabled
        // spinners are not moved to the stored values.
        if(this.accion.equalsIgnoreCase("Modificar")){
            CargarClienteaModificar();
        }

        // This listener is attached after CargarClienteaModificar runs, so the load must set the
        // "CI" label itself.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                // The label above the identifier field follows the contributor kind: "CI" for
                // final consumer, "RUT" for company.
                RadioButton rb = (RadioButton) findViewById(checkedId);
                if ( rb == rdbContribuyenteCF) {
                    tv_RutCi.setText("CI");
                } else if ( rb == rdbContribuyenteE) {
                    tv_RutCi.setText("RUT");
                }
            }
        });

    }

    /**
     * Reads the customer identified by the "Cliente" extra into miCliente, then shows its fields
     * trimmed.
     */
    void CargarClienteaModificar(){
        miCliente.BasedeDatos = miBaseHelper.getWritableDatabase();
        miCliente.Load(cliente);
        txtNombre.setText(miCliente.nombre.trim());
        txtRazon.setText(miCliente.razon.trim());
        txtDireccion.setText(miCliente.direccion.trim());
        txtTelefono.setText(miCliente.telefono.trim());
        txtRut.setText(miCliente.ruc.trim());
        txtMail.setText(miCliente.getMail().trim());
        // A value of 0 means company; any other value means final consumer. guardoCliente writes
        // the same mapping back (0 or 1).
        if(miCliente.tipoContribuyenteCFE == 0){
            this.rdbContribuyenteE.setChecked(true);
        }else{
            this.rdbContribuyenteCF.setChecked(true);
            // This is needed because the radio listener is not yet registered at this point.
            this.tv_RutCi.setText("CI");
        }
    }

    /**
     * The same visitamenu resource serves both the options menu and the icon's context menu, so
     * both routes reach menuclick.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.visitamenu, menu);
        return true;
    }

    /**
     * Always returns false, whichever item was chosen.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        menuclick(item);
        return false;
    }

    /**
     * Vis_MnuGuarda is the only item acted on; other items from visitamenu are ignored here.
     */
    private void menuclick(MenuItem item) {
        if (item.getItemId() == R.id.Vis_MnuGuarda) {
            guardoCliente();
        }
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        // The "Menu:" header and items are added only for the icon view.
        if (v.getId() == R.id.menuUltima) {
            menu.setHeaderTitle("Menu:");
            inflater.inflate(R.menu.visitamenu, menu);
        }
    }

    public boolean onContextItemSelected( MenuItem item) {
        menuclick(item);
        return true;
    }

    /**
     * Nothing is saved unless verificoDatos passes. If a setter throws, or Guardar fails, the
     * activity stays open.
     */
    public void guardoCliente() {
        if (verificoDatos()) {

            miCliente.BasedeDatos = miBaseHelper.getWritableDatabase();

            String Separa="-";
            String Text = spinLista.getSelectedItem().toString();
            int SeparaPos = Text.indexOf(Separa);
            if(SeparaPos==-1) {
                SeparaPos = Text.length();
            }

            if(this.txtNombre.getText().toString().trim().length()<1) {
                Toast.makeText(getBaseContext(), "El campo Nombre esta vacio.", Toast.LENGTH_SHORT).show();
                return;
            }

            // The setters may reject input. Their exception message is shown as a toast and the
            // save stops, though setters that already ran have updated miCliente.
            try {

                miCliente.setNombre(txtNombre.getText().toString().trim());
                miCliente.setRazon(txtRazon.getText().toString().trim());
                miCliente.setTelefono(txtTelefono.getText().toString().trim());
                miCliente.setMail(txtMail.getText().toString().trim());

            }catch (Exception e) {
                Toast.makeText(getBaseContext(), e.getMessage() , Toast.LENGTH_SHORT).show();
                return;
            }

            miCliente.direccion = txtDireccion.getText().toString().trim();
            miCliente.ruc = txtRut.getText().toString().trim();

            // Stores 0 for company and 1 otherwise, the mapping CargarClienteaModificar reads
            // back.
            if(rdbContribuyenteE.isChecked()){
                miCliente.tipoContribuyenteCFE = 0;
            }else{
                miCliente.tipoContribuyenteCFE = 1;
            }

            // Only a new customer takes list, type and condition from the spinners. The three
            // codes must be numeric text, or parseInt throws.
            if (accion.equalsIgnoreCase("Crear")) {

            	miCliente.lista = Integer.parseInt(codigoListaSeleccionado);
            	
            	miCliente.tipoCliente = Integer.parseInt(codigoTipoSeleccionado);

            	// The condition is stored as a loaded object rather than a bare code, using its
            	// own database reference.
            	ClienteCondicionClass condicion = new ClienteCondicionClass();
                condicion.BasedeDatos = miBaseHelper.getWritableDatabase();
                condicion.load(Integer.parseInt(codigoCondicionSeleccionado));

                miCliente.condicionVenta = condicion;

                // A new customer is saved with an empty customer code plus the route and position
                // from the extras. On success the helper is closed before finishing.
                if (miCliente.Guardar("",this.ruta,this.posicion,this)){
                    miBaseHelper.close();
                    MainScreen.CreaNuevoCliente=true;
                    finish();
                }

            } else { //Modificar

                // An existing customer is saved under its code with empty route and position.
                // List, type and condition keep the values Load read.
                if (miCliente.Guardar(cliente,"","",this)){
                    miBaseHelper.close();
                    MainScreen.CreaNuevoCliente=true;
                    finish();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping the registered icon shows its context menu directly.
        this.openContextMenu(v);
    }

    //--- Auxiliares ---//

    boolean verificoDatos() {
        // Returns false, after showing an alert, when the name is empty once blanks are trimmed;
        // otherwise returns true.
        boolean resultado = true;
        if (txtNombre.getText().toString().trim().length() == 0) {
            new AlertDialog.Builder(this).setMessage("Nombre incorrecto").setPositiveButton("OK", null).show();
            resultado = false;
        }
        return resultado;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is intercepted so the user must confirm before leaving; returning true consumes the
        // key so the activity stays until "Si".
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            AlertDialog.Builder dialogo = new AlertDialog.Builder(this) ;
            dialogo.setMessage("\u00BFSeguro desea salir de la ficha del cliente?");
            // Not cancelable, so the dialog closes only through one of its two buttons.
            dialogo.setCancelable(false);
            dialogo.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogo1, int id) {
                    // The database helper is closed before finishing, as on a successful save.
                    miBaseHelper.close();
                    finish();
                }
            });
            // "No" only dismisses the dialog and leaves the form as it was.
            dialogo.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogo1, int id) {
                }
            });
            dialogo.show();
            return true;
        }

        // Keys other than Back keep their default handling.
        return super.onKeyDown(keyCode, event);
    }


}
