/*
 * Loads, checks and saves the Geocom service setup, kept as one JSON text in table
 * parametrosgenerales, and picks the POS terminal and the address to use. ObtenerConfiguracion
 * builds a new object from the stored row on each call and, as a side effect, refreshes the static
 * ModoProductivo from the app preferences. get_urlUsar reads that static flag, so it follows the
 * last load rather than the instance. Guardar writes the fields back in the same JSON shape, and
 * ObtenerPOSUsar combines the POS list with the terminal chosen in the settings.
 */
package com.renrafen.app.altocontrolmovil.Tarjetas.Geocom;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrafen.app.altocontrolmovil.Logico;
import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.ParametrosGenerales;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The Geocom ITD configuration: the system id, the service addresses (production and testing) and
 * the POS terminals. It comes with the load as the general parameter "ConfiguracionGeocom", a JSON
 * text {"systemID":"..","urlProductivo":"..","urlTesting":"..","POS":[{"codigoHash":"..",
 * "descripcion":".."}]}; Guardar writes it back there.
 */
public class GeocomConfiguracionGeneral {
    /**
     * Key of the parametrosgenerales row holding the JSON; ObtenerConfiguracion reads it and
     * Guardar writes it.
     */
    public static final String PARAMETRO = "ConfiguracionGeocom";
    /**
     * True: the production address is used; set from the setting modoServidorGeocom ("1").
     */
    public static boolean ModoProductivo = true;

    /**
     * The setters turn null into an empty string, so these getters never return null.
     */
    private String _systemID = "";
    private String _urlProductivo = "";
    private String _urlTesting = "";
    /**
     * Never null, because set_listaPOS turns null into an empty list.
     */
    private ArrayList<GeocomConfiguracionPOS> _listaPOS = new ArrayList<GeocomConfiguracionPOS>();

    public GeocomConfiguracionGeneral() {
    }

