package com.renrafen.app.altocontrolmovil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renrafen.app.altocontrolmovil.stubs.ServidorGateway;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app set to the older gateway (MainScreen.usaWSAzure off), with the stand-in gateway running. */
public abstract class PruebaConGateway extends PruebaConApp {

    protected ServidorGateway gateway;

    @Before
    public void gatewayEnMarcha() throws Exception {
        gateway = new ServidorGateway(0);
        gateway.iniciar();
        gateway.configurarApp(RuntimeEnvironment.getApplication(), "_Movil", "1");
    }

    @After
    public void gatewayDetenido() {
        gateway.detener();
    }

    /** "Recibir carga" through the gateway, confirmed, until the load is confirmed to it. */
    protected void recibirCargaGateway(InicioProgramaMostrador inicio) {
        opcion(inicio, R.id.menurecibircarga);
        confirmar();
        esperar(() -> RecepcionCargaAzureTest.mensajeUltimoDialogo().startsWith("La descarga se realizó"));
    }

    /** Receives a load from the gateway and logs in: the main window. */
    protected ActivityController<MainActivityMostrador> abrirPrincipalGateway(String clave) {
        InicioProgramaMostrador inicio = abrirInicio().get();
        recibirCargaGateway(inicio);
        ingresar(inicio, clave);
        Intent siguiente = shadowOf(inicio).getNextStartedActivity();
        while (siguiente != null && !MainActivityMostrador.class.getName().equals(siguiente.getComponent().getClassName())) {
            siguiente = shadowOf(inicio).getNextStartedActivity();
        }
        return Robolectric.buildActivity(MainActivityMostrador.class, siguiente).setup();
    }
}
