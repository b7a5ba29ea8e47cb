/*
 * Keeps static printer state fed by a Star printer manager listener. Cash-drawer open and close
 * events set the cajonAbierto flag. A close also dismisses DevolucionConsultaFragmento's dialog
 * when it exists. The other printer and accessory events are only logged.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.starmicronics.starioextension.IConnectionCallback;
import com.starmicronics.starioextension.StarIoExtManagerListener;

public class EstadoEquipos implements IConnectionCallback {
    /**
     * Stays null until the first drawer event arrives, then holds true or false.
     */
    public static Boolean cajonAbierto;
    public static Context mContext;
    static ProgressDialog dialog2;
    private static AlertDialog.Builder alerta;
    /**
     * Stored statically, so any code can register this one listener with the printer manager and
     * read the drawer state it writes.
     */
    public static StarIoExtManagerListener mStarIoExtManagerListener = new StarIoExtManagerListener() {
        // Printer event
        @Override
        public void onPrinterImpossible() {
            Log.d("asd", "Printer Impossible.");
        }

        @Override
        public void onCashDrawerOpen() {
            cajonAbierto = true;
            Log.d("asd", "Cash Drawer Open.");
        }

        @Override
        public void onCashDrawerClose() {
            cajonAbierto = false;
            // The null check matters because the close event can arrive when that screen has never
            // created its dialog.
            if (DevolucionConsultaFragmento.dialog != null)
                DevolucionConsultaFragmento.dialog.dismiss();
            Log.d("asd", "Cash Drawer Close.");
        }

        // Accessory event
        @Override
        public void onAccessoryConnectSuccess() {
            Log.d("asd", "Accessory Connect Success.");
        }

        @Override
        public void onAccessoryConnectFailure() {
            Log.d("asd", "Accessory Connect Failure.");
        }

        @Override
        public void onAccessoryDisconnect() {
            Log.d("asd", "Accessory Disconnect.");
        }
    };

    @Override
    public void onConnected(ConnectResult connectResult) {

    }

    @Override
    public void onDisconnected() {

    }

    public static void setmContext(Context miContext) {
        mContext = miContext;
    }
}
