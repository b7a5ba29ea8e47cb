/*
 * Fragment that lists card payments. When its view is built it loads deliveries filtered to the
 * TARJETA type, turns each into a map holding the delivery, its POS transaction and the linked
 * client's code and name, and hands the list to ExploradorTarjetasRecyclerViewAdapter. The
 * constructor stores the newest instance in a static field that getInstancia returns.
 */
package com.renrafen.app.altocontrolmovil.Tarjetas;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.app.altocontrolmovil.DivisorRecycler;
import com.renrafen.app.altocontrolmovil.Entregas.EntregaDocumento;
import com.renrafen.app.altocontrolmovil.Entregas.EntregaDocumentoTarjeta;
import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.Tarjetas.Clases.POSTransaccion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExploradorTarjetasFragment extends Fragment {

    private EntregaDocumentoTarjeta itemSeleccionado;

    RecyclerView recyclerView;
    /**
     * Rows handed to the adapter, each with the keys Entrega, transaccion_pos, cliente_codigo and
     * cliente_nombre; refilled in onCreateView.
     */
    public List<HashMap<String, Object>> items = new ArrayList<>();
    ExploradorTarjetasRecyclerViewAdapter adaptador;

    public static ExploradorTarjetasFragment actual_exploradorTarjetasFragment;

    public static ExploradorTarjetasFragment getInstancia() {
        return actual_exploradorTarjetasFragment;
    }

    public ExploradorTarjetasFragment() {
        // Every construction overwrites the static reference, including the framework recreating
        // the fragment, so getInstancia returns whichever instance was constructed last.
        actual_exploradorTarjetasFragment = this;
    }

    public static ExploradorTarjetasFragment newInstance() {
        ExploradorTarjetasFragment fragment = new ExploradorTarjetasFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Publishes this fragment's context as MainScreen.ventanaActual when it is created.
        MainScreen.ventanaActual = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vista = inflater.inflate(R.layout.fragment_explorador_tarjetas_recyclerview, container, false);

        Context context = vista.getContext();
        recyclerView = (RecyclerView) vista.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));


        ArrayList<EntregaDocumento.EntregasTipo> filtrar = new ArrayList<>();
        filtrar.add(EntregaDocumento.EntregasTipo.TARJETA);
        ArrayList<EntregaDocumento> entregas = EntregaDocumento.ObtenerEntregas(filtrar, getDB.getInstance().getAndroidApp());
        // Cleared before refilling so a recreated view does not duplicate rows already held in the
        // list.
        items.clear();

        for (EntregaDocumento tarjeta : entregas) {
            // The type is checked again before the cast to EntregaDocumentoTarjeta, which supplies
            // codigoTransaccionPOS for looking up the POS transaction.
            if (tarjeta.Tipo == EntregaDocumento.EntregasTipo.TARJETA) {
                HashMap<String, Object> entry = new HashMap<>();
                entry.put("Entrega", tarjeta);
                POSTransaccion transaccion = POSTransaccion.ObtenerDesdeID(((EntregaDocumentoTarjeta) tarjeta).codigoTransaccionPOS);
                entry.put("transaccion_pos", transaccion);
                HashMap<String, String> mapaCli = tarjeta.ObtenerClienteAsociado();
                // A key absent from the client map stores null in the row.
                entry.put("cliente_codigo", mapaCli.get("cliente_codigo"));
                entry.put("cliente_nombre", mapaCli.get("cliente_nombre"));
                items.add(entry);
            }
        }

        adaptador = new ExploradorTarjetasRecyclerViewAdapter(items);
        recyclerView.setAdapter(adaptador);
        recyclerView.addItemDecoration(new DivisorRecycler(getContext()));

        return vista;
    }
}
