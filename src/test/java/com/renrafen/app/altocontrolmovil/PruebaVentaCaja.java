package com.renrafen.app.altocontrolmovil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The sale screen of the main window, with its on-screen keypad and the pop-ups it opens. */
public abstract class PruebaVentaCaja extends PruebaConApp {

    protected MainActivityMostrador main;
    protected FragmentoInicial inicial;
    protected DocumentoVentaCaja_Fragment venta;
    private Intent ultimoPedido;

    protected void abrirVenta(String clave) {
        main = abrirPrincipal(clave).get();
        inicial = (FragmentoInicial) main.getSupportFragmentManager().findFragmentByTag("Home");
        venta = (DocumentoVentaCaja_Fragment) main.getSupportFragmentManager().findFragmentByTag("VentaCaja");
    }

    /** A code typed (or read by the scanner) in the article field, then Enter. */
    protected void leer(String codigo) {
        EditText articulo = main.findViewById(R.id.autoCompleteTextView1);
        articulo.setText(codigo);
        articulo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void tocar(View vista) {
        vista.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Keys of the on-screen keypad (KeyboardCustom): digits and '.', '\n' is its Enter key. */
    protected static void teclado(String teclas) {
        ViewGroup tabla = (ViewGroup) KeyboardCustom.mPopup.getContentView();
        for (char tecla : teclas.toCharArray()) {
            if (tecla == '\n') {
                ((ViewGroup) tabla.getChildAt(2)).getChildAt(3).performClick();
            } else {
                buscarTecla(tabla, String.valueOf(tecla)).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View buscarTecla(ViewGroup grupo, String texto) {
        for (int i = 0; i < grupo.getChildCount(); i++) {
            View hijo = grupo.getChildAt(i);
            if (hijo instanceof TextView && texto.contentEquals(((TextView) hijo).getText())) return hijo;
            if (hijo instanceof ViewGroup) {
                View tecla = buscarTecla((ViewGroup) hijo, texto);
                if (tecla != null) return tecla;
            }
        }
        return null;
    }

    /** Opens the pop-up the sale screen asked for, as Android would. */
    protected <T extends Activity> T abrirPop(Class<T> clase) {
        ShadowActivity.IntentForResult pedido = shadowOf(main).getNextStartedActivityForResult();
        if (pedido == null || !clase.getName().equals(pedido.intent.getComponent().getClassName())) {
            throw new AssertionError("No se abrió " + clase.getSimpleName() + (pedido == null ? "" : " sino " + pedido.intent.getComponent()));
        }
        ultimoPedido = pedido.intent;
        T pop = Robolectric.buildActivity(clase, pedido.intent).setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idle();
        return pop;
    }

    /** Hands what the pop-up set (when it finished) back to the sale screen. */
    protected void devolver(Activity pop) {
        shadowOf(main).receiveResult(ultimoPedido, shadowOf(pop).getResultCode(), shadowOf(pop).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        MainScreen.ventanaActual = main;
    }

    /** Hands back the result a screen that this test does not drive would give. */
    protected void abrirPopSinEsperar(Class<? extends Activity> clase, Intent resultado) {
        ShadowActivity.IntentForResult pedido = shadowOf(main).getNextStartedActivityForResult();
        if (!clase.getName().equals(pedido.intent.getComponent().getClassName())) throw new AssertionError(pedido.intent.toString());
        shadowOf(main).receiveResult(pedido.intent, Activity.RESULT_OK, resultado);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types in a field with suggestions and chooses the only one shown. */
    protected static void completar(AutoCompleteTextView campo, String texto) {
        campo.requestFocus();
        campo.setText(texto);
        esperar(() -> campo.getAdapter().getCount() == 1);
        campo.showDropDown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Field lista = AutoCompleteTextView.class.getDeclaredField("mPopup");
            lista.setAccessible(true);
            ((ListPopupWindow) lista.get(campo)).performItemClick(0);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses an entry of the list dialog shown last. */
    protected static void elegir(String entrada) {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        ListView lista = dialogo instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialogo).getListView()
                : ((android.app.AlertDialog) dialogo).getListView();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            if (entrada.equals(String.valueOf(lista.getAdapter().getItem(i)))) {
                lista.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No está la opción " + entrada);
    }

    /** Lets the clock pass the double-tap guards of the screens. */
    protected static void pausa() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** The sale's lines as "code x quantity @ unit price". */
    protected List<String> renglones() {
        List<String> lista = new ArrayList<>();
        for (DocumentoRenglonClass renglon : inicial.miDocumento.Renglones) {
            lista.add(renglon.Articulo.codigo + " x " + renglon.Cantidad + " @ " + Math.round(renglon.PrecioUnitario * 100) / 100.0);
        }
        return lista;
    }
}
