/*
 * Tests how UsuarioClass maps a password to a user code and loads that user's flags and
 * permissions from usuarios and usuariosPermisos, which the tests fill through sql. With no users,
 * the empty password gives "0" and loadUsuarioSistema yields a supervisor with "CancelarVenta"
 * granted. Once a user exists, only its own password gives its code.
 */
package com.renrafen.app.altocontrolmovil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsuarioClassTest extends PruebaConBase {

    @Test
    public void sinUsuariosLaClaveVaciaEsElUsuarioDelSistema() {
        assertEquals("0", UsuarioClass.regresaUsuarioSegunPassword(""));
        UsuarioClass usuario = new UsuarioClass();
        usuario.loadUsuarioSistema();
        assertTrue(usuario.esSupervisor);
        assertFalse(usuario.UsaListaPrecio());
        assertEquals("1", usuario.verficoPermiso("CancelarVenta"));
    }

    @Test
    public void laClaveDeUnUsuarioLoDaConSusPermisos() {
        // A non-supervisor with ListaPrecio -1, for whom UsaListaPrecio must be false; only
        // CancelarVenta gets a usuariosPermisos row.
        sql("INSERT INTO usuarios (codigo, pass, nombre, topeDescuento, supervisor, ListaPrecio) VALUES (?,?,?,?,?,?)", "7", "1234", "Ana", 10.0, 0, -1);
        sql("INSERT INTO usuariosPermisos (usuario, permiso, habilitado) VALUES (?,?,?)", "7", "CancelarVenta", "1");

        String codigo = UsuarioClass.regresaUsuarioSegunPassword("1234");
        assertEquals("7", codigo);
        UsuarioClass usuario = new UsuarioClass();
        usuario.load(codigo);
        assertEquals("Ana", usuario.nombre);
        assertFalse(usuario.esSupervisor);
        assertFalse(usuario.UsaListaPrecio());
        assertEquals("1", usuario.verficoPermiso("CancelarVenta"));
        // CerrarCaja has no row for user 7, so verficoPermiso must answer "0".
        assertEquals("0", usuario.verficoPermiso("CerrarCaja"));
    }

    @Test
    public void unaClaveDesconocidaONulaConUsuariosEsRechazada() {
        sql("INSERT INTO usuarios (codigo, pass, nombre, topeDescuento, supervisor, ListaPrecio) VALUES (?,?,?,?,?,?)", "7", "1234", "Ana", 10.0, 1, 2);
        assertEquals("", UsuarioClass.regresaUsuarioSegunPassword("999"));
        // Once a user exists, the empty password no longer maps to the system user "0".
        assertEquals("", UsuarioClass.regresaUsuarioSegunPassword(""));
        // Ana is stored with supervisor 1 here, and the supervisor check on her password gives her
        // name.
        assertEquals("Ana", new UsuarioClass().passwordCorrespondeSupervisor("1234"));
    }
}
