package com.renrafen.app.altocontrolmovil;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import com.renrafen.app.altocontrolmovil.GestionRecepcionCargaAzure.RecepcionCargaAzure;
import com.renrafen.app.altocontrolmovil.Imagenes.ImagenArticulo.ImagenArticulo;
import com.renrafen.app.altocontrolmovil.Registros.ManejadorRegistros;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.MetodosRemotos;

import java.io.File;

public class MiDescargaAsincrona extends AsyncTask<Void, String, Boolean> {
    /**
     * This is compared with the liquidacion number of the new base when mantenerDocumentos is
     * true.
     */
    public int liquidacionAnterior;
    public SQLiteDatabase BasedeDatos;

    /**
     * When true, documents are swapped into the new base only if the liquidacion number did not
     * change.
     */
    public boolean mantenerDocumentos=false;
    CargayDescarga cargador;
    /**
     * Copies the downloaded base, moves the data that must survive from the current base
     * (getAndroidApp) into the new one (BasedeDatos), then validates and replaces it. It returns
     * {"True", ""} on success and {"False", ""} on every failure. The second element is always
     * empty.
     */
    private String[] RecepcionCargaMovilWebServiceAzure (Context frm) {
        String mensajeLog = "Finalizando función MiDescargaAsincrona => RecepcionCargaMovilWebServiceAzure";
        try{
            MainScreen.LogActividad("Proceso recepción carga", "Iniciando función MiDescargaAsincrona => RecepcionCargaMovilWebServiceAzure");
            // This flag is always reset to false in the finally block, whatever path returns.
            RecepcionCargaAzure.getInstancia().setProcesandoBaseEnRecepcionCarga(true);
            // ErrorCarga is cleared so only this run's error remains. The validation failure below
            // logs but does not set it.
            MainScreen.ErrorCarga = "";

            int CodigoMayor;
            String Respuesta;
            //se inicia entonces el descargue desde BD a Telefono.

            publishProgress("Cargando base de datos");
            // An empty response means the copy succeeded. Anything else is the error text, logged
            // and stored in ErrorCarga below.
            Respuesta = getDB.getInstance().initDBCopia();

            if(Respuesta.isEmpty()) {

                CargarBaseDatosDescargadaEnRecepcionCarga(frm);

                publishProgress("Verificando base de datos");
                VerificarEstadoDBEnRecepcionCargaAzure(MainScreen.s_vend, MetodosRemotos.TipoCarga.CargaVendedor);

                publishProgress("Cargando vendedor");
                VendedorClass v = new VendedorClass();

                // The vendor is loaded from the new base. Its codigo, serie and client range drive
                // the steps below.
                v.BasedeDatos = this.BasedeDatos;
                v.Load();

                publishProgress("Procesando certificados");
                MetodosRemotos.getInstancia().ProcesarCertificadosCargaAzure();

                //limpiamos imagenes de visita antiguas antes de sincronizarNuevas
                publishProgress("Eliminando imágenes visitas");

                Cursor CursorImagenes = null;
                try {
                    // These are image files listed in the current base. A failure on one file is
                    // logged and the loop continues. A failure of the query is logged but does not
                    // stop the load.
                    String SqlVisita = "SELECT orden, imagen FROM imagenesVisita ";
                    CursorImagenes = getDB.getInstance().getAndroidApp().rawQuery(SqlVisita, null);

                    while (CursorImagenes.moveToNext()) {
                        String rutaImagen = CursorImagenes.getString(CursorImagenes.getColumnIndex("imagen"));

                        try {
                            File archivoBorrar = new File(rutaImagen);
                            archivoBorrar.delete();
                        } catch (Exception ex) {
                            ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion, "Segundo plano de carga, eliminando archivo de imagen de visita [" + ex.getMessage() + "]");
                            ex.printStackTrace();
                        }
                    }

                } catch (Exception err) {
                    ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion, "Segundo plano de carga, eliminando imagenes de visita [" + err.getMessage() + "]");
                    err.printStackTrace();
                } finally {
                    if (CursorImagenes != null) {
                        try {
                            CursorImagenes.close();
                        } catch (Exception ex) {
                            ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion, "Segundo plano de carga, eliminando imagenes de visita general [" + ex.getMessage() + "]");
                            ex.printStackTrace();
                        }
                    }

                }


                //CAJAS PENDIENTES - SE CONSERVAN LAS NO CERRADAS O NO SINCRONIZADAS DE LA BASE ACTUAL

