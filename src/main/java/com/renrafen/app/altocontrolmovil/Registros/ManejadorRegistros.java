/*
 * Keeps the app's diagnostic logs and a description of the device, both stored locally. Activity,
 * document and cheque events are written through the record classes' Guardar methods. When one of
 * them is an Error, the recent screen interactions held in a shared in-memory queue are saved
 * under that error's ID. Static readers rebuild record lists from the SQLite tables
 * RegistroXActividad, RegistroXDocumento, RegistroXCheque and RegistroXInteraccion. The
 * device-data methods share the "DatosMovil" SharedPreferences file: SetearVersion resets it when
 * the app version changes, GenerarDatosMovil collects device facts and stores them as Gson JSON,
 * and the "DeboEnviar" flag marks stored data that still has to be sent.
 */
package com.renrafen.app.altocontrolmovil.Registros;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.Registros.DatosMoviles.DatosMovil;
import com.renrafen.app.altocontrolmovil.Registros.DatosMoviles.InformacionExtra;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Every member a caller uses is static; the single instance exists only to own the interaction
 * queue.
 */
public class ManejadorRegistros {

    /**
     * Created lazily by ObtenerInstancia on first use and kept for the life of the process.
     */
    private static ManejadorRegistros instancia = null;
    /**
     * Holds at most 50 interactions, oldest at the head, until an Error record gives them an ID.
     */
    private ConcurrentLinkedQueue<RegistroInteraccion> colaInteracciones = null;

    private ManejadorRegistros() {
        colaInteracciones = new ConcurrentLinkedQueue<RegistroInteraccion>();
    }

    /**
     * Lazy singleton access: the first call builds the instance and its empty queue, and later
     * calls return that same object.
     */
    public static ManejadorRegistros ObtenerInstancia() {
        if (instancia == null) {
            instancia = new ManejadorRegistros();
        }
        return instancia;
    }

    /**
     * Severity of a record; only Error makes the record methods save the queued interactions.
     */
    public static enum TipoRegistro {
        Info("Info"),
        Error("Error");


        /**
         * Each label equals its constant's name, so valueOf in the readers can turn a matching
         * label back into the constant.
         */
        private String toStr;

        TipoRegistro(String toStr) {
            this.toStr = toStr;
        }

        @Override
        public String toString() {
            return toStr;
        }
    }

    //Para registrar cualquier actividad.
    public static void RegistrarActividad(ManejadorRegistros.TipoRegistro tipo, String Vendedor, int Liquidacion, String mensaje) {
        // Uses the app's default database from getDB.
        RegistrarActividadEnBaseSQLite(tipo, Vendedor, Liquidacion, mensaje, getDB.getInstance().getAndroidApp());
    }

    /**
     * Overload for callers that already hold a SQLiteDatabase, for example one opened inside their
     * own operation.
     */
    public static void RegistrarActividad(ManejadorRegistros.TipoRegistro tipo, String Vendedor, int Liquidacion, String mensaje, SQLiteDatabase BaseSQLite) {
        RegistrarActividadEnBaseSQLite(tipo, Vendedor, Liquidacion, mensaje, BaseSQLite);
    }

    private static void RegistrarActividadEnBaseSQLite(ManejadorRegistros.TipoRegistro tipo, String Vendedor, int Liquidacion, String mensaje, SQLiteDatabase BaseSQLite) {
        // A record without a seller is dropped without writing anything; "".equalsIgnoreCase(null)
        // is false, so the null check still runs for null.
        if ("".equalsIgnoreCase(Vendedor) || Vendedor == null) return;
        // The ID comes from a SQLite query, so a database must be reachable even to create the
        // record.
        String IDUnico = GetRandomId();
        RegistroActividad agregarRegistro = new RegistroActividad(IDUnico, Vendedor, Liquidacion, tipo, new Date(), mensaje);
        agregarRegistro.Guardar(BaseSQLite);

        // The same new ID ties the queued interactions to this error row.
        if (tipo == ManejadorRegistros.TipoRegistro.Error) {
            RegistrarColaInteracciones(IDUnico);
        }
    }

