/*
 * Models a lot of an article and the pallets that hold its stock, read from the lotes and
 * lotespallet tables. ListarLotesDeArticulo loads the article's unexpired lots, sorts them, and
 * attaches the pallets that have a positive saldo. ListarPalletDeArticulo flattens that into one
 * map per pallet, with "lote" and "pallet" keys. The static check and distribution methods walk
 * these maps to test quantities against saldo and to set each pallet's cantidadAVender. The static
 * BasedeDatos is shared by all instances; guardoLote uses it without setting it, so one of the
 * loading methods must run first.
 */
package com.renrafen.app.altocontrolmovil.Lotes;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.renrafen.app.altocontrolmovil.ArticuloClass;
import com.renrafen.app.altocontrolmovil.MascaraClassLotes;
import com.renrafen.app.altocontrolmovil.Permisos;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.google.gson.internal.LinkedTreeMap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class LoteClass {

    /**
     * Only ListarLotesDeArticulo and ObtenerFechaDeVencimiento assign this field. guardoLote reads
     * it as it stands.
     */
    public static SQLiteDatabase BasedeDatos;
    private String _codigo;
    /**
     * The code is always upper-cased when read, so a null code throws NullPointerException here.
     */
    public String get_codigo(){ return _codigo.toUpperCase();  }
    public void set_codigo(String x) {  _codigo = x;  }

    //Un lote pertenece a un articulo
    private String _codigoArticulo;
    public String get_codigoArticulo(){ return _codigoArticulo; }
    public void set_codigoArticulo(String x) {  _codigoArticulo = x; }

    private Date _fechaVencimineto;
    public Date get_fechaVencimineto(){    return _fechaVencimineto;    }
    public void set_fechaVencimineto(Date x) { _fechaVencimineto = x; }

    public ArrayList<PalletClass> _listaDePallet;
    public ArrayList<PalletClass> get_listaDePallet(){ return _listaDePallet;    }
    public void set_listaDePallet(ArrayList<PalletClass> x) {    _listaDePallet = x;     }

    public LoteClass(String codigo, ArrayList<PalletClass> listaPallet, String codigoArticulo, Date fechaVencimiento)
    {
        this.set_codigo(codigo);
        this.set_listaDePallet(listaPallet);
        this.set_codigoArticulo(codigoArticulo);
        this.set_fechaVencimineto(fechaVencimiento);
    }

    /**
     * Builds a lot from a Gson map using the keys "_codigo" and "_codigoArticulo". Its only pallet
     * is palletAsociado, and its expiry is set to the current time rather than read from the map.
     */
    public LoteClass(LinkedTreeMap<String, String> treeMapLote, PalletClass palletAsociado)
    {
        this.set_codigo(treeMapLote.get("_codigo"));
        _listaDePallet= new ArrayList<>();
        _listaDePallet.add(palletAsociado);
        this.set_codigoArticulo(treeMapLote.get("_codigoArticulo"));
        this.set_fechaVencimineto(new Date());
    }

    /**
     * Returns only lots whose expiry is today or later, each with its pallets that have saldo > 0.
     * If no lot qualifies, it returns an empty list without loading the article or querying any
     * pallets.
     */
    public static ArrayList<LoteClass> ListarLotesDeArticulo(String codigoArticulo){
        LoteClass unLote;
        boolean LoteSinVencer;
        BasedeDatos = getDB.getInstance().getAndroidApp();

        ArrayList<LoteClass> listaLotesTemp = new ArrayList<>();

        String SqlLote = "SELECT codigo,articulo,vencimiento FROM lotes WHERE articulo = ?";
        Cursor c = BasedeDatos.rawQuery(SqlLote, new String[]{String.valueOf(codigoArticulo)});

        SimpleDateFormat fechaformato = new SimpleDateFormat("dd/MM/yyyy");
        Date fechaHoySinHora = new Date();
        try {
            String DiaDeHoyString = fechaformato.format(new Date());
            // Formatting and then parsing today's date drops the time and gives midnight, so a lot
            // that expires today compares equal and is kept.
            fechaHoySinHora = fechaformato.parse(DiaDeHoyString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        while (c.moveToNext()){
            Date FechaVencimientoLote = new Date();
            try {
                // A vencimiento that cannot be parsed as dd/MM/yyyy marks the lot as expired, so
                // the lot is skipped.
                FechaVencimientoLote = fechaformato.parse(c.getString(2));
                if (FechaVencimientoLote.compareTo(fechaHoySinHora) >= 0) {
                    LoteSinVencer = true;
                } else LoteSinVencer = false;
            } catch (ParseException e) {
                LoteSinVencer = false;
                e.printStackTrace();
            }
            if (LoteSinVencer) {
                unLote = new LoteClass(c.getString(0), new ArrayList<PalletClass>(), c.getString(1),FechaVencimientoLote);
                listaLotesTemp.add(unLote);
            }
        }
        c.close();

        if (listaLotesTemp.size() > 0) {
            ArticuloClass articuloActual =  new ArticuloClass();
            articuloActual.Load(codigoArticulo);

            Collections.sort(listaLotesTemp, new Comparator<LoteClass>() {
                @Override
                public int compare(LoteClass l1, LoteClass l2) {
                    int retorno=0;

                    // In Numero order, lots sort by their code as an integer, so "9" comes before
                    // "10". If either code is not an integer, that pair is compared as text. In
                    // any other order the earliest expiry comes first.
                    if (articuloActual.ordenVentaLote!=null && articuloActual.ordenVentaLote==ArticuloClass.OrdenVentaLote.Numero )
                    {
                        Integer codigo1, codigo2;
                        try{
                            codigo1 = Integer.parseInt(l1.get_codigo());
                            codigo2 = Integer.parseInt(l2.get_codigo());
                            retorno = codigo1.compareTo(codigo2);
                        }
                        catch (NumberFormatException e){
                            retorno=l1.get_codigo().compareTo(l2.get_codigo());
                        }
                    }
                    else
                    {
                        retorno= l1.get_fechaVencimineto().compareTo(l2.get_fechaVencimineto());
                    }

                    return retorno;
                }
            });

            PalletClass unPallet;
            for (LoteClass lote : listaLotesTemp) {
                // Pallets with zero or negative saldo are never added, so a lot can come back with
                // an empty pallet list.
                String SqlPallet = "SELECT codigo,saldo,deposito,cantidadavender FROM lotespallet WHERE lote = ? AND articulo = ? AND saldo > 0";
                BasedeDatos = getDB.getInstance().getAndroidApp();
                Cursor c2 = BasedeDatos.rawQuery(SqlPallet, new String[]{lote.get_codigo(), String.valueOf(lote.get_codigoArticulo())});
                while (c2.moveToNext()) {
                    double saldoTmp =Double.valueOf(c2.getString(1));
                    // In multi-unit mode the saldo is divided by the article's minimum unit; for
                    // example, saldo 24 with unidadmin 12 gives 2. The cantidadavender column is
                    // not divided.
                    if (Permisos.Companion.getMultiUnidad()){
                        saldoTmp = saldoTmp / articuloActual.getUnidadmin();
                    }
                    unPallet = new PalletClass(c2.getString(0), saldoTmp,
                            Integer.valueOf(c2.getString(2)),
                            Double.valueOf(c2.getString(3)));
                    lote._listaDePallet.add(unPallet);
                }
                c2.close();
            }
        }
        return listaLotesTemp;
    }

    /**
     * The maps keep the order of the sorted lots and of each lot's pallet query. They hold the
     * same lot and pallet objects, so changes made through a map also show up in the lot.
     */
    public static ArrayList<HashMap<String, Object>> ListarPalletDeArticulo(String codigoArticulo,int deposito) {//Si el depósito es -1 lista todos los pallet del articulo si no lista los pallet del deposito
        ArrayList<LoteClass> ListaLotesArticulo = ListarLotesDeArticulo(codigoArticulo);
        ArrayList<HashMap<String, Object>> listaPallet = new ArrayList<>();
        PalletClass unPallet;
        LoteClass unLote;
        for (Iterator lote = ListaLotesArticulo.iterator(); lote.hasNext(); ) {
            unLote = (LoteClass) lote.next();
            for (Iterator itPallet = unLote.get_listaDePallet().iterator(); itPallet.hasNext(); ) {
                unPallet = (PalletClass) itPallet.next();
                HashMap<String, Object> unPalletHash = new HashMap<>();
                unPalletHash.put("lote", unLote);
                unPalletHash.put("pallet", unPallet);
                if (deposito!=-1) {
                    if (unPallet.get_deposito() == deposito) {
                        listaPallet.add(unPalletHash);
                    }
                }
                else
                {
                    listaPallet.add(unPalletHash);
                }
            }
        }
        return listaPallet;
    }

    /**
     * Adds the saldo of every pallet in the list; a lot with no pallets gives 0.
     */
    public double Saldo()
    {
        double saldo=0;

        for(Iterator unPallet = this.get_listaDePallet().iterator(); unPallet.hasNext();)
        {
            saldo += ((PalletClass)unPallet.next()).get_saldo();
        }

        return saldo;

    }

    /**
     * Calls ReiniciarCantidadAVender on every pallet of this lot, not only on the pallets of a
     * filtered list.
     */
    public void ReiniciarPalletCantidadAVender()
    {
        for(Iterator unPallet = this.get_listaDePallet().iterator(); unPallet.hasNext();)
        {
            ((PalletClass)unPallet.next()).ReiniciarCantidadAVender();
        }

    }

    /**
     * Calls reiniciarSaldo on each of this lot's pallets in turn.
     */
    public void palletSaldoOriginal(){
        PalletClass unPallet;

        for (Iterator it = get_listaDePallet().iterator(); it.hasNext();) {
            unPallet = (PalletClass) it.next();
            unPallet.reiniciarSaldo();
        }
    }

    /**
     * Returns the current date and time if no row matches or the text cannot be parsed. If several
     * rows match, the last one parsed wins.
     */
    public static Date ObtenerFechaDeVencimiento(String codigoLote,String codigoArticulo) {

        Date unaFecha=new Date();
        SimpleDateFormat fechaformato = new SimpleDateFormat("dd/MM/yyyy");

        BasedeDatos = getDB.getInstance().getAndroidApp();

        ArrayList<LoteClass> listaLotesTemp = new ArrayList<>();
        ArrayList<HashMap<String, Object>> listaPallet = new ArrayList<>();

        String SqlLote = "SELECT vencimiento FROM lotes WHERE codigo=? AND articulo=?";
        Cursor c = BasedeDatos.rawQuery(SqlLote, new String[]{String.valueOf(codigoLote), String.valueOf(codigoArticulo)});
        while (c.moveToNext()){

            try {
                unaFecha=fechaformato.parse(c.getString(0));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        c.close();

        return unaFecha;

    }

    /**
     * Stores the current time, formatted as dd/MM/yyyy HH:mm:ss, as vencimiento, not
     * _fechaVencimineto. ListarLotesDeArticulo reads it back with dd/MM/yyyy, and DateFormat.parse
     * ignores the trailing time.
     */
    public void guardoLote(){
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat df3 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String fechaFormateada = df3.format(calendar.getTime());

        String comandoPro = "INSERT INTO lotes(codigo, articulo, vencimiento) VALUES (?, ?, ?)";
        // The code is upper-cased as existeLote upper-cases it, so a lot saved here is found
        // there.
        BasedeDatos.execSQL(comandoPro, new Object[]{_codigo.toUpperCase(), String.valueOf(_codigoArticulo), fechaFormateada});
    }

    /**
     * Counts lots with this upper-cased code and this article. It returns true for one or more
     * matches, including duplicates.
     */
    public boolean existeLote(){

        String comandoPro = "SELECT COUNT(*) FROM lotes WHERE codigo = ? AND articulo = ?";

        SQLiteStatement resultadoSqlSimple = getDB.getInstance().getAndroidApp().compileStatement(comandoPro);
        resultadoSqlSimple.bindString(1, _codigo.toUpperCase());
        resultadoSqlSimple.bindString(2, String.valueOf(_codigoArticulo));
        int cantidad =  (int)resultadoSqlSimple.simpleQueryForLong();
        resultadoSqlSimple.close();

        return cantidad != 0;
    }

    /**
     * Gives the article's highest numeric lot code plus one. For example, codes "2" and "10" sort
     * 10 first through CAST, giving "11". It returns "1" when either argument is null, when the
     * article has no lots, or when the top code is null or blank.
     */
    public static String obtenerCodigoLoteDisponible(String codigoArticulo,SQLiteDatabase baseSQLite) {

        String nuevoCodigo = "1";
        Cursor cursor = null;

        if ((codigoArticulo==null) || (baseSQLite==null)) return nuevoCodigo;

        try {
            // 1. Sentencia SQL para obtener el código máximo de forma eficiente.
            String query = "SELECT codigo FROM lotes WHERE articulo = ? " + "ORDER BY CAST(codigo AS INTEGER) DESC LIMIT 1";

            // The article code is trimmed before binding, while other queries here bind it as
            // given.
            cursor = baseSQLite.rawQuery(query, new String[]{codigoArticulo.trim()});

            if (cursor.moveToFirst()) {
                String codigoMax = cursor.getString(cursor.getColumnIndex("codigo"));

                // 2. Asegúrate de que el valor es válido y no es nulo
                if (codigoMax != null && !codigoMax.trim().isEmpty()) {

                    // 3. MANEJO CRÍTICO: Convertir a numérico
                    try {
                        // Convertir el código máximo a Long y sumar 1
                        long maxVal = Long.parseLong(codigoMax.trim());
                        nuevoCodigo = String.valueOf(maxVal + 1);

                    } catch (NumberFormatException e) {
                        // Este bloque captura el error si el código no es un número válido (ej. "ABC").
                        // Al ocurrir esto, asignamos el código "00001"
                        // para evitar un crash por NumberFormatException.
                        nuevoCodigo = "00001";
                    }
                }
            }
        } finally {
            // Cierro siempre el cursor
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return nuevoCodigo;
    }

    /**
     * Returns an empty string when the quantity fits. With a Pallet mask, each pallet whose code
     * matches the mask, ignoring case, must have saldo at least the quantity; for example, saldo 5
     * and quantity 6 returns the pallet message. The lot code is not compared. For any other mask
     * type, the saldo of all pallets is summed and compared once.
     */
    public static String ControlSaldoLoteSuperadoSegunCantidadVenderInterpretandoMascara(String CodigoArticulo, double CantidadControlar, MascaraClassLotes Mascara, ArrayList<HashMap<String, Object>> LotesArticulo){
        PalletClass unPallet;
        HashMap<String, Object> unItem;
        double saldoTotalDisponible = 0;
        boolean encontrePallet=false;
        String MensajeCantidadRenglonSuperaCantidadLote = "";

        // The dispatcher below never passes null here; a direct call with null gets this message
        // back.
        if (Mascara==null) {return "No se cargó la máscara del lote asociada al artículo: " + CodigoArticulo;}

        for (Iterator it = LotesArticulo.iterator(); it.hasNext();) {
            unItem = (HashMap<String, Object>) it.next();
            unPallet = (PalletClass) unItem.get("pallet");
            if (Mascara.get_tipoMascara() == MascaraClassLotes.tipoMascaraDef.Pallet) {
                if (Mascara.get_palletCodigo().equalsIgnoreCase(unPallet.get_codigo())) {
                    encontrePallet = true;
                    if (CantidadControlar > unPallet.get_saldo()) {
                        return "El saldo del pallet es menor a la cantidad ingresada para el artículo: " + CodigoArticulo;
                    }
                }
            }
            else{
                saldoTotalDisponible += unPallet.get_saldo();
            }
        }

        if (Mascara.get_tipoMascara() == MascaraClassLotes.tipoMascaraDef.Pallet) {
            if (!encontrePallet) {
                return "No se encuentra el pallet: " + Mascara.get_palletCodigo() + " del artículo: " + CodigoArticulo;
            }
        }
        else
        {
            if (saldoTotalDisponible < CantidadControlar) {
                return "El saldo del lote es menor a la cantidad ingresada para el articulo: " + CodigoArticulo;
            }
        }

        return MensajeCantidadRenglonSuperaCantidadLote;
    }

    /**
     * Sums the saldo of every pallet in the list, ignoring lot and deposit. For example, saldos 3
     * and 4 pass a quantity of 7 and fail a quantity of 8, and an empty list fails any quantity
     * above 0.
     */
    public static String ControlSaldoLoteSuperadoSegunCantidadVenderSinMascara(String CodigoArticulo, double CantidadControlar,ArrayList<HashMap<String, Object>> LotesArticulo) {
        PalletClass unPallet;
        HashMap<String, Object> unItem;
        double saldoTotalDisponible = 0;
        String MensajeCantidadRenglonSuperaCantidadLote = "";

        for (Iterator it = LotesArticulo.iterator(); it.hasNext(); ) {
            unItem = (HashMap<String, Object>) it.next();
            unPallet = (PalletClass) unItem.get("pallet");
            saldoTotalDisponible += unPallet.get_saldo();
        }
        if (saldoTotalDisponible < CantidadControlar) {
            return "El saldo del lote es menor a la cantidad ingresada para el articulo: " + CodigoArticulo;
        }
        return MensajeCantidadRenglonSuperaCantidadLote;
    }

    /**
     * Chooses the mask check when a mask is given and the plain total check otherwise; either way
     * an empty result means the quantity is allowed.
     */
    public static String ControlSaldoLoteSuperadoSegunCantidadVender(String CodigoArticulo, double CantidadControlar,MascaraClassLotes unaMascara,ArrayList<HashMap<String, Object>> LotesArticulo){
        String MensajeControlLote;

        if (unaMascara!=null)
        {
            MensajeControlLote=ControlSaldoLoteSuperadoSegunCantidadVenderInterpretandoMascara(CodigoArticulo,CantidadControlar,unaMascara,LotesArticulo);
        }
        else
        {
            MensajeControlLote=ControlSaldoLoteSuperadoSegunCantidadVenderSinMascara(CodigoArticulo,CantidadControlar,LotesArticulo);
        }

        return MensajeControlLote;
    }

    /**
     * Adds Cantidad to cantidadAVender only within the lot the mask names. With a Pallet mask,
     * every matching pallet gets the amount, because the loop does not stop. With a Caja mask,
     * only the first eligible pallet that can hold its current amount plus Cantidad gets it. For
     * example, saldo 10 with 8 already assigned rejects 3 and moves on. If no pallet fits, nothing
     * changes.
     */
    public static void SumarCantidadAVenderLotesArticuloInterpretandoMascara(MascaraClassLotes unaMascara, double Cantidad,ArrayList<HashMap<String, Object>> LotesArticuloAfectar,boolean AfectarPalletMismoDepositoDocumentoSiMascaraEsTipoCaja, int DepositoDocumento) {
        if (unaMascara!=null) {
            PalletClass unPallet;
            boolean AfectarSaldoLoteDeposito;
            HashMap<String, Object>unItem;

            for (Iterator it = LotesArticuloAfectar.iterator(); it.hasNext();) {
                unItem = (HashMap<String, Object>)it.next();
                LoteClass unLote = (LoteClass) unItem.get("lote");
                unPallet = (PalletClass) unItem.get("pallet");
                //Si la mascara me indica el lote ya lo encontre
                if (unLote.get_codigo().equalsIgnoreCase(unaMascara.get_loteCodigo())) {
                    //Tengo que encontrar el pallet ver si es por caja o pallet para averiguar donde tengo que guardar la cantidad a vender
                     if (unaMascara.get_tipoMascara() == MascaraClassLotes.tipoMascaraDef.Pallet) {
                            //La mascara me indica el pallet específico
                            if (unPallet.get_codigo().equalsIgnoreCase(unaMascara.get_palletCodigo())) {
                                unPallet.set_cantidadAVender(unPallet.get_cantidadAVender() + Cantidad);
                            }
                        }
                    else if (unaMascara.get_tipoMascara() == MascaraClassLotes.tipoMascaraDef.Caja) {
                        //La máscara es por caja luego verifico si tengo que afectar al pallet con el saldo y deposito del documento
                        AfectarSaldoLoteDeposito=true;
                        // When required, a pallet counts only if its deposit equals the document's
                        // deposit.
                        if (AfectarPalletMismoDepositoDocumentoSiMascaraEsTipoCaja) {
                            //El pallet del lote debe tener el mismo depósito que el documento
                            AfectarSaldoLoteDeposito=(unPallet.get_deposito()==DepositoDocumento);
                        }
                        if (AfectarSaldoLoteDeposito) {
                            //Estoy basandome en la máscara para poder afectar este pallet por tanto no necesito buscar por los demás pallet ya que no puede salir nada de otro pallet
                            if (unPallet.get_saldo() >= (unPallet.get_cantidadAVender() + Cantidad)) {
                                unPallet.set_cantidadAVender(unPallet.get_cantidadAVender() + Cantidad);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Works like the additive version but sets cantidadAVender to Cantidad instead of adding to
     * it. For a Caja mask, a pallet fits when its saldo alone covers Cantidad. Amounts already
     * placed on other pallets are not cleared.
     */
    public static void RemplazarCantidadVenderLotesArticuloSegunMascarayCantidad(MascaraClassLotes unaMascara, double Cantidad,ArrayList<HashMap<String, Object>> LotesArticuloAfectar,boolean AfectarPalletMismoDepositoDocumentoSiMascaraEsTipoCaja, int DepositoDocumento) {
        if (unaMascara!=null) {
            PalletClass unPallet;
            boolean AfectarSaldoLoteDeposito;
            for (Iterator it = LotesArticuloAfectar.iterator(); it.hasNext(); ) {
                HashMap<String,Object> unItem=(HashMap<String, Object>) it.next();
                LoteClass unLote=(LoteClass) unItem.get("lote");
                unPallet=  (PalletClass) unItem.get("pallet");
                //Si la mascara me indica el lote ya lo encontre
                if (unLote.get_codigo().equalsIgnoreCase(unaMascara.get_loteCodigo())) {
                    //Tengo que encontrar el pallet ver si es por caja o pallet para averiguar donde tengo que guardar la cantidad a vender
                     if (unaMascara.get_tipoMascara() == MascaraClassLotes.tipoMascaraDef.Pallet) {
                            //La mascara me indica el pallet específico
                            if (unPallet.get_codigo().equalsIgnoreCase(unaMascara.get_palletCodigo())) {
                                    unPallet.set_cantidadAVender(Cantidad);
                            }
                        }
                    else if (unaMascara.get_tipoMascara() == MascaraClassLotes.tipoMascaraDef.Caja) {
                        //La máscara es por caja luego verifico si tengo que afectar al pallet con el saldo y deposito del documento
                        AfectarSaldoLoteDeposito=true;
                        if (AfectarPalletMismoDepositoDocumentoSiMascaraEsTipoCaja) {
                            //El pallet del lote debe tener el mismo depósito que el documento
                            AfectarSaldoLoteDeposito=(unPallet.get_deposito()==DepositoDocumento);
                        }
                        if (AfectarSaldoLoteDeposito) {
                            //Estoy basandome en la máscara para poder afectar este pallet por tanto no necesito buscar por los demás pallet ya que no puede salir nada de otro pallet
                            if (unPallet.get_saldo() >= Cantidad) {
                                unPallet.set_cantidadAVender(Cantidad);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds one unit to the first pallet, in list order, whose saldo is still above its
     * cantidadAVender. If every pallet is full, nothing changes.
     */
    public static void SumarUnoDeCantidadAVenderEnLoteDeArticuloSinMascara(ArrayList<HashMap<String, Object>> LotesArticuloAfectar) {
        PalletClass unPallet;
        for (Iterator itLotes = LotesArticuloAfectar.iterator(); itLotes.hasNext(); ) {
            HashMap<String,Object> item=(HashMap<String, Object>) itLotes.next();
            unPallet=  (PalletClass) item.get("pallet");
            if (unPallet.get_saldo()>unPallet.get_cantidadAVender()) {
                unPallet.set_cantidadAVender(unPallet.get_cantidadAVender() + 1);
                return;
            }
        }
    }

    /**
     * Clears cantidadAVender on all pallets of the listed lots, then fills the pallets in list
     * order. For example, 7 over saldos 5 and 4 gives 5 and then 2. Any amount above the total
     * saldo stays unassigned.
     */
    public static void ReiniciarYDistribuirCantidadEnLotesArticulo (double CantidadAVender,ArrayList<HashMap<String, Object>> LotesArticuloAfectar){
        if (LotesArticuloAfectar!=null) {
            for (Iterator lote = LotesArticuloAfectar.iterator(); lote.hasNext(); ) {
                HashMap<String, Object> item = (HashMap<String, Object>) lote.next();
                LoteClass LoteArticulo = (LoteClass) item.get("lote");
                // A lot appears once for each of its pallets, so it is reset more than once;
                // resetting goes through the lot, so its pallets missing from a filtered list are
                // cleared too.
                LoteArticulo.ReiniciarPalletCantidadAVender();
            }
            PalletClass unPallet;
            for (Iterator itLotes = LotesArticuloAfectar.iterator(); itLotes.hasNext(); ) {
                HashMap<String,Object> unItem=(HashMap<String, Object>) itLotes.next();
                // Once the remainder reaches 0, the remaining pallets keep the 0 set by the reset.
                if (CantidadAVender > 0) {
                    unPallet =  (PalletClass) unItem.get("pallet");
                    unPallet.set_cantidadAVender(CantidadAVender > unPallet.get_saldo() ? unPallet.get_saldo() : CantidadAVender);
                    CantidadAVender -= unPallet.get_cantidadAVender();
                }
            }
        }
    }

    /**
     * Holds a lot code and a sold amount as public fields; the no-argument constructor leaves Lote
     * null and SaldoVendido 0.
     */
    public static class SaldoLoteRemotoVendido {
        public String Lote;
        public double SaldoVendido;

        public SaldoLoteRemotoVendido(){
        }

        public SaldoLoteRemotoVendido(String _Lote, double _SaldoVendido){
            Lote = _Lote;
            SaldoVendido = _SaldoVendido;
        }
    }

}
