/*
 * Activity form that creates an article. onCreate fills three spinners from database queries, each
 * list starting with a placeholder whose Codigo is "0". The image button opens the gallery, and
 * onActivityResult decodes the picked file into imagenSeleccionada and shows it on the button. The
 * save button checks code and description, reads the selected spinner codes, the barcode and the
 * price, passes them to ArticuloClass.guardarBD, then finishes with RESULT_OK.
 */
package com.renrafen.app.altocontrolmovil.Articulos;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.renrafen.app.altocontrolmovil.AdaptadorImpuestos;
import com.renrafen.app.altocontrolmovil.AdaptadorLineas;
import com.renrafen.app.altocontrolmovil.AdaptadorListas;
import com.renrafen.app.altocontrolmovil.ArticuloClass;
import com.renrafen.app.altocontrolmovil.MainActivityMostrador;
import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.ArrayList;
import java.util.HashMap;

public class ArticuloAgregar extends AppCompatActivity {

    private String codigo;
    private String descripcion;
    private String codigoBarra;
    private Double precio;
    /**
     * Stays null until a picture is picked in onActivityResult; when no picture was chosen, null
     * is passed to guardarBD.
     */
    private Bitmap imagenSeleccionada;
    private Integer lista;
    private Integer linea;
    private Integer impuestos;
    private Bitmap imagen;

