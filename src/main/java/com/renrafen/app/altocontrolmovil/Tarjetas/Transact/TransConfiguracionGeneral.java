package com.renrafen.app.altocontrolmovil.Tarjetas.Transact;

import android.content.Context;
import android.database.Cursor;

import com.renrafen.app.altocontrolmovil.Logico;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The GetNet (Transact) configuration: the company code and hash, the service addresses
 * (production and testing) and the POS terminals. It comes with the load as the general
 * parameter "ConfiguracionTransact", a JSON text {"IDEmpresa":"..","Hash":"..","URLTrans":"..",
 * "URLTransTesting":"..","POS":[{"CodigoHASH":"..","Descripcion":".."}]}.
 */
public class TransConfiguracionGeneral {
    public static final String PARAMETRO = "ConfiguracionTransact";
    /**
     * True: the production address is used; set from the setting posGetnetModoServer
     * ("productivo").
     */
    public static boolean ModoProductivo = false;

    private String _IDEmpresa = "";
    private String _Hash = "";
    private String _URLTrans = "";
    private String _URLTransTesting = "";
    private final ArrayList<TransConfiguracionPOS> _listaPOS = new ArrayList<TransConfiguracionPOS>();

    /**
     * The saved configuration, or null when there is none (or it cannot be read).
     */
    public static TransConfiguracionGeneral ObtenerConfiguracion() {
        try {
            Context contexto = Logico.getAppContext();
            if (contexto != null) {
                ModoProductivo = "productivo".equalsIgnoreCase(contexto.getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE).getString("posGetnetModoServer", "testing"));
            }
            String texto = null;
            Cursor c = getDB.getInstance().getAndroidApp().rawQuery("SELECT valor FROM parametrosgenerales WHERE parametro = ?", new String[]{PARAMETRO});
            if (c.moveToFirst())
                texto = c.getString(0);
            c.close();
            if (texto == null || texto.trim().length() == 0)
                return null;
            JSONObject json = new JSONObject(texto);
            TransConfiguracionGeneral conf = new TransConfiguracionGeneral();
            conf._IDEmpresa = json.optString("IDEmpresa", "");
            conf._Hash = json.optString("Hash", "");
            conf._URLTrans = json.optString("URLTrans", "");
            conf._URLTransTesting = json.optString("URLTransTesting", "");
            JSONArray lista = json.optJSONArray("POS");
            if (lista != null) {
                for (int i = 0; i < lista.length(); i++) {
                    JSONObject p = lista.getJSONObject(i);
                    conf._listaPOS.add(new TransConfiguracionPOS(p.optString("CodigoHASH", ""), p.optString("Descripcion", "")));
                }
            }
            return conf;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * A company code and hash, a production address and at least one POS.
     */
    public boolean ConfiguracionValida() {
        return _IDEmpresa.trim().length() > 0 && _Hash.trim().length() > 0 && _URLTrans.trim().length() > 0 && _listaPOS.size() > 0;
    }

    /**
     * The POS chosen in the settings (posGetnetSeleccionado), else the first one; null when the
     * configuration is not valid.
     */
    public TransConfiguracionPOS ObtenerPOSUsar(Context contexto) {
        if (!ConfiguracionValida())
            return null;
        String hash = "";
        Context ctx = contexto != null ? contexto : Logico.getAppContext();
        if (ctx != null)
            hash = ctx.getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE).getString("posGetnetSeleccionado", "");
        for (TransConfiguracionPOS pos : _listaPOS) {
            if (pos.get_CodigoHASH().equalsIgnoreCase(hash))
                return pos;
        }
        return _listaPOS.get(0);
    }

    public String get_IDEmpresa() {
        return _IDEmpresa;
    }

    public String get_Hash() {
        return _Hash;
    }

    public String get_URLTrans() {
        return _URLTrans;
    }

    public String get_URLTransTesting() {
        return _URLTransTesting;
    }

    public ArrayList<TransConfiguracionPOS> get_listaPOS() {
        return _listaPOS;
    }
}
