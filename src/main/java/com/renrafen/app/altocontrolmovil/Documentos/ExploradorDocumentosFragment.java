/*
 * Loads the "Emitidos" documents into the static DocumentoContenido.ITEMS in onCreate and again
 * each time the options menu is built, then hands the adapter a copy along with the four text
 * views of the sync detail panel. The search box filters the full loaded list on every keystroke.
 * mostrar keeps listaMostrada and the adapter on the same list, so the position sent back by the
 * supervisor's screen points at the row the user pressed. While the fragment lives it hides the
 * toolbar date controls and shows the sync panels; onDestroy hides the panels again and closes the
 * soft keyboard.
 */
package com.renrafen.app.altocontrolmovil.Documentos;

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

/**
 * Shows the emitted documents, with a search that filters by client or document code. The
 * long-press actions live in the adapter; those that need a supervisor's password come back here
 * through onActivityResult: request code 1 generates a new document and 2 a return from the row at
 * the returned position.
 */
public class ExploradorDocumentosFragment extends Fragment {

    /**
     * The host activity implements this to receive a document row. onAttach picks it up only when
     * the context implements it; otherwise the adapter gets a null listener.
     */
    public interface ExploradorDocFragmentInteractionListener {
        void ExploradorDocFragmentInteractionListener(DocumentoContenido.DocumentoItem item);
    }

    /**
     * Set in onAttach, cleared in onDetach, and passed to the adapter when the view is created.
     */
    private ExploradorDocFragmentInteractionListener mListener;
    /**
     * Views of the sync detail panel; they are passed to the adapter together with the list.
     */
    private TextView textDocumentoDatos, textDocumentoEstado, textDocumentoDetalles, textDocumentoFecha;
    private ExploradorDocumentoRecyclerViewAdapter adaptador;
    /** The rows the adapter shows now, in its order. */
    private List<DocumentoContenido.DocumentoItem> listaMostrada = new ArrayList<>();

    /**
     * Android re-creates fragments through a public no-argument constructor, so this one must stay
     * even though it is empty.
     */
    public ExploradorDocumentosFragment() {
    }

    public static ExploradorDocumentosFragment newInstance() {
        return new ExploradorDocumentosFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ExploradorDocFragmentInteractionListener) {
            mListener = (ExploradorDocFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity once the fragment is no longer attached to it.
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tipoExplorador and ITEMS are static fields of DocumentoContenido, so the type is set
        // right before each load. The same two steps run again in onCreateOptionsMenu.
        DocumentoContenido.tipoExplorador = "Emitidos";
        DocumentoContenido.cargarDocumentos();
        // Without this, onCreateOptionsMenu never runs, and neither the search box nor the reload
        // of the list happens.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragmento_explorador_pendientes, container, false);
        textDocumentoDatos = view.findViewById(R.id.textSincroDatosDocumento);
        textDocumentoEstado = view.findViewById(R.id.textSincroDatosSincroEstado);
        textDocumentoDetalles = view.findViewById(R.id.textSincroDatosSincroInformacion);
        textDocumentoFecha = view.findViewById(R.id.textSincroDatosSincroFecha);
        // A copy, so later reloads of ITEMS do not change the adapter's rows behind its back;
        // changes reach the adapter only through mostrar.
        listaMostrada = new ArrayList<>(DocumentoContenido.ITEMS);
        adaptador = new ExploradorDocumentoRecyclerViewAdapter(listaMostrada, mListener, true,
                getContext(), textDocumentoFecha, textDocumentoEstado,
                textDocumentoDetalles, textDocumentoDatos);
        Context context = view.getContext();
        RecyclerView recyclerView = view.findViewById(R.id.lista);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adaptador);
        recyclerView.addItemDecoration(new DivisorRecycler(getContext()));
        return view;
    }

    /**
     * Every change to the shown rows must go through here, so that onActivityResult indexes the
     * same list the adapter displays.
     */
    private void mostrar(List<DocumentoContenido.DocumentoItem> lista) {
        listaMostrada = lista;
        adaptador.setFilter(lista);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);

