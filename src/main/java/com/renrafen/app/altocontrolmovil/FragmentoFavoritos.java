/*
 * Shows the favorite articles in a four-column grid and adds a tapped favorite to the current
 * sale. The tap reads the quantity field of the VentaCaja fragment, treating a blank field as 1.
 * It stores that quantity in the fragment and asks it to load the article by code. When the
 * fragment starts, it makes the window touchable again and unlocks the sale fragment's components.
 */
package com.renrafen.app.altocontrolmovil;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.app.altocontrolmovil.Articulos.AdaptadorFavoritos;
import com.renrafen.app.altocontrolmovil.Articulos.ArticuloContenido;
import com.renrafen.app.altocontrolmovil.Articulos.ArticulosFavoritosListener;
import com.renrafen.app.altocontrolmovil.Articulos.ItemArticuloFavorito;

public class FragmentoFavoritos extends Fragment {
    public AdaptadorFavoritos adaptador;
    private DocumentoVentaCaja_Fragment ventaCaja_fragment;
    private long ultimoClick = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Favorites are loaded before the adapter is built, because the adapter receives
        // ArticuloContenido.listaFavoritos directly.
        ArticuloContenido.cargarFavoritos();
        // The VentaCaja fragment must already be in the activity's fragment manager; the tap
        // handler uses it without a null check.
        ventaCaja_fragment = (DocumentoVentaCaja_Fragment) getActivity().getSupportFragmentManager().findFragmentByTag("VentaCaja");

        ArticulosFavoritosListener interfase = new ArticulosFavoritosListener() {
            @Override
            public void SeleccionoFavorito(ItemArticuloFavorito item) {
                // Taps less than 400 ms after the last accepted one are dropped, so one double tap
                // adds the article only once.
                if (SystemClock.elapsedRealtime() - ultimoClick < 400) {
                    return;
                }
                ultimoClick = SystemClock.elapsedRealtime();

                // The quantity must be set on the fragment before cargarCantidadArticulo runs. For
                // example, an empty field gives 1 and "2.5" gives 2.5. Text that is not a number
                // throws NumberFormatException.
                ventaCaja_fragment.cantidad = ventaCaja_fragment.eTxtCantidad.getText().toString().trim().equals("") ? 1 : Double.parseDouble(ventaCaja_fragment.eTxtCantidad.getText().toString().trim());
                ventaCaja_fragment.cargarCantidadArticulo(item.obtenerCodigo(), false);
            }
        };

        this.adaptador = new AdaptadorFavoritos(ArticuloContenido.listaFavoritos, interfase);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragmento_favoritos, container, false);
        RecyclerView recyclerView = (RecyclerView)v.findViewById(R.id.listaArticulosFavoritos);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        recyclerView.setAdapter(adaptador);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clearing FLAG_NOT_TOUCHABLE lets the window take touches again once this fragment is
        // visible.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        DocumentoVentaCaja_Fragment ventaCajaFragment = (DocumentoVentaCaja_Fragment) getActivity().getSupportFragmentManager().findFragmentByTag("VentaCaja");
        ventaCajaFragment.desbloquearComponentes();
    }
}
