/*
 * Lists clients in a searchable RecyclerView and opens the client-creation screen from the options
 * menu. onCreate fills the shared ClienteContenido.ITEMS list and builds one adapter around it,
 * and every view the fragment creates reuses that adapter. The SearchView in the menu sends each
 * query change to the adapter's setFilter. onResume copies ITEMS into the adapter again and
 * re-applies any query still typed, so clients saved by CrearClientePop, which rebuilds ITEMS,
 * appear on return.
 */
package com.renrafen.app.altocontrolmovil.Clientes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.app.altocontrolmovil.DivisorRecycler;
import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.objetoslista.ClienteContenido;
import com.renrafen.app.altocontrolmovil.objetoslista.ClienteContenido.ClienteItem;

import java.util.ArrayList;
import java.util.List;

public class ClienteFragment extends Fragment implements SearchView.OnQueryTextListener{

    /**
     * Static, so it is shared by every instance of this fragment; it is handed to the adapter when
     * onCreate builds it.
     */
    private static OnListFragmentInteractionListener  mListener;
    private Button crearCliente;
    private List<ClienteItem> listaClientes;

    MyClienteRecyclerViewAdapter adaptador;
    private SearchView buscador;

    public ClienteFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // cargarClientes must run before the adapter is built, because the adapter receives
        // ClienteContenido.ITEMS here and shows whatever that list holds.
        ClienteContenido.cargarClientes();
        adaptador = new MyClienteRecyclerViewAdapter(ClienteContenido.ITEMS, mListener);
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cliente_list, container, false);


        // Set the adapter
        Context context = view.getContext();
        // The adapter comes from onCreate, so rebuilding the view keeps the same adapter and its
        // current filter.
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adaptador);
        recyclerView.addItemDecoration(new DivisorRecycler(getContext()));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();


        // The adapter's mValues list is emptied and refilled from ITEMS, so changes made to ITEMS
        // while another screen was in front are shown.
        adaptador.mValues.clear();
        adaptador.mValues.addAll(ClienteContenido.ITEMS);
        // The query is re-applied only when it is non-empty; without it the refilled list would
        // show every client while the search box still holds text.
        if (buscador != null && buscador.getQuery().toString().length() > 0)
            adaptador.setFilter(buscador.getQuery().toString());


        // One full refresh after the refill and the optional filter, so the list is redrawn only
        // once.
        adaptador.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_exp_clientes, menu);
        MenuItem item = menu.findItem(R.id.busquedaCliente);
        // The menu's action view is kept in buscador so that onResume can read the current query.
        buscador = (SearchView) item.getActionView();
        buscador.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adaptador.setFilter(newText);
                return true;
            }
        });

        MenuItem itemcrear = menu.findItem(R.id.crearCliente);
        Button viewcrear = (Button) itemcrear.getActionView();

        // The toolbar's date text and calendar icon are hidden while this list is shown; the icon
        // is hidden only if the activity has it.
        TextView reloj = getActivity().findViewById(R.id.toolbar_fecha);
        reloj.setVisibility(View.GONE);
        // Ocultar icono de calendario
        ImageView calendario = getActivity().findViewById(R.id.imgCalendario);
        if (calendario != null) {
            calendario.setVisibility(View.GONE);
        }

        // An empty filter is applied each time the menu is built, so the list starts unfiltered.
        adaptador.setFilter("");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.crearCliente:

                // esEventual is a static flag shared with other screens, so it is reset here;
                // otherwise a flag left true would open the form in eventual-client mode. With no
                // extras the form treats the client as new.
                CrearClientePop.esEventual = false;
                Intent newIntent = new Intent(ClienteFragment.this.getActivity(), CrearClientePop.class);
                startActivityForResult(newIntent, 1);

                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem searchViewMenuItem = menu.findItem(R.id.busquedaCliente);
        SearchView mSearchView = (SearchView) searchViewMenuItem.getActionView();
        // The id of the SearchView's own search button, used to replace its icon with magnify3
        // each time the menu is prepared.
        int searchImgId = R.id.search_button;
        ImageView v = (ImageView) mSearchView.findViewById(searchImgId);
        v.setImageResource(R.drawable.magnify3);
        super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Does the same as the anonymous listener set in onCreateOptionsMenu: each change filters
        // the adapter, and true marks the event as handled.
        adaptador.setFilter(newText);
        return true;
    }

    /**
     * Keeps the items whose name or business name contains the query, ignoring case. For example,
     * the query "Sur" matches a business name of "Distribuidora del sur".
     */
    private List<ClienteItem> filter(List<ClienteItem> models, String query) {
        query = query.toLowerCase();

        final List<ClienteItem> filteredModelList = new ArrayList<>();
        for (ClienteItem model : models) {
            String busquedaNombre = model.regresaNombre().toLowerCase();
            String busquedaRazon = model.regresaRazon().toLowerCase();
            if (busquedaNombre.contains(query) || busquedaRazon.contains(query)) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }
    /**
     * Listener for interactions with the items of this list.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(ClienteItem item);
    }
}
