/*
 * Shows the reports stored in the informe table as a list with dividers. Each report is a map
 * whose "Nombre" key holds descripcion and whose "Codigo" key holds codigo. onCreateView queries
 * the table again each time it builds the view and puts the rows into the fragment's public items
 * list, which is the list handed to the adapter. onCreate also records this fragment's context in
 * MainScreen.ventanaActual, where other code such as the USB printer search reads it.
 */
package com.renrafen.app.altocontrolmovil.Informes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.app.altocontrolmovil.DivisorRecycler;
import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A fragment representing a list of Items.
 */
public class ExploradorInformesFragment extends Fragment {


    ExploradorInformesRecyclerViewAdapter adaptador;
    RecyclerView recyclerView;
    /**
     * The same list object is passed to the adapter in onCreateView, so code that changes it later
     * works on the list the adapter was given.
     */
    public List<HashMap<String, String>> items =new ArrayList<>();
    private HashMap itemSeleccionado;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ExploradorInformesFragment() {
    }

    @SuppressWarnings("unused")
    public static ExploradorInformesFragment newInstance() {
        ExploradorInformesFragment fragment = new ExploradorInformesFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This overwrites the shared static current screen, so code that reads it later uses this
        // fragment's context.
        MainScreen.ventanaActual=getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_informe, container, false);

        // Set the adapter
        Context context = view.getContext();
        recyclerView = (RecyclerView) view.findViewById(R.id.listinforme);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));


        // The list kept on the fragment is emptied first, so its contents are replaced rather
        // than appended.
        items.clear();
        // If the table has no rows, the list stays empty and the adapter gets an empty list.
        items.addAll(crearListaInformes());
        adaptador =new ExploradorInformesRecyclerViewAdapter(items);
        recyclerView.setAdapter(adaptador);
        RecyclerView.ItemDecoration dividerItemDecoration = new DivisorRecycler(getContext());
        recyclerView.addItemDecoration(dividerItemDecoration);
        return view;
    }

    /**
     * Each call returns a new list with one map per row of informe, in the order the query returns
     * them. Its local items hides the field of the same name.
     */
    ArrayList<HashMap<String, String>> crearListaInformes() {

        ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase BasedeDatos  = getDB.getInstance().getAndroidApp();

        //Lleno el list con los registros del select
        String salinformes = "SELECT codigo,descripcion    FROM informe ";
        Cursor c = BasedeDatos.rawQuery(salinformes, null);

        while (c.moveToNext()) {

            HashMap<String, String> item = new HashMap<String, String>();

            // Columns are found by name, so the order of the columns in the SELECT does not
            // matter.
            item.put("Nombre",  c.getString(c.getColumnIndex("descripcion")));
            item.put("Codigo", c.getString(c.getColumnIndex("codigo")));

            items.add(item);
        }
        // The cursor is closed only after the loop finishes, so an exception inside the loop would
        // leave it open.
        c.close();
        return items;
    }

}
