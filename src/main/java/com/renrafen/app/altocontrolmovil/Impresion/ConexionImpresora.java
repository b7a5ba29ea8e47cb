/*
 * Reacts to USB attach and detach broadcasts by showing a short toast. On attach, in Usb mode it
 * runs a printer search on "USB:" and reports whether it connected; in UsbGral mode it only shows
 * the connected notice. The search and its result read the screen stored in the static
 * MainScreen.ventanaActual, which screens such as the reports fragment set in their onCreate. The
 * nested activity closes as soon as it resumes.
 */
package com.renrafen.app.altocontrolmovil.Impresion;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.widget.Toast;

import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.Impresion.ImpresionStar;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.Impresion.PrinterSetting;

public class ConexionImpresora extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case UsbManager.ACTION_USB_DEVICE_ATTACHED:

                        // Attach is handled only in the two USB modes; in any other print mode no
                        // toast is shown. Detach shows its toast whatever the mode.
                        if (MainScreen.modoimpresion == MainScreen.modoimpresiondef.Usb) {
                            // The call waits for the whole search before returning. If it throws,
                            // the catch below drops the exception and no toast appears.
                            boolean usbConectado =conectarImpresoraUsb();
                            if (!usbConectado) {
                                Toast.makeText(context, "Error al conectar impresora USB", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, "Impresora USB conectada", Toast.LENGTH_SHORT).show();
                            }
                        } else if(MainScreen.modoimpresion==MainScreen.modoimpresiondef.UsbGral){
                            // Solo muestra aviso si es modo general
                            Toast.makeText(context, "Impresora USB conectada", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case UsbManager.ACTION_USB_DEVICE_DETACHED:
                        Toast.makeText(context, "Impresora USB desconectada", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Exception e)
        {
            //No hago nada
        }
    }

    /**
     * Runs the search on "USB:" with its messages turned off and waits for it. The result is the
     * state the search saved, read from a new PrinterSetting once it has ended.
     */
    public boolean conectarImpresoraUsb() throws Exception {
        // The search uses the last screen stored in MainScreen.ventanaActual, not the receiver's
        // context, so that field must already hold a live screen.
        ImpresionStar.setmContext(MainScreen.ventanaActual);
        ImpresionStar.SearchTask printer = new ImpresionStar.SearchTask();
        ImpresionStar.setConMensaje(false);
        printer.execute("USB:").get();
        // The PrinterSetting is built only after get() returns, so it reads the state the search
        // has just saved.
        PrinterSetting configImp = new PrinterSetting(MainScreen.ventanaActual);
        return  configImp.getEstado();
    }

    //Activity que se cierra apenas se reanuda
    public static class ImpresoraConectada extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        protected void onResume() {
            super.onResume();
            // finish() runs after super.onResume(), so the activity becomes visible for a moment
            // and then closes.
            finish();
        }
    }

}
