/*
 * Lets the user pick the print mode and the Star printer's port, port settings, emulation and
 * drawer polarity. onCreate fills the two spinners from the enum values, and cargarConfiguracion
 * then loads the widgets from MainScreen.modoimpresion and a PrinterSetting. guardarconfiguracion
 * writes the values back to the "RenraFenMovil" preferences, MainScreen.modoimpresion and
 * PrinterSetting. It runs before each printer search and again in onDestroy. The static mGpService
 * sends Base64 ESC/POS commands to the generic USB printer through mi_imprimir, using
 * MainScreen.ventanaActual.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.renrafen.app.altocontrolmovil.ModelosImpresion.Impresion.ImpresionStar;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.Impresion.PrinterSetting;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.mi_imprimir;
import com.starmicronics.starioextension.StarIoExt;

/**
 * The "Impresión" tab of Parametros: the print mode (MainScreen.modoimpresion) and the Star
 * printer's port, emulation and drawer polarity, saved when the screen is destroyed, like the
 * thermal tab.
 */
public class Parametros_Impresion extends Activity {

    /**
     * A print service that takes ESC/POS commands as Base64 text.
     */
    public interface ServicioImpresionEsc {
        /**
         * comandoBase64 is decoded with Base64.DEFAULT before sending; the implementation in this
         * file ignores impresora.
         */
        int sendEscCommand(int impresora, String comandoBase64) throws RemoteException;
    }

    /**
     * Sends the decoded commands to the generic USB printer; 0 when sent, -1 otherwise.
     */
    public static ServicioImpresionEsc mGpService = (impresora, comandoBase64) ->
            mi_imprimir.enviarUsbGral(Base64.decode(comandoBase64, Base64.DEFAULT), MainScreen.ventanaActual) ? 0 : -1;

    /**
     * These widgets are assigned in onCreate and stay null until then.
     */
    Spinner spModo;
    EditText etPuerto;
    EditText etPuertoSetting;
    Spinner spEmulacion;
    CheckBox chkCajonActivoAlto;
    TextView tvEstado;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so both calls come before the
        // layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parametros_impresion);

        spModo = findViewById(R.id.p_i_modoimpresion);
        etPuerto = findViewById(R.id.p_i_puerto);
        etPuertoSetting = findViewById(R.id.p_i_puertosetting);
        spEmulacion = findViewById(R.id.p_i_emulacion);
        chkCajonActivoAlto = findViewById(R.id.p_i_cajonactivoalto);
        tvEstado = findViewById(R.id.p_i_estado);
        Button btnBuscar = findViewById(R.id.p_i_buscar);

        // The adapters list values() in declaration order, so a spinner position equals the enum
        // ordinal. cargarConfiguracion relies on this, and guardarconfiguracion casts the selected
        // item back to the enum.
        ArrayAdapter<MainScreen.modoimpresiondef> modos = new ArrayAdapter<>(this, R.layout.item_spinner, MainScreen.modoimpresiondef.values());
        modos.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spModo.setAdapter(modos);
        ArrayAdapter<StarIoExt.Emulation> emulaciones = new ArrayAdapter<>(this, R.layout.item_spinner, StarIoExt.Emulation.values());
        emulaciones.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spEmulacion.setAdapter(emulaciones);

        // This must run after the adapters are set, because setSelection needs the entries to
        // exist.
        cargarConfiguracion();

        // The settings are saved first so the search uses the port just typed. The status line is
        // refreshed afterwards.
        btnBuscar.setOnClickListener(v -> {
            guardarconfiguracion();
            ImpresionStar.setmContext(this);
            ImpresionStar.ConsultarImpresora(true);
            mostrarEstado();
        });
    }

    public void cargarConfiguracion() {
        // Because positions match ordinals, the third constant of modoimpresiondef selects the
        // third row.
        spModo.setSelection(MainScreen.modoimpresion.ordinal());
        PrinterSetting setting = new PrinterSetting(this);
        etPuerto.setText(setting.getPortName());
        etPuertoSetting.setText(setting.getPortSettings());
        spEmulacion.setSelection(setting.getEmulation().ordinal());
        chkCajonActivoAlto.setChecked(setting.getCashDrawerOpenActiveHigh());
        mostrarEstado();
    }

    /**
     * A fresh PrinterSetting is read on each call, so the text shows the state stored at that
     * moment.
     */
    private void mostrarEstado() {
        tvEstado.setText(new PrinterSetting(this).getEstado() ? "Impresora Star conectada" : "Impresora Star no encontrada");
    }

    @Override
    protected void onDestroy() {
        // Saving here keeps the choices even when the user leaves without pressing search.
        guardarconfiguracion();
        super.onDestroy();
    }

    private void guardarconfiguracion() {
        MainScreen.modoimpresiondef modo = (MainScreen.modoimpresiondef) spModo.getSelectedItem();
        SharedPreferences prefs = getSharedPreferences("RenraFenMovil", MODE_PRIVATE);
        // commit() writes synchronously, and the mode is stored by its enum name, not its
        // position.
        prefs.edit().putString("modoimpresion", modo.name()).commit();
        MainScreen.modoimpresion = modo;

        // An empty port is saved as "USB:", where the Star search looks.
        String puerto = etPuerto.getText().toString().trim();
        // Port settings are trimmed. The emulation is taken directly from the spinner's selected
        // enum item.
        new PrinterSetting(this).guardar("".equals(puerto) ? "USB:" : puerto, etPuertoSetting.getText().toString().trim(),
                (StarIoExt.Emulation) spEmulacion.getSelectedItem(), chkCajonActivoAlto.isChecked());
    }
}
