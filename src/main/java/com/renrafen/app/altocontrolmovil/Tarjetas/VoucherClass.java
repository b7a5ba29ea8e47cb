/*
 * Reads stored card vouchers for listing and annuls or removes a single voucher.
 * crearListaVouchers joins the voucher rows of facturas_caja with their invoice and client. It
 * parses each row's XML details for card data and returns one string map per voucher.
 * anularVoucher decides by the documentossincronizados table: a document found there is flagged as
 * annulled and queued for sync, otherwise its row is deleted. Both methods use the database held
 * by the getDB singleton.
 */
package com.renrafen.app.altocontrolmovil.Tarjetas;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrafen.app.altocontrolmovil.Conexion_POS2000;
import com.renrafen.app.altocontrolmovil.NumerosClass;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.WizardXML;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;

class VoucherClass {
    //se crea lista con detalle de cada voucher almacenado y se guarda
    // cada uno como HashMap con distinto keys para inicializar datos
    ArrayList<HashMap<String, String>> crearListaVouchers() {
        // Inner joins drop vouchers whose invoice or client row is missing, and only rows with
        // tipo = 2 are read.
        ArrayList<HashMap<String, String>> vouchers = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase BasedeDatos = getDB.getInstance().getAndroidApp();
        String query = "SELECT c.rowid rowid, c.empresa empresa, c.correlativo correlativo, " +
                "c.serie serie, c.numero numero, cl.nombre cliente, c.monto monto, " +
                "f.fecha fecha, c.detalles detalles, c.anulado, f._id  " +
                "FROM facturas_caja c  " +
                "JOIN facturas f ON f.empresa = c.empresa AND f.correlativo = c.correlativo AND " +
                "f.serie = c.serie AND f.numero = c.numero  JOIN clientes cl ON cl.codigo = " +
                "f.cliente  WHERE c.tipo = 2";
        Cursor cursor = BasedeDatos.rawQuery(query, null);
        while (cursor.moveToNext()) {
            HashMap<String, String> vou = new HashMap<String, String>();
            // Documento joins empresa, correlativo, serie and numero: empresa 1, correlativo "A",
            // serie "B", numero 25 gives "1 A B-25".
            vou.put("Documento", Integer.toString(cursor.getInt(cursor.getColumnIndex("empresa"))) + " " +
                    cursor.getString(cursor.getColumnIndex("correlativo")) + " " +
                    cursor.getString(cursor.getColumnIndex("serie")) + "-" +
                    Long.toString(cursor.getLong(cursor.getColumnIndex("numero"))));
            // This rowid is the key that anularVoucher expects.
            vou.put("ROWID", Long.toString(cursor.getLong(cursor.getColumnIndex("rowid"))));
            vou.put("Cliente", cursor.getString(cursor.getColumnIndex("cliente")));
            vou.put("Fecha", cursor.getString(cursor.getColumnIndex("fecha")));
            vou.put("Monto", NumerosClass.redondearString(cursor.getDouble(cursor.getColumnIndex("monto"))));
            vou.put("Anulado", Integer.toString(cursor.getInt(cursor.getColumnIndex("anulado"))));
            vou.put("idDocumento", cursor.getString(cursor.getColumnIndex("_id")));
            String codigoXML = cursor.getString(cursor.getColumnIndex("detalles"));
            WizardXML XMLWiz = new WizardXML();
            // detalles must hold XML whose root element carries the cardNumber, issuer and ticket
            // attributes.
            XMLWiz.crearWizCompleto(new ByteArrayInputStream(codigoXML.getBytes()));
            Element e_Voucher = (Element) XMLWiz.ObtenerElementoRaiz();
            String cardNumber = XMLWiz.ObtenerAtributo(e_Voucher, "cardNumber");
            String issuer = XMLWiz.ObtenerAtributo(e_Voucher, "issuer");
            // issuer must be numeric text; Integer.parseInt throws otherwise, which aborts the
            // whole list.
            String nombreTarjeta = Conexion_POS2000.GEOIDT_getEmisorTarjeta(Integer.parseInt(issuer));
            String ticket = XMLWiz.ObtenerAtributo(e_Voucher, "ticket");
            vou.put("NombreTarjeta", nombreTarjeta);
            vou.put("NumeroTarjeta", cardNumber);
            vou.put("Ticket", ticket);
            vouchers.add(vou);
        }
        cursor.close();
        return vouchers;
    }

    /**
     * Returns true whenever the statements run, even when no row matches rowID; returns false only
     * if an exception occurs.
     */
    public boolean anularVoucher(String rowID) {
        try {
            String comandoPro;
            Cursor cur = getDB.getInstance().getAndroidApp().rawQuery("SELECT * FROM " +
                    "facturas_caja WHERE rowid = " + rowID, null);
            boolean bandera = false;
            Cursor cursor;
            // The voucher's empresa, correlativo, serie and numero identify its document in
            // documentossincronizados.
            if (cur.moveToFirst()) {
                comandoPro = "SELECT * FROM documentossincronizados WHERE empresa = ? " +
                        "AND correlativo = ? " +
                        "AND serie = ? " +
                        "AND numero = ?";
                cursor = getDB.getInstance().getAndroidApp().rawQuery(comandoPro, new String[]{
                        cur.getString(cur.getColumnIndex("empresa")),
                        cur.getString(cur.getColumnIndex("correlativo")),
                        cur.getString(cur.getColumnIndex("serie")),
                        cur.getString(cur.getColumnIndex("numero"))});
                if (cursor.moveToFirst()) {
                    bandera = true;
                }
                cursor.close();
            }
            cur.close();
            // Synced documents are kept, flagged anulado = 1 and queued with estado 0 in
            // documentosanuladossincronizados; unsynced ones, and unmatched rowIDs, go to the
            // DELETE.
            if (bandera) {
                getDB.getInstance().doCommand("UPDATE facturas_caja SET anulado = " +
                        "1 WHERE rowid = " + rowID);
                getDB.getInstance().doCommand("INSERT INTO documentosanuladossincronizados (_id,estado) " +
                        "VALUES(" + rowID + ",0)");
            } else {
                getDB.getInstance().doCommand("DELETE FROM facturas_caja WHERE rowid = " + rowID);
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
