/*
 * Checks that the alarm the main window schedules starts ServicioSincronizacionAutomatica and that
 * a run uploads a sale made before it. The run stores "fechaHoraSincro" in the "RenraFenMovil"
 * preferences only when the back office answers. Each test opens the main window with the password
 * "1234" and records a sale with MiSincronizacionTest.ventaEmitida. correrAlarma then takes the
 * intent from the shadow AlarmManager and runs the service with it. Results are checked through
 * esperar, and the stored date only after the static estoySincronizando flag is false.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Date;

/** The periodic sync the main window schedules: what was sold reaches the back office by itself. */
@RunWith(RobolectricTestRunner.class)
public class ServicioSincronizacionAutomaticaTest extends PruebaConApp {

    @Test
    public void laAlarmaDeLaVentanaPrincipalEnviaLoVendidoYLoMarcaSincronizado() throws Exception {
        MainActivityMostrador principal = abrirPrincipal("1234").get();
        MiSincronizacionTest.ventaEmitida();

        correrAlarma(principal);

        // The sale must come out as the single synced document, and the back office's first
        // received document must carry its local id.
        esperar(() -> MiSincronizacionTest.sincronizados() == 1);
        assertEquals("E#1-1-A-1", backOffice.documentosRecibidos().get(0).idLocal);
        esperar(() -> !ServicioSincronizacionAutomatica.estoySincronizando);
        assertNotEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("RenraFenMovil", 0).getString("fechaHoraSincro", ""));
    }

    @Test
    public void sinBackOfficeLaAlarmaNoGuardaLaFechaDeSincronizacion() throws Exception {
        MainActivityMostrador principal = abrirPrincipal("1234").get();
        MiSincronizacionTest.ventaEmitida();
        // With the server stopped the upload fails, so the run must leave the date at the empty
        // default.
        backOffice.detener();

        correrAlarma(principal);

        esperar(() -> !ServicioSincronizacionAutomatica.estoySincronizando);
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("RenraFenMovil", 0).getString("fechaHoraSincro", ""));
    }

    /**
     * Runs the service the main window's alarm starts. The service's schedule is kept in statics
     * that outlive a test here, so the time of its next run is brought to now first.
     */
    static void correrAlarma(MainActivityMostrador principal) throws Exception {
        AlarmManager alarmas = (AlarmManager) principal.getSystemService(Context.ALARM_SERVICE);
        // The alarm comes from the window's own AlarmManager shadow, and the assertion below fails
        // if it targets any other component.
        ShadowAlarmManager.ScheduledAlarm alarma = shadowOf(alarmas).getNextScheduledAlarm();
        Intent pedido = shadowOf(alarma.operation).getSavedIntent();
        assertEquals(ServicioSincronizacionAutomatica.class.getName(), pedido.getComponent().getClassName());
        Field proxima = ServicioSincronizacionAutomatica.class.getDeclaredField("proximaEjecucion");
        proxima.setAccessible(true);
        proxima.set(null, new Date());
        Robolectric.buildIntentService(ServicioSincronizacionAutomatica.class, pedido).create().startCommand(0, 1);
    }
}
