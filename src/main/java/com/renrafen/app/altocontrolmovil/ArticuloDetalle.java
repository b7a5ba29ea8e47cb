/*
 * Shows a searchable list of the articles enabled for sale and returns the one the user taps to
 * the calling screen. On create it loads the rows from the local database into a list of maps,
 * gives that list to ArticuloDetalleCustomAdapter and shows it in a RecyclerView. Typing in the
 * toolbar search view builds a filtered copy of the rows and passes it to the adapter. A tap calls
 * back into retornarArticulo, which puts the chosen map in the result Intent with RESULT_OK and
 * finishes. On destroy, the soft keyboard tied to the sales document's article field is hidden.
 */
package com.renrafen.app.altocontrolmovil;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ArticuloDetalle extends AppCompatActivity implements ArticuloDetalle_Interface {

    String[] description;
    String[] codigoArticulo;
    int[] id;
    String[] lineaArticulo;
    String[] saldo;
    ArrayList<HashMap<String, Object>> renglones;
    RecyclerView lista;

    ArticuloDetalleCustomAdapter adaptador_nuevo;
    private RecyclerView.LayoutManager mLayoutManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_articulo_detalle);

        setToolbar();


        //Setear animaciones
        overridePendingTransition(R.anim.slide_up, R.anim.slide_down);


        // Must run before the adapter is built, because the adapter keeps a reference to
        // renglones.
        cargarListadosDeLineasyArticulos();

        adaptador_nuevo = new ArticuloDetalleCustomAdapter(renglones, this);
        lista = (RecyclerView) findViewById(R.id.articulo_detalle_card_recycler_view);
        if (lista != null) {
            lista.setHasFixedSize(true);
        }


        TextView toolbarFecha = findViewById(R.id.toolbar_fecha);
        TextView toolbarVendedor = (TextView) findViewById(R.id.toolbar_vendedor);
        String currentDateTimeString = DateFormat.getDateInstance().format(new Date());

        if (toolbarFecha != null) {
            toolbarFecha.setText(currentDateTimeString);
        }
        if (toolbarVendedor != null) {
            toolbarVendedor.setText(InicioProgramaMostrador.usuario.nombre);
        }

        // Uses lista without the null check above, so the layout must contain the RecyclerView.
        mLayoutManager = new LinearLayoutManager(this);
        lista.setLayoutManager(mLayoutManager);
        lista.setAdapter(adaptador_nuevo);


    }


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
        MenuItem searchViewMenuItem = menu.findItem(R.id.search);
        SearchView mSearchView = (SearchView) searchViewMenuItem.getActionView();

        int searchImgId = R.id.search_button; // explicit layout ID of the SearchView's ImageView
        // Replaces the search view's magnifier icon each time the menu is prepared.
        ImageView v = (ImageView) mSearchView.findViewById(searchImgId);
        v.setImageResource(R.drawable.magnify3);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_search_back, menu);

        MenuItem searchItem = menu.findItem(R.id.search);

        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters from the full renglones each time, because filter returns a new list and
                // leaves renglones as it was. Deleting the query text therefore brings back every
                // row.
                adaptador_nuevo.setFilter(filter(renglones, newText));
                return false;
            }
        });

        MenuItem botonItem = menu.findItem(R.id.atras);
        final Button actionView = (Button) botonItem.getActionView();

        // The date set in onCreate is hidden once the menu exists, along with the calendar icon.
        TextView textFecha = (TextView) findViewById(R.id.toolbar_fecha);
        if (textFecha != null) {
            textFecha.setVisibility(View.GONE);
        }
        ImageView imgCalendario = (ImageView) findViewById(R.id.imgCalendario);
        if (imgCalendario != null) {
            imgCalendario.setVisibility(View.GONE);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.atras:
                // Calls the superclass directly, so the slide transition in this class's
                // onBackPressed is not applied for this item.
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private ArrayList<HashMap<String, Object>> filter(ArrayList<HashMap<String, Object>> models, String query) {
        // Matching ignores case and accepts a substring of the description or the code. For
        // example, "tor" matches "TORNILLO" and code "TOR-01". An empty query matches every row,
        // since every string contains "".
        query = query.toLowerCase();
        final ArrayList<HashMap<String, Object>> filteredModelList = new ArrayList<>();

        for (HashMap<String, Object> model : models) {
            // Each map needs non-null "description" and "codigo" values, or toString fails.
            final String busquedaDescripcion = model.get("description").toString().toLowerCase();
            final String busquedaCodigo = model.get("codigo").toString().toLowerCase();

            if (busquedaDescripcion.contains(query) || busquedaCodigo.contains(query)) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

    @Override
    public void retornarArticulo(HashMap<String, Object> articulo) {
        Intent intent = new Intent();
        // The HashMap is passed as a Serializable extra, so the caller gets back all the keys
        // built in cargarListadosDeLineasyArticulos.
        intent.putExtra("unArticuloSeleccionado", articulo);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onDestroy() {
        // The field is static on the fragment and may be null when that fragment was never shown,
        // so it is checked first.
        if (DocumentoVentaCaja_Fragment.txtArticulos != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(DocumentoVentaCaja_Fragment.txtArticulos.getWindowToken(),
                        0);
            }
        }
        super.onDestroy();
    }


    /**
     * Reads description, id, trimmed code, line and balance for each article with HabilitadoVenta
     * = 1. It fills parallel arrays, then turns each index into one map with a starting quantity
     * of 0.0.
     */
    public void cargarListadosDeLineasyArticulos() {
        Cursor e = null;
        try {
            // Set before the query, so renglones is never null after this method, even when the
            // query fails.
            renglones = new ArrayList<>();
            String q = "SELECT a.descripcion,a._id,rtrim(a.codigo)codigo,a.linea ,a.saldo " +
                    "FROM articulos a WHERE a.HabilitadoVenta = 1";

            // The sort column comes from MainScreen.ordenArticulosDocumento. For "ordenrenglon",
            // code is added as a second key, giving "ORDER BY a.ordenrenglon ,codigo ASC".
            q += " ORDER BY a." + MainScreen.ordenArticulosDocumento.trim() + " ";
            if (MainScreen.ordenArticulosDocumento.trim().equals("ordenrenglon")) {
                q += " ,codigo ASC";
            }

            e =
                    getDB.getInstance().getAndroidApp().rawQuery(q, null);

            // All arrays are sized to the row count, so index i refers to the same row in each
            // one.
            description = new String[e.getCount()];
            codigoArticulo = new String[e.getCount()];
            lineaArticulo = new String[e.getCount()];
            saldo = new String[e.getCount()];

            // Initialize the int array
            id = new int[e.getCount()];

            if (e.moveToFirst()) {
                for (int i = 0; i < e.getCount(); i++) {
                    //Cargo la columna descripción en un String array
                    description[i] =
                            e.getString(e.getColumnIndex("descripcion"));

                    codigoArticulo[i] =
                            e.getString(e.getColumnIndex("codigo"));

                    lineaArticulo[i] =
                            e.getString(e.getColumnIndex("linea"));

                    //Gurado el id en un int array
                    id[i] =
                            e.getInt(e.getColumnIndex("_id"));

                    //Gurado el saldo en un String array
                    saldo[i] =
                            e.getString(e.getColumnIndex("saldo"));

                    e.moveToNext();
                }
            }
            e.close();

            final int desLength = description.length;

            for (int i = 0; i < desLength; i++) {
                final HashMap<String, Object> temp = new HashMap<>();
                temp.put("description", description[i]);
                temp.put("quantity", 0.0);
                temp.put("id", id[i]);
                temp.put("codigo", codigoArticulo[i]);
                temp.put("linea", lineaArticulo[i]);
                temp.put("saldo", saldo[i]);
                renglones.add(temp);
            }

        } catch (Exception j) {
            j.printStackTrace();
        }
    }


}
