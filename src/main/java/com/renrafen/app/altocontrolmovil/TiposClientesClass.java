package com.renrafen.app.altocontrolmovil;

/**
 * The customer types of the load (table tiposcliente), shown as "code-description".
 */
public class TiposClientesClass {

    public String[] listaDeTiposCliente() {
        return ListaDePreciosClass.CodigoDescripcion.lista("SELECT codigo, descripcion FROM tiposcliente ORDER BY codigo");
    }

    public String obtenerDescripcion(int tipo) {
        return ListaDePreciosClass.CodigoDescripcion.uno("SELECT codigo, descripcion FROM tiposcliente WHERE codigo = ?", tipo);
    }
}