                BasedeDatos.execSQL("DELETE FROM cajacierre");
                // All cajacierre rows in the new base were just deleted, so only the rows copied
                // here survive. Kept rows belong to this vendor and are not both synced and
                // closed: (1,0) and (0,1) are kept, (1,1) is dropped. A NULL flag keeps the row
                // only if the other flag is 0.
                String SqlOpen = "SELECT * FROM cajacierre " + "WHERE NOT(sincronizado = 1 AND cerrada = 1) AND usuario = ? ";
                Cursor CursorOpen = getDB.getInstance().getAndroidApp().rawQuery(SqlOpen, new String[]{v.codigo.trim()});
                while (CursorOpen.moveToNext()) {
                    ContentValues reg = new ContentValues();
                    reg.put("idunico", CursorOpen.getString(CursorOpen.getColumnIndex("idunico")));
                    reg.put("caja", CursorOpen.getInt(CursorOpen.getColumnIndex("caja")));
                    reg.put("apertura", CursorOpen.getString(CursorOpen.getColumnIndex("apertura")));
                    reg.put("cierre", CursorOpen.getString(CursorOpen.getColumnIndex("cierre")));
                    reg.put("usuario", CursorOpen.getString(CursorOpen.getColumnIndex("usuario")));
                    reg.put("cerrada", CursorOpen.getInt(CursorOpen.getColumnIndex("cerrada")));
                    reg.put("sincronizado", CursorOpen.getInt(CursorOpen.getColumnIndex("sincronizado")));
                    reg.put("recuento", CursorOpen.getDouble(CursorOpen.getColumnIndex("recuento")));

                    BasedeDatos.insert("cajacierre", null, reg);
                }
                CursorOpen.close();

                //CORRELATIVOS APLICAN SOLO SI LA SERIE ES IGUAL. SINO SE QUEDAN LOS CORRELATIVOS DE LA BASE ACTUAL
                publishProgress("Actualizando correlativos");
                String SqlSerie = "SELECT serie FROM vendedor";
                // This reads the serie from the current base, while v.serie comes from the new
                // one. simpleQueryForString throws if vendedor is empty, and that fails the whole
                // load.
                String serieYaCargada = getDB.getInstance().getAndroidApp().compileStatement(SqlSerie).simpleQueryForString();
                Boolean quedanMismosCorrelativos = v.serie.equalsIgnoreCase(serieYaCargada);

