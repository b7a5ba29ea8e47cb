/*
 * Creates the schema from a raw SQL resource on first open and keeps the database it opens so that
 * close() can release it. The version is fixed at 1 and onUpgrade does nothing, so a changed
 * schema file only takes effect on a newly created database.
 */
package com.renrafen.app.altocontrolmovil;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Opens the app's database ("DbRenraFen10", or the received copy by name). A new database gets
 * every table of res/raw/esquema.sql, empty; a received load replaces it whole.
 */
public class LocalDataBaseHelper extends SQLiteOpenHelper {
    public static final String NombreBase = "DbRenraFen10";
    private final Context contexto;
    private SQLiteDatabase baseAbierta;

    public LocalDataBaseHelper(Context contexto) {
        this(contexto, NombreBase);
    }

    public LocalDataBaseHelper(Context contexto, String nombre) {
        super(contexto, nombre, null, 1);
        this.contexto = contexto;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        InputStream esquema = contexto.getResources().openRawResource(R.raw.esquema);
        // Statements are split at every ';', so the schema must not hold a ';' inside a literal or
        // a trigger body. Whole lines starting with "--" are dropped, while a comment after code
        // on the same line is kept.
        Scanner lector = new Scanner(esquema, "UTF-8").useDelimiter(";");
        while (lector.hasNext()) {
            StringBuilder sentencia = new StringBuilder();
            for (String linea : lector.next().split("\n")) {
                if (!linea.trim().startsWith("--")) sentencia.append(linea).append('\n');
            }
            // Skips the empty piece after the last ';' and any piece that held only comment lines.
            if (sentencia.toString().trim().length() > 0) db.execSQL(sentencia.toString());
        }
        lector.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva) {
    }

    /**
     * Makes sure the database exists, with its tables.
     */
    public void createDataBase() throws IOException {
        getWritableDatabase();
    }

    public void openDataBase() throws SQLException {
        baseAbierta = getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        if (baseAbierta != null) baseAbierta.close();
        super.close();
    }
}
