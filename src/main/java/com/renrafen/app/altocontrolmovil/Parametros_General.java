/*
 * Settings screen with two fragment tabs whose widgets guardarConfiguracion reads into the
 * "RenraFenMovil" SharedPreferences. It also copies several values into static fields of
 * MainScreen. The save button and the Par_MnuGuardar menu item follow the same path. If the CFE
 * test checkbox is ticked, a confirmation dialog must be accepted before MainScreen.CFE_ModoTest
 * is set and settings are saved. Otherwise test mode is cleared and saving happens at once, and in
 * both cases the activity then finishes. restaurarDatabase copies a named backup file from
 * external storage over the app database.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.renrafen.app.altocontrolmovil.Registros.ManejadorRegistros;
import com.renrafen.app.altocontrolmovil.Tarjetas.Geocom.GeocomConfiguracionPOS;
import com.renrafen.app.altocontrolmovil.Tarjetas.Transact.TransConfiguracionPOS;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class Parametros_General extends FragmentActivity {

    Button btnGuardar;

    FragmentoTabsCaja.AdaptadorFragmento adapter;
    Parametros_General_Uno primerFragmento;
    Parametros_General_Dos segundoFragmento;

    LocalDataBaseHelper myDbHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Inicia en fullscreen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window features must be requested before any content is set, which is why this runs
        // ahead of super.onCreate and setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.menu_parametros_tabs);

        ViewPager viewPager = findViewById(R.id.viewpager);
        TabLayout tabs = findViewById(R.id.result_tabs);

        // Both fragments are kept in fields so guardarConfiguracion can reach their widgets later.
        // The order of addFragment calls sets the tab order.
        primerFragmento = new Parametros_General_Uno();
        segundoFragmento = new Parametros_General_Dos();

        setupViewPager(viewPager);
        tabs.setupWithViewPager(viewPager);

        btnGuardar = findViewById(R.id.p_btnguardar);
        btnGuardar.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {

                // Controlo si está seleccionado el checkbox de Modo Testing
                if (primerFragmento.chkCfeTest.isChecked()) {

                    // The dialog has only a positive button, so dismissing it saves nothing and
                    // leaves the screen open.
                    AlertDialog.Builder alertguarda = new AlertDialog.Builder(Parametros_General.this);

                    alertguarda.setTitle("Cfe Modo testing, ¿está seguro?");

                    alertguarda.setPositiveButton("Si, Seguro.", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                            MainScreen.CFE_ModoTest = true;
                            guardarConfiguracion();
                            finish();
                        }
                    });

                    alertguarda.show();

                } else {

                    // Only this button path records the "Modifica parametros" activity. The menu
                    // save path does not log it.
                    ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, 0, "Modifica parametros");
                    MainScreen.CFE_ModoTest = false;
                    guardarConfiguracion();
                    finish();

                }

            }
        });

    }

    private void setupViewPager(ViewPager viewPager) {

        adapter = new FragmentoTabsCaja.AdaptadorFragmento(getSupportFragmentManager());

        adapter.addFragment(primerFragmento, "Configuración");
        adapter.addFragment(segundoFragmento, "Otros");

        viewPager.setAdapter(adapter);

    }

    // *********************************** M E N U ******************************************************************//

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflatermenu = getMenuInflater();
        inflatermenu.inflate(R.menu.parametromenu, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {

            // This repeats the save button's test-mode check and save, but without the activity
            // log entry.
            case R.id.Par_MnuGuardar:

                // Controlo si esta seleccionado el checkbox de Modo Testing
                if (primerFragmento.chkCfeTest.isChecked()) {

                    AlertDialog.Builder alertguarda = new AlertDialog.Builder(this);
                    alertguarda.setTitle("Cfe Modo testing, ¿Está seguro ?");

                    alertguarda.setPositiveButton("Si, Seguro.", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            MainScreen.CFE_ModoTest = true;
                            guardarConfiguracion();
                            finish();
                        }
                    });

                    alertguarda.show();

                } else {

                    MainScreen.CFE_ModoTest = false;
                    guardarConfiguracion();
                    finish();

                }

                break;

        }

        // The method returns false even after handling the save item.
        return false;

    }

    public void guardarConfiguracion() {

        SharedPreferences prefs = getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("sinc_user", primerFragmento.etUsuario.getText().toString());
        editor.putString("sinc_pass", primerFragmento.etPassword.getText().toString());
        editor.putString("sinc_vend", primerFragmento.etVendedor.getText().toString());

        // Spinner positions 0 to 3 map to the stored sort keys. Any other position writes nothing,
        // so the previously stored "ordenarticulos" value remains.
        if (primerFragmento.spOrdenArticulos.getSelectedItemPosition() == 0) {
            editor.putString("ordenarticulos", "descripcion");
        } else if (primerFragmento.spOrdenArticulos.getSelectedItemPosition() == 1) {
            editor.putString("ordenarticulos", "codigo");
        } else if (primerFragmento.spOrdenArticulos.getSelectedItemPosition() == 2) {
            editor.putString("ordenarticulos", "linea");
        } else if (primerFragmento.spOrdenArticulos.getSelectedItemPosition() == 3) {
            editor.putString("ordenarticulos", "ordenrenglon");
        }

        // The checkbox state is stored as the string "1" or "0", not as a boolean.
        String envioAutomaticoAlFacturar = primerFragmento.chkSincroAlFacturar.isChecked() == true ? "1" : "0";
        editor.putString("sincroAlFacturar", envioAutomaticoAlFacturar);
        // The selected spinner item's text is stored directly as the sync interval.
        String tiempoSincronizacion = primerFragmento.spTiempoEnvio.getSelectedItem().toString();

        editor.putString("tiempoSincro", tiempoSincronizacion);
        if (primerFragmento.rdModoAzure.isChecked()) {
            editor.putString("UsaWSDeAzure", "true");
        } else {
            editor.putString("UsaWSDeAzure", "false");
        }
        // Modo de servidor geocom
        String valorServidorNoTest = "1";

        // Tamaño de la fuente
        if (primerFragmento.spTamanoFuente.getSelectedItemPosition() == 0) {
            editor.putString("tamanofuente", "0");
        } else if (primerFragmento.spTamanoFuente.getSelectedItemPosition() == 1) {
            editor.putString("tamanofuente", "1");
        } else {
            editor.putString("tamanofuente", "2");
        }

        // The Geocom branch below writes "modoServidorGeocom" again, with the same result: "0"
        // when the test radio is checked and "1" otherwise.
        if (segundoFragmento.rdGeocomTest.isChecked()) {

            editor.putString("modoServidorGeocom", "0");

        } else {

            editor.putString("modoServidorGeocom", "1");

        }

        // modoPOS is stored as "-1" for manual entry, "0" for Geocom, and "1" otherwise. The
        // Geocom and other branches also store the chosen POS's hash.
        if (segundoFragmento.radioPOSManual.isChecked()) {

            // No utilizo POS
            editor.putString("modoPOS", "-1");

        } else if (segundoFragmento.radioGeocom.isChecked()) {

            // Utilizando un POS
            editor.putString("modoPOS", "0");

            // versionGeocom is "2" when V2 is checked and "0" otherwise.
            String valorServerGeocom = segundoFragmento.radioGeocomV2.isChecked() ? "2" : "0";
            editor.putString("versionGeocom", valorServerGeocom);

            try {

                // An empty spinner stores an empty hash. Any exception here is swallowed, leaving
                // "posGeocomSeleccionado" at its previous stored value.
                Object elementoSeleciconadoPOS = segundoFragmento.spPOSGeocom.getSelectedItem();
                String hashElementoSeleccionadoPOS;

                if (elementoSeleciconadoPOS == null) {

                    hashElementoSeleccionadoPOS = "";

                } else {

                    hashElementoSeleccionadoPOS = ((GeocomConfiguracionPOS) elementoSeleciconadoPOS).get_codigoHash();

                }

                editor.putString("posGeocomSeleccionado", hashElementoSeleccionadoPOS);

            } catch (Exception ex) {

                ex.getMessage();

            }

            editor.putString("modoServidorGeocom", segundoFragmento.rdGeocomTest.isChecked() ? "0" : valorServidorNoTest);

        } else {

            //Recordar pasarselo o no desde el ini del POS (TODO)
            editor.putString("modoPOS", "1");

            try {

                // This follows the same pattern as the Geocom case: a null selection stores an
                // empty hash, and an exception leaves "posGetnetSeleccionado" unchanged.
                Object elementoSeleciconadoPOS = segundoFragmento.spPOSGetnet.getSelectedItem();
                String hashElementoSeleccionadoPOS;

                if (elementoSeleciconadoPOS == null) {

                    hashElementoSeleccionadoPOS = "";

                } else {

                    hashElementoSeleccionadoPOS = ((TransConfiguracionPOS) elementoSeleciconadoPOS).get_CodigoHASH();

                }

                editor.putString("posGetnetSeleccionado", hashElementoSeleccionadoPOS);

            } catch (Exception ex) {

                ex.getMessage();

            }

            // Modo de servidor getnet
            editor.putString("posGetnetModoServer", segundoFragmento.rdGetnetProd.isChecked() ? "productivo" : "testing");

        }

        // Stored as the string "true" or "false".
        if (primerFragmento.chkEnvioAutomatico.isChecked())
            editor.putString("sinc_envio", "true");
        else
            editor.putString("sinc_envio", "false");

        // Guardo si se debe mantener el orden de impresión
        if (primerFragmento.chkMantenerOrdenImpresion.isChecked()) {
            editor.putString("mantieneOrdenImpresion", "true");
            // The MainScreen statics are updated together with the preferences, so the running app
            // uses the new value without re-reading them.
            MainScreen.mantenerOrdenImpresion = true;
        } else {
            editor.putString("mantieneOrdenImpresion", "false");
            MainScreen.mantenerOrdenImpresion = false;
        }

        // Guardo si se ingresa manualmente el acceso al WebService
        if (segundoFragmento.chkIngresoManual.isChecked()) {
            editor.putString("ingresarWsManual", "true");
            MainScreen.ingresarWsManual = true;
        } else {
            editor.putString("ingresarWsManual", "false");
            MainScreen.ingresarWsManual = false;
        }

        // Guardo "cfe_test" true o false
        if (primerFragmento.chkCfeTest.isChecked())
            editor.putString("cfe_test", "true");
        else
            editor.putString("cfe_test", "false");

        // Guardo ordenarticuloscomposicion para mantener un atributo en mainscreen
        if (primerFragmento.spOrdenArticulos.getSelectedItemPosition() == 0) {
            MainScreen.ordenArticulosDocumento = "descripcion";
        } else if (primerFragmento.spOrdenArticulos.getSelectedItemPosition() == 1) {
            MainScreen.ordenArticulosDocumento = "codigo";
        } else if (primerFragmento.spOrdenArticulos.getSelectedItemPosition() == 2) {
            MainScreen.ordenArticulosDocumento = "linea";
        } else if (primerFragmento.spOrdenArticulos.getSelectedItemPosition() == 3) {
            MainScreen.ordenArticulosDocumento = "ordenrenglon";
        }

        // Guardo como se deben de totalizar los articulos en el listado de factura
        if (primerFragmento.spListadoArticulos.getSelectedItemPosition() == 0) {

            editor.putString("modoListadoArticulos", "Lista");

        } else {

            editor.putString("modoListadoArticulos", "Suma");

        }

        // Guardo la cantidad limite de articulos en el buscador de articulos del listado de precios
        int cantidadArticulos = 400;
        // Traces of the limit logic. When limited and the field is empty, the value is 10. A
        // non-numeric entry becomes 400. An entry of "1000" is shown back as "400" and stored as
        // 400, and "-5" is stored as 400 too. When not limited, 400 is stored.
        boolean limitadoArticulos = primerFragmento.rbLimitado.isChecked();

        int limiteArticulos = 400;

        if (limitadoArticulos) {

            if (primerFragmento.etCantidadArticulos.getText().toString().equalsIgnoreCase("")) {

                cantidadArticulos = 10;

            } else {

                try {
                    cantidadArticulos = Integer.parseInt(primerFragmento.etCantidadArticulos.getText().toString());
                } catch (NumberFormatException ex) {
                    cantidadArticulos = limiteArticulos;
                }

            }

            String cantArt;

            if (cantidadArticulos <= 400 && cantidadArticulos >= 0) {

                cantArt = String.valueOf(cantidadArticulos);

            } else {

                cantArt = String.valueOf(400);

            }

            primerFragmento.etCantidadArticulos.setText(cantArt);

        }

        editor.putInt("cantidadArticulos", cantidadArticulos <= 400 && cantidadArticulos >= 0 ? cantidadArticulos : limiteArticulos);

        // The spinner position index itself is stored, not the item text.
        editor.putInt("ventanaInicial", primerFragmento.spVentanaInicial.getSelectedItemPosition());

        editor.putBoolean("montoObligatorio", primerFragmento.chkMontoObligatorio.isChecked());
        // Modo Emitir desde precio
        editor.putBoolean("emitoDirecto", primerFragmento.chkEmitirDesdePrecio.isChecked());
        editor.putString("WsRemoto", segundoFragmento.WsRemoto);


        // The credentials are also copied into MainScreen so the current session uses them at
        // once.
        MainScreen.s_user = primerFragmento.etUsuario.getText().toString();
        MainScreen.s_pass = primerFragmento.etPassword.getText().toString();
        MainScreen.s_vend = primerFragmento.etVendedor.getText().toString();

        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // values when the activity finishes right after.
        editor.apply();

    }

    /**
     * Copies <external storage>/renrafen/<Nombre>.db over the "DbRenraFen10" database file, only
     * if external storage reports it can write. Every exception is logged under "Backup" and
     * swallowed.
     */
    public void restaurarDatabase(String Nombre) {

        try {

            File sd = Environment.getExternalStorageDirectory();
            Environment.getDataDirectory();

            if (sd.canWrite()) {

                String currentDBPath = Logico.getAppContext().getDatabasePath("DbRenraFen10").getPath();

                String backupDBPath = Environment.getExternalStorageDirectory().getAbsolutePath().trim() + "/renrafen/" + Nombre.trim() + ".db";

                File currentDB = new File(currentDBPath);

                File backupDB = new File(backupDBPath);

                Log.i("backup", "backupDB=" + currentDB.getAbsolutePath());
                Log.i("backup", "sourceDB=" + backupDB.getAbsolutePath());

                // The backup is opened first, so a missing backup throws before FileOutputStream
                // truncates the live database. try-with-resources closes both channels after the
                // copy.
                try (FileChannel src = new FileInputStream(backupDB).getChannel();
                     FileChannel dst = new FileOutputStream(currentDB).getChannel()) {

                    // All of the backup's bytes are copied starting at position 0 of the database
                    // file.
                    dst.transferFrom(src, 0, src.size());

                }

            }

        } catch (Exception e) {

            Log.i("Backup", e.toString());

        }
    }

}
