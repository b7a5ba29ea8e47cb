package com.renrafen.app.altocontrolmovil;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * A sale at the counter as the cashier makes it: articles read into the sale screen, the bar's
 * buttons, the payment screen with its entry forms, and the summary at the end.
 */
public abstract class PruebaDeVenta extends PruebaConApp {

    protected MainActivityMostrador main;

    /** Logs in after a load; with tarjetasManuales the settings say cards are typed in by hand. */
    protected void abrir(String clave, boolean tarjetasManuales) {
        if (tarjetasManuales) {
            RuntimeEnvironment.getApplication().getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE).edit().putString("modoPOS", "-1").commit();
        }
        main = abrirPrincipal(clave).get();
    }

    /** Reads a barcode into the sale with the quantity typed first. */
    protected void vender(String codigo, double cantidad) {
        ((EditText) main.findViewById(R.id.documentoVentaCajaCantidad)).setText(String.valueOf(cantidad));
        DocumentoVentaCaja_Fragment.txtArticulos.setText(codigo);
        DocumentoVentaCaja_Fragment.txtArticulos.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A click on the view of the window, after the screens' guard against double clicks. */
    protected void tocar(int id) {
        tocar(main.findViewById(id));
    }

    protected void tocar(View vista) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        vista.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger put down on a view whose screen acts on the touch itself. */
    protected void presionar(int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View vista = main.findViewById(id);
        vista.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        vista.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the question shown last. */
    protected static void responder(int boton) {
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirm in the sale bar; asked whether to look for the missing printer, "No". */
    protected void irAlCobro() {
        tocar(R.id.articuloYClienteConfirmar);
        responder(DialogInterface.BUTTON_NEGATIVE);
    }

    /** Print in the payment screen, "No" to the missing printer, and the summary's title. */
    protected String emitir() {
        tocar(R.id.btnImprimir);
        return continuarSinImpresora();
    }

    protected static String continuarSinImpresora() {
        responder(DialogInterface.BUTTON_NEGATIVE);
        esperar(() -> resumen() != null);
        return shadowOf(resumen()).getTitle().toString();
    }

    private static AlertDialog resumen() {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        return dialogo instanceof AlertDialog && !(dialogo instanceof ProgressDialog) ? (AlertDialog) dialogo : null;
    }

    /** The view of the entry form the payment screen added last. */
    protected View forma() {
        ViewGroup lista = main.findViewById(R.id.listaVouchers);
        return lista.getChildAt(lista.getChildCount() - 1);
    }

}
