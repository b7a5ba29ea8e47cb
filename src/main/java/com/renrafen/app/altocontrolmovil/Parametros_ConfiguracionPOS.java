/*
 * Builds a read-only text report of the two card-terminal configurations and shows it in a
 * scrolling view created in code, with no layout resource. onCreate creates the views and fills
 * the text once with describirConfiguracion. That method reads each provider's configuration and
 * picks the server address from that provider's static ModoProductivo flag. It then lists every
 * terminal, followed by the one ObtenerPOSUsar chooses for this activity.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renrafen.app.altocontrolmovil.Tarjetas.Geocom.GeocomConfiguracionGeneral;
import com.renrafen.app.altocontrolmovil.Tarjetas.Geocom.GeocomConfiguracionPOS;
import com.renrafen.app.altocontrolmovil.Tarjetas.Transact.TransConfiguracionGeneral;
import com.renrafen.app.altocontrolmovil.Tarjetas.Transact.TransConfiguracionPOS;

/**
 * Settings tab "POS": shows the card terminal configuration received with the load (Geocom and
 * GetNet) and the terminal each one uses. The configuration itself is edited in the back office.
 */
public class Parametros_ConfiguracionPOS extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        TextView texto = new TextView(this);
        // 16 dp converted to pixels by screen density: a density of 2.0 gives 32 px on each side.
        int margen = (int) (16 * getResources().getDisplayMetrics().density);
        texto.setPadding(margen, margen, margen, margen);
        scroll.addView(texto);
        setContentView(scroll);
        // The text is built only here, so it does not change while the activity stays open.
        texto.setText(describirConfiguracion());
    }

    private String describirConfiguracion() {
        StringBuilder sb = new StringBuilder();
        sb.append("POS Geocom\n");
        GeocomConfiguracionGeneral geocom = GeocomConfiguracionGeneral.ObtenerConfiguracion();
        // A null configuration prints one "Sin configuración" line and skips the rest of this
        // section.
        if (geocom == null) {
            sb.append("  Sin configuración\n");
        } else {
            sb.append("  Sistema: ").append(geocom.get_systemID()).append('\n');
            sb.append("  Servidor: ").append(GeocomConfiguracionGeneral.ModoProductivo ? geocom.get_urlProductivo() : geocom.get_urlTesting())
                    .append(GeocomConfiguracionGeneral.ModoProductivo ? " (productivo)" : " (testing)").append('\n');
            for (GeocomConfiguracionPOS pos : geocom.get_listaPOS())
                sb.append("  POS: ").append(pos.toString()).append('\n');
            // A null from ObtenerPOSUsar is shown as "Configuración inválida" in place of a
            // terminal.
            GeocomConfiguracionPOS usar = geocom.ObtenerPOSUsar(this);
            sb.append("  En uso: ").append(usar == null ? "Configuración inválida" : usar.toString()).append('\n');
        }
        sb.append("\nPOS Getnet\n");
        TransConfiguracionGeneral getnet = TransConfiguracionGeneral.ObtenerConfiguracion();
        if (getnet == null) {
            sb.append("  Sin configuración\n");
        } else {
            sb.append("  Empresa: ").append(getnet.get_IDEmpresa()).append('\n');
            // The Getnet section repeats the same steps with the Trans configuration classes and
            // their own ModoProductivo flag.
            sb.append("  Servidor: ").append(TransConfiguracionGeneral.ModoProductivo ? getnet.get_URLTrans() : getnet.get_URLTransTesting())
                    .append(TransConfiguracionGeneral.ModoProductivo ? " (productivo)" : " (testing)").append('\n');
            for (TransConfiguracionPOS pos : getnet.get_listaPOS())
                sb.append("  POS: ").append(pos.toString()).append('\n');
            TransConfiguracionPOS usar = getnet.ObtenerPOSUsar(this);
            sb.append("  En uso: ").append(usar == null ? "Configuración inválida" : usar.toString()).append('\n');
        }
        return sb.toString();
    }
}
