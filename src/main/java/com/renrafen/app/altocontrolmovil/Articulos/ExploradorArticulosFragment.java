/*
 * Shows the article list in a RecyclerView and filters it live from a search box in the options
 * menu. A single static adapter, built over ArticuloContenido.ITEMS, is shared by every instance
 * of this fragment: each new view attaches it, and each destroyed view detaches it. Each change to
 * the search text runs filter over ITEMS and hands the matching items to the adapter through
 * setFilter. A menu action opens ArticuloAgregar. A successful return from it reloads the home
 * fragment's lists and the article list before the adapter is refreshed.
 */
package com.renrafen.app.altocontrolmovil.Articulos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.app.altocontrolmovil.Articulos.ArticuloContenido.ArticuloItem;
import com.renrafen.app.altocontrolmovil.DivisorRecycler;
import com.renrafen.app.altocontrolmovil.FragmentoInicial;
import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.objetoslista.DocumentoContenido.DocumentoItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of Items.
 */
public class ExploradorArticulosFragment extends Fragment implements SearchView.OnQueryTextListener{
    private SearchView buscador;
    /**
     * Static, so one adapter and its current filtered list outlive any single view. It receives
     * ITEMS and the static mListener when the class is first loaded.
     */
    static ExploradorArticuloRecyclerViewAdapter adaptador = new ExploradorArticuloRecyclerViewAdapter(ArticuloContenido.ITEMS, ExploradorArticulosFragment.mListener);
    private List<DocumentoItem> listaDocumentos;



    private static ExploradorArtFragmentInteractionListener mListener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ExploradorArticulosFragment() {
    }

    @SuppressWarnings("unused")
    public static ExploradorArticulosFragment newInstance() {
        ExploradorArticulosFragment fragment = new ExploradorArticulosFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reloads ArticuloContenido's articles each time the fragment is created.
        // setHasOptionsMenu is what makes the framework call onCreateOptionsMenu for this
        // fragment.
        ArticuloContenido.CargarArticulos();
        setHasOptionsMenu(true);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_articulo_list, container, false);

        // Set the adapter
        Context context = view.getContext();
        RecyclerView recyclerViewArticulos = (RecyclerView) view.findViewById(R.id.articuloExploradorList);
        recyclerViewArticulos.setLayoutManager(new LinearLayoutManager(context));
        // The same static adapter is attached to every view this fragment creates.
        recyclerViewArticulos.setAdapter(adaptador);
        recyclerViewArticulos.addItemDecoration(new DivisorRecycler(getContext()));

        return view;
    }

    @Override
    public void onDestroyView() {
        // Detaches the shared adapter before the view goes away, because the same adapter instance
        // is attached again to the next view that onCreateView builds.
        RecyclerView recyclerViewArticulos = (RecyclerView) getView().findViewById(R.id.articuloExploradorList);
        recyclerViewArticulos.setAdapter(null);
        super.onDestroyView();
    }


    @Override
    public boolean onQueryTextSubmit(String query) {

        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Does the same filtering as the menu's anonymous listener: every change replaces the
        // adapter's list with the ITEMS that match newText, and returning true marks the change as
        // handled.
        final List<ArticuloItem> filteredModelList = filter(ArticuloContenido.ITEMS, newText);
        adaptador.setFilter(filteredModelList);
        return true;
    }

    /**
     * Keeps, in ITEMS order, each item whose description or code contains the query, ignoring
     * case, and returns them in a new list. An empty query keeps every item, since any string
     * contains "". Example: query "Tor" becomes "tor" and keeps an item with code "TOR-01" or with
     * description "Tornillo 5mm".
     */
    private List<ArticuloItem> filter(List<ArticuloItem> models, String query) {
        query = query.toLowerCase();

        final List<ArticuloItem> filteredModelList = new ArrayList<>();
        for (ArticuloItem model : models) {
            final String text = model.regresaDescripcion().toLowerCase();
            final String textCodigo= model.regresaCodigo().toLowerCase();
            if (text.contains(query)|| textCodigo.contains(query)) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_exp_articulos, menu);
        MenuItem searchItem = menu.findItem(R.id.busquedaArticulo);
        // The menu's search view gets its own anonymous listener. Returning false from submit
        // leaves the submit to the SearchView's default handling.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                final List<ArticuloItem> filteredModelList = filter(ArticuloContenido.ITEMS, newText);
                adaptador.setFilter(filteredModelList);
                return true;
            }
        });
        // Hides the activity's toolbar date and calendar image while this list is shown.
        TextView toolbar_fecha = (TextView) getActivity().findViewById(R.id.toolbar_fecha);
        toolbar_fecha.setVisibility(View.GONE);
        ImageView imgCalendario = (ImageView) getActivity().findViewById(R.id.imgCalendario);

        if (imgCalendario != null) {
            imgCalendario.setVisibility(View.GONE);
        }

       // Filtering with "" returns a new list holding all of ITEMS. Each time the menu is built,
       // the adapter is therefore reset to the full list and any earlier search result is cleared.
       final List<ArticuloItem> modeloVacio = filter(ArticuloContenido.ITEMS, "");
        adaptador.setFilter(modeloVacio);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.crearArticulo:
                // Request code 1 is the one onActivityResult checks to refresh the lists after an
                // article is added.
                startActivityForResult(new Intent(getActivity(), ArticuloAgregar.class),1);
                return true;
            default:
                return super.onOptionsItemSelected(item); }
    }

    @Override
    public void  onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes, or with any result code other than RESULT_OK (such as a
        // cancel), leave every list as it is.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // After an article is created, the home fragment's line and article lists are
                // reloaded first. Then ITEMS is reloaded and handed to the adapter, which holds the
                // copy the menu's empty filter gave it.
                FragmentoInicial fragmentoInicial= (FragmentoInicial) getActivity().getSupportFragmentManager().findFragmentByTag("Home");
                fragmentoInicial.cargarListadosDeLineasyArticulos();
                ArticuloContenido.CargarArticulos();
                adaptador.setFilter(ArticuloContenido.ITEMS);
            }
        }
    }

    /**
     * Callback for interactions with the items of this fragment.
     */
    public interface ExploradorArtFragmentInteractionListener {

        /**
         * Called with the ArticuloItem involved in an interaction. The method has the same name as
         * its interface.
         */
        public void ExploradorArtFragmentInteractionListener(ArticuloItem item);
    }

}
