package com.renrafen.app.altocontrolmovil.WebServiceAZ;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.Registros.ManejadorRegistros;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.HashSet;
import java.util.List;

/**
 * Before a load replaces the database, sends what is still pending and checks what the server
 * holds. The outcome is kept in ResultadoPaquetesSincroSubida until the load screen reads it (and
 * sets it back to null).
 */
public class BackgroundSincroDocumentos {
    private static BackgroundSincroDocumentos instancia = null;
    public ResultadoSincroSubida ResultadoPaquetesSincroSubida = null;

    public static class ResultadoSincroSubida {
        /** Documents still not sent (the server could not be reached for them). */
        public boolean TengoDocumentosSinSincronizarAzure;
        /** CFE signatures not sent: the device keeps no signature apart from its documents. */
        public boolean TengoFirmasSinSincronizarAzure;
        /** Documents marked as sent that the server does not have. */
        public boolean TengoDocumentosNoExisten;
        /** Customers created on the device that did not reach the server. */
        public boolean TengoClientesSinSincronizarAzure;
        /** Documents the server refused. */
        public boolean TengoDocumentosConErrorAzure;
    }

    private BackgroundSincroDocumentos() {
    }

    public static synchronized BackgroundSincroDocumentos getInstance() {
        if (instancia == null) instancia = new BackgroundSincroDocumentos();
        return instancia;
    }

    /**
     * Sends every pending document, payment, cash closing and customer, then checks them.
     */
    public ResultadoSincroSubida SincronizarYControlar() {
        return ControlarResultado(MetodosRemotos.getInstancia().EnviarTodoPendiente(true));
    }

    /**
     * Fills ResultadoPaquetesSincroSubida from an upload run and from the database as it is now.
     */
    public ResultadoSincroSubida ControlarResultado(MetodosRemotos.ResultadoEnvio envio) {
        ResultadoSincroSubida resultado = new ResultadoSincroSubida();
        SQLiteDatabase base = getDB.getInstance().getAndroidApp();
        resultado.TengoDocumentosSinSincronizarAzure = Contar(base, "SELECT COUNT(*) FROM facturas fa WHERE NOT EXISTS(SELECT * FROM documentossincronizados ds WHERE ds.empresa = fa.empresa AND ds.correlativo = fa.correlativo AND ds.serie = fa.serie AND ds.numero = fa.numero AND ds.emitido = fa.emitido)") > 0
                || Contar(base, "SELECT COUNT(*) FROM pagos fa WHERE NOT EXISTS(SELECT * FROM documentossincronizados ds WHERE ds.empresa = fa.empresa AND ds.correlativo = fa.correlativo AND ds.serie = fa.serie AND ds.numero = fa.numero)") > 0
                || Contar(base, "SELECT COUNT(*) FROM movcaja fa WHERE NOT EXISTS(SELECT * FROM documentossincronizados ds WHERE ds.empresa = fa.empresa AND ds.correlativo = fa.correlativo AND ds.serie = fa.serie AND ds.numero = fa.numero)") > 0;
        // Refused documents stay unsent too; they are told apart by the server's refusal.
        if (envio.rechazados > 0 && !envio.sinConexion) {
            resultado.TengoDocumentosConErrorAzure = true;
            resultado.TengoDocumentosSinSincronizarAzure = envio.pendientes > 0;
        }
        resultado.TengoClientesSinSincronizarAzure = Contar(base, "SELECT COUNT(*) FROM clientes WHERE nuevo = 1") > 0;
        try {
            MetodosRemotos remotos = MetodosRemotos.getInstancia();
            List<String[]> marcados = remotos.DocumentosMarcadosSincronizados();
            HashSet<String> noExisten = remotos.DocumentosQueNoExisten(marcados);
            resultado.TengoDocumentosNoExisten = !noExisten.isEmpty();
        } catch (Exception ex) {
            ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion, "Control de documentos enviados [" + ex.getMessage() + "]");
            resultado.TengoDocumentosNoExisten = true;
        }
        ResultadoPaquetesSincroSubida = resultado;
        return resultado;
    }

    private static long Contar(SQLiteDatabase base, String sql) {
        Cursor c = base.rawQuery(sql, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }
}