    /**
     * The saved configuration, or null when there is none (or it cannot be read).
     */
    public static GeocomConfiguracionGeneral ObtenerConfiguracion() {
        try {
            Context contexto = Logico.getAppContext();
            if (contexto != null) {
                SharedPreferences prefs = contexto.getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE);
                // Only the exact text "0" selects testing; a missing setting or any other value
                // keeps production.
                ModoProductivo = !"0".equals(prefs.getString("modoServidorGeocom", "1"));
            }
            String texto = null;
            // A failure here or in the JSON parsing below lands in the catch, and the method gives
            // null.
            Cursor c = getDB.getInstance().getAndroidApp().rawQuery("SELECT valor FROM parametrosgenerales WHERE parametro = ?", new String[]{PARAMETRO});
            if (c.moveToFirst())
                texto = c.getString(0);
            c.close();
            // No row, a null value or a blank text all mean there is no configuration.
            if (texto == null || texto.trim().length() == 0)
                return null;
            JSONObject json = new JSONObject(texto);
            GeocomConfiguracionGeneral conf = new GeocomConfiguracionGeneral();
            // optString with a default turns a missing key into an empty string instead of an
            // exception.
            conf.set_systemID(json.optString("systemID", ""));
            conf.set_urlProductivo(json.optString("urlProductivo", ""));
            conf.set_urlTesting(json.optString("urlTesting", ""));
            JSONArray lista = json.optJSONArray("POS");
            ArrayList<GeocomConfiguracionPOS> listaPOS = new ArrayList<GeocomConfiguracionPOS>();
            // Without a "POS" array the list stays empty, which later makes ConfiguracionValida
            // false.
            if (lista != null) {
                for (int i = 0; i < lista.length(); i++) {
                    JSONObject p = lista.getJSONObject(i);
                    GeocomConfiguracionPOS pos = new GeocomConfiguracionPOS();
                    pos.set_codigoHash(p.optString("codigoHash", ""));
                    pos.set_descripcion(p.optString("descripcion", ""));
                    listaPOS.add(pos);
                }
            }
            conf.set_listaPOS(listaPOS);
            return conf;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public void Guardar() {
        JSONObject json = new JSONObject();
        try {
            json.put("systemID", _systemID);
            json.put("urlProductivo", _urlProductivo);
            json.put("urlTesting", _urlTesting);
            JSONArray lista = new JSONArray();
            for (GeocomConfiguracionPOS pos : _listaPOS) {
                JSONObject p = new JSONObject();
                p.put("codigoHash", pos.get_codigoHash());
                p.put("descripcion", pos.get_descripcion());
                lista.put(p);
            }
            json.put("POS", lista);
        } catch (org.json.JSONException ex) {
            ex.printStackTrace();
            // If the JSON cannot be built, nothing is written.
            return;
        }
        ParametrosGenerales sistema = MainScreen.ParametrosGeneralesSistema;
        // When the system parameters are loaded, the change goes through their
        // ModificarParametroItem; otherwise the row is written straight to the table.
        if (sistema != null && sistema.BasedeDatos != null) {
            ParametrosGenerales.ParametroItem item = new ParametrosGenerales.ParametroItem();
            item.Parametro = PARAMETRO;
            item.Valor = json.toString();
            sistema.ModificarParametroItem(item);
        } else {
            ContentValues valores = new ContentValues();
            valores.put("parametro", PARAMETRO);
            valores.put("valor", json.toString());
            // With CONFLICT_REPLACE, a row that clashes on a unique key is replaced instead of the
            // insert failing.
            getDB.getInstance().getAndroidApp().insertWithOnConflict("parametrosgenerales", null, valores, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * A system id, a production address and at least one POS.
     */
    public boolean ConfiguracionValida() {
        // The testing address is not checked, so a valid configuration can still give an empty
        // get_urlUsar in testing mode.
        return _systemID.trim().length() > 0 && _urlProductivo.trim().length() > 0 && _listaPOS.size() > 0;
    }

    /**
     * The POS chosen in the settings (posGeocomSeleccionado), else the first one; null when the
     * configuration is not valid.
     */
    public GeocomConfiguracionPOS ObtenerPOSUsar(Context contexto) {
        if (!ConfiguracionValida())
            return null;
        String hash = "";
        // Uses the application context when none is passed; with neither context, hash stays
        // empty.
        Context ctx = contexto != null ? contexto : Logico.getAppContext();
        if (ctx != null)
            hash = ctx.getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE).getString("posGeocomSeleccionado", "");
        for (GeocomConfiguracionPOS pos : _listaPOS) {
            // Case-insensitive match; an empty saved hash matches only a POS whose hash is also
            // empty.
            if (pos.get_codigoHash().equalsIgnoreCase(hash))
                return pos;
        }
        // The list cannot be empty here, since ConfiguracionValida checked it above.
        return _listaPOS.get(0);
    }

    public String get_systemID() {
        return _systemID;
    }

    public void set_systemID(String systemID) {
        _systemID = systemID == null ? "" : systemID;
    }

    public String get_urlProductivo() {
        return _urlProductivo;
    }

    public void set_urlProductivo(String urlProductivo) {
        _urlProductivo = urlProductivo == null ? "" : urlProductivo;
    }

    public String get_urlTesting() {
        return _urlTesting;
    }

    public void set_urlTesting(String urlTesting) {
        _urlTesting = urlTesting == null ? "" : urlTesting;
    }

    public ArrayList<GeocomConfiguracionPOS> get_listaPOS() {
        return _listaPOS;
    }

    public void set_listaPOS(ArrayList<GeocomConfiguracionPOS> listaPOS) {
        // Keeps the caller's list object itself, so later changes to that list show up in this
        // configuration and in Guardar.
        _listaPOS = listaPOS == null ? new ArrayList<GeocomConfiguracionPOS>() : listaPOS;
    }

    /**
     * The address in use: production or testing, as ModoProductivo says.
     */
    public String get_urlUsar() {
        // ModoProductivo is static and set by the last ObtenerConfiguracion call, not by this
        // instance.
        return ModoProductivo ? _urlProductivo : _urlTesting;
    }
}
