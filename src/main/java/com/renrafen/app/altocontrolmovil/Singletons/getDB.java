/*
 * Holds one lazily created instance that manages two SQLite handles. The main database is reopened
 * on demand whenever it is null or closed. A second handle holds the copy that arrives with a
 * load. initDBCopia opens the copy, importing an external package into it first if one exists, and
 * callers then read it through getAndroidAppRecepcionCarga. RemplazoBaseOriginalPorCopia closes
 * both handles, copies the file over the original, deletes the copy and the old journal, and
 * reopens the main database.
 */
package com.renrafen.app.altocontrolmovil.Singletons;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.util.Base64;

import com.renrafen.app.altocontrolmovil.LocalDataBaseHelper;
import com.renrafen.app.altocontrolmovil.Logico;
import com.renrafen.app.altocontrolmovil.WizardXML;

import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app-wide database, and the copy that a received load arrives in ("DbRenraFenCopia", in the
 * same folder) until it replaces the original.
 */
public class getDB {
    public static final String NombreBaseCopia = "DbRenraFenCopia";
    /**
     * This is created on the first getInstance call.
     */
    private static getDB instancia = null;
    private SQLiteDatabase AndroidApp;
    /**
     * This is null until initDBCopia succeeds, and is closed again by
     * RemplazoBaseOriginalPorCopia.
     */
    private SQLiteDatabase AndroidAppRecepcionCarga;

    private getDB() {
    }

    /**
     * Synchronized so that two threads calling at once cannot create two instances.
     */
    public static synchronized getDB getInstance() {
        if (instancia == null) {
            instancia = new getDB();
        }
        return instancia;
    }

    public synchronized SQLiteDatabase getAndroidApp() {
        // The isOpen check also catches a handle that was closed elsewhere, and replaces it with a
        // new one.
        if (AndroidApp == null || !AndroidApp.isOpen()) {
            AndroidApp = new LocalDataBaseHelper(Logico.getAppContext()).getWritableDatabase();
        }
        return AndroidApp;
    }

    /**
     * This is not synchronized. It can return null, or a handle closed by the replacement.
     */
    public SQLiteDatabase getAndroidAppRecepcionCarga() {
        return AndroidAppRecepcionCarga;
    }

    /**
     * The first column of the first row, as text.
     */
    public String doScalar(String sql) {
        // try-with-resources closes the statement. simpleQueryForString throws SQLiteDoneException
        // when the query returns no rows.
        try (SQLiteStatement consulta = getAndroidApp().compileStatement(sql)) {
            return consulta.simpleQueryForString();
        }
    }

    public void doCommand(String sql) {
        getAndroidApp().execSQL(sql);
    }

    /**
     * Opens the received copy. A load package left in /renrafen/PaqueteCargaCOMP.xml (the older
     * gateway's, or one put there by hand) becomes the copy first: its element BaseDatos holds the
     * SQLite file in Base64. Returns "" when it is open, or the error.
     */
    public String initDBCopia() {
        try {
            File copia = Logico.getAppContext().getDatabasePath(NombreBaseCopia);
            File paquete = new File(Environment.getExternalStorageDirectory().getAbsolutePath().trim() + "/renrafen/PaqueteCargaCOMP.xml");
            // When a package file is present, it overwrites any copy already in the folder.
            if (paquete.exists()) {
                WizardXML wiz = new WizardXML();
                InputStream entrada = new FileInputStream(paquete);
                try {
                    wiz.crearWizCompleto(entrada);
                } catch (RuntimeException ex) {
                    return "El paquete de carga no es un XML: " + ex.getMessage();
                } finally {
                    entrada.close();
                }
                Node base = wiz.ObtenerElementoRaiz("BaseDatos");
                // This returns without deleting the package, so the same file is read again on the
                // next call.
                if (base == null) return "El paquete de carga no trae la base de datos";
                // The database folder may not exist yet on a fresh install.
                copia.getParentFile().mkdirs();
                OutputStream salida = new FileOutputStream(copia);
                try {
                    salida.write(Base64.decode(base.getTextContent(), Base64.DEFAULT));
                } finally {
                    salida.close();
                }
                // The package is deleted only after the copy is fully written, so an error above
                // leaves it for a retry.
                paquete.delete();
            }
            if (!copia.exists()) {
                return "No se encontró la base de datos recibida en la carga";
            }
            // The previous handle is closed first, so two handles never point at the rewritten
            // file.
            if (AndroidAppRecepcionCarga != null && AndroidAppRecepcionCarga.isOpen()) {
                AndroidAppRecepcionCarga.close();
            }
            // OPEN_READWRITE does not create the file, which is why its existence is checked
            // above.
            AndroidAppRecepcionCarga = SQLiteDatabase.openDatabase(copia.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            return "";
        } catch (Exception ex) {
            return "No se pudo abrir la base de datos recibida: " + ex.getMessage();
        }
    }

    /**
     * Puts the received copy in place of the original and opens it. Returns "" when done, or the
     * error.
     */
    public synchronized String RemplazoBaseOriginalPorCopia() {
        Context contexto = Logico.getAppContext();
        File copia = contexto.getDatabasePath(NombreBaseCopia);
        File original = contexto.getDatabasePath(LocalDataBaseHelper.NombreBase);
        try {
            // Both handles are closed before the original is overwritten, so no open connection
            // writes to it mid-copy.
            if (AndroidAppRecepcionCarga != null && AndroidAppRecepcionCarga.isOpen()) {
                AndroidAppRecepcionCarga.close();
            }
            if (AndroidApp != null && AndroidApp.isOpen()) {
                AndroidApp.close();
            }
            InputStream entrada = new FileInputStream(copia);
            try {
                OutputStream salida = new FileOutputStream(original);
                try {
                    byte[] buffer = new byte[8192];
                    int leidos;
                    while ((leidos = entrada.read(buffer)) > 0) {
                        salida.write(buffer, 0, leidos);
                    }
                } finally {
                    salida.close();
                }
            } finally {
                entrada.close();
            }
            // A leftover rollback journal from the old file could otherwise be applied by SQLite
            // to the new content.
            new File(original.getPath() + "-journal").delete();
            copia.delete();
            // Clearing the field makes getAndroidApp open the replaced file through
            // LocalDataBaseHelper.
            AndroidApp = null;
            getAndroidApp();
            return "";
        } catch (Exception ex) {
            return "No se pudo reemplazar la base de datos por la recibida: " + ex.getMessage();
        }
    }
}
