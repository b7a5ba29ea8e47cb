/*
 * Activity that lists clients in a RecyclerView and returns the one the user taps to the activity
 * that started it. The list is the static ImagenArticuloClienteFragmento.listaClientes, shared by
 * reference. Search text is matched against that list on every keystroke, and the matches go to
 * the adapter through setFilter. A tap reaches retornarCliente through ClienteDetalle_Interface,
 * which sets the result and finishes. onCreate also keeps the fragment at tab 0 of
 * FragmentoTabsCaja so that onDestroy can hide the keyboard from that fragment's text field.
 */
package com.renrafen.app.altocontrolmovil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ClienteDetalle extends AppCompatActivity implements ClienteDetalle_Interface{
    ArrayList<HashMap<String,Object>> clientes;
    RecyclerView lista;
    ClienteDetalleCustomAdapter adaptador_nuevo;
    ImagenArticuloClienteFragmento imagenArticuloClienteFragmento;

    private RecyclerView.LayoutManager mLayoutManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cliente_detalle);

        setToolbar();
        overridePendingTransition(R.anim.slide_up,R.anim.slide_down);

        // Not a copy: the filter always reads this full list, so clearing the search brings every
        // client back.
        clientes=ImagenArticuloClienteFragmento.listaClientes;
        adaptador_nuevo = new ClienteDetalleCustomAdapter(clientes, this);
        lista= (RecyclerView)findViewById(R.id.cliente_detalle_card_recycler_view);
        if(lista != null) {
            lista.setHasFixedSize(true);
        }



        TextView toolbarFecha = (TextView) findViewById(R.id.toolbar_fecha);
        TextView toolbarVendedor = (TextView) findViewById(R.id.toolbar_vendedor);

        // Today's date in the default locale's date format.
        String currentDateTimeString = DateFormat.getDateInstance().format(new Date());
        if(toolbarFecha != null){
            toolbarFecha.setText(currentDateTimeString);
        }
        if(toolbarVendedor != null) {
            // InicioProgramaMostrador.usuario must already be set, or this line throws.
            toolbarVendedor.setText(InicioProgramaMostrador.usuario.nombre);
        }

        mLayoutManager = new LinearLayoutManager(this);
        lista.setLayoutManager(mLayoutManager);

        lista.setAdapter(adaptador_nuevo);

        // Kept so that onDestroy can hide the keyboard opened from this fragment's aTxtClientes
        // field.
        FragmentoTabsCaja tabsCaja = (FragmentoTabsCaja) FragmentoTabsCaja.regresaFragmento();

        imagenArticuloClienteFragmento = (ImagenArticuloClienteFragmento) tabsCaja.adapter.getItem(0);




    }

    public void setToolbar(){
        Toolbar toolbar = (Toolbar)findViewById(R.id.mibarrita);//Encontrar el Toolbar
        setSupportActionBar(toolbar);//Setear Toolbar como action bar
    }


    @Override
    public void onBackPressed() {

        super.onBackPressed();
        overridePendingTransition(R.anim.slide_up,R.anim.slide_down);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem searchViewMenuItem = menu.findItem(R.id.search);
        SearchView mSearchView = (SearchView) searchViewMenuItem.getActionView();
        // Swaps the SearchView's search icon for the magnify3 drawable each time the menu is
        // prepared.
        int    searchImgId = R.id.search_button;
        ImageView v = (ImageView) mSearchView.findViewById(searchImgId);
        v.setImageResource(R.drawable.magnify3);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_back, menu);
        // Once this menu is inflated, the toolbar's date and calendar icon are hidden.
        TextView textFecha = (TextView) findViewById(R.id.toolbar_fecha);
        if(textFecha != null){
            textFecha.setVisibility(View.GONE);
        }
        ImageView imgCalendario = (ImageView) findViewById(R.id.imgCalendario);
        if(imgCalendario != null){
            imgCalendario.setVisibility(View.GONE);
        }



        MenuItem searchItem = menu.findItem(R.id.search);

        SearchView searchView =
                (SearchView)  MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
               // Filters the full list on every keystroke rather than the current results, so
               // deleting characters widens the matches again.
               adaptador_nuevo.setFilter(filter(clientes, newText));
                // Returning false lets SearchView apply its default handling as well.
                return false;
            }
        });

        MenuItem botonItem = menu.findItem(R.id.atras);
        Button action = (Button) MenuItemCompat.getActionView(botonItem);


        return true;

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.atras:
                // Calls the superclass directly, so the slide transition added in this class's
                // onBackPressed is not applied for this item.
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }


    }

    /**
     * Case-insensitive substring match on nombre, on rut, or on the part of codigo before the
     * first "-". For codigo "123-4" only "123" is searched, and an empty query matches every
     * client.
     */
    private ArrayList<HashMap<String, Object>> filter(ArrayList<HashMap<String, Object>> models, String query) {
        query = query.toLowerCase();

        final ArrayList<HashMap<String, Object>> filteredModelList = new ArrayList<>();
        for (HashMap<String, Object> model : models) {

            String busquedaClienteNombre = model.get("nombre").toString().toLowerCase();
            String busquedaClienteRut = model.get("rut").toString().toLowerCase();
            String busquedaClienteCodigo = model.get("codigo").toString().split("-")[0].toLowerCase();

            if (busquedaClienteNombre.contains(query) || busquedaClienteRut.contains(query) || busquedaClienteCodigo.contains(query)) {

                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }
    @Override
    public void retornarCliente(HashMap<String, Object> cliente) {

        // HashMap is Serializable, so the whole map travels under "unClienteSeleccionado".
        // setResult comes before finish so that the caller receives RESULT_OK with this data.
        Intent intent = new Intent();
        intent.putExtra("unClienteSeleccionado",cliente);
        setResult(RESULT_OK,intent);
        finish();
    }

    @Override
    public void onDestroy() {
        // Hides the soft keyboard tied to the fragment's client text field, if that field exists,
        // before the activity goes away.
        if(imagenArticuloClienteFragmento.aTxtClientes!=null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(imagenArticuloClienteFragmento.aTxtClientes.getWindowToken(), 0);

        }
        super.onDestroy();
    }
}