    /**
     * Always saved through the record's own Guardar, with no database parameter; unlike
     * activities, an empty seller is not rejected here.
     */
    public static void RegistrarDocumento(ManejadorRegistros.TipoRegistro Tipo, String Vendedor, int Liquidacion, int Empresa, String Serie, String Correlativo, String Numero, String Mensaje, int Emitido, String IDUnicoDoc) {
        String IDUnico = GetRandomId();
        RegistroDocumento RegistrarDoc = new RegistroDocumento(IDUnico, Vendedor, Liquidacion, Tipo, new Date(), Empresa, Correlativo, Serie, Numero, Mensaje, Emitido, IDUnicoDoc);
        RegistrarDoc.Guardar();

        // Only errors carry the interaction trail.
        if (Tipo == ManejadorRegistros.TipoRegistro.Error) {
            RegistrarColaInteracciones(IDUnico);
        }
    }

    /**
     * Same flow as RegistrarDocumento, for cheques identified by bank, series and number.
     */
    public static void RegistrarCheque(ManejadorRegistros.TipoRegistro Tipo, String Vendedor, int Liquidacion, String Banco, String Serie, String Numero, String Mensaje, String IDUnicoDoc) {
        String IDUnico = GetRandomId();
        RegistroCheque RegistrarDoc = new RegistroCheque(IDUnico, Vendedor, Liquidacion, Tipo, new Date(), Banco, Serie, Numero, Mensaje, IDUnicoDoc);
        RegistrarDoc.Guardar();

        if (Tipo == ManejadorRegistros.TipoRegistro.Error) {
            RegistrarColaInteracciones(IDUnico);
        }
    }

    /**
     * Numbers the queued interactions in reverse: with three queued, the oldest gets Orden 3, the
     * next 2 and the newest 1, so Orden 1 is the step just before the error. Entries stay in the
     * queue after saving and are not removed here.
     */
    private static void RegistrarColaInteracciones(String IDUnico) {
        ManejadorRegistros reg = ManejadorRegistros.ObtenerInstancia();
        // The size is read once; an interaction added while the loop runs is still visited, and
        // contador then reaches 0 for it.
        int contador = reg.colaInteracciones.size();
        // With no interactions queued there is nothing to attach to the error.
        if (contador == 0) return;

        // ConcurrentLinkedQueue iterates from head to tail, so the oldest interactions come first.
        for (RegistroInteraccion inter : reg.colaInteracciones) {
            inter.set_id(IDUnico);
            inter.set_orden(contador);
            inter.Guardar();

            contador--;
        }
    }


    /**
     * Queues one UI step with an empty ID and Orden 0; both are filled in only if a later Error
     * record saves the queue.
     */
    public static void AgregarInteraccion(String ventana, String elemento, String mensaje) {
        RegistroInteraccion interaccion = new RegistroInteraccion("", 0, new Date(), ventana, elemento, mensaje);

        ManejadorRegistros manejadorRegistros = ManejadorRegistros.ObtenerInstancia();
        // Keeps the queue at 50: with 50 entries the oldest one is polled, then the new one is
        // added, so the size stays 50.
        while (manejadorRegistros.colaInteracciones.size() >= 50) {
            manejadorRegistros.colaInteracciones.poll();
        }
        manejadorRegistros.colaInteracciones.add(interaccion);
    }


    //Genera un ID aleatorio con RANDOM() de SQLite.
    private static String GetRandomId() {
        // The ID is the text of a random 64-bit integer from SQLite's RANDOM(), returned through
        // doScalar.
        return getDB.getInstance().doScalar("SELECT RANDOM() ");
    }



