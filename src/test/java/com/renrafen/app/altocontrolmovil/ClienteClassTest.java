/*
 * Robolectric test of ClienteClass against the database. A new customer gets a code from seller
 * 5's number range, is read back with Load, edited and saved again. A second new customer is
 * refused once the range is used up.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.objetoslista.ClienteContenido;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClienteClassTest extends PruebaConBase {

    private ClienteClass nuevo(String nombre) {
        ClienteClass cliente = new ClienteClass();
        cliente.BasedeDatos = getDB.getInstance().getAndroidApp();
        cliente.nombre = nombre;
        cliente.razon = nombre + " SA";
        cliente.ruc = "210000000018";
        cliente.lista = 2;
        return cliente;
    }

    @Test
    public void unClienteNuevoTomaElNumeroSiguienteDelVendedorYSeEdita() {
        // Seller 5 may number customers from 100 to 101. The first new customer receives 101, so
        // the range holds a single usable number.
        sql("INSERT INTO vendedor (codigo, desdecli, hastacli) VALUES (?,?,?)", "5", 100, 101);
        // An empty code makes Guardar create a customer; it returns true on success.
        assertTrue(nuevo("Ana").Guardar("", "0", "0", RuntimeEnvironment.getApplication()));
        ClienteContenido.cargarClientes();
        assertEquals("101-1", ClienteContenido.ITEMS.get(0).regresaCodigo());
        assertTrue(ClienteClass.existeCliente("101-1"));

        ClienteClass leido = nuevo("");
        leido.Load("101-1");
        assertEquals("Ana SA", leido.razon);
        assertEquals(2, leido.lista);
        leido.nombre = "Ana María";
        // Passing the existing code saves an edit of that customer instead of creating a new one.
        assertTrue(leido.Guardar("101-1", "0", "0", RuntimeEnvironment.getApplication()));
        leido.Load("101-1");
        assertEquals("Ana María", leido.nombre);

        assertFalse("the seller's range is used up", nuevo("Beto").Guardar("", "0", "0", RuntimeEnvironment.getApplication()));
    }
}
