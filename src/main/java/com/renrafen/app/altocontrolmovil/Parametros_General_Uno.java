/*
 * Builds the first general-settings page. It inflates the layout, binds each input and wires
 * listeners that keep dependent controls consistent. It also shows the device's total RAM, then
 * fills every control from the "RenraFenMovil" SharedPreferences file. onCreateView attaches the
 * listeners before it calls cargarConfiguracion, so the setChecked and setSelection calls made
 * while loading already drive those listeners. The view fields are public, so the values shown can
 * be read from outside the fragment. This class reads the preferences but never writes them.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class Parametros_General_Uno extends Fragment {

    public EditText etUsuario;
    public EditText etPassword;
    public EditText etVendedor;
    public CheckBox chkEnvioAutomatico;
    public CheckBox chkMantenerOrdenImpresion;
    public CheckBox chkSincroAlFacturar;
    public CheckBox chkCfeTest;
    public CheckBox chkMontoObligatorio;
    public CheckBox chkEmitirDesdePrecio;
    public TextView tvMemoria;
    public TextView tvMinutos;
    public RadioButton rbIlimitado;
    public RadioButton rbLimitado;
    public EditText etCantidadArticulos;
    public RadioGroup rbGrupo;
    public RadioButton rdModoTradicional;
    public RadioButton rdModoAzure;
    public Spinner spOrdenArticulos;
    public Spinner spTamanoFuente;
    public Spinner spVentanaInicial;
    public Spinner spListadoArticulos;
    public Spinner spTiempoEnvio;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.parametros_general_uno, container, false);



        etUsuario = view.findViewById(R.id.p_sincuser);
        etPassword = view.findViewById(R.id.p_sincpas);
        etVendedor = view.findViewById(R.id.p_sincvend);
        chkEnvioAutomatico = view.findViewById(R.id.checkenvioauto);
        spOrdenArticulos = view.findViewById(R.id.p_ordenarticulos);
        spTiempoEnvio = view.findViewById(R.id.cmbTiempoEnvio);
        chkMantenerOrdenImpresion = view.findViewById(R.id.chk_mantenerOrdenImpresion);
        spTamanoFuente = view.findViewById(R.id.p_tamanofuente);
        chkCfeTest = view.findViewById(R.id.p_checkcfetest);
        spListadoArticulos = view.findViewById(R.id.spinnerListadoArticulos);
        rdModoTradicional = view.findViewById(R.id.rbModoTradicional);
        rdModoAzure = view.findViewById(R.id.rbModoAzure);
        tvMemoria = view.findViewById(R.id.tvMemoria);

        // If getSystemService returns null, memInfo is never filled and totalMem stays 0, so the
        // label reads "Total memoria: 0Mb".
        ActivityManager actManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        if (actManager != null) {
            actManager.getMemoryInfo(memInfo);
        }
        // Dividing by 1048576 (2^20) turns bytes into mebibytes and truncates, e.g. 3,221,225,472
        // bytes gives 3072.
        long totalMemoria = memInfo.totalMem / 1048576L;
        tvMemoria.setText("Total memoria: " + totalMemoria + "Mb");

        rbGrupo = view.findViewById(R.id.radioGroupCantidadArticulos);
        rbIlimitado = view.findViewById(R.id.rbIlimitado);
        rbLimitado = view.findViewById(R.id.rbLimitado);
        etCantidadArticulos = view.findViewById(R.id.etCantidadArticulos);

        // Enables the article-count box only for the limited option and disables it for the
        // unlimited one; any other checked id leaves the box as it was.
        rbGrupo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The lookup goes through the inflated view captured above, so the comparison is
                // by identity against the two bound buttons.
                RadioButton rb = view.findViewById(checkedId);
                if (rb == rbIlimitado) {
                    etCantidadArticulos.setEnabled(false);
                } else if (rb == rbLimitado) {
                    etCantidadArticulos.setEnabled(true);
                }
            }
        });

        spVentanaInicial = view.findViewById(R.id.spinnerVentanaInicial);

        chkMontoObligatorio = view.findViewById(R.id.checkBoxMontoObligatorio);
        chkEmitirDesdePrecio = view.findViewById(R.id.checkBoxEmitirCambioPrecio);
        chkSincroAlFacturar = view.findViewById(R.id.checkenvioinstantaneo);
        // Keeps a mandatory amount and emitting from a price change mutually exclusive. Checking
        // the first unchecks and locks the second; unchecking the first only unlocks the second
        // and leaves it unchecked.
        chkMontoObligatorio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    chkEmitirDesdePrecio.setEnabled(false);
                    chkEmitirDesdePrecio.setChecked(false);
                } else {
                    chkEmitirDesdePrecio.setEnabled(true);
                }
            }
        });

        tvMinutos = view.findViewById(R.id.tvMinutos);
        // Position 0 of the interval spinner holds "1", so it alone gets the singular label;
        // positions 1 and 2 ("3", "5") get the plural.
        spTiempoEnvio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0) {
                    tvMinutos.setText("minuto");
                } else {
                    tvMinutos.setText("minutos");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Must run after the listeners above are attached, so that loading also updates the
        // dependent controls.
        cargarConfiguracion();

        return view;
    }

    /**
     * Reads each stored setting, with a default for a missing key, and maps it onto its control. A
     * string flag counts as set only when it equals "true", ignoring case. The fragment must be
     * attached, since getActivity() and getContext() are used.
     */
    public void cargarConfiguracion() {
        SharedPreferences prefs = getActivity().getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE);
        etUsuario.setText(prefs.getString("sinc_user", "Desarrollo01_Movil"));
        etPassword.setText(prefs.getString("sinc_pass", ""));
        etVendedor.setText(prefs.getString("sinc_vend", "1"));

        if (prefs.getString("sinc_envio", "true").equalsIgnoreCase("true"))
            chkEnvioAutomatico.setChecked(true);
        else
            chkEnvioAutomatico.setChecked(false);

        if (prefs.getString("mantieneOrdenImpresion", "false").equalsIgnoreCase("true"))
            chkMantenerOrdenImpresion.setChecked(true);
        else
            chkMantenerOrdenImpresion.setChecked(false);

        if (prefs.getString("cfe_test", "false").equalsIgnoreCase("true"))
            chkCfeTest.setChecked(true);
        else
            chkCfeTest.setChecked(false);

        // Any value other than "false" (ignoring case) selects the Azure mode, including
        // unexpected text.
        if (prefs.getString("UsaWSDeAzure", "false").equalsIgnoreCase("false")) {
            rdModoAzure.setChecked(false);
            rdModoTradicional.setChecked(true);
        } else {
            rdModoAzure.setChecked(true);
            rdModoTradicional.setChecked(false);
        }

        // Only "1" checks the box; any other value leaves it as the layout had it, though the
        // tiempoSincro branch below can still check it.
        String sincroAlFacturar = prefs.getString("sincroAlFacturar", "0");
        if ("1".equalsIgnoreCase(sincroAlFacturar))
            chkSincroAlFacturar.setChecked(true);

        String [] spinnerTiempo = {"1","3","5"};
        ArrayAdapter<String> adapterTiempo= new ArrayAdapter<>(getContext(), R.layout.item_spinner,spinnerTiempo);
        adapterTiempo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spTiempoEnvio.setAdapter(adapterTiempo);
        String tiempoSincro = prefs.getString("tiempoSincro","5");
        // A stored "Instantáneo" or "0" has no spinner entry of its own. It maps to position 2
        // ("5") and turns on syncing when invoicing instead. Any other unrecognised value also
        // falls back to position 2.
        if (tiempoSincro.equalsIgnoreCase("Instantáneo") || tiempoSincro.equalsIgnoreCase("0")) {
            spTiempoEnvio.setSelection(2);
            chkSincroAlFacturar.setChecked(true);
        } else {
            if (tiempoSincro.equalsIgnoreCase("1")) spTiempoEnvio.setSelection(0);
            else if (tiempoSincro.equalsIgnoreCase("3")) spTiempoEnvio.setSelection(1);
            else spTiempoEnvio.setSelection(2);
        }

        String [] ordenspinner = {"Descripcion","Codigo","Linea","Personalizado"};
        ArrayAdapter<String> ordenadapter= new ArrayAdapter<>(getContext(), R.layout.item_spinner,ordenspinner);
        ordenadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spOrdenArticulos.setAdapter(ordenadapter);
        // Stored names map to positions 0–3, with "ordenrenglon" going to "Personalizado". A value
        // matching none leaves the spinner on its default first item.
        if (prefs.getString("ordenarticulos", "descripcion").equalsIgnoreCase("descripcion"))
            spOrdenArticulos.setSelection(0);
        else if (prefs.getString("ordenarticulos", "descripcion").equalsIgnoreCase("codigo"))
            spOrdenArticulos.setSelection(1);
        else if (prefs.getString("ordenarticulos", "descripcion").equalsIgnoreCase("linea"))
            spOrdenArticulos.setSelection(2);
        else if (prefs.getString("ordenarticulos", "descripcion").equalsIgnoreCase("ordenrenglon"))
            spOrdenArticulos.setSelection(3);

        String[] tamanofuentead = {"Fuente tamaño 1", "Fuente tamaño 2", "Fuente tamaño 3"};
        ArrayAdapter<String> tamanoadapter = new ArrayAdapter<>(getContext(), R.layout.item_spinner,tamanofuentead);
        tamanoadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spTamanoFuente.setAdapter(tamanoadapter);
        // A missing key reads as "0" and selects the first size, and "1" selects the second. Any
        // other stored value selects the third.
        if (prefs.getString("tamanofuente", "0").equalsIgnoreCase("0"))
            spTamanoFuente.setSelection(0);
        else if (prefs.getString("tamanofuente", "1").equalsIgnoreCase("1"))
            spTamanoFuente.setSelection(1);
        else
            spTamanoFuente.setSelection(2);

        String[] modoListado = {"Modo lista","Modo suma"};
        ArrayAdapter<String> listadoAdapter = new ArrayAdapter<>(getContext(), R.layout.item_spinner, modoListado);
        listadoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spListadoArticulos.setAdapter(listadoAdapter);
        // A missing key or "Lista" selects list mode; any other value selects sum mode.
        if (prefs.getString("modoListadoArticulos", "Lista").equalsIgnoreCase("Lista"))
            spListadoArticulos.setSelection(0);
        else
            spListadoArticulos.setSelection(1);

        int cantidadArticulosConfigurados;
        // Stored counts from 0 to 400 are kept. A missing key, read as -1, or anything outside
        // that range becomes 400.
        if (prefs.getInt("cantidadArticulos", -1) <= 400 && prefs.getInt("cantidadArticulos", -1) >= 0)
            cantidadArticulosConfigurados = prefs.getInt("cantidadArticulos", -1);
        else
            cantidadArticulosConfigurados = 400;

        // 400 doubles as the unlimited marker. A stored 400 selects Ilimitado and a stored 150
        // selects Limitado; the group listener then disables or enables the count box, and the
        // number is written to the box either way.
        if (cantidadArticulosConfigurados == 400)
            rbIlimitado.setChecked(true);
        else
            rbLimitado.setChecked(true);

        etCantidadArticulos.setText(Integer.toString(cantidadArticulosConfigurados));

        // Ventana Inicial
        String[] arrayVentanaInicial = {"Clientes", "Favoritos", "Filtros", "Pendientes"};
        ArrayAdapter<String> modoVentanaInicial = new ArrayAdapter<>(getContext(), R.layout.item_spinner, arrayVentanaInicial);
        modoVentanaInicial.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spVentanaInicial.setAdapter(modoVentanaInicial);
        // The stored int is used directly as the spinner position, where 0 is Clientes.
        int posicionVI = prefs.getInt("ventanaInicial", 0);
        spVentanaInicial.setSelection(posicionVI);

        chkMontoObligatorio.setChecked(prefs.getBoolean("montoObligatorio", true));
        chkEmitirDesdePrecio.setChecked(prefs.getBoolean("emitoDirecto", false));
        // Repeats the listener's rule because setChecked fires the listener only when the state
        // actually changes. Without this, an unchanged montoObligatorio state would leave the
        // enabled state of the second box unset.
        if (chkMontoObligatorio.isChecked()) {
            chkEmitirDesdePrecio.setEnabled(false);
            chkEmitirDesdePrecio.setChecked(false);
        } else {
            chkEmitirDesdePrecio.setEnabled(true);
        }
    }
}