                // The current base's correlatives are rebuilt into the new base only when the
                // serie is unchanged. Otherwise the new base keeps its own. Series listed in
                // seriesaux are excluded.
                if (quedanMismosCorrelativos) {

                    //INICIO DE REGENERACION DE CORRELATIVOS A PARTIR DE LOS DOCUMENTOS
                    //FACTURAS

                    String SqlMantieneCorr = "SELECT empresa,correlativo,emitido,max(numero)num,-1 as psw FROM facturas WHERE " +
                            "NOT EXISTS(SELECT serie FROM seriesaux WHERE seriesaux.serie = facturas.serie)" +
                            "GROUP BY empresa,correlativo,emitido";
                    Cursor CursorFactura = getDB.getInstance().getAndroidApp().rawQuery(SqlMantieneCorr, null);
                    while (CursorFactura.moveToNext()) {


                        ContentValues reg = new ContentValues();
                        reg.put("empresa", CursorFactura.getInt(CursorFactura.getColumnIndex("empresa")));
                        reg.put("corr", CursorFactura.getString(CursorFactura.getColumnIndex("correlativo")));
                        reg.put("emitido", CursorFactura.getInt(CursorFactura.getColumnIndex("emitido")));
                        reg.put("numero", CursorFactura.getLong(CursorFactura.getColumnIndex("num")));
                        reg.put("psw", CursorFactura.getInt(CursorFactura.getColumnIndex("psw")));

                        // insert() returns -1 instead of throwing when a row is rejected, and the
                        // result is not checked. A rejected row leaves the new base's own value in
                        // place. Every row goes into both correlativos and correlativosa.
                        BasedeDatos.insert("correlativos", null, reg);
                        BasedeDatos.insert("correlativosa", null, reg);


                    }

                    CursorFactura.close();
                    //PAGOS

                    SqlMantieneCorr = "SELECT empresa,correlativo,1 emi,max(numero)num,-1 as psw FROM pagos WHERE " +
                            "NOT EXISTS(SELECT serie FROM seriesaux WHERE seriesaux.serie = pagos.serie)" +
                            "GROUP BY empresa,correlativo";
                    Cursor CursorCorrelativoPago = getDB.getInstance().getAndroidApp().rawQuery(SqlMantieneCorr, null);
                    while (CursorCorrelativoPago.moveToNext()) {


                        ContentValues reg = new ContentValues();
                        reg.put("empresa", CursorCorrelativoPago.getInt(CursorCorrelativoPago.getColumnIndex("empresa")));
                        reg.put("corr", CursorCorrelativoPago.getString(CursorCorrelativoPago.getColumnIndex("correlativo")));
                        // Pagos and movcaja have no emitido column grouping, so emitido is always
                        // 1 for them.
                        reg.put("emitido", CursorCorrelativoPago.getInt(CursorCorrelativoPago.getColumnIndex("emi")));
                        reg.put("numero", CursorCorrelativoPago.getLong(CursorCorrelativoPago.getColumnIndex("num")));
                        reg.put("psw", CursorCorrelativoPago.getInt(CursorCorrelativoPago.getColumnIndex("psw")));

                        BasedeDatos.insert("correlativos", null, reg);
                        BasedeDatos.insert("correlativosa", null, reg);


                    }
                    CursorCorrelativoPago.close();

                    //MOVCAJA


                    SqlMantieneCorr = "SELECT empresa,correlativo,1 emi,max(numero)num,-1 as psw FROM movcaja WHERE " +
                            "NOT EXISTS(SELECT serie FROM seriesaux WHERE seriesaux.serie = movcaja.serie)" +
                            "GROUP BY empresa,correlativo";
                    Cursor CursorCorrelativoMovCaja = getDB.getInstance().getAndroidApp().rawQuery(SqlMantieneCorr, null);
                    while (CursorCorrelativoMovCaja.moveToNext()) {


                        ContentValues reg = new ContentValues();
                        reg.put("empresa", CursorCorrelativoMovCaja.getInt(CursorCorrelativoMovCaja.getColumnIndex("empresa")));
                        reg.put("corr", CursorCorrelativoMovCaja.getString(CursorCorrelativoMovCaja.getColumnIndex("correlativo")));
                        reg.put("emitido", CursorCorrelativoMovCaja.getInt(CursorCorrelativoMovCaja.getColumnIndex("emi")));
                        reg.put("numero", CursorCorrelativoMovCaja.getLong(CursorCorrelativoMovCaja.getColumnIndex("num")));
                        reg.put("psw", CursorCorrelativoMovCaja.getInt(CursorCorrelativoMovCaja.getColumnIndex("psw")));

                        BasedeDatos.insert("correlativos", null, reg);
                        BasedeDatos.insert("correlativosa", null, reg);


                    }
                    CursorCorrelativoMovCaja.close();

                    //MOVIMIENTOS DE STOCK
                    InsertarCorrelativosMovimientoStock();

                }


                // FIN DE REGENERACION DE CORRELATIVOS

                // NUMERACION CLIENTE DEBE SER EL VALOR DADO POR AZURE FINAL O EL QUE SE USO POR LO MENOS
                // SACANDO LOS CODIGOS QUE NO ENTREN EN EL RANGO EN B.D.
                CodigoMayor = v.desdeCliente;

                // CodigoMayor starts at desdeCliente and only rises to a code inside (CodigoMayor,
                // hastaCliente]. If nothing qualifies, desdecli stays unchanged.
                String SqlCliente = "SELECT codigo FROM clientes ";
                Cursor c = getDB.getInstance().getAndroidApp().rawQuery(SqlCliente, null);
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    Integer codigoActual;

                    String tmp = c.getString(0);