    /***** LECTURAS *****/
    public static ArrayList<RegistroDocumento> ObtenerRegistrosDocumento(int EmpresaBuscar, String SerieBuscar, String CorrelativoBuscar, int NumeroBuscar) {
        // The list is returned even when the query fails, holding the rows read before the
        // failure, which may be none.
        ArrayList<RegistroDocumento> Respuesta = new ArrayList<RegistroDocumento>();

        try {
            String querySelect = " SELECT " +
                    " ID, " +
                    " Vendedor, " +
                    " Liquidacion, " +
                    " Tipo, " +
                    " Fecha, " +
                    " Empresa, " +
                    " Correlativo, " +
                    " Serie, " +
                    " Numero, " +
                    " Mensaje, " +
                    "Emitido, " +
                    " IDUnico " +
                    " FROM " +
                    " RegistroXDocumento ";
            // Empresa and Numero are ints and are put straight into the SQL; Serie and Correlativo
            // go in as bound arguments in that order.
            querySelect += " WHERE ";
            querySelect += " Empresa = " + EmpresaBuscar + " ";
            querySelect += " AND Serie = ? ";
            querySelect += " AND Correlativo = ? ";
            querySelect += " AND Numero = " + NumeroBuscar + " ";

            // String.valueOf turns a null search value into the text "null" before it is bound.
            Cursor cursornumero = getDB.getInstance().getAndroidApp().rawQuery(querySelect, new String[]{String.valueOf(SerieBuscar), String.valueOf(CorrelativoBuscar)});
            try {
            while (cursornumero.moveToNext()) {
                String ID = cursornumero.getString(cursornumero.getColumnIndex("ID"));
                String Vendedor = cursornumero.getString(cursornumero.getColumnIndex("Vendedor"));
                int Liquidacion = cursornumero.getInt(cursornumero.getColumnIndex("Liquidacion"));
                String TipoString = cursornumero.getString(cursornumero.getColumnIndex("Tipo"));
                // A Tipo text that names no constant throws here, ends the loop, closes the cursor
                // and returns the rows built so far.
                ManejadorRegistros.TipoRegistro Tipo = ManejadorRegistros.TipoRegistro.valueOf(TipoString);
                Date Fecha = new Date();
                String FechaString = cursornumero.getString(cursornumero.getColumnIndex("Fecha"));
                int Empresa = cursornumero.getInt(cursornumero.getColumnIndex("Empresa"));
                String Correlativo = cursornumero.getString(cursornumero.getColumnIndex("Correlativo"));
                String Serie = cursornumero.getString(cursornumero.getColumnIndex("Serie"));
                String Numero = cursornumero.getString(cursornumero.getColumnIndex("Numero"));
                String Mensaje = cursornumero.getString(cursornumero.getColumnIndex("Mensaje"));
                int Emitido = cursornumero.getInt(cursornumero.getColumnIndex("Emitido"));
                String IDunicoDoc = cursornumero.getString(cursornumero.getColumnIndex("IDUnico"));

                // The stored date must match this pattern, for example "2020-01-31 14:05:09.123";
                // if parsing fails the record keeps the current time set above.
                SimpleDateFormat formatoDelTexto = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                try {
                    Fecha = formatoDelTexto.parse(FechaString);
                } catch (ParseException e) {
                }

                RegistroDocumento agregar = new RegistroDocumento(ID, Vendedor, Liquidacion, Tipo, Fecha, Empresa, Correlativo, Serie, Numero, Mensaje, Emitido, IDunicoDoc);
                Respuesta.add(agregar);
            }
            } finally {
                cursornumero.close();
            }
        } catch (Exception ex) {
            // Exceptions from the query or the loop are absorbed; the message is kept only in this
            // local.
            String mensaje = ex.getMessage();
        }
        return Respuesta;
    }


