package com.renrafen.app.altocontrolmovil;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Each test starts with the app's database new and empty: the shared handle of the last test is
 * dropped, since Robolectric gives every test a new application.
 */
public abstract class PruebaConBase {

    @Before
    public void baseNueva() throws Exception {
        Field instancia = getDB.class.getDeclaredField("instancia");
        instancia.setAccessible(true);
        instancia.set(null, null);
    }

    /**
     * The app's background tasks end, and their answers reach its screens, within the test that
     * started them: an answer that arrived in the next test would run on that test's main thread.
     */
    @After
    public void tareasTerminadas() {
        ThreadPoolExecutor tareas = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        esperar(() -> tareas.getActiveCount() == 0 && tareas.getQueue().isEmpty());
    }

    /** Runs the main thread until the condition holds (background tasks included), 30 s at most. */
    protected static void esperar(BooleanSupplier condicion) {
        long limite = System.currentTimeMillis() + 30000;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > limite) throw new AssertionError("No terminó a tiempo");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void sql(String sentencia, Object... valores) {
        getDB.getInstance().getAndroidApp().execSQL(sentencia, valores);
    }

    /** The first column of the first row of a query; null when there is none. */
    protected static String valor(String consulta, String... valores) {
        Cursor c = getDB.getInstance().getAndroidApp().rawQuery(consulta, valores);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** The rows of a query, a line each, their columns joined by '|'. */
    protected static String sqlTexto(String consulta, String... valores) {
        Cursor c = getDB.getInstance().getAndroidApp().rawQuery(consulta, valores);
        StringBuilder texto = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) texto.append(i > 0 ? "|" : "").append(c.getString(i));
            texto.append("\n");
        }
        c.close();
        return texto.toString().trim();
    }
}
