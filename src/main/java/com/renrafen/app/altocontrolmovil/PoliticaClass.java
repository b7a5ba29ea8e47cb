package com.renrafen.app.altocontrolmovil;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

/**
 * A sales policy received from the back office: a "Politica" element (its attributes are the
 * columns of politicas: Codigo, Activa, DFecha, HFecha, Modificacion, ...) with "Item" children
 * (politems) and "Bonificacion" children (politicasbonificaciones). Each attribute goes to the
 * column of the same name (case aside); the children get the policy's code in column politica.
 */
public class PoliticaClass {

    /**
     * Saves the policy of the XML given (as received, or compressed by WizardXML.Comprimir3XML);
     * one that is not new replaces the rows it had.
     */
    public void crearDesdeXML(String objetoXML, boolean esNuevo) {
        WizardXML wiz = leerXML(objetoXML);
        Element politica = (Element) wiz.ObtenerElementoRaiz("Politica");
        if (politica == null) throw new IllegalArgumentException("Falta el elemento Politica");
        String codigo = wiz.ObtenerAtributo(politica, "Codigo").trim();

        SQLiteDatabase db = getDB.getInstance().getAndroidApp();
        db.beginTransaction();
        try {
            if (!esNuevo) {
                db.delete("politicas", "codigo = ?", new String[]{codigo});
                db.delete("politems", "politica = ?", new String[]{codigo});
                db.delete("politicasbonificaciones", "politica = ?", new String[]{codigo});
            }
            insertarElemento(db, "politicas", politica, null);
            ContentValues delaPolitica = new ContentValues();
            delaPolitica.put("politica", codigo);
            NodeList items = politica.getElementsByTagName("Item");
            for (int i = 0; i < items.getLength(); i++) {
                insertarElemento(db, "politems", (Element) items.item(i), delaPolitica);
            }
            NodeList bonificaciones = politica.getElementsByTagName("Bonificacion");
            for (int i = 0; i < bonificaciones.getLength(); i++) {
                insertarElemento(db, "politicasbonificaciones", (Element) bonificaciones.item(i), delaPolitica);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The XML as received, or decompressed first when it does not start with '<'. */
    static WizardXML leerXML(String objetoXML) {
        String xml = objetoXML == null ? "" : objetoXML.trim();
        WizardXML wiz = new WizardXML();
        if (!xml.startsWith("<")) xml = wiz.DescomprimirXML(xml).trim();
        wiz.crearWizCompleto(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return wiz;
    }

    /**
     * Inserts one row into tabla from the element's attributes that name a column of it, plus the
     * fixed values given.
     */
    static void insertarElemento(SQLiteDatabase db, String tabla, Element elemento, ContentValues fijos) {
        HashMap<String, String> columnas = new HashMap<>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + tabla + ")", null);
        while (c.moveToNext()) {
            String nombre = c.getString(c.getColumnIndex("name"));
            columnas.put(nombre.toLowerCase(Locale.US), nombre);
        }
        c.close();

        ContentValues valores = new ContentValues();
        NamedNodeMap atributos = elemento.getAttributes();
        for (int i = 0; i < atributos.getLength(); i++) {
            Node atributo = atributos.item(i);
            String columna = columnas.get(atributo.getNodeName().toLowerCase(Locale.US));
            if (columna != null) valores.put(columna, atributo.getNodeValue());
        }
        if (fijos != null) valores.putAll(fijos);
        db.insertOrThrow(tabla, null, valores);
    }
}
