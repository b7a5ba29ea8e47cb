package com.renrafen.app.altocontrolmovil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import com.renrafen.app.altocontrolmovil.GestionRecepcionCargaAzure.RecepcionCargaAzure;
import com.renrafen.app.altocontrolmovil.Liquidacion.LiquidacionClass;
import com.renrafen.app.altocontrolmovil.Registros.ManejadorRegistros;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.MetodosRemotos;
import java.math.BigInteger;
import java.util.HashMap;

public class MiDescargaAsincrona extends AsyncTask<Void, String, Boolean> {

    public SQLiteDatabase BasedeDatos;
    public LocalDataBaseHelper myDbHelper;
    CargayDescarga cargador;

    /**
     * Returns {"True", ""} on success and {"False", ""} on any failure, leaving the message in
     * MainScreen.ErrorCarga. Every early return happens before RemplazoBaseOriginalPorCopia, so a
     * failed load leaves the original database in place.
     */
    private String[] RecepcionCargaMovilWebServiceAzureSGA(final Context frm){

        try{

            MainScreen.LogActividad("Proceso recepción carga","Iniciando función MiDescargaAsincrona => RecepcionCargaMovilWebServiceAzureSGA");
            // The finally block clears this flag on every path, including early returns and
            // exceptions.
            RecepcionCargaAzure.getInstancia().setProcesandoBaseEnRecepcionCarga(true);
            MainScreen.ErrorCarga = "";
            this.publishProgress("Cargando base de datos");
            // A non-empty reply is an error message; stop before opening the received copy.
            String RespuestaBaseDatos = getDB.getInstance().initDBCopia();
            if (!RespuestaBaseDatos.isEmpty()) {
                MainScreen.ErrorCarga = RespuestaBaseDatos;
                return new String[]{"False", ""};
            }
            // Must run before the checks below, since it points BasedeDatos and cargador at the
            // received copy.
            CargarBaseDatosDescargadaEnRecepcionCarga(frm);
            this.publishProgress("Verificando base de datos");
            //Verificamos que el archivo recibido tenga el formato correcto, deberia ser una base SQLite
            VerificarEstadoDBEnRecepcionCargaAzure(MainScreen.UsuarioVendedor.getCodigoVendedorLogueado(), MetodosRemotos.TipoCarga.CargaControlador);
            this.publishProgress("Procesando certificados");
            MetodosRemotos.getInstancia().ProcesarCertificadosCargaAzure();
            //cargar los datos del vendedor
            this.publishProgress("Cargando vendedor");
            VendedorClass VendedorControladorCargado = new VendedorClass();
            VendedorControladorCargado.BasedeDatos = BasedeDatos;
            VendedorControladorCargado.Load();
            // Load above reads the received copy, while this serie comes from the base currently
            // in use.
            String serieYaCargada = getDB.getInstance().getAndroidApp().compileStatement("SELECT serie FROM vendedor").simpleQueryForString();
            //Si los correlativos son del mismo controlador repetimos los correlativos
            boolean cargoCorrelativos = (VendedorControladorCargado.serie.equalsIgnoreCase(serieYaCargada));
            // Only when both bases belong to the same serie are the in-use stock correlatives
            // carried into the copy.
            if(cargoCorrelativos) {
                InsertarCorrelativosMovimientoStock();
            }
            this.publishProgress("Actualizando CAES empresas");
            ActualizarConstanciasVendedorCargado(VendedorControladorCargado.codigo);


            // Reopens the copy if its handle was closed before querying liquidations.
            ControlDBRecepcionCargaOpen(frm);
            boolean TengoPermisoConservarLiquidacionesAlRecibirCarga = Permisos.Companion.getMantenerDocumentosRecepcionCargaSGA();
            if(!TengoPermisoConservarLiquidacionesAlRecibirCarga)  {
               // Unfinished liquidations block the load only when documents are not kept; the
               // permission is read again below for the backup step.
               boolean TengoLiquidacionesSinCerrar = LiquidacionClass.ExisteLiquidacionSinFinalizar(BasedeDatos);
                if(TengoLiquidacionesSinCerrar){
                    MainScreen.ErrorCarga = "No es posible recibir la carga hay liquidaciones sin cerrar";
                    return new String[]{"False", ""};
                }
            }
            cargador.SuapultimoDobleStock();

            // Same permission as above, so this block runs exactly when the liquidation check was
            // skipped.
            boolean ExisteWebServiceMantenerDocumentosSGA  = Permisos.Companion.getMantenerDocumentosRecepcionCargaSGA();
            if (ExisteWebServiceMantenerDocumentosSGA ) {
                this.publishProgress("Respaldando documentos");
                boolean ExisteBorrarDocumentosFinalizados = Permisos.Companion.getPermiteBorrarLiquidacionFinalizadaSGA();
                if (ExisteBorrarDocumentosFinalizados)  {
                    //Borrado de documentos de liquidaciones finalizadas
                    LiquidacionClass.BorrarLiquidacionesFinalizadas(null, getDB.getInstance().getAndroidApp());
                }
                //Respaldo de los documentos SGA
                String RespuestaMantenerDocumentosSGA = cargador.SOAPDocumentosSGA();
                // An empty reply means the backup succeeded.
                if(!"".equals(RespuestaMantenerDocumentosSGA)) {
                    ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion, "Segundo plano de carga, mantener documentos SGA [" + RespuestaMantenerDocumentosSGA + "]");
                    MainScreen.ErrorCarga = RespuestaMantenerDocumentosSGA;
                    return new String[]{"False", ""};
                }
            }

            //Ahora si se reemplaza la base original por la que descargamos
            //ya que no hubo errores y tiene el formato correcto
            String RespuestaSUAP = getDB.getInstance().RemplazoBaseOriginalPorCopia();
            if (!RespuestaSUAP.isEmpty()) {
                MainScreen.ErrorCarga = RespuestaSUAP;
                return new String[]{"False", ""};
            }
            this.publishProgress("Finalizando recepción de carga");
        }
        catch(Exception ex) {
            MainScreen.ErrorCarga = "Inconveniente:"+  ex.getMessage();
            return new String[]{"False", ""};
        }
        finally {
            try {
                MainScreen.LogActividad("Proceso recepción carga","Finalizando función MiDescargaAsincrona => RecepcionCargaMovilWebServiceAzureSGA");
                RecepcionCargaAzure.getInstancia().setProcesandoBaseEnRecepcionCarga(false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return new String[]{"True", ""};
    }

    /**
     * Only proves the file opens as SQLite and has a vendedor table. On SQLException the error is
     * logged and reported remotely as "ConError", and failures there are swallowed so the
     * exception below is always thrown. Other exception types propagate unchanged.
     */
    private void VerificarEstadoDBEnRecepcionCargaAzure(String CodigoVendedor, MetodosRemotos.TipoCarga TipoCargaGenerada) throws Exception {

        Cursor CursorComprobarBase = null;
        try {
            CursorComprobarBase = BasedeDatos.rawQuery("SELECT codigo FROM vendedor LIMIT 1 ;", null);
        } catch (SQLException ex) {
            try {
                ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion, "Segundo plano de carga, comprobando base [" + ex.getMessage() + "]");
            } catch (Exception exx) {
            }
            try {
                MetodosRemotos.getInstancia().ActualizarEstadoCarga(CodigoVendedor, "ConError", TipoCargaGenerada, "Se intento recibir la carga en el movil y se detecto que la misma no tiene el formato correcto, tiene que ser una base de datos SQLite");
            } catch (Exception exx) {
                exx.printStackTrace();
            }
            throw new Exception("La carga tiene formato incorrecto debe enviar una solicitud nueva");
        } finally {
            if(CursorComprobarBase != null) {
                try {
                    if (!CursorComprobarBase.isClosed()) {
                        CursorComprobarBase.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * If the handle from the singleton is closed, a helper over "DbRenraFenCopia" opens a
     * writable one.
     */
    private void CargarBaseDatosDescargadaEnRecepcionCarga(Context frm) {
        BasedeDatos = getDB.getInstance().getAndroidAppRecepcionCarga();
        // El cargador trabaja sobre la base recibida
        cargador.BasedeDatos = BasedeDatos;
        if (!BasedeDatos.isOpen()) {
            myDbHelper = new LocalDataBaseHelper(frm, "DbRenraFenCopia");
            this.BasedeDatos = myDbHelper.getWritableDatabase();
            myDbHelper.openDataBase();
        }
    }

    /**
     * Reuses the helper when one exists, creating it only if none has been made yet.
     */
    private void ControlDBRecepcionCargaOpen(Context frm) {

        if (!BasedeDatos.isOpen()) {
            if (myDbHelper == null) {
                myDbHelper = new LocalDataBaseHelper(frm, "DbRenraFenCopia");
            }
            BasedeDatos = myDbHelper.getWritableDatabase();
            myDbHelper.openDataBase();
        }

    }

    /**
     * For each (empresa, correlativo) in the in-use movstock, excluding series listed in
     * seriesaux, inserts the highest numero into the copy's correlativos with emitido 1 and psw
     * -1. Example: numbers 10 and 12 for empresa 1, correlativo "A" give one row with numero 12.
     */
    private void InsertarCorrelativosMovimientoStock() {
        String SqlMantieneCorr = "SELECT empresa,correlativo,1 emi,max(numero)num,-1 as psw " +
                "FROM movstock  " +
                "WHERE NOT EXISTS(SELECT serie FROM seriesaux WHERE seriesaux.serie = movstock.serie)" +
                "GROUP BY empresa,correlativo";
        Cursor CursorCorrelativoMovStock = getDB.getInstance().getAndroidApp().rawQuery(SqlMantieneCorr, null);

        while (CursorCorrelativoMovStock.moveToNext()) {
            ContentValues values = new ContentValues();
            values.put("empresa", CursorCorrelativoMovStock.getInt(CursorCorrelativoMovStock.getColumnIndex("empresa")));
            values.put("corr", CursorCorrelativoMovStock.getString(CursorCorrelativoMovStock.getColumnIndex("correlativo")));
            values.put("emitido", CursorCorrelativoMovStock.getInt(CursorCorrelativoMovStock.getColumnIndex("emi")));
            values.put("numero", CursorCorrelativoMovStock.getLong(CursorCorrelativoMovStock.getColumnIndex("num")));
            values.put("psw", CursorCorrelativoMovStock.getInt(CursorCorrelativoMovStock.getColumnIndex("psw")));
            BasedeDatos.insert("correlativos", null, values);
        }
        // Cerrar el cursor
        CursorCorrelativoMovStock.close();
    }

    /**
     * Carries CAE progress from the in-use base into the copy so numbers are not reused. Rows are
     * read only when the in-use vendedor codigo equals CodigoVendedor; IFNULL makes an empty
     * vendedor table compare as ''.
     */
    private void ActualizarConstanciasVendedorCargado(String CodigoVendedor) {
        HashMap<String, String> map = new HashMap<String, String>();
        String SqlCaes = "SELECT empresa,tipo,numero,serie,desde,hasta,ultimoNumero FROM CFEConstanciaEmpresa WHERE ? = (SELECT IFNULL((SELECT Codigo FROM Vendedor),'') )";
        Cursor ccaes = getDB.getInstance().getAndroidApp().rawQuery(SqlCaes, new String[]{String.valueOf(CodigoVendedor)});
        while (ccaes.moveToNext()) {
            // Key is the six trimmed fields joined by "-", e.g. "1-101-5-A-1-100"; the copy builds
            // the same key in the same order.
            String KEYPRO = ccaes.getString(0).trim() + "-" + ccaes.getString(1).trim() + "-" + ccaes.getString(2).trim() + "-" + ccaes.getString(3).trim() + "-" + ccaes.getString(4).trim() + "-" + ccaes.getString(5).trim();
            map.put(KEYPRO, ccaes.getString(6).trim());
        }
        ccaes.close();

        //Ahora si alguna igual o superior el numero actualizar el que esta en la base nueva
        if (!map.isEmpty()) {
            Cursor CAESCarga = BasedeDatos.rawQuery("SELECT empresa,tipo,numero,serie,desde,hasta,ultimoNumero FROM CFEConstanciaEmpresa", null);
            String Empresa;
            String tipo;
            String Numero;
            String serie;
            String desde;
            String hasta;
            String KEYPROPC;
            String numeroEncontrado;
            long UltimoNum;
            BigInteger numeroCaeInserta;
            while (CAESCarga.moveToNext()) {
                Empresa = CAESCarga.getString(CAESCarga.getColumnIndex("empresa")).trim();
                tipo = CAESCarga.getString(CAESCarga.getColumnIndex("tipo")).trim();
                Numero = CAESCarga.getString(CAESCarga.getColumnIndex("numero")).trim();
                serie = CAESCarga.getString(CAESCarga.getColumnIndex("serie")).trim();
                desde = CAESCarga.getString(CAESCarga.getColumnIndex("desde")).trim();
                hasta = CAESCarga.getString(CAESCarga.getColumnIndex("hasta")).trim();
                KEYPROPC = Empresa + "-" + tipo + "-" + Numero + "-" + serie + "-" + desde + "-" + hasta;
                UltimoNum = CAESCarga.getLong(CAESCarga.getColumnIndex("ultimoNumero"));
                numeroCaeInserta = BigInteger.valueOf(UltimoNum);
                if (map.containsKey(KEYPROPC)) {
                    numeroEncontrado = map.get(KEYPROPC);
                    // Updates when the in-use number is equal or higher: in-use 57 over copy 40
                    // sets 57, while in-use 30 keeps 40. A non-numeric value makes Long.valueOf
                    // throw.
                    if (BigInteger.valueOf(Long.valueOf(numeroEncontrado)).compareTo(numeroCaeInserta) >= 0) {
                        numeroCaeInserta = BigInteger.valueOf(Long.valueOf(numeroEncontrado));
                        BasedeDatos.execSQL("UPDATE CFEConstanciaEmpresa SET ultimoNumero = " + numeroCaeInserta + " WHERE empresa = ? AND tipo = ? AND  serie = ? AND numero = ? AND desde = ? AND hasta = ?",
                                new Object[]{Empresa, tipo, serie, Numero, desde, hasta});
                    }
                }
            }
            if (CAESCarga != null) {
                CAESCarga.close();
                CAESCarga = null;
            }
        }

    }

    /**
     * Sets MainScreen.ErrorCarga and returns the same text, which is empty only when the checks
     * passed and the replacement succeeded.
     */
    private String ControlesyRemplazoBaseDatos() {
        Cursor CursorControlDB = null;
        Boolean PaseControlTablasConRegistros = true;
        String RespuestaSuapDB = "";
        // Se controla que las tablas de control de la base recibida tengan registros
        try {
            String QUERY = " SELECT  COUNT(1) AS 'CantidadRegistros' FROM vendedor ";
            // Both comparisons are between fixed literals, so only the vendedor count is queried.
            if ("Caja".equalsIgnoreCase("Movil") || "Caja".equalsIgnoreCase("movilSGA")) {
                QUERY = QUERY + " UNION ALL  SELECT  COUNT(1) AS 'CantidadRegistros' FROM rutas";
            }
            CursorControlDB = BasedeDatos.rawQuery(QUERY, null);
            // No result rows counts as a failed check; otherwise each count must be above zero,
            // and the loop stops at the first empty table.
            PaseControlTablasConRegistros = CursorControlDB.getCount() > 0;
            while (CursorControlDB.moveToNext()) {
                int CantidadRegistrosTabla = CursorControlDB.getInt(CursorControlDB.getColumnIndex("CantidadRegistros"));
                PaseControlTablasConRegistros = CantidadRegistrosTabla > 0;
                if (!PaseControlTablasConRegistros) {
                    break;
                }
            }
        } catch (Exception ex) {
            RespuestaSuapDB = "Ocurrió un problema en los controles y verificación de la base de datos en la recepción de la carga : "
                    + ex.getMessage();
        } finally {
            if (CursorControlDB != null) {
                try {
                    CursorControlDB.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        try {
            // Replaces the base only if the counts passed and the query did not throw.
            if (PaseControlTablasConRegistros && RespuestaSuapDB.isEmpty()) {
                String RespuestaSUAP = getDB.getInstance().RemplazoBaseOriginalPorCopia();
                if (!RespuestaSUAP.isEmpty()) {
                    RespuestaSuapDB = RespuestaSUAP;
                }
            } else if (!PaseControlTablasConRegistros) {
                RespuestaSuapDB = "El proceso de recepción de carga llego al final, pero no estaban todas las tablas de control con registros";
            }
        } catch (Exception ex) {
            RespuestaSuapDB = "Ocurrió el siguiente problema actualizando la base de datos original con la de recepción de carga: "
                    + ex.getMessage();
        } finally {
            MainScreen.ErrorCarga = RespuestaSuapDB;
        }
        return RespuestaSuapDB;
    }
}