    private Spinner sListas;
    private Spinner sLineas;
    private Spinner sImpuestos;
    private EditText eTxtCodigo;
    private EditText eTxtDescripcion;
    private EditText eTxtPrecio;
    private EditText eTxtCodigoBarra;
    private ImageButton iBtnImagen;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_articulo_agregar);
        setToolbar();
        // Slide animations for entering this screen; onBackPressed applies the same pair when
        // leaving through the system back button.
        overridePendingTransition(R.anim.slide_up, R.anim.slide_down);

        Button btnGuardar = (Button) findViewById(R.id.btnGuardar);
        Button cancelar = (Button) findViewById(R.id.botonCancelar);
        eTxtCodigo = (EditText) findViewById(R.id.eTxtCodigo);
        eTxtDescripcion = (EditText) findViewById(R.id.eTxtDescripcion);
        sListas = (Spinner) findViewById(R.id.sLista);
        sLineas = (Spinner) findViewById(R.id.sLinea);
        eTxtCodigoBarra = (EditText) findViewById(R.id.eTxtCodigoBarra);
        eTxtPrecio = (EditText) findViewById(R.id.eTxtPrecio);
        sImpuestos = (Spinner) findViewById(R.id.sImpuestos);
        iBtnImagen = (ImageButton) findViewById(R.id.iBtnImagen);

        // Each list comes from a consultar method whose position 0 is the placeholder map, so
        // every spinner starts on that placeholder rather than on a database row.
        final AdaptadorImpuestos adaptadorImpuestos = new AdaptadorImpuestos(this, R.layout.adaptador_impuestos_spinner, consultarImpuestos());
        sImpuestos.setAdapter(adaptadorImpuestos);
        final AdaptadorListas adaptadorListas = new AdaptadorListas(this, R.layout.support_simple_spinner_dropdown_item, consultarListas());
        sListas.setAdapter(adaptadorListas);
        final AdaptadorLineas adaptadorLineas = new AdaptadorLineas(this, R.layout.adaptador_lineas_spinner, consultarLineas());
        sLineas.setAdapter(adaptadorLineas);


        btnGuardar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                try {
                    // Only code and description are checked; the first empty one gets an error
                    // message and focus, and the save stops before anything is written.
                    if (eTxtCodigo.getText().toString().length() == 0) {
                        eTxtCodigo.setError("El código es obligatorio");
                        eTxtCodigo.requestFocus();
                        return;
                    }
                    if (eTxtDescripcion.getText().toString().length() == 0) {
                        eTxtDescripcion.setError("La descripción es obligatoria");
                        eTxtDescripcion.requestFocus();
                        return;
                    }
                    codigo = eTxtCodigo.getText().toString();
                    descripcion = eTxtDescripcion.getText().toString();

                    // The selected position indexes the same list the adapter was built from, so
                    // leaving a spinner on position 0 yields the placeholder map.
                    HashMap<String, Object> hashImpuesto = adaptadorImpuestos.getItem(sImpuestos.getSelectedItemPosition());
                    HashMap<String, Object> hashLista = adaptadorListas.getItem(sListas.getSelectedItemPosition());
                    HashMap<String, Object> hashlinea = adaptadorLineas.getItem(sLineas.getSelectedItemPosition());

                    // Codigo was stored as a String from the cursor, so it is parsed back; a tax
                    // row with codigo "3" gives impuestos = 3, while the untouched placeholder
                    // gives 0.
                    impuestos = Integer.parseInt(hashImpuesto.get("Codigo").toString());
                    linea = Integer.parseInt(hashlinea.get("Codigo").toString());
                    lista = Integer.parseInt(hashLista.get("Codigo").toString());

                    codigoBarra = eTxtCodigoBarra.getText().toString();
                    // An empty or non-numeric price throws NumberFormatException, which the catch
                    // below reports through MainActivityMostrador.crearMensaje, and nothing is
                    // saved.
                    precio = Double.parseDouble(eTxtPrecio.getText().toString());
                    ArticuloClass unArticulo = new ArticuloClass();
                    // Only code, description, tax, line, barcode, picked image, list and price
                    // come from the form, plus the application context; every other argument is a
                    // fixed literal.
                    unArticulo.guardarBD(codigo, descripcion, impuestos, 0.0, 0.0, 1, linea, "0", "0", "0", "1", codigoBarra, "0", "0", 1, imagenSeleccionada, getApplicationContext(), lista, precio);

                    // RESULT_OK is set only after guardarBD returns, so the caller can tell a save
                    // from a cancel, which finishes without setting a result and therefore reports
                    // RESULT_CANCELED.
                    setResult(RESULT_OK);
                    cierraTeclado();


                    finish();

                } catch (Exception e) {
                    // Exceptions are shown to the user and printed; other Throwables reach the
                    // second catch and are only printed.
                    MainActivityMostrador.crearMensaje(e.getMessage());
                    e.printStackTrace();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });

        iBtnImagen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_PICK on the external images URI opens an image picker; request code 1234
                // is matched in onActivityResult.
                Intent i = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                startActivityForResult(i, 1234);
            }
        });

        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cierraTeclado();
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1234:

                // A cancelled pick leaves imagenSeleccionada and the button image as they were.
                if (resultCode == RESULT_OK) {
                    Uri selectedImage = data.getData();
                    // The query asks for the DATA column, the picked image's file path, which
                    // BitmapFactory then decodes at full resolution.
                    String[] filePath = {MediaStore.Images.Media.DATA};
                    if (selectedImage != null) {
                        Cursor c = getContentResolver().query(selectedImage, filePath, null, null, null);
                        // When the cursor has no row nothing is decoded, but the cursor is still
                        // closed below.
                        if (c.moveToFirst()) {
                            int columnIndex = c.getColumnIndex(filePath[0]);
                            String picturePath = c.getString(columnIndex);
                            imagenSeleccionada = BitmapFactory.decodeFile(picturePath);
                            iBtnImagen.setImageBitmap(imagenSeleccionada);
                        }

                        c.close();
                    }
                }
                break;

            default:
                break;
        }

    }

    /**
     * Uses the toolbar from the layout as the action bar, so it must run after setContentView, as
     * onCreate does.
     */
    public void setToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.mibarrita);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // When the menu contains a search item with a SearchView, its button icon is swapped
        // here.
        MenuItem searchViewMenuItem = menu.findItem(R.id.search);
        if (searchViewMenuItem != null) {
            SearchView mSearchView = (SearchView) searchViewMenuItem.getActionView();
            int searchImgId = R.id.search_button;
            ImageView v = (ImageView) mSearchView.findViewById(searchImgId);
            v.setImageResource(R.drawable.magnify3);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The back item calls the superclass onBackPressed directly, so this path skips the
            // slide transition added in this class's override.
            case R.id.atras:
                super.onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }



    /**
     * Builds the price-list spinner data: a placeholder with Codigo "0" and Descripcion "Listas"
     * first, then one map per row of the listas table, all values as Strings.
     */
    public ArrayList<HashMap<String, Object>> consultarListas() {

        ArrayList<HashMap<String, Object>> listaDeListas = new ArrayList<>();
        String SqlLista = "select codigo,descripcion from listas";


        Cursor c = getDB.getInstance().getAndroidApp().rawQuery(SqlLista, null);


        HashMap<String, Object> hashDefecto = new HashMap<String, Object>();
        hashDefecto.put("Codigo", "0");
        hashDefecto.put("Descripcion", "Listas");
        listaDeListas.add(hashDefecto);

        while (c.moveToNext()) {
            HashMap<String, Object> unaLista = new HashMap<String, Object>();
            unaLista.put("Codigo", c.getString(0));
            unaLista.put("Descripcion", c.getString(1));
            listaDeListas.add(unaLista);
        }
        c.close();
        return listaDeListas;
    }

    /**
     * Same shape as consultarListas, reading the lineas table behind a "Líneas" placeholder.
     */
    public ArrayList<HashMap<String, Object>> consultarLineas() {

        ArrayList<HashMap<String, Object>> listaDeLineas = new ArrayList<>();
        String SqlLinea = "select codigo,descripcion from lineas";


        Cursor c = getDB.getInstance().getAndroidApp().rawQuery(SqlLinea, null);


        HashMap<String, Object> hashDefecto = new HashMap<String, Object>();
        hashDefecto.put("Codigo", "0");
        hashDefecto.put("Descripcion", "Líneas");
        listaDeLineas.add(hashDefecto);


        while (c.moveToNext()) {
            HashMap<String, Object> unaLinea = new HashMap<String, Object>();
            unaLinea.put("Codigo", c.getString(0));
            unaLinea.put("Descripcion", c.getString(1));
            listaDeLineas.add(unaLinea);
        }
        c.close();
        return listaDeLineas;
    }

    /**
     * Same shape for impuestos, but each row also carries Porcentaje as a String; the placeholder
     * has no Porcentaje key, so a lookup of it at position 0 returns null.
     */
    public ArrayList<HashMap<String, Object>> consultarImpuestos() {
        ArrayList<HashMap<String, Object>> listaDeImpuestos = new ArrayList<>();
        String SqlImpuesto = "select codigo,descripcion,porcentaje from impuestos";


        Cursor c = getDB.getInstance().getAndroidApp().rawQuery(SqlImpuesto, null);


        HashMap<String, Object> hashDefecto = new HashMap<String, Object>();
        hashDefecto.put("Codigo", "0");
        hashDefecto.put("Descripcion", "Impuestos");
        listaDeImpuestos.add(hashDefecto);

        while (c.moveToNext()) {
            HashMap<String, Object> unImpuesto = new HashMap<String, Object>();
            unImpuesto.put("Codigo", c.getString(0));
            unImpuesto.put("Descripcion", c.getString(1));
            unImpuesto.put("Porcentaje", c.getString(2));
            listaDeImpuestos.add(unImpuesto);
        }
        c.close();
        return listaDeImpuestos;
    }

    /**
     * Hides the soft keyboard through the window token of the focused view; both the save and the
     * cancel paths call it just before finish.
     */
    private void cierraTeclado() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

}
