/*
 * Callback the client list adapter uses to hand a tapped client's map back.
 */
package com.renrafen.app.altocontrolmovil;

import java.util.HashMap;

public interface ClienteDetalle_Interface {
    void retornarCliente(HashMap<String, Object> cliente);
}
