/*
 * Shows the pending documents in a list with a search box in the options menu. onCreate marks the
 * explorer type as "Pendientes" and loads the shared DocumentoContenido.ITEMSPENDIENTES list
 * before onCreateView builds the adapter over it. Typed text filters that list by client or
 * document code, ignoring case, and the result is pushed to the adapter with setFilter. Creating
 * the menu hides the toolbar date and calendar and shows the sync panels; onDestroy hides the
 * keyboard and those panels again.
 */
package com.renrafen.app.altocontrolmovil.Documentos;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.app.altocontrolmovil.DivisorRecycler;
import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.objetoslista.DocumentoContenido;

import java.util.ArrayList;
import java.util.List;

public class ExploradorPendientes extends Fragment implements SearchView.OnQueryTextListener {

    private ExploradorDocumentosFragment.ExploradorDocFragmentInteractionListener listener;
    private TextView textDocumentoDatos, textDocumentoEstado, textDocumentoDetalles, textDocumentoFecha;
    private ExploradorDocumentoRecyclerViewAdapter adaptador;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The explorer type is set before the pending list is loaded, and both happen before
        // onCreateView reads ITEMSPENDIENTES.
        DocumentoContenido.tipoExplorador = "Pendientes";
        DocumentoContenido.cargarPendientes(false);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu would not be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragmento_explorador_pendientes, container, false);
        textDocumentoDatos = view.findViewById(R.id.textSincroDatosDocumento);
        textDocumentoEstado = view.findViewById(R.id.textSincroDatosSincroEstado);
        textDocumentoDetalles = view.findViewById(R.id.textSincroDatosSincroInformacion);
        textDocumentoFecha = view.findViewById(R.id.textSincroDatosSincroFecha);
        // The adapter gets the shared pending list plus the four detail text views found above.
        adaptador = new ExploradorDocumentoRecyclerViewAdapter(DocumentoContenido.ITEMSPENDIENTES, listener, true,
                getContext(), textDocumentoFecha, textDocumentoEstado,
                textDocumentoDetalles, textDocumentoDatos);
        Context context = view.getContext();
        RecyclerView recyclerView = view.findViewById(R.id.lista);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adaptador);
        recyclerView.addItemDecoration(new DivisorRecycler(getContext()));
        return view;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Same filtering as the listener attached to the menu's search view.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        List<DocumentoContenido.DocumentoItem> filteredModelList = filter(DocumentoContenido.ITEMSPENDIENTES, newText);
        adaptador.setFilter(filteredModelList);
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_search, menu);

        final MenuItem searchItem = menu.findItem(R.id.search);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        // The search view gets its own listener, which filters the full pending list on every
        // change of the text.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {

            @Override
            public boolean onQueryTextSubmit(String query)
            {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                List<DocumentoContenido.DocumentoItem> filteredModelList = filter(DocumentoContenido.ITEMSPENDIENTES, newText);
                adaptador.setFilter(filteredModelList);
                return true;
            }
        });
        TextView textoCabFecha = getActivity().findViewById(R.id.toolbar_fecha);
        textoCabFecha.setVisibility(View.GONE);
        ImageView imgCalendario = getActivity().findViewById(R.id.imgCalendario);
        if(imgCalendario!=null)
                imgCalendario.setVisibility(View.GONE);

        LinearLayout layoutSincro = getActivity().findViewById(R.id.panelCarga);
        // The sync panel is only shown when the automatic sync interval is non-zero.
        if(MainScreen.milisegundosSincroAutomatica!=0 && layoutSincro!=null)
                layoutSincro.setVisibility(View.VISIBLE);
        LinearLayout layoutDocSincro = getActivity().findViewById(R.id.linearDatosSincro);
        if(layoutDocSincro!=null)
                layoutDocSincro.setVisibility(View.VISIBLE);
        // An empty query matches every item, because contains("") is always true, so this resets
        // the adapter to the full list each time the menu is built.
        List<DocumentoContenido.DocumentoItem> listaVacia = filter(DocumentoContenido.ITEMSPENDIENTES, "");
        adaptador.setFilter(listaVacia);
    }

    /**
     * Builds a new list of the items whose client or document code contains the query, ignoring
     * case; the source list is left as it is. For example, "AB" becomes "ab" and matches a client
     * named "Cabana". An empty source gives an empty result.
     */
    private List<DocumentoContenido.DocumentoItem> filter(List<DocumentoContenido.DocumentoItem> models, String query)
    {
        query = query.toLowerCase();

        final List<DocumentoContenido.DocumentoItem> filteredModelList = new ArrayList<>();
        for (DocumentoContenido.DocumentoItem model : models)
        {
            String busquedaCliente = model.regresaCliente().toLowerCase();
            String busquedaDocumentoCodigo = model.regresaCodigoDocumento().toLowerCase();
            if (busquedaCliente.contains(query) || busquedaDocumentoCodigo.contains(query))
                filteredModelList.add(model);
        }
        return filteredModelList;
    }

    /**
     * Replaces the default search icon of the search view with the app's own drawable.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        MenuItem searchViewMenuItem = menu.findItem(R.id.search);
        SearchView mSearchView = (SearchView) searchViewMenuItem.getActionView();
        int searchImgId = R.id.search_button;
        ImageView v = mSearchView.findViewById(searchImgId);
        v.setImageResource(R.drawable.magnify3);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        // Only runs when the fragment still has a view whose window token can be used to hide the
        // keyboard.
        if(getView()!=null){
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm!=null){
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
            }
        }
        // Hides the sync panels that onCreateOptionsMenu made visible, before the base onDestroy
        // runs.
        LinearLayout layoutSincro = getActivity().findViewById(R.id.panelCarga);
        if(layoutSincro!=null)
            layoutSincro.setVisibility(View.GONE);
        LinearLayout layoutDocSincro = getActivity().findViewById(R.id.linearDatosSincro);
        if(layoutDocSincro!=null)
            layoutDocSincro.setVisibility(View.GONE);
        super.onDestroy();
    }
}