        final MenuItem searchItem = menu.findItem(R.id.search);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing extra, because the list is already filtered on every
                // change of the text.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Always filters the full ITEMS rather than the rows shown now, so deleting
                // characters widens the result again.
                mostrar(filter(DocumentoContenido.ITEMS, newText));
                return true;
            }
        });
        TextView textoCabFecha = getActivity().findViewById(R.id.toolbar_fecha);
        if (textoCabFecha != null)
            textoCabFecha.setVisibility(View.GONE);
        ImageView imgCalendario = getActivity().findViewById(R.id.imgCalendario);
        if (imgCalendario != null)
            imgCalendario.setVisibility(View.GONE);

        LinearLayout layoutSincro = getActivity().findViewById(R.id.panelCarga);
        // The load panel shows only when automatic sync is on, that is, when its interval is not
        // zero.
        if (MainScreen.milisegundosSincroAutomatica != 0 && layoutSincro != null)
            layoutSincro.setVisibility(View.VISIBLE);
        LinearLayout layoutDocSincro = getActivity().findViewById(R.id.linearDatosSincro);
        if (layoutDocSincro != null)
            layoutDocSincro.setVisibility(View.VISIBLE);
        // Each time the menu is built the list is read again, so new and annulled documents show.
        DocumentoContenido.tipoExplorador = "Emitidos";
        DocumentoContenido.cargarDocumentos();
        // An empty query matches every row, since any string contains "", so the freshly loaded
        // list is shown unfiltered.
        mostrar(filter(DocumentoContenido.ITEMS, ""));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem searchViewMenuItem = menu.findItem(R.id.search);
        SearchView mSearchView = (SearchView) searchViewMenuItem.getActionView();
        // Replaces the icon of the collapsed search button.
        ImageView v = mSearchView.findViewById(R.id.search_button);
        if (v != null)
            v.setImageResource(R.drawable.magnify3);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Case-insensitive substring match on client or document code.
     */
    private List<DocumentoContenido.DocumentoItem> filter(List<DocumentoContenido.DocumentoItem> models, String query) {
        query = query.toLowerCase();
        final List<DocumentoContenido.DocumentoItem> filteredModelList = new ArrayList<>();
        for (DocumentoContenido.DocumentoItem model : models) {
            // Both sides are lowercased. For example, the query "Ab" becomes "ab" and matches the
            // client "ABC S.A.", which becomes "abc s.a.".
            if (model.regresaCliente().toLowerCase().contains(query) || model.regresaCodigoDocumento().toLowerCase().contains(query))
                filteredModelList.add(model);
        }
        return filteredModelList;
    }

    /**
     * The supervisor accepted: request code 1 generates a new document from the row at "position",
     * request code 2 a return.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled popup, missing data or a view that was never created leaves the list
        // untouched.
        if (resultCode != Activity.RESULT_OK || data == null || adaptador == null) {
            return;
        }
        // A missing extra gives -1, which the range check below rejects.
        int posicion = data.getIntExtra("position", -1);
        // The shown rows may have changed since the popup opened. For example, with 5 rows shown,
        // a returned position of 7 is ignored.
        if (posicion < 0 || posicion >= listaMostrada.size()) {
            return;
        }
        DocumentoContenido.DocumentoItem item = listaMostrada.get(posicion);
        // The supervisor's popup made itself the current window; the sale opens on this one again.
        MainScreen.ventanaActual = getActivity();
        if (requestCode == 1) {
            adaptador.generarDocumento(item);
        } else if (requestCode == 2) {
            adaptador.generarDevolucion(item.id);
        }
    }

    @Override
    public void onDestroy() {
        // Closes the keyboard the search box may have left open.
        if (getActivity() != null && getActivity().getWindow() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
            }
        }
        // Undoes the visibility that onCreateOptionsMenu gave the sync panels.
        if (getActivity() != null) {
            LinearLayout layoutSincro = getActivity().findViewById(R.id.panelCarga);
            if (layoutSincro != null)
                layoutSincro.setVisibility(View.GONE);
            LinearLayout layoutDocSincro = getActivity().findViewById(R.id.linearDatosSincro);
            if (layoutDocSincro != null)
                layoutDocSincro.setVisibility(View.GONE);
        }
        super.onDestroy();
    }
}