    /**
     * Same reading as the filtered overload, for every row of RegistroXDocumento with no WHERE
     * clause.
     */
    public static ArrayList<RegistroDocumento> ObtenerRegistrosDocumento() {
        ArrayList<RegistroDocumento> Respuesta = new ArrayList<RegistroDocumento>();

        try {
            String querySelect = " SELECT " +
                    " ID, " +
                    " Vendedor, " +
                    " Liquidacion, " +
                    " Tipo, " +
                    " Fecha, " +
                    " Empresa, " +
                    " Correlativo, " +
                    " Serie, " +
                    " Numero, " +
                    " Mensaje, " +
                    "Emitido, " +
                    " IDUnico " +
                    " FROM " +
                    " RegistroXDocumento ";
            // No arguments are bound because the query has no placeholders.
            Cursor cursornumero = getDB.getInstance().getAndroidApp().rawQuery(querySelect, null);
            try {
            while (cursornumero.moveToNext()) {
                String ID = cursornumero.getString(cursornumero.getColumnIndex("ID"));
                String Vendedor = cursornumero.getString(cursornumero.getColumnIndex("Vendedor"));
                int Liquidacion = cursornumero.getInt(cursornumero.getColumnIndex("Liquidacion"));
                String TipoString = cursornumero.getString(cursornumero.getColumnIndex("Tipo"));
                ManejadorRegistros.TipoRegistro Tipo = ManejadorRegistros.TipoRegistro.valueOf(TipoString);
                Date Fecha = new Date();
                String FechaString = cursornumero.getString(cursornumero.getColumnIndex("Fecha"));
                int Empresa = cursornumero.getInt(cursornumero.getColumnIndex("Empresa"));
                String Correlativo = cursornumero.getString(cursornumero.getColumnIndex("Correlativo"));
                String Serie = cursornumero.getString(cursornumero.getColumnIndex("Serie"));
                String Numero = cursornumero.getString(cursornumero.getColumnIndex("Numero"));
                String Mensaje = cursornumero.getString(cursornumero.getColumnIndex("Mensaje"));
                int Emitido = cursornumero.getInt(cursornumero.getColumnIndex("Emitido"));
                String IDunicoDoc = cursornumero.getString(cursornumero.getColumnIndex("IDUnico"));

                SimpleDateFormat formatoDelTexto = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                try {
                    Fecha = formatoDelTexto.parse(FechaString);
                } catch (ParseException e) {
                }

                RegistroDocumento agregar = new RegistroDocumento(ID, Vendedor, Liquidacion, Tipo, Fecha, Empresa, Correlativo, Serie, Numero, Mensaje, Emitido, IDunicoDoc);
                Respuesta.add(agregar);
            }
            } finally {
                cursornumero.close();
            }
        } catch (Exception e) {
            String mensaje = e.getMessage();
        }
        return Respuesta;
    }

    /**
     * Reads every cheque record; the column and date handling match the document readers.
     */
    public static ArrayList<RegistroCheque> ObtenerRegistrosCheque() {
        ArrayList<RegistroCheque> Respuesta = new ArrayList<RegistroCheque>();

        try {
            String querySelect = " SELECT " +
                    " ID, " +
                    " Vendedor, " +
                    " Liquidacion, " +
                    " Tipo, " +
                    " Fecha, " +
                    " Banco, " +
                    " Serie, " +
                    " Numero, " +
                    " Mensaje, " +
                    " IDUnico " +
                    " FROM " +
                    " RegistroXCheque ";
            Cursor cursornumero = getDB.getInstance().getAndroidApp().rawQuery(querySelect, null);
            try {
            while (cursornumero.moveToNext()) {
                String ID = cursornumero.getString(cursornumero.getColumnIndex("ID"));
                String Vendedor = cursornumero.getString(cursornumero.getColumnIndex("Vendedor"));
                int Liquidacion = cursornumero.getInt(cursornumero.getColumnIndex("Liquidacion"));
                String TipoString = cursornumero.getString(cursornumero.getColumnIndex("Tipo"));
                ManejadorRegistros.TipoRegistro Tipo = ManejadorRegistros.TipoRegistro.valueOf(TipoString);
                Date Fecha = new Date();
                String FechaString = cursornumero.getString(cursornumero.getColumnIndex("Fecha"));
                String Banco = cursornumero.getString(cursornumero.getColumnIndex("Banco"));
                String Serie = cursornumero.getString(cursornumero.getColumnIndex("Serie"));
                String Numero = cursornumero.getString(cursornumero.getColumnIndex("Numero"));
                String Mensaje = cursornumero.getString(cursornumero.getColumnIndex("Mensaje"));
                String IDunicoDoc = cursornumero.getString(cursornumero.getColumnIndex("IDUnico"));

                SimpleDateFormat formatoDelTexto = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                try {
                    Fecha = formatoDelTexto.parse(FechaString);
                } catch (ParseException e) {
                }

                RegistroCheque agregar = new RegistroCheque(ID, Vendedor, Liquidacion, Tipo, Fecha, Banco, Serie, Numero, Mensaje, IDunicoDoc);
                Respuesta.add(agregar);
            }
            } finally {
                cursornumero.close();
            }
        } catch (Exception e) {
            String mensaje = e.getMessage();
        }
        return Respuesta;
    }


