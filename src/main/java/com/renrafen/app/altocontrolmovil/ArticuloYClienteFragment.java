package com.renrafen.app.altocontrolmovil;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * The right half of the sale screen (R.id.fragmento1, tag "ArticuloYCliente"): the sale's action
 * bar (DevolucionConsultaFragmento, tag "DevolucionConsulta") over the tabs of customer,
 * favourites, lines and pending documents (FragmentoTabsCaja, tag "FragmentoTabs"). Both are added
 * with the activity's FragmentManager, where the sale code looks them up by tag; each time this
 * fragment's view is created they are created anew in it, the tabs first because the action bar
 * reads them when its view is built.
 */
public class ArticuloYClienteFragment extends Fragment {

    public ArticuloYClienteFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragmento_articulo_y_cliente, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The ones left by an earlier instance of this fragment lost their containers with its view.
        Fragment anterior = fm.findFragmentByTag("DevolucionConsulta");
        if (anterior != null) {
            ft.remove(anterior);
        }
        anterior = fm.findFragmentByTag("FragmentoTabs");
        if (anterior != null) {
            ft.remove(anterior);
        }
        ft.add(R.id.contenedorTabsCaja, new FragmentoTabsCaja(), "FragmentoTabs");
        ft.add(R.id.contenedorDevolucionConsulta, new DevolucionConsultaFragmento(), "DevolucionConsulta");
        ft.commit();
    }
}
