/*
 * Checks that ManejadorRegistros stores and reads back activity, document and interaction records
 * in the new, empty database each test gets. A document record takes over the interactions added
 * before it.
 */
package com.renrafen.app.altocontrolmovil.Registros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrafen.app.altocontrolmovil.PruebaConBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ManejadorRegistrosTest extends PruebaConBase {

    @Test
    public void laActividadSeGuardaYSeLee() {
        ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, "5", 12, "Abre caja");
        // An empty seller code must store nothing, so exactly one activity row is read back.
        ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, "", 12, "Sin vendedor no se guarda");

        ArrayList<RegistroActividad> actividad = ManejadorRegistros.ObtenerRegistrosActividad();
        assertEquals(1, actividad.size());
        assertEquals("5", actividad.get(0).Vendedor);
        assertEquals(12, actividad.get(0).Liquidacion);
        assertEquals("Abre caja", actividad.get(0).Mensaje);
    }

    @Test
    public void unErrorDeDocumentoGuardaLasInteraccionesPrevias() {
        // Two interactions are added before the error record that should claim them.
        ManejadorRegistros.AgregarInteraccion("Venta", "btnConfirmar", "primero");
        ManejadorRegistros.AgregarInteraccion("ModoPago", "fbImprimir", "segundo");
        ManejadorRegistros.RegistrarDocumento(ManejadorRegistros.TipoRegistro.Error, "5", 12, 1, "A", "FC", "33", "No se imprimió", 1, "X1");
        ManejadorRegistros.RegistrarDocumento(ManejadorRegistros.TipoRegistro.Info, "5", 12, 1, "A", "FC", "34", "Emitido", 1, "X2");

        // The query for document 33 must return only the error, not the Info record written for
        // 34.
        ArrayList<RegistroDocumento> documento = ManejadorRegistros.ObtenerRegistrosDocumento(1, "A", "FC", 33);
        assertEquals(1, documento.size());
        assertEquals(ManejadorRegistros.TipoRegistro.Error, documento.get(0).Tipo);
        assertEquals("No se imprimió", documento.get(0).Mensaje);

        ArrayList<RegistroInteraccion> pasos = ManejadorRegistros.ObtenerRegistrosInteraccion();
        // At least two, since only the two added here are known; each one must carry the ID of the
        // error record.
        assertTrue(pasos.size() >= 2);
        for (RegistroInteraccion paso : pasos) {
            assertEquals(documento.get(0).ID, paso.ID);
            // fbImprimir, the second interaction added, is expected at Orden 1.
            if (paso.Elemento.equals("fbImprimir")) assertEquals(1, paso.Orden);
        }

        // After VaciarRegistros no document record is left.
        ManejadorRegistros.VaciarRegistros();
        assertEquals(0, ManejadorRegistros.ObtenerRegistrosDocumento().size());
    }
}