    /**
     * Reads every activity record; a row with an unknown Tipo stops the read, and the rows
     * gathered up to that point are returned.
     */
    public static ArrayList<RegistroActividad> ObtenerRegistrosActividad() {
        ArrayList<RegistroActividad> Respuesta = new ArrayList<RegistroActividad>();

        try {
            String querySelect = " SELECT " +
                    "   ID, " +
                    "   Vendedor, " +
                    "   Liquidacion, " +
                    "   Tipo, " +
                    "   Fecha, " +
                    "   Mensaje " +
                    " FROM " +
                    "   RegistroXActividad ";
            Cursor cursornumero = getDB.getInstance().getAndroidApp().rawQuery(querySelect, null);
            try {
            while (cursornumero.moveToNext()) {
                String ID = cursornumero.getString(cursornumero.getColumnIndex("ID"));
                String Vendedor = cursornumero.getString(cursornumero.getColumnIndex("Vendedor"));
                int Liquidacion = cursornumero.getInt(cursornumero.getColumnIndex("Liquidacion"));
                String Mensaje = cursornumero.getString(cursornumero.getColumnIndex("Mensaje"));
                String TipoString = cursornumero.getString(cursornumero.getColumnIndex("Tipo"));
                ManejadorRegistros.TipoRegistro Tipo = ManejadorRegistros.TipoRegistro.valueOf(TipoString);
                Date Fecha = new Date();
                String FechaString = cursornumero.getString(cursornumero.getColumnIndex("Fecha"));

                SimpleDateFormat formatoDelTexto = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                try {
                    Fecha = formatoDelTexto.parse(FechaString);
                } catch (ParseException e) {
                }

                RegistroActividad agregar = new RegistroActividad(ID, Vendedor, Liquidacion, Tipo, Fecha, Mensaje);
                Respuesta.add(agregar);
            }
            } finally {
                cursornumero.close();
            }
        } catch (Exception e) {
            String mensaje = e.getMessage();
        }
        return Respuesta;
    }

    /**
     * Reads every interaction row; unlike the other records these have no Tipo, and Orden gives
     * their place before the error they belong to.
     */
    public static ArrayList<RegistroInteraccion> ObtenerRegistrosInteraccion() {
        ArrayList<RegistroInteraccion> Respuesta = new ArrayList<RegistroInteraccion>();

        try {
            String querySelect = " SELECT " +
                    "   ID, " +
                    "   Orden, " +
                    "   Fecha, " +
                    "   Ventana, " +
                    "   Elemento, " +
                    "   Mensaje " +
                    " FROM " +
                    "   RegistroXInteraccion ";
            Cursor cursornumero = getDB.getInstance().getAndroidApp().rawQuery(querySelect, null);
            try {
            while (cursornumero.moveToNext()) {
                String ID = cursornumero.getString(cursornumero.getColumnIndex("ID"));
                // Orden 1 is the interaction nearest the error, as numbered by
                // RegistrarColaInteracciones.
                int Orden = cursornumero.getInt(cursornumero.getColumnIndex("Orden"));
                String Ventana = cursornumero.getString(cursornumero.getColumnIndex("Ventana"));
                String Elemento = cursornumero.getString(cursornumero.getColumnIndex("Elemento"));
                String Mensaje = cursornumero.getString(cursornumero.getColumnIndex("Mensaje"));
                Date Fecha = new Date();
                String FechaString = cursornumero.getString(cursornumero.getColumnIndex("Fecha"));

                SimpleDateFormat formatoDelTexto = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                try {
                    Fecha = formatoDelTexto.parse(FechaString);
                } catch (ParseException e) {
                }

                RegistroInteraccion agregar = new RegistroInteraccion(ID, Orden, Fecha, Ventana, Elemento, Mensaje);
                Respuesta.add(agregar);
            }
            } finally {
                cursornumero.close();
            }
        } catch (Exception e) {
            String mensaje = e.getMessage();
        }
        return Respuesta;
    }



    /***** OPERACIONES GENERALES *****/
    public static void VaciarRegistros() {
        // Clears the activity, document and interaction tables with one command each;
        // RegistroXCheque is not among them.
        String queryDelete = " DELETE FROM RegistroXActividad ";
        getDB.getInstance().doCommand(queryDelete);

        queryDelete = " DELETE FROM RegistroXDocumento ";
        getDB.getInstance().doCommand(queryDelete);

        queryDelete = " DELETE FROM RegistroXInteraccion ";
        getDB.getInstance().doCommand(queryDelete);
    }


