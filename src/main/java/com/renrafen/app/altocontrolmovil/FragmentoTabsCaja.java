/*
 * Hosts a tabbed ViewPager of child fragments: C, F and L always, plus P
 * (FragmentoPendientesRapidos) only when the seller's pendientesRecibe flag is set. The opening
 * tab comes from MainScreen.ventanaInicial. The static fragmento field keeps the most recently
 * created instance, which regresaFragmento returns.
 */
package com.renrafen.app.altocontrolmovil;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class FragmentoTabsCaja extends Fragment {
     public AdaptadorFragmento adapter;
    static Fragment fragmento;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragmento_tabs_caja, container, false);
        ViewPager viewPager = view.findViewById(R.id.viewpager);
        // A limit of 4 on each side keeps all pages, at most four, alive, so swapping tabs does
        // not destroy their views.
        viewPager.setOffscreenPageLimit(4);
        TabLayout tabLayout = view.findViewById(R.id.result_tabs);
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
        fragmento =this;
        // Index 3 is the P tab only when it was added. Without it there are pages 0 to 2, so a
        // requested start on 3 is reset to 0.
        if(!MainScreen.miVendedor.pendientesRecibe && MainScreen.ventanaInicial == 3)
        {
            MainScreen.ventanaInicial=0;
        }

        viewPager.setCurrentItem(MainScreen.ventanaInicial);


        return view;
    }

    public static Fragment regresaFragmento()
    {
        return fragmento;
    }





    /**
     * The order of the addFragment calls sets the tab positions: C=0, F=1, L=2, and P=3 when
     * present.
     */
    private void setupViewPager(ViewPager viewPager) {
        adapter = new AdaptadorFragmento(getChildFragmentManager());
        adapter.addFragment(new ImagenArticuloClienteFragmento(), "C");
        adapter.addFragment(new FragmentoFavoritos(), "F");
        adapter.addFragment(new FragmentoLineas(), "L");
        if(MainScreen.miVendedor.pendientesRecibe)
        {
            adapter.addFragment(new FragmentoPendientesRapidos(), "P");
        }
        viewPager.setAdapter(adapter);
    }




    /**
     * Keeps two parallel lists. The fragment at index i and the title at index i must be added
     * together so getItem and getPageTitle stay aligned.
     */
    public static class AdaptadorFragmento extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        AdaptadorFragmento(FragmentManager manager) {
            super(manager);
        }

        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        public int getCount() {
            return mFragmentList.size();
        }

        void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
