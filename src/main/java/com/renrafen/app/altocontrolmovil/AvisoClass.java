package com.renrafen.app.altocontrolmovil;

import android.database.sqlite.SQLiteDatabase;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import org.w3c.dom.Element;

/**
 * A notice for a customer received from the back office: an "Aviso" element whose attributes
 * are the columns of Cliente_Avisos (Codigo, Cliente, Mensaje, Modificacion).
 */
public class AvisoClass {

    /**
     * Saves the notice of the XML given (as received, or compressed by WizardXML.Comprimir3XML);
     * one that is not new replaces the row it had.
     */
    public void crearDesdeXML(String objetoXML, boolean esNuevo) {
        WizardXML wiz = PoliticaClass.leerXML(objetoXML);
        Element aviso = (Element) wiz.ObtenerElementoRaiz("Aviso");
        if (aviso == null) throw new IllegalArgumentException("Falta el elemento Aviso");
        String codigo = wiz.ObtenerAtributo(aviso, "Codigo").trim();

        SQLiteDatabase db = getDB.getInstance().getAndroidApp();
        db.beginTransaction();
        try {
            if (!esNuevo) db.delete("Cliente_Avisos", "codigo = ?", new String[]{codigo});
            PoliticaClass.insertarElemento(db, "Cliente_Avisos", aviso, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