    /***
     * Datos moviles
     ***/
    public static String GetUniqueMobileID() {
        // Stays empty if reading or writing the preference fails, so callers can get "" instead of
        // an ID.
        String respuesta = "";
        try {
            //Obtenemos el SharedPreference.
            //No es un ID para esa maquina, sino para esa APP (es decir, si se desinstala y vuelve a instalar este ID va a cambiar).
            SharedPreferences shared = MainScreen.ventanaActual.getSharedPreferences("DatosMovil", Context.MODE_PRIVATE);
            // Uses the static MainScreen.ventanaActual as the Context; when that throws, the catch
            // returns the empty string.
            respuesta = shared.getString("IDUnico", "");

            //Si lo obtuvimos vació, creamos un ID nuevo.
            if ("".equalsIgnoreCase(respuesta)) {
                // A random UUID is made only when none is stored, then saved under "IDUnico" so
                // later calls return the same value; apply writes to disk in the background.
                respuesta = UUID.randomUUID().toString();
                SharedPreferences.Editor edito = shared.edit();
                edito.putString("IDUnico", respuesta);
                edito.apply();
            }
        } catch (Exception ex) {
            String mensaje = ex.getMessage();
        }
        return respuesta;
    }


    /**
     * Order matters: SetearVersion runs first, because on a version change it deletes "Datos", and
     * then ObtenerDatosMovil below returns null and the new data is saved. Any Throwable,
     * including one from SetearVersion, is swallowed.
     */
    public static void GenerarDatosMovil(String vendedor, Context contexto) {
        try {
            //Si la version es diferente, se reinician los datos guardados.
            SetearVersion(contexto);

            //Identificación del dispositivo.
            String idUnicoMovil = ManejadorRegistros.GetUniqueMobileID();
            String marcaMovil = android.os.Build.BRAND;
            String modeloMovil = android.os.Build.MODEL;
            String fabricante = android.os.Build.MANUFACTURER;

            //AndroidOS
            String numeroVersion = android.os.Build.VERSION.RELEASE;

            // The SDK number always has text, so the check on it further down always passes.
            String numeroSDK = String.valueOf(android.os.Build.VERSION.SDK_INT);
            Locale currentLocale  = Locale.getDefault();
            String idioma = "";
            // toLanguageTag is used from Lollipop on; older releases build the tag by hand, for
            // example "es" and "AR" give "es-AR", while an empty country gives "es-".
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                idioma = currentLocale.toLanguageTag();
            } else {
                idioma = currentLocale.getLanguage() + "-" + currentLocale.getCountry();
            }

            //Obtenemos los separadores en base a la configuración del teléfono.
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(currentLocale);
            // Taken from the default locale, so for example an English (US) locale gives "." and
            // ",".
            char separadorDecimal = symbols.getDecimalSeparator();
            char separadorMiles = symbols.getGroupingSeparator();

            //Información técnica extra.
            String memoria = "";
            String resolucion = "";
            String almacenamientoTotal = "";
            String almacenamientoDisponible = "";

            //Memoria.
            //MemTotal:        4029836 kB
            try {
                // Only the first line of /proc/meminfo is read, taken to be the MemTotal line
                // shown above.
                FileReader reader = new FileReader("/proc/meminfo");
                BufferedReader bufferLector = new BufferedReader(reader);
                String line = bufferLector.readLine();
                bufferLector.close();
                // Splitting "MemTotal:        4029836 kB" on whitespace gives the number at index
                // 1.
                long memoriaTotalKb  = Long.parseLong(line.split("\\s+")[1]);
                // Dividing by 1048576 (1024 × 1024) turns kB into GB; 4029836 kB gives about
                // 3.8432.
                double memoriaTotalGb = memoriaTotalKb / 1048576.0d; //1048576 es equivalente a 1gb.
                // Rounds to two decimals: 3.8432 × 100 = 384.32, rounded to 384, divided by 100
                // gives 3.84, saved as "3.84".
                memoriaTotalGb = Math.round(memoriaTotalGb * 100);
                memoriaTotalGb /= 100;
                memoria = String.valueOf(memoriaTotalGb);
            } catch (Throwable ex) {
                memoria = "";
            }

            //Resolucion.
            try {
                // Any failure here leaves resolucion empty so the "Resolucion" entry is skipped.
                DisplayMetrics displayMetrics = new DisplayMetrics();
                WindowManager windowManager = (WindowManager) contexto.getSystemService(Context.WINDOW_SERVICE);
                // With no WindowManager the metrics stay at zero, which gives "0x0"; that is not
                // empty, so it is still recorded.
                if (windowManager != null) {
                    windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                }

                // Size in pixels as given by the default display, for example "1080x1920".
                int width = displayMetrics.widthPixels;
                int height = displayMetrics.heightPixels;
                resolucion =  String.valueOf(width) + "x" + String.valueOf(height);
            } catch (Throwable ex) {
                resolucion = "";
            }

            //Almacenamiento.
            try {
                // Measures the internal data partition, not external storage.
                String path = Environment.getDataDirectory().getPath();
                StatFs statFs = new StatFs(path);
                // getTotalBytes and getAvailableBytes exist from API 18 on; on older systems the
                // error is caught and both storage fields stay empty.
                long bytesTotal = statFs.getTotalBytes();
                long bytesDisponibles = statFs.getAvailableBytes();

                // 1073741824 is 2^30 bytes per GB; 53687091200 bytes gives 50.0 after the
                // two-decimal rounding.
                double totalGBd = bytesTotal / 1073741824.0d;
                totalGBd *= 100;
                totalGBd = Math.round(totalGBd) / 100.0d;
                almacenamientoTotal = String.valueOf(totalGBd);

                // Same two-decimal rounding as the total, done in separate steps with the same
                // result.
                double disponiblesGBd = bytesDisponibles / 1073741824.0d;
                disponiblesGBd *= 100;
                disponiblesGBd = Math.round(disponiblesGBd);
                disponiblesGBd /= 100;
                almacenamientoDisponible = String.valueOf(disponiblesGBd);
            } catch (Throwable ex) {
            }

            //En base a lo anterior generamos la clase de los datos nuevos.
            Date ahora  = new Date();
            // The required fields go in the constructor; every optional fact below is added only
            // when it is not empty.
            DatosMovil datosGenerados = new DatosMovil(idUnicoMovil, ahora, vendedor, numeroVersion, "Caja");
            // Absent facts are left out of the list entirely rather than stored as empty values.
            if (!"".equalsIgnoreCase(marcaMovil))
                datosGenerados.getInformacionExtra().add(new InformacionExtra("Marca", marcaMovil));
            if (!"".equalsIgnoreCase(modeloMovil))
                datosGenerados.getInformacionExtra().add(new InformacionExtra("Modelo", modeloMovil));
            if (!"".equalsIgnoreCase(fabricante))
                datosGenerados.getInformacionExtra().add(new InformacionExtra("Fabricante", fabricante));
            if (!"".equalsIgnoreCase(numeroSDK))
                datosGenerados.getInformacionExtra().add(new InformacionExtra("SDK", numeroSDK));
            if (!"".equalsIgnoreCase(idioma))
                datosGenerados.getInformacionExtra().add(new InformacionExtra("Idioma", idioma));
            // A separator that Character.isWhitespace reports as whitespace is not recorded.
            if (!Character.isWhitespace(separadorDecimal))
                datosGenerados.getInformacionExtra().add(new InformacionExtra("SimboloDecimal", String.valueOf(separadorDecimal)));
            if (!Character.isWhitespace(separadorMiles))
                datosGenerados.getInformacionExtra().add(new InformacionExtra("SimboloMiles", String.valueOf(separadorMiles)));
            if (!"".equalsIgnoreCase(memoria))
                datosGenerados.getInformacionExtra().add(new InformacionExtra("Memoria", memoria));
            if (!"".equalsIgnoreCase(resolucion))
                datosGenerados.getInformacionExtra().add(new InformacionExtra("Resolucion", resolucion));
            if (!"".equalsIgnoreCase(almacenamientoTotal))
                datosGenerados.getInformacionExtra().add(new InformacionExtra("AlmacenamientoTotal", almacenamientoTotal));
            if (!"".equalsIgnoreCase(almacenamientoDisponible))
                datosGenerados.getInformacionExtra().add(new InformacionExtra("AlmacenamientoDisponible", almacenamientoDisponible));

            //Obtenemos lo guardado en el dispositivo.
            DatosMovil datosGuardados = ObtenerDatosMovil(contexto);

            //Comparamos si son iguales como para saber si debemos sobreescribir lo guardado localmente.
            if (datosGuardados == null || !datosGenerados.equals(datosGuardados)) {
                // Saving also sets "DeboEnviar" to true, so only new or changed data is flagged
                // for sending; whether two objects are equal is decided by DatosMovil.equals.
                GuardarDatosMovil(datosGenerados, contexto);
            }
        } catch (Throwable ex) {
        }
    }

    /**
     * Returns false when the flag was never written or the preferences cannot be read.
     */
    public static boolean DeboEnviarDatosMovil(Context contexto) {
        boolean respuesta = false;
        try {
            SharedPreferences shared = contexto.getSharedPreferences("DatosMovil", Context.MODE_PRIVATE);
            respuesta = shared.getBoolean("DeboEnviar", false);
        } catch (Exception ex) {
        }
        return respuesta;
    }

    /**
     * Lets a caller clear or raise the send flag, for example after the data has been sent.
     */
    public static void SetDeboEnviarDatosMovil(Context contexto, boolean deboEnviar) {
        try {
            SharedPreferences shared = contexto.getSharedPreferences("DatosMovil", Context.MODE_PRIVATE);
            // commit writes synchronously, so a following DeboEnviarDatosMovil call sees the new
            // value.
            shared.edit().putBoolean("DeboEnviar", deboEnviar).commit();
        } catch (Exception ex) {
        }
    }

    /**
     * Not wrapped in try, so exceptions reach the caller; GenerarDatosMovil catches them.
     */
    public static void SetearVersion(Context contexto) {
        SharedPreferences shared = contexto.getSharedPreferences("DatosMovil", Context.MODE_PRIVATE);
        String version = MainScreen.versionName;
        String versionGuardada = shared.getString("VersionLogico", "");
        // Compared case-insensitively with MainScreen.versionName; a first run has "" stored,
        // which counts as a change.
        if (!versionGuardada.equalsIgnoreCase(version)) {
            // Clears the stored version, the send flag and the saved device data, so the data is
            // rebuilt for the new version.
            shared.edit().remove("VersionLogico").commit();
            shared.edit().remove("DeboEnviar").commit();
            shared.edit().remove("Datos").commit();

            // Records the current version and marks data as pending so it is sent once for this
            // version.
            shared.edit().putString("VersionLogico", version).commit();
            shared.edit().putBoolean("DeboEnviar", true).commit();
        }
    }

    /**
     * Returns null when nothing is stored, the text is empty, or Gson cannot parse it.
     */
    public static DatosMovil ObtenerDatosMovil(Context contexto) {
        DatosMovil respuesta = null;
        try {
            SharedPreferences shared = contexto.getSharedPreferences("DatosMovil", Context.MODE_PRIVATE);
            String claseString = shared.getString("Datos", "");
            // An empty string means no data is saved, for example right after SetearVersion has
            // reset a new version.
            if (!"".equalsIgnoreCase(claseString)) {
                Gson gson = new Gson();
                // Gson fills the object from the JSON written by GuardarDatosMovil.
                respuesta = gson.fromJson(claseString, DatosMovil.class);
            }
        } catch (Exception ex) {
        }
        return respuesta;
    }

    /**
     * Replaces the stored JSON and raises the send flag; failures are absorbed, leaving the
     * earlier values in place.
     */
    public static void GuardarDatosMovil(DatosMovil datosGuardar, Context contexto) {
        try {
            Gson gson = new Gson();
            String textoGuardar = gson.toJson(datosGuardar);
            SharedPreferences shared = contexto.getSharedPreferences("DatosMovil", Context.MODE_PRIVATE);
            // Each remove and put is its own commit, so if a later step fails the keys may already
            // be cleared.
            shared.edit().remove("Datos").commit();

            shared.edit().remove("DeboEnviar").commit();

            // Ends with "Datos" set to the new JSON and "DeboEnviar" set to true.
            shared.edit().putString("Datos", textoGuardar).commit();
            shared.edit().putBoolean("DeboEnviar", true).commit();
        } catch (Exception ex) {
        }
    }


}