                    // Se valida que solo traiga los codigos que estan en el rango
                    // desde y hasta
                    while (c.moveToNext()) {
                        tmp = c.getString(0);
                        // Every client code must start with digits followed by "-"; a code without
                        // "-" or with a non-numeric prefix throws, and the outer catch then fails
                        // the whole load. Example: desdeCliente 100, hastaCliente 200, codes
                        // "150-A" and "250-B" give 150, because 250 is out of range.
                        codigoActual = Integer.parseInt(tmp.substring(0, tmp.indexOf("-")));
                        if ((codigoActual > CodigoMayor) && (codigoActual <= v.hastaCliente)) {
                            CodigoMayor = codigoActual;
                        }
                    }
                }

                c.close();
                // desdecli is written into the new base so new clients continue from the highest
                // code in range.
                BasedeDatos.execSQL("UPDATE vendedor SET desdecli = ? WHERE codigo = ?", new Object[]{CodigoMayor, v.codigo.trim()});

                //Actualizamos CAES Empresas
                publishProgress("Actualizando CAES empresas");
                ActualizarConstanciasVendedorCargado(v.codigo);

                // cargador must be set before execute; it is used here without a null check.
                cargador.SuapultimoDobleStock();

                // Si la liquidacion no cambio se conservan los documentos anteriores

                if(mantenerDocumentos==true) {

                    publishProgress("Respaldando documentos");

                    int numeroNuevoLiq = 0;
                    Cursor cur = cargador.BasedeDatos.rawQuery("SELECT numero FROM liquidacion", null);
                    if (cur.moveToNext()) {
                        numeroNuevoLiq = cur.getInt(0);
                    }

                    // Documents are kept only when the new liquidacion number is non-zero and
                    // equals liquidacionAnterior. Example: 57 and 57 swap; 57 and 58, or an empty
                    // liquidacion table (0), skip silently.
                    if (numeroNuevoLiq != 0 && numeroNuevoLiq == liquidacionAnterior) {

                        String RespuestaMantenerDocumentos = cargador.SuapDocumentos();
                        // An empty string means success. A failure here returns before images and
                        // base validation run.
                        if (!"".equals(RespuestaMantenerDocumentos)) {
                            ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion, "Segundo plano de carga, mantener documentos [" + RespuestaMantenerDocumentos + "]");
                            MainScreen.ErrorCarga =  RespuestaMantenerDocumentos;
                            return new String[]{"False", ""};
                        }
                    }
                }

                // Image rows come from the current base. Only images already present in the new
                // base get their version and path; missing ones are not created.
                String consultaImagenes = "SELECT CodigoArticulo, Orden, VersionMovil, RutaMovil FROM ArticuloImagenes ";
                Cursor CursorImagenesArt = getDB.getInstance().getAndroidApp().rawQuery(consultaImagenes, null);
                while (CursorImagenesArt.moveToNext()) {
                    String codArticuloImagen = CursorImagenesArt.getString(CursorImagenesArt.getColumnIndex("CodigoArticulo"));
                    int ordenArticuloImagen = CursorImagenesArt.getInt(CursorImagenesArt.getColumnIndex("Orden"));
                    int versionMovilImagen = CursorImagenesArt.getInt(CursorImagenesArt.getColumnIndex("VersionMovil"));
                    String rutaMovilImagen = CursorImagenesArt.getString(CursorImagenesArt.getColumnIndex("RutaMovil"));

                    ImagenArticulo imagenPersistir = ImagenArticulo.ObtenerImagen(codArticuloImagen, ordenArticuloImagen, BasedeDatos);

                    if (imagenPersistir.Existe()) {
                        imagenPersistir.setVersionMovil(versionMovilImagen);
                        imagenPersistir.setRuta(rutaMovilImagen);
                        imagenPersistir.Guardar();
                    }
                }

                if (!CursorImagenesArt.isClosed())
                    CursorImagenesArt.close();

               ControlDBRecepcionCargaOpen(frm);
               publishProgress("Validando base de datos");
               // A non-empty response means the validation or replacement failed.
               String RespuestaRemplazoBase = ControlesyRemplazoBaseDatos();
               if (!RespuestaRemplazoBase.isEmpty()) {
                   ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion, "Segundo plano de carga, validando de cambio base [" + RespuestaRemplazoBase + "]");

                   return new String[]{"False", ""};
               }

                publishProgress("Finalizando recepción de carga");
                return new String[]{"True", ""};

            }
            else{
                ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion, "Segundo plano de carga, copiando base [" + Respuesta + "]");
                MainScreen.ErrorCarga = Respuesta;
                return new String[]{"False", ""};

            }
        }
        catch (Exception ex)
        {
            // Any exception not caught inside, including cursor and parse errors, ends the load
            // here as a failure.
            ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion, "Segundo plano de carga, cambiando base [" + ex.getMessage() + "]");
            MainScreen.ErrorCarga = "Inconveniente:" + ex.getMessage();
            ex.printStackTrace();
            return new String[]{"False", ""};
        }
        finally {
            // This is guarded so a logging failure cannot replace the value already being
            // returned.
            try {
                MainScreen.LogActividad("Proceso recepción carga", mensajeLog);
                RecepcionCargaAzure.getInstancia().setProcesandoBaseEnRecepcionCarga(false);

            } catch (Exception ex)
            {
                ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, MainScreen.numeroliquidacion, "Segundo plano de carga, finalizando cambio de base [" + ex.getMessage() + "]");
                ex.printStackTrace();

            }

        }

    }

}
