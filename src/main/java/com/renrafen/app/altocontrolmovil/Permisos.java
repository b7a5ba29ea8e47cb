/*
 * Reads permission flags from the permisos table of the shared database, using the Kotlin-style
 * static Companion. Each getter runs its own query on every call, and nothing is cached.
 */
package com.renrafen.app.altocontrolmovil;

import android.database.Cursor;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

/**
 * The load's permissions (table permisos: accion, permiso). An action is allowed when its
 * permiso is 1; an action the load does not name is not allowed.
 */
public class Permisos {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /**
         * The action name is passed as a bound argument, and only the first matching row is read.
         * A value of "1 " counts as allowed because of trim(). Values such as "0" or "S", or no
         * row at all, give false.
         */
        private boolean permitido(String accion) {
            Cursor c = getDB.getInstance().getAndroidApp().rawQuery("SELECT permiso FROM permisos WHERE accion = ?", new String[]{accion});
            boolean permitido = c.moveToFirst() && "1".equals(c.getString(0).trim());
            c.close();
            return permitido;
        }

        /**
         * Each getter queries the database every time it is called, so a load that changes
         * permisos takes effect at once.
         */
        public boolean getPermiteEmitido() { return permitido("PermiteEmitido"); }
        public boolean getPermitePendiente() { return permitido("PermitePendiente"); }
        public boolean getMedioDePagoEmitidos() { return permitido("MedioDePagoEmitidos"); }
        public boolean getPreguntaImpresionAlEmitir() { return permitido("PreguntaImpresionAlEmitir"); }
        public boolean getIngresoPOSManual() { return permitido("IngresoPOSManual"); }
        public boolean getMultiUnidad() { return permitido("MultiUnidad"); }
        public boolean getUnidadCombinada() { return permitido("UnidadCombinada"); }
        public boolean getMantenerDocumentosRecepcionCargaSGA() { return permitido("MantenerDocumentosRecepcionCargaSGA"); }
        public boolean getPermiteBorrarLiquidacionFinalizadaSGA() { return permitido("PermiteBorrarLiquidacionFinalizadaSGA"); }
    }
}
