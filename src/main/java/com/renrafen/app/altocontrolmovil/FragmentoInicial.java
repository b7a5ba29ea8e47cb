/*
 * Runs the point-of-sale counter screen. It builds a working sale document from the first client
 * code and the price list that applies, and hosts two child fragments. It keeps the static list
 * `renglones` of row maps in step with the document's rows through `actualizoVisualSegunDocumento`
 * and the sale fragment's adapter. When a sale is saved, rows typed as returns are moved into
 * separate return documents: a cash return and a voucher return. Each is saved after the sale and
 * linked to it, then printing and optional background sync follow. Row edits (discount, surcharge,
 * price, quantity) pass a permission check, may pass a supervisor password activity, and then open
 * a popup activity whose result `onActivityResult` applies by request code. Stored documents can
 * be reloaded for editing, for generation, or turned into returns by negating their rows.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.renrafen.app.altocontrolmovil.Entregas.EntregaDocumento;
import com.renrafen.app.altocontrolmovil.Entregas.EntregaDocumentoEfectivo;
import com.renrafen.app.altocontrolmovil.Entregas.EntregaDocumentoVoucher;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.mi_imprimir;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.mi_modeloimpresion;
import com.renrafen.app.altocontrolmovil.ModosDePago.ModoDePagoFragment;
import com.renrafen.app.altocontrolmovil.ModosDePago.ModoDePagoVoucherDescuento;
import com.renrafen.app.altocontrolmovil.PopUps.CambiaCantidadPop;
import com.renrafen.app.altocontrolmovil.PopUps.CambiaPrecioPop;
import com.renrafen.app.altocontrolmovil.PopUps.DescuentoRecargoPop;
import com.renrafen.app.altocontrolmovil.PopUps.IngresoPasswordSupervisor;
import com.renrafen.app.altocontrolmovil.Registros.ManejadorRegistros;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.Vouchers.VoucherClass;
import com.renrafen.app.altocontrolmovil.Vouchers.VoucherDefinicionClass;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.MensajeWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.MetodosRemotos;
import com.renrafen.app.altocontrolmovil.objetoslista.DocumentoContenido;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

/**
 * The fragment owns the working `DocumentoClass` and `ClienteClass`. It calls straight into the
 * `DocumentoVentaCaja_Fragment` it creates, so that child must exist before any save, reload or
 * row-edit method here is used.
 */
public class FragmentoInicial extends Fragment {

    /**
     * Static, so it outlives any one instance of this fragment and is shared with any code that
     * reads `FragmentoInicial.renglones`. Each map describes one visible row, keyed by "posicion",
     * "quantity", "precio", "total" and similar keys. After every change here the sale fragment's
     * `adaptador_nuevo` is notified.
     */
    static ArrayList<HashMap<String, Object>> renglones = new ArrayList<HashMap<String, Object>>();
    /**
     * The working sale document. `iniciarMiDocumento` replaces it with a fresh one, and the load
     * methods fill it from a stored document. Every save, edit and refresh in this class reads and
     * mutates this object.
     */
    public DocumentoClass miDocumento;
    /**
     * The active client. Its `lista` is compared with the document's list in
     * `recalcularYReiniciarArticulos`, and its `codigo` decides whether a `ClienteComodinClass` is
     * stored on save.
     */
    public ClienteClass miCliente;
    public boolean modoPagoActivo = false;
    /**
     * Picks the document code: true means `CodigoContado` and `CodigoDevolucion`, false means
     * `CodigoCredito` and `CodigoDevolucionCredito`. `guardoDocumento` sets it back to true after
     * a save that runs without an exception.
     */
    public Boolean contado = true;
    /**
     * When false, and the seller has a non-zero `DepositoSecundario`, the cash-return document is
     * stored against that secondary deposit instead of the seller's main one.
     */
    public boolean ModoDevolucionDepositoPrincipalPDV = true;
    /**
     * Set in `onViewCreated` to the container that holds the sale fragment.
     */
    public FrameLayout unFrameLayout;
    public static Bitmap imagen = null;
    /**
     * The row map targeted by the current row option. `opcionesRenglonesSeleccion` sets it, the
     * popup intents carry it, and it is replaced with an empty map after a discount, surcharge,
     * price or quantity result is applied.
     */
    private HashMap<String, Object> mapaArticulo = new HashMap<String, Object>();
    private DocumentoVentaCaja_Fragment ventaCaja_fragment;
    private FragmentTransaction ft;

    private View view;

    /**
     * Filled by `cargarListadosDeLineasyArticulos` with one map per article. It holds the same map
     * objects as `searchResults`.
     */
    ArrayList<HashMap<String, Object>> originalValues;

    /**
     * Starts with the same map objects as `originalValues`. A change made to a map through one
     * list therefore shows in the other.
     */
    ArrayList<HashMap<String, Object>> searchResults;
    /**
     * This and the next three arrays are parallel: index i in each holds the fields of the i-th
     * cursor row of the article query.
     */
    String[] description;
    String[] codigoArticulo;
    String[] lineaArticulo;
    int[] id;

    public FragmentoInicial() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The document is built before the child fragments are added. `commit` only schedules each
        // transaction, so the children's views are not ready the moment this method returns.
        super.onViewCreated(view, savedInstanceState);

        iniciarMiDocumento();

        ventaCaja_fragment = new DocumentoVentaCaja_Fragment();
        // The sale fragment is kept in a field because later methods call `QuitarRenglon`,
        // `ReOrdenarPosiciones`, `recalcularTotal` and its adapter directly. It is added with tag
        // "VentaCaja" into `R.id.fragmento0`.
        ft = getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragmento0, ventaCaja_fragment, "VentaCaja");
        ft.commit();

        // The article-and-client fragment goes into `R.id.fragmento1` under tag
        // "ArticuloYCliente". No reference to it is kept here.
        ft = getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragmento1, new ArticuloYClienteFragment(), "ArticuloYCliente");
        ft.commit();

        unFrameLayout = (FrameLayout) view.findViewById(R.id.fragmento0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // `attachToRoot` is false because the fragment manager attaches the returned view to
        // `container` itself.
        view = inflater.inflate(R.layout.fragmento_inicial, container, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applied on every resume, so the soft keyboard stays hidden whenever this screen comes
        // back to the front.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Plain factory. It passes no arguments, so each new instance starts with the field defaults
     * shown above.
     */
    public static FragmentoInicial newInstance(){
        return new FragmentoInicial();
    }

    //Datos para realizar venta
    public void iniciarMiDocumento() {
        // The whole setup sits in one try block. If any step throws, for example a missing
        // parameter, the stack trace is printed and `miDocumento` is left only partly filled with
        // whatever steps had already run.
        try {
            miDocumento = new DocumentoClass();

            miDocumento.Renglones = new ArrayList<DocumentoRenglonClass>();
            miDocumento.Entrega = new Date();

            // The article arrays and lists are reloaded from the database each time a fresh
            // document is started.
            cargarListadosDeLineasyArticulos();

            miDocumento.BasedeDatos = getDB.getInstance().getAndroidApp();
            miCliente = new ClienteClass();
            miCliente.BasedeDatos = getDB.getInstance().getAndroidApp();

            // `cargarPrimerCliente` returns the lowest client code, or its fallback literal. That
            // code is what `Load` receives.
            miCliente.Load(cargarPrimerCliente());

            miDocumento.Cliente = miCliente;
            miDocumento.Descglobal = 0;
            miDocumento.Recglobal = 0;

            // Carga la lista de precios del cliente
            int listaCargar = miCliente.lista;

            // Si el usuario usa listas de precio se usa la suya (sino la del cliente)
            if (InicioProgramaMostrador.usuario.UsaListaPrecio())
                listaCargar = InicioProgramaMostrador.usuario.ListaPrecio;

            // The user's list takes precedence over the client's. For example, a user with
            // `UsaListaPrecio()` true and `ListaPrecio` 3 serving a client on list 1 gives a
            // document list of 3.
            miDocumento.Lista = listaCargar;

            miDocumento.EsCaja = true;
            // Currency 1 is fixed for every new document. The return documents built in
            // `guardoDocumento` copy it through `getMoneda()`.
            miDocumento.setMoneda(1);
            miDocumento.listaDeCheques = new ArrayList<>();
            miDocumento.listaDeVouchersDescuento = new ArrayList<VoucherClass>();

            // The same choice between counted and credit is made again in
            // `recalcularYReiniciarArticulos` and at the start of `guardoDocumento`. A change of
            // `contado` between those calls is therefore picked up at save time.
            if (contado) //si es contado o pendiente
            {
                miDocumento.Documento = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoContado").Valor;

            } else {
                miDocumento.Documento = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoCredito").Valor;
            }

            // The flag is only ever set to true here, when the trimmed value equals "1" ignoring
            // case. For a fresh document it otherwise keeps the class default.
            if (miDocumento.getDocumentoEnvase().trim().equalsIgnoreCase("1")) {
                miDocumento.documentoEnvase = true;
            }

            //Actualiza la lista de vouchers del sistema
            VoucherDefinicionClass.CargarTiposVouchers();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cargarListadosDeLineasyArticulos() {
        // The column named by `MainScreen.ordenArticulosDocumento` is spliced straight into the
        // ORDER BY clause. That value must be a valid column of `articulos`, or the query throws
        // and is only printed.
        try {
            originalValues = new ArrayList<HashMap<String, Object>>();
            searchResults = new ArrayList<HashMap<String, Object>>();

            String q = "SELECT a.descripcion,a._id,rtrim(a.codigo)codigo,a.linea FROM articulos a ";
            q += " ORDER BY a." + MainScreen.ordenArticulosDocumento.trim() + " ";
            // Only for ordering by "ordenrenglon" is `codigo` added as a tie-breaker. For example,
            // two articles with the same ordenrenglon then come out in ascending code order.
            if (MainScreen.ordenArticulosDocumento.trim().equals("ordenrenglon"))
                q += " ,codigo ASC";
            Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery(q, null);

            // The arrays are sized from the cursor count, so the loop below fills every slot
            // exactly once.
            description = new String[cursor.getCount()];
            codigoArticulo = new String[cursor.getCount()];
            lineaArticulo = new String[cursor.getCount()];
            id = new int[cursor.getCount()];

            // When the table is empty, `moveToFirst` is false. The arrays stay at length 0, and
            // both lists end up empty.
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    description[i] = cursor.getString(cursor.getColumnIndex("descripcion"));
                    codigoArticulo[i] = cursor.getString(cursor.getColumnIndex("codigo"));
                    lineaArticulo[i] = cursor.getString(cursor.getColumnIndex("linea"));
                    id[i] = cursor.getInt(cursor.getColumnIndex("_id"));
                    cursor.moveToNext();
                }
            }
            cursor.close();
            int desLength = description.length;
            for (int i = 0; i < desLength; i++) {
                // Every article map starts with quantity 0.0 as a Double. The same object is added
                // to both lists.
                HashMap<String, Object> temp = new HashMap<String, Object>();
                temp.put("description", description[i]);
                temp.put("quantity", 0.0);
                temp.put("id", id[i]);
                temp.put("codigo", codigoArticulo[i]);
                temp.put("linea", lineaArticulo[i]);
                originalValues.add(temp);
                searchResults.add(temp);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String cargarPrimerCliente() {
        // `DISTINCT` with `ORDER BY codigo LIMIT 1` yields the single smallest code in the
        // column's text order. For example, "10" sorts before "2".
        try {
            String consulta = "SELECT DISTINCT codigo FROM clientes ORDER BY codigo LIMIT 1";
            String codigoCliente;

            Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery(consulta, null);

            if (cursor.moveToFirst()) {
                codigoCliente = cursor.getString(cursor.getColumnIndex("codigo"));
                cursor.close();
                // The cursor is closed on both paths before returning.
                return codigoCliente;
            }

            cursor.close();

            // The literal "1-1" is returned both when the table has no rows and when the query
            // throws.
            return "1-1";

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "1-1";
    }

    public void recalcularYReiniciarArticulos(Boolean desdeSincronizacion) {
        try {

            // Decides whether `recalcularRenglones` below is asked to recalculate prices.
            boolean recalculo;

            // Si recibe parametro Desde sincronizacion pues sabe que se debe recalcular todo
            // Si el usuario no usa lista de precio compara la del documento con la del cliente, si cambia se recalcula sino no se recalcula
            if (desdeSincronizacion)
                recalculo = true;
            else if (!InicioProgramaMostrador.usuario.UsaListaPrecio() && miDocumento.Lista != miCliente.lista)
                recalculo = true;
            else
                recalculo = false;


            // The new list is assigned only after the comparison above, so the comparison sees the
            // document's previous list.
            int listaCargar = miCliente.lista;

            // Si el usuario SI usa listas de precio se carga la suya
            if (InicioProgramaMostrador.usuario.UsaListaPrecio())
                listaCargar = InicioProgramaMostrador.usuario.ListaPrecio;

            // Actualiza la lista de precio con la correcta
            miDocumento.Lista = listaCargar;

            // Actualiza el codigo de documento con el correcto
            if (contado) //si es contado o pendiente
            {
                // The document code is set again from `contado`, in case it changed since the
                // document was started.
                miDocumento.Documento = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoContado").Valor;

            } else {
                miDocumento.Documento = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoCredito").Valor;
            }

            if (miDocumento.getDocumentoEnvase().trim().equalsIgnoreCase("1")) {
                miDocumento.documentoEnvase = true;
            }

            // Recalcula los renglones actuales del documento con el nuevo cliente
            miDocumento.recalcularRenglones(getContext(), recalculo, false, miDocumento.documentoEnvase);

            miDocumento.recalcularDocumento(false);

            // Positions are reordered before rows are matched to visible maps by position in the
            // loop below.
            ventaCaja_fragment.ReOrdenarPosiciones();

            // Se ve si algún artículo no tiene precio y, si es así, se ofrece quitar el artículo o colocar precio para el mismo.
            for (final DocumentoRenglonClass articuloEnDocumento : miDocumento.Renglones) {
                for (final HashMap<String, Object> articuloEnVisual : renglones) {
                    if (articuloEnDocumento.PosicionLista == Integer.parseInt(articuloEnVisual.get("posicion").toString())) {
                        // A zero unit price opens a non-cancelable dialog for that row. The
                        // dialogs are shown without waiting, so several zero-priced rows stack
                        // several dialogs at once.
                        if (articuloEnDocumento.PrecioUnitario == 0) {
                            AlertDialog.Builder ventanaEmergente = new AlertDialog.Builder(getContext()).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Sin precio").setMessage("El artículo: " + articuloEnDocumento.Articulo.descripcion + " no tiene precio, desea eliminarlo?").setCancelable(false);

                            ventanaEmergente.setPositiveButton("Eliminar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {

                                        // The click runs after both loops have finished. Removing
                                        // from `miDocumento.Renglones` and `renglones` here
                                        // therefore does not disturb the iteration above.
                                        ventaCaja_fragment.QuitarRenglon(articuloEnDocumento.PosicionLista);

                                        renglones.remove(articuloEnVisual);

                                        ventaCaja_fragment.ReOrdenarPosiciones();

                                        ventaCaja_fragment.adaptador_nuevo.notifyDataSetChanged();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            ventanaEmergente.setNegativeButton("Nuevo precio", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // The cast requires "quantity" to hold a Double. Any other
                                        // boxed type throws and is caught below.
                                        double cantidad = (double) articuloEnVisual.get("quantity");

                                        // The map and its current quantity are passed back through
                                        // `ingresoNuevoRenglon`, together with
                                        // `DocumentoVentaCaja_Fragment.devolucion` and true.
                                        ventaCaja_fragment.ingresoNuevoRenglon(articuloEnVisual, cantidad, DocumentoVentaCaja_Fragment.devolucion, true);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.i("Cambio precio", "Error ventana cambio precio");
                                    }
                                }
                            });

                            ventanaEmergente.show();

                        } else {
                            // Rows with a price copy their line, unit price and total into the
                            // matching visible map, so the list reflects the recalculation.
                            articuloEnVisual.put("linea", articuloEnDocumento.Articulo.linea);
                            articuloEnVisual.put("precio", articuloEnDocumento.PrecioUnitario);
                            articuloEnVisual.put("total", articuloEnDocumento.Total);
                        }
                    }
                }
            }

            // The adapter is notified once after all rows are processed, then the on-screen total
            // is recomputed.
            ventaCaja_fragment.adaptador_nuevo.notifyDataSetChanged();
            ventaCaja_fragment.recalcularTotal();

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public void actualizoVisualSegunDocumento() {
        // The visible list is rebuilt from scratch. It holds one map per document row, in document
        // order, and nothing is kept from the previous maps.
        renglones.clear();

        for (DocumentoRenglonClass renglon : miDocumento.Renglones) {

            HashMap<String, Object> articuloSeleccionado = new HashMap<String, Object>();
            articuloSeleccionado.put("codigo", renglon.Articulo.codigo);
            // Rows rebuilt here carry the string "-1" as id, while the article-list maps carry the
            // article's int `_id`.
            articuloSeleccionado.put("id", "-1");
            articuloSeleccionado.put("linea", renglon.Articulo.linea);
            articuloSeleccionado.put("description", renglon.Articulo.descripcion);
            articuloSeleccionado.put("precio", renglon.PrecioUnitario);
            articuloSeleccionado.put("total", renglon.Total);
            articuloSeleccionado.put("posicion", renglon.PosicionLista);
            articuloSeleccionado.put("quantity", renglon.Cantidad);
            articuloSeleccionado.put("totalSinDescuento", renglon.precioTotalSinDescuentos);
            // Absolute values keep this unit price positive for returns. For example, -3 units
            // with -300 undiscounted gives 100. With a zero quantity the double division yields
            // NaN or infinity rather than throwing.
            articuloSeleccionado.put("precioUnitarioSinDescuento", Math.abs(renglon.precioTotalSinDescuentos) / Math.abs(renglon.Cantidad));

            articuloSeleccionado.put("descuento", renglon.Dto);
            articuloSeleccionado.put("recargo", renglon.Rec);

            // These two flags let the visible list tell sale rows, cash-return rows and
            // voucher-return rows apart.
            articuloSeleccionado.put("esDevolucion", renglon.tipoDocumentoRenglon == DocumentoRenglonClass.TipoDocumentoRenglon.Devolucion);
            articuloSeleccionado.put("esDevolucionVoucher", renglon.tipoDocumentoRenglon == DocumentoRenglonClass.TipoDocumentoRenglon.DevolucionVoucher);

            renglones.add(articuloSeleccionado);

        }

        ventaCaja_fragment.adaptador_nuevo.notifyDataSetChanged();

    }

    //Generar documento
    public boolean controlGuardarDocumento(int emitido, double entregaCliente, double montoSaldarEfectivo, double montoCambio, boolean esGeneracion, boolean esperaEventual, boolean serieAlternativa) {

        // Only `entregaCliente`, `montoSaldarEfectivo`, `contado` and the rows take part in this
        // check. The first failed rule shows a toast and returns false. The handed amount is
        // compared by absolute value: for example, -500 against a 400 balance passes, while 300
        // fails.
        if (Math.abs(entregaCliente) < montoSaldarEfectivo) {
            Toast.makeText(getActivity().getApplicationContext(), "Debe ingresar un monto de entrega mayor o igual al saldo a pagar", Toast.LENGTH_SHORT).show();
            return false;
        }

        //Si es contado hay que validar que exista un tipo de documento de factura
        boolean hayDevoluciones = false;

        // Este FOR se va a romper al primero que encuentre con Cantidad menor a cero o sea devolución
        for (DocumentoRenglonClass renglon : miDocumento.Renglones) {
            // Here a return is detected by a negative quantity, whatever the row type.
            // `guardoDocumento` detects returns by `tipoDocumentoRenglon` instead.
            if (renglon.Cantidad < 0) {
                hayDevoluciones = true;
                break;
            }
        }

        // A counted sale needs `CodigoContado`, plus `CodigoDevolucion` when returns exist. A
        // credit sale needs `CodigoCredito`, plus `CodigoDevolucionCredito` when returns exist. An
        // empty `Valor` blocks the save.
        if (contado) {
            if (MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoContado").Valor.equalsIgnoreCase("")) {
                Toast.makeText(getActivity().getApplicationContext(), "No tiene configurado ningún tipo de documento para facturar", Toast.LENGTH_SHORT).show();
                return false;
            } else if (hayDevoluciones && MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoDevolucion").Valor.equalsIgnoreCase("")) {
                Toast.makeText(getActivity().getApplicationContext(), "No tiene configurado ningún tipo de documento para facturar devolucion", Toast.LENGTH_SHORT).show();
                return false;
            }

        } else {
            if (MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoCredito").Valor.equalsIgnoreCase("")) {
                Toast.makeText(getActivity().getApplicationContext(), "No tiene configurado ningún tipo de documento para facturar credito", Toast.LENGTH_SHORT).show();
                return false;
            } else if (hayDevoluciones && MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoDevolucionCredito").Valor.equalsIgnoreCase("")) {
                Toast.makeText(getActivity().getApplicationContext(), "No tiene configurado ningún tipo de documento para facturar devolucion credito", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return true;
    }

    public String guardoDocumento(int emitido, double entregaCliente, double montoSaldarEfectivo, double montoCambio, boolean esGeneracion, boolean esperaEventual, boolean serieAlternativa, boolean quieroImprimir) {

        // Holds the first non-empty message among the sale save, the cash-return save, the
        // voucher-return save and the error fallback, in that order. That message is returned.
        String mensajeResultado = "";

        boolean guardeDocumento = false;

        // The code is re-read here so the save matches the current value of `contado`, not the
        // value it had when the document was started.
        if (contado) //si es contado o pendiente
            miDocumento.Documento = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoContado").Valor;
        else
            miDocumento.Documento = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoCredito").Valor;

        // Only on generation is a cancellation attached: a `DocumentoClass` is loaded from the
        // trimmed document code and this fragment.
        if (esGeneracion)
        // Las cancelaciones se auto calcula para que retorne lo que puede sin importar el saldo que ingresó el usuario
        {
            DocumentoClass doccancelado = new DocumentoClass();
            doccancelado.BasedeDatos = getDB.getInstance().getAndroidApp();
            doccancelado.LoadDocumento(miDocumento.Documento.trim(), this);

            // A cancellation is added when the loaded document has `Ccd` equal to 1, or when
            // `MainScreen.UtilizaCFE` is set. In the second case without `Ccd` 1, it cancels an
            // amount of 0.
            if (doccancelado.Ccd == 1 || MainScreen.UtilizaCFE) {
                PagoCancelacionClass micanc = new PagoCancelacionClass();

                micanc.Empresa = doccancelado.Empresa;
                micanc.Correlativo = doccancelado.Correlativo.trim();
                micanc.Serie = doccancelado.Serie.trim();
                micanc.Numero = doccancelado.Numero;
                micanc.ImporteDocumento = doccancelado.Total;

                if (doccancelado.Ccd == 1) {
                    // The amount cancelled is the smaller of the sale total and the loaded
                    // document's total. For example, a sale of 1200 against 1000 cancels 1000, and
                    // a sale of 800 cancels 800.
                    if (miDocumento.Total > micanc.ImporteDocumento)
                        micanc.EstaCancelacion = micanc.ImporteDocumento;
                    else
                        micanc.EstaCancelacion = miDocumento.Total;
                } else {
                    micanc.EstaCancelacion = 0;
                }

                // The id joins the fields with dashes. For example, Empresa 1, Correlativo "A",
                // Serie "B" and Numero 25 give "1-A-B-25".
                micanc.iddoc = Integer.toString(micanc.Empresa).trim() + "-" + micanc.Correlativo.trim() + "-" + micanc.Serie.trim() + "-" + Integer.toString(micanc.Numero).trim();

                // The list is replaced, so this cancellation becomes the only one on the document.
                miDocumento.Cancelaciones = new ArrayList<PagoCancelacionClass>();

                miDocumento.AgregarCancelacion(micanc, this);
            }

        }

        // A cash entry is added only for a positive cash balance. A zero or negative balance adds
        // nothing here.
        if (montoSaldarEfectivo > 0) {
            //Entrega en efectivo (se guarda el monto dado)
            // Built from the double's decimal string form, so it keeps the rounded value. The
            // change and handed-over amounts below are built from strings.
            BigDecimal totalAgregar = BigDecimal.valueOf(NumerosClass.redondearDouble(montoSaldarEfectivo));
            BigDecimal totalCambio = new BigDecimal(NumerosClass.redondearString(montoCambio));
            BigDecimal totalEntregado = new BigDecimal(NumerosClass.redondearString(entregaCliente));
            String idUnico = UUID.randomUUID().toString();
            // Entry numbers follow the entries already present. For example, with two entries this
            // new one gets number 3.
            int renglonEntrega = miDocumento.listaEntregas.size() + 1;
            // `totalAgregar` fills both amount slots. The rounded change and the rounded handed
            // amount follow the date, and the entry starts as `SinDescargar`.
            EntregaDocumentoEfectivo agregar = new EntregaDocumentoEfectivo(idUnico, miDocumento.Empresa, miDocumento.Correlativo, miDocumento.Serie, miDocumento.Numero, renglonEntrega, totalAgregar, 1, 1, "", totalAgregar, null, "", 0, new Date(), totalCambio, totalEntregado, DocumentoClass.EstadoSincro.SinDescargar);
            miDocumento.listaEntregas.add(agregar);
        }


        //Si el documento es con el cliente eventual lo guardo como un ClienteComodin
        if (miCliente.codigo.trim().equalsIgnoreCase(MainScreen.ClienteEventual.trim())) {
            // Este objeto nuevo tiene nombre, razon social, rut y código siempre en 0 para que por ahí se guarde un listado con todos los ClientesEventuales si clientes de tipo cliente eventual
            String nombre = miCliente.nombre;
            String razon = miCliente.razon;
            String ruc = miCliente.ruc;
            String direccion = miCliente.direccion;
            // This runs before the `esperaEventual` check, so the placeholder client is stored
            // even when the document itself is not saved in this call.
            ClienteComodinClass clienteComodin = new ClienteComodinClass(nombre, razon, ruc, direccion, "0");
            clienteComodin.guardoClienteComodin();

        }

        // When `esperaEventual` is true, nothing below runs. `guardeDocumento` stays false, the
        // post-save steps are skipped, `contado` is not reset, and the returned message is "".
        if (!esperaEventual) {
            // A new unique id is drawn only when generating from another document. Other saves
            // keep the existing `IDUnico`.
            if (esGeneracion)
                miDocumento.IDUnico = miDocumento.GetRandomId();

            // Company and deposit are taken from the current seller at save time, overriding
            // whatever a loaded document carried.
            miDocumento.Empresa = MainScreen.miVendedor.empresa;

            miDocumento.c_latitud = 0;
            miDocumento.c_longitud = 0;

            miDocumento.Deposito = MainScreen.miVendedor.deposito;

            // Both flags are sticky because of the OR in each test. Once a row of a given type is
            // seen, the flag stays true for the rest of the scan.
            boolean hayDevoluciones = false;
            boolean hayDevolucionesVoucher = false;


            try {
                for (DocumentoRenglonClass renglon : miDocumento.Renglones) {
                    if (hayDevoluciones || renglon.tipoDocumentoRenglon == DocumentoRenglonClass.TipoDocumentoRenglon.Devolucion) {
                        //Si tiene una devolucion la guarda y me olvido de todo
                        hayDevoluciones = true;
                    }

                    if (hayDevolucionesVoucher || renglon.tipoDocumentoRenglon == DocumentoRenglonClass.TipoDocumentoRenglon.DevolucionVoucher) {
                        //Si tiene una devolucion la guarda y me olvido de todo
                        hayDevolucionesVoucher = true;
                    }
                }

                // Esta parte es para guardar devoluciones por separado
                DocumentoClass miDevolucion = new DocumentoClass();

                //Si tiene devolucion...
                if (hayDevoluciones) {
                    // The cash-return document copies the sale's client, taxes, global discount
                    // and surcharge, moneda, dates, company, note and extra fields. It gets its
                    // own row list.
                    miDevolucion.Renglones = new ArrayList<DocumentoRenglonClass>();
                    miDevolucion.BasedeDatos = getDB.getInstance().getAndroidApp();
                    miDevolucion.Cliente = miDocumento.Cliente;
                    miDevolucion.ClienteImpuesto = miDocumento.ClienteImpuesto;
                    miDevolucion.ImpuestoClienteCalculaSubtotal = miDocumento.ImpuestoClienteCalculaSubtotal;
                    miDevolucion.ClienteImpuestoCodigo = miDocumento.ClienteImpuestoCodigo;
                    miDevolucion.Descglobal = miDocumento.Descglobal;
                    miDevolucion.Recglobal = miDocumento.Recglobal;

                    // Carga la lista de precios del cliente
                    int listaCargar = miCliente.lista;

                    // Si el usuario usa listas de precio se usa la suya (sino la del cliente)
                    if (InicioProgramaMostrador.usuario.UsaListaPrecio())
                        listaCargar = InicioProgramaMostrador.usuario.ListaPrecio;

                    // Actualiza la lista de precio con la correcta
                    miDevolucion.Lista = listaCargar;

                    miDevolucion.EsCaja = miDocumento.EsCaja;
                    miDevolucion.Entrega = miDocumento.Entrega;
                    miDevolucion.setMoneda(miDocumento.getMoneda());

                    miDevolucion.Empresa = miDocumento.Empresa;
                    miDevolucion.Observacion1 = miDocumento.Observacion1;

                    miDevolucion.listaCamposAdicionales = miDocumento.listaCamposAdicionales;

                    // For example, with `ModoDevolucionDepositoPrincipalPDV` false and
                    // `DepositoSecundario` 7, returns go to deposit 7. If that field were 0, they
                    // would stay on the main deposit.
                    int DepositoDevolucion = MainScreen.miVendedor.deposito;
                    if (!ModoDevolucionDepositoPrincipalPDV && MainScreen.miVendedor.DepositoSecundario != 0) {
                        DepositoDevolucion = MainScreen.miVendedor.DepositoSecundario;
                    }

                    miDevolucion.Deposito = DepositoDevolucion;

                    if (contado) {
                        miDevolucion.Documento = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoDevolucion").Valor;
                    } else {
                        miDevolucion.Documento = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoDevolucionCredito").Valor;
                    }

                    miDevolucion.documentoEnvase = miDocumento.documentoEnvase;

                    // The same row objects are moved, not copied. Their quantities are made
                    // positive before they join the return document, and `removeAll` then drops
                    // them from the sale.
                    for (DocumentoRenglonClass renglon : miDocumento.Renglones) {
                        if (renglon.tipoDocumentoRenglon == DocumentoRenglonClass.TipoDocumentoRenglon.Devolucion) {
                            renglon.Cantidad = Math.abs(renglon.Cantidad);
                            renglon.CantidadStock = Math.abs(renglon.CantidadStock);
                            miDevolucion.Renglones.add(renglon);
                        }
                    }
                    miDocumento.Renglones.removeAll(miDevolucion.Renglones);

                    // The return is recalculated with the positive quantities so its `Total` is
                    // ready for the entry built next.
                    miDevolucion.recalcularRenglones(MainScreen.ventanaActual, false, false, miDevolucion.documentoEnvase);
                    miDevolucion.recalcularDocumento(false);

                    //Genero la entrega por el monto total de la devolucion
                    BigDecimal voucherMonto = BigDecimal.valueOf(Math.round(miDevolucion.Total));
                    // The entry is added to the sale, not the return, with the return total
                    // rounded to a whole number. For example, 149.6 becomes 150, so the return
                    // counts as payment toward the sale.
                    EntregaDocumentoEfectivo entregaDevCredito = new EntregaDocumentoEfectivo(UUID.randomUUID().toString(), miDocumento.Empresa, miDocumento.Correlativo, miDocumento.Serie, (long) miDocumento.Numero, 1, voucherMonto, 1, 1, "", voucherMonto, null, "", 0, new Date(), new BigDecimal(0), new BigDecimal(0), DocumentoClass.EstadoSincro.SinDescargar);

                    miDocumento.agregarEntrega(entregaDevCredito);

                }


                //Esto es para guardar la Devolucion de tipo Voucher por separado
                DocumentoClass miDevolucionVoucher = new DocumentoClass();
                if (hayDevolucionesVoucher) {
                    // The voucher return is built like the cash return, but it is assigned the
                    // sale's very same `listaEntregas` list object rather than a copy.
                    miDevolucionVoucher.Renglones = new ArrayList<DocumentoRenglonClass>();
                    miDevolucionVoucher.BasedeDatos = getDB.getInstance().getAndroidApp();
                    miDevolucionVoucher.Cliente = miDocumento.Cliente;
                    miDevolucionVoucher.ClienteImpuesto = miDocumento.ClienteImpuesto;
                    miDevolucionVoucher.ImpuestoClienteCalculaSubtotal = miDocumento.ImpuestoClienteCalculaSubtotal;
                    miDevolucionVoucher.ClienteImpuestoCodigo = miDocumento.ClienteImpuestoCodigo;
                    miDevolucionVoucher.Descglobal = miDocumento.Descglobal;
                    miDevolucionVoucher.Recglobal = miDocumento.Recglobal;

                    // Carga la lista de precios del cliente
                    int listaCargar = miCliente.lista;

                    // Si el usuario usa listas de precio se usa la suya (sino la del cliente)
                    if (InicioProgramaMostrador.usuario.UsaListaPrecio())
                        listaCargar = InicioProgramaMostrador.usuario.ListaPrecio;

                    // Actualiza la lista de precio con la correcta
                    miDevolucionVoucher.Lista = listaCargar;

                    miDevolucionVoucher.EsCaja = miDocumento.EsCaja;
                    miDevolucionVoucher.Entrega = miDocumento.Entrega;
                    miDevolucionVoucher.setMoneda(miDocumento.getMoneda());

                    miDevolucionVoucher.Empresa = miDocumento.Empresa;
                    // The note starts empty and is set to the "Generado desde" text just before
                    // this document is saved.
                    miDevolucionVoucher.Observacion1 = "";
                    miDevolucionVoucher.listaEntregas = miDocumento.listaEntregas;

                    miDevolucionVoucher.listaCamposAdicionales = miDocumento.listaCamposAdicionales;
                    miDevolucionVoucher.Deposito = MainScreen.miVendedor.deposito;
                    // This code is used regardless of `contado`, and the deposit is always the
                    // seller's main one.
                    miDevolucionVoucher.Documento = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoDevolucionVoucher").Valor;
                    miDevolucionVoucher.documentoEnvase = miDocumento.documentoEnvase;

                    //Marco c/renglon q es Devolucion como renglon en el documento de la devolucion
                    for (DocumentoRenglonClass renglon : miDocumento.Renglones) {
                        // The voucher-return rows follow the same pattern as the cash-return rows
                        // above: quantities made positive, the same objects moved, then removed
                        // from the sale.
                        if (renglon.tipoDocumentoRenglon == DocumentoRenglonClass.TipoDocumentoRenglon.DevolucionVoucher) {
                            renglon.Cantidad = Math.abs(renglon.Cantidad);
                            renglon.CantidadStock = Math.abs(renglon.CantidadStock);
                            miDevolucionVoucher.Renglones.add(renglon);
                        }
                    }

                    //Quito los renglons de la devolución del doc. general
                    miDocumento.Renglones.removeAll(miDevolucionVoucher.Renglones);

                    miDevolucionVoucher.recalcularRenglones(MainScreen.ventanaActual, false, false, miDevolucionVoucher.documentoEnvase);
                    miDevolucionVoucher.recalcularDocumento(false);


                    //genero el voucher
                    VoucherClass voucher = VoucherClass.ObtenerVoucherParaDevolucion();

                    // The voucher amount is the recalculated voucher-return total, with zero
                    // percentage and an empty barcode.
                    voucher.setFecha(new Date());
                    voucher.setMonto(miDevolucionVoucher.Total);
                    voucher.setPorcentaje(0.0);

                    voucher.setCodigoBarras("");

                    // Código único de 10 dígitos a partir de un UUID
                    // A UUID without dashes is 32 hex digits, a value below 2^128, so it has at
                    // most 39 decimal digits. Padding to 40 therefore always puts at least one
                    // leading zero, and the code is the first 10 characters of that padded string.
                    String codigoUnico = String.format("%040d", new BigInteger(UUID.randomUUID().toString().replace("-", ""), 16)).substring(0, 10);
                    // The ten characters are digits taken from the zero-padded decimal form of a
                    // fresh random UUID.
                    voucher.setCodigoVoucher(codigoUnico);

                    //Agrego el Voucher a la lista de vouchers
                    miDocumento.listaDeVouchersDescuento.add(voucher);

                    //formato de fecha para la información del voucher
                    SimpleDateFormat formateador = new SimpleDateFormat("dd/MM/yyyy");
                    //confecciono la Entrega por con la información del Voucher
                    BigDecimal totalVoucher = new BigDecimal(voucher.getMonto().toString());
                    // The entry is labelled with text from
                    // `ModoDePagoVoucherDescuento.generarInfoVoucher`, built from the voucher's
                    // code, barcode, definition code, date in dd/MM/yyyy and amount.
                    String idUnicoAgregar = UUID.randomUUID().toString();
                    String comentarioAgregar = ModoDePagoVoucherDescuento.generarInfoVoucher(voucher.getCodigoVoucher(), voucher.getCodigoBarras(), voucher.getDefinicion().getCodigo(), formateador.format(voucher.getFecha()), voucher.getMonto().toString());
                    // A voucher-type entry for the full voucher amount is added to the sale, so
                    // the returned goods pay toward the sale through the new voucher.
                    EntregaDocumentoVoucher voucherAgregar = new EntregaDocumentoVoucher(idUnicoAgregar, miDocumento.Empresa, miDocumento.Correlativo, miDocumento.Serie, miDocumento.Numero, 1, totalVoucher, 1, 1, "", totalVoucher, null, comentarioAgregar, 0, voucher.getFecha(), voucher.getDefinicion().getCodigo(), DocumentoClass.EstadoSincro.SinDescargar);

                    miDocumento.agregarEntrega(voucherAgregar);

                } //fin -- if (hayDevolucionesVoucher)


                // `Looper.prepare` throws when the thread already has a looper. The check lets
                // this run both on the main thread and on a background thread that has none.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }

                // After return rows were removed, the sale itself is saved and printed only if it
                // still has rows. A save holding only returns produces just the return documents.
                boolean deboImprimirVenta = false;
                //Siguiente linea es para evitar error cuando la cantidad del renglon la ingresa mal en teclado y queda = a cero
                if (miDocumento.Renglones.size() > 0) {
                    miDocumento.recalcularDocumento(false);
                    // The sale is saved first. Its Serie, Correlativo and NumeroDocPendiente are
                    // then read for association and printing as they stand after this call.
                    mensajeResultado = miDocumento.GuardoDocumento(emitido, miDocumento.Documento, serieAlternativa, MainScreen.ventanaActual, false, ModoDePagoFragment.Redondeo, null, false);
                    deboImprimirVenta = true;
                }


                if (hayDevoluciones && miDevolucion.Renglones.size() > 0) {

                    // The return is recalculated once more before saving, after the sale save has
                    // run.
                    miDevolucion.recalcularRenglones(MainScreen.ventanaActual, false, false, miDevolucion.documentoEnvase);
                    miDevolucion.recalcularDocumento(false);

                    //Genero la entrega por el monto total de la devolucion
                    BigDecimal voucherMonto = BigDecimal.valueOf(Math.round(miDevolucion.Total));
                    BigDecimal totalAgregar = new BigDecimal(0);
                    BigDecimal totalCambio = new BigDecimal(0);
                    // This entry has zero in both amount slots. The rounded return total goes in
                    // the slot the sale's cash entry uses for change, and the entry belongs to the
                    // return document itself.
                    EntregaDocumentoEfectivo entregaDevCredito = new EntregaDocumentoEfectivo(UUID.randomUUID().toString(), miDevolucion.Empresa, miDevolucion.Correlativo, miDevolucion.Serie, (long) miDevolucion.Numero, 1, totalAgregar, 1, 1, "", totalCambio, null, "", 0, new Date(), voucherMonto, new BigDecimal(0), DocumentoClass.EstadoSincro.SinDescargar);

                    miDevolucion.agregarEntrega(entregaDevCredito);

                    // Returns pass `quieroImprimir` to their own save, while the sale prints
                    // through the model lookup below.
                    String mensajeVoucher = miDevolucion.GuardoDocumento(emitido, miDevolucion.Documento, serieAlternativa, MainScreen.ventanaActual, false, ModoDePagoFragment.Redondeo, null, quieroImprimir);

                    // A return's message is used only when the sale produced none, including when
                    // no sale was saved.
                    if ("".equalsIgnoreCase(mensajeResultado))
                        mensajeResultado = mensajeVoucher;

                    //De existir mas de un documento genera una doc. Asociado (ej: pago un voucher con una devolucion)
                    DocumentoClass.asociarDocumentoDevolucion(miDocumento.Empresa, miDocumento.Serie, miDocumento.Correlativo, miDocumento.NumeroDocPendiente, miDevolucion.Empresa, miDevolucion.Serie, miDevolucion.Correlativo, miDevolucion.NumeroDocPendiente);

                } //fin -- if (hayDevoluciones)


                if (hayDevolucionesVoucher && miDevolucionVoucher.Renglones.size() > 0) {

                    // For example, Empresa 1, Serie "B", Correlativo "A" and NumeroDocPendiente 17
                    // give the note "Generado desde 1-B-A-17".
                    String mensajeDev = miDocumento.Empresa + "-" + miDocumento.Serie + "-" + miDocumento.Correlativo + "-" + miDocumento.NumeroDocPendiente;
                    miDevolucionVoucher.Observacion1 = "Generado desde " + mensajeDev;

                    String mensajeVoucher = miDevolucionVoucher.GuardoDocumento(emitido, miDevolucionVoucher.Documento, serieAlternativa, MainScreen.ventanaActual, false, ModoDePagoFragment.Redondeo, null, quieroImprimir);

                    if ("".equalsIgnoreCase(mensajeResultado))
                        mensajeResultado = mensajeVoucher;

                    //De existir mas de un documento genera una doc. Asociado (ej: pago un voucher con una devolucion)
                    DocumentoClass.asociarDocumentoDevolucion(miDocumento.Empresa, miDocumento.Serie, miDocumento.Correlativo, miDocumento.NumeroDocPendiente, miDevolucionVoucher.Empresa, miDevolucionVoucher.Serie, miDevolucionVoucher.Correlativo, miDevolucionVoucher.NumeroDocPendiente);

                } //fin -- if (hayDevolucionesVoucher)


                // Printing here covers only the sale, and only when `quieroImprimir` is true and
                // `emitido` is 1.
                if (deboImprimirVenta) //Si hay renglones de venta
                {
                    if (quieroImprimir && emitido == 1) {
                        //Impresion
                        String SQL_Obtenermodeloxdoc = "SELECT objetoxml FROM mi_modelosimpresion mm JOIN mi_modelosxdocumento md ON md.modelo = mm.codigo WHERE md.documento = ? AND md.empresa = ?";
                        Cursor ccondoc = miDocumento.BasedeDatos.rawQuery(SQL_Obtenermodeloxdoc, new String[]{miDocumento.Documento.trim(), Integer.toString(miDocumento.Empresa)});
                        ccondoc.moveToFirst();

                        String consulta = "";
                        // Column 0 is read only when the cursor has rows, so `consulta` stays ""
                        // when both lookups find nothing.
                        if (ccondoc.getCount() > 0)
                            consulta = ccondoc.getString(0).trim();
                        else {
                            String SQL_ObtenerConsulta = "SELECT consulta FROM modelosimpconf WHERE codigo = 0 ";

                            Cursor ccon = miDocumento.BasedeDatos.rawQuery(SQL_ObtenerConsulta, null);
                            ccon.moveToFirst();

                            //se obtuvo el modelo de TKTODOCUMENTO
                            if (ccon.getCount() >= 1)
                                consulta = ccon.getString(0).trim();

                            ccon.close();
                        }
                        ccondoc.close();

                        // An empty `consulta` means no model was found, and nothing is printed.
                        if (!"".equals(consulta)) {

                            // Para el modelo de impresión se usa el método que genera el PPC, que devuelve un modelo de impresión con todos los datos
                            mi_modeloimpresion modeloimptmp = new mi_modeloimpresion();
                            // `LoadPPC` fills the model from `consulta` before it is handed to the
                            // printer.
                            modeloimptmp.LoadPPC(consulta);

                            mi_imprimir imprnuevo = mi_imprimir.getInstancia();
                            imprnuevo.BasedeDatos = miDocumento.BasedeDatos;

                            // Si es Caja y el modo de impresión no es Apex lo imprime por imprimirPDV, sino por imprimir
                            if ("Caja".equalsIgnoreCase("Caja") && MainScreen.modoimpresion != MainScreen.modoimpresiondef.Apex) {
                                imprnuevo.imprimirPDV(Integer.toString(miDocumento.Empresa), miDocumento.Correlativo, miDocumento.Serie, Integer.toString(miDocumento.NumeroDocPendiente), MainScreen.ventanaActual, true, modeloimptmp, "venta");
                            } else {
                                imprnuevo.imprimir(Integer.toString(miDocumento.Empresa), miDocumento.Correlativo, miDocumento.Serie, Integer.toString(miDocumento.NumeroDocPendiente), MainScreen.ventanaActual, true, modeloimptmp, "venta");
                            }


                        }//end if -- (consulta no vacía)
                    }// end -- if (quieroImprimir)
                } //end if -- (if(deboImprimirVenta))

                // Reached only when nothing above threw, so the next document starts as counted.
                contado = true;

            } catch (Exception ex) {
                // The error is written to the activity log with its stack trace, and the fallback
                // message is used only if no save had produced one.
                ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Error, MainScreen.vendedor, 0, "Guardando el documento desde pantalla principal, " + ex.getMessage() + " - " + Log.getStackTraceString(ex));
                if ("".equalsIgnoreCase(mensajeResultado)) {
                    mensajeResultado = "Ocurrió un error al guardar el documento, verifique el estado del mismo";
                }
            }

            // Set even after an exception, so the pending-document cleanup and automatic sync
            // still run once a save has been attempted.
            guardeDocumento = true;
        }//end if (!esperaEventual)


        if (guardeDocumento) {
            //TODO -- para mejorar, a través del adapter obtener el pendiente
            DevolucionConsultaFragmento devolucionFragmento = (DevolucionConsultaFragmento) getActivity().getSupportFragmentManager().findFragmentByTag("DevolucionConsulta");

            // The fragment is found by the tag "DevolucionConsulta". When it is editing a pending
            // document, that pending entry is deleted by `idPendiente`, since the saved document
            // replaces it.
            if (devolucionFragmento.estoyModificandoPendiente) {
                devolucionFragmento.borrarPendiente(miDocumento.idPendiente);

                if (MainScreen.miVendedor.pendientesRecibe) {
                    FragmentoTabsCaja fragmento = ((FragmentoTabsCaja) FragmentoTabsCaja.regresaFragmento());
                    // Tab 3 holds the received-pending list. It is reloaded and refreshed so the
                    // deleted entry disappears.
                    FragmentoPendientesRapidos pendientesRapidos =  (FragmentoPendientesRapidos) fragmento.adapter.getItem(3);//se obtiene el fragment 'Pendientes recibidos'

                    DocumentoContenido.cargarPendientes(true);

                    pendientesRapidos.adaptador.notifyDataSetChanged();
                }
                devolucionFragmento.estoyModificandoPendiente = false;
            }

            // The sync runs on the thread-pool executor, so it does not wait behind other
            // AsyncTasks, and its result is ignored. With the web service, it runs only when
            // `Ping` returns `resultado` 1.
            if (MainScreen.envioAutomaticoAlFacturar) {
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] objects) {
                        if (MainScreen.usaWSAzure) {
                            MetodosRemotos metodosRemotos = MetodosRemotos.getInstancia();
                            MensajeWS resultadoPing = metodosRemotos.Ping();
                            if (resultadoPing.resultado == 1) {
                                metodosRemotos.SincronizarDocumentosPDV(true);
                                metodosRemotos.EnviarPagosPOS(MetodosRemotos.ModoSincronizacionDocumentos.SinSincronizar);
                            }
                        } else {
                            DocumentoClass.sincronizarDocumentosPDV();
                        }
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        }

        return mensajeResultado;

    }


    public void cargarDocumento(String id, boolean pendiente, boolean pendienteRapido, boolean esGeneracion) {

        // The document is reset, then loaded by `id`, with `esGeneracion` passed through.
        iniciarMiDocumento();

        miDocumento.LoadDocumentoCompleto(id, MainScreen.ventanaActual, esGeneracion, false);

        // A plain edit, neither pending nor generation, is refused when any entry is a card
        // payment. The document is reset again and the method returns before any screen update.
        if (!pendiente && !esGeneracion) {
            for (EntregaDocumento entrega : miDocumento.listaEntregas) {
                if (entrega.Tipo == EntregaDocumento.EntregasTipo.TARJETA) {
                    MainActivityMostrador.crearMensaje("El documento contiene tarjetas y no se le puede modificar los modos de pago");
                    iniciarMiDocumento();
                    return;
                }
            }
        }

        // Only a `MainActivityMostrador` host is asked to show its main fragments.
        if (MainScreen.ventanaActual instanceof MainActivityMostrador) {
            MainActivityMostrador actividadBase = (MainActivityMostrador) MainScreen.ventanaActual;
            actividadBase.mostrarFragmentosPrincipales();
        }

        String codigoDevolucion = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoDevolucion").Valor;
        String codigoDevolucionCredito = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoDevolucionCredito").Valor;

        // A document whose code matches a return code has its rows negated so they display and
        // save as returns. The match ignores case but not surrounding spaces.
        if (codigoDevolucion.equalsIgnoreCase(miDocumento.Documento) || codigoDevolucionCredito.equalsIgnoreCase(miDocumento.Documento))
        {
            generarRenglonesParaDevolucion();
        }

        // `guardoDocumento` later passes this id to `borrarPendiente` when a pending document is
        // being edited.
        miDocumento.idPendiente = id;
        actualizoVisualSegunDocumento();
        ventaCaja_fragment.recalcularTotal();

        FragmentoTabsCaja tabsFragment = ((FragmentoTabsCaja) FragmentoTabsCaja.regresaFragmento());
        // Tab 0 holds the article/client fragment. Its name and RUC fields show the loaded client.
        ImagenArticuloClienteFragmento fragmento = (ImagenArticuloClienteFragmento) tabsFragment.adapter.getItem(0);//se obtiene el fragment 'artículo/cliente'

        fragmento.aTxtClientes.setText(miDocumento.Cliente.nombre);
        fragmento.rut.setText(miDocumento.Cliente.ruc);

        //documento existe en pendientes y lo seteo en modoPendiente -> guardando o sincronizando los cambios realizados a ese pendiente
        DevolucionConsultaFragmento devolucionFragmento = (DevolucionConsultaFragmento) getActivity().getSupportFragmentManager().findFragmentByTag("DevolucionConsulta");

        // Unless the load came from the quick-pending list, any selection in that list is cleared
        // so it does not point at a different document.
        if (MainScreen.miVendedor.pendientesRecibe && !pendienteRapido) {
            FragmentoPendientesRapidos pendientesRapidos = (FragmentoPendientesRapidos) tabsFragment.adapter.getItem(3);//se obtiene el fragment 'Pendientes recibidos'

            if (pendientesRapidos != null) {
                if (pendientesRapidos.adaptador.tengoPendienteSeleccionado) {
                    pendientesRapidos.adaptador.desmarcarSeleccion();
                    pendientesRapidos.adaptador.notifyDataSetChanged();
                }
            }
        }

        // A pending document is only marked as being edited. Generation clears its entries and
        // logs. Other loads log a payment-method change, clear the entries, and switch the screen
        // to payment.
        if (pendiente) {
            devolucionFragmento.estoyModificandoPendiente = true; //toDo -- qué pasaría con esto si lo que estaba leyendo porque se quería modificar luego se eliminó ?
        } else {

            if (esGeneracion) {
                String mensaje;
                miDocumento.listaEntregas.clear(); //para cancelar por completo un pendiente (borrar las entregas)
                mensaje = miDocumento.Empresa + " " + miDocumento.Correlativo + " " + miDocumento.Serie + " " + miDocumento.Numero;
                ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, 0, "Genera documento desde " + mensaje);
            } else {
                ManejadorRegistros.RegistrarDocumento(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, 0, miDocumento.Empresa, miDocumento.Serie, miDocumento.Correlativo, String.valueOf(miDocumento.Numero), "Modifica medios de pago", 1, miDocumento.IDUnico);
                miDocumento.listaEntregas.clear(); //para cancelar por completo un pendiente (borrar las entregas)

                devolucionFragmento.pasarAModoDePago(true);
            }

        }

    }

    public void generarDevolucion(String id) {

        iniciarMiDocumento();

        // The document is loaded as a generation, and its client becomes the active client.
        miDocumento.LoadDocumentoCompleto(id, MainScreen.ventanaActual, true, false);
        miCliente = miDocumento.Cliente;

        String codigoCredito = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoCredito").Valor;
        String codigoDevolucion = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoDevolucion").Valor;
        String codigoDevolucionCredito = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoDevolucionCredito").Valor;

        // A credit document becomes a credit return, and any other code becomes a counted return.
        // For example, a document with `CodigoContado` maps to `CodigoDevolucion`.
        if (miDocumento.Documento.equalsIgnoreCase(codigoCredito))
            miDocumento.Documento = codigoDevolucionCredito;
        else
            miDocumento.Documento = codigoDevolucion;

        // The rows are negated only after the code swap, so the loaded rows become return rows of
        // the new document.
        generarRenglonesParaDevolucion();

        miDocumento.idPendiente = id;
        actualizoVisualSegunDocumento();
        ventaCaja_fragment.recalcularTotal();

        FragmentoTabsCaja tabsFragment = ((FragmentoTabsCaja) FragmentoTabsCaja.regresaFragmento());
        ImagenArticuloClienteFragmento fragmento = (ImagenArticuloClienteFragmento) tabsFragment.adapter.getItem(0);//se obtiene el fragment 'artículo/cliente'

        fragmento.aTxtClientes.setText(miDocumento.Cliente.nombre);
        fragmento.rut.setText(miDocumento.Cliente.ruc);


        if (MainScreen.miVendedor.pendientesRecibe) {
            FragmentoPendientesRapidos pendientesRapidos = (FragmentoPendientesRapidos) tabsFragment.adapter.getItem(3);//se obtiene el fragment 'Pendientes recibidos'

            if (pendientesRapidos != null) {
                if (pendientesRapidos.adaptador.tengoPendienteSeleccionado) {
                    pendientesRapidos.adaptador.desmarcarSeleccion();
                    pendientesRapidos.adaptador.notifyDataSetChanged();
                }
            }
        }

        String mensaje;
        // Empresa and Correlativo are joined with no separator. For example, 1, "A", "B" and 5
        // give "1A B  5".
        mensaje = miDocumento.Empresa + miDocumento.Correlativo.trim() + " " + miDocumento.Serie.trim() + "  " + miDocumento.Numero;
        ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, 0, "Genera devolucion desde " + mensaje);

        // Entries from the source document are cleared, so the return starts with no payments.
        miDocumento.listaEntregas.clear(); //para cancelar por completo un pendiente (borrar las entregas)

        if (MainScreen.ventanaActual instanceof MainActivityMostrador) {
            MainActivityMostrador actividadBase = (MainActivityMostrador) MainScreen.ventanaActual;
            actividadBase.mostrarFragmentosPrincipales();
        }

    }

    private void generarRenglonesParaDevolucion() {
        // Every row's totals, quantities and tax totals change sign, and the row is typed as a
        // cash return. For example, 2 units at 200 become -2 and -200. A second call would restore
        // the signs but keep the return type.
        for (DocumentoRenglonClass renglon : miDocumento.Renglones) {
            renglon.Total = -renglon.Total;
            renglon.SubTotal = -renglon.SubTotal;
            renglon.Cantidad = -renglon.Cantidad;
            renglon.Cantidad2 = -renglon.Cantidad2;
            renglon.CantidadStock = -renglon.CantidadStock;
            renglon.tipoDocumentoRenglon = DocumentoRenglonClass.TipoDocumentoRenglon.Devolucion;

            for (DocumentoImpuestoClass unImpuesto : renglon.Impuestos) {
                unImpuesto.Total = -unImpuesto.Total;
            }
        }
    }

    /**
     * Drops the current row target by giving `mapaArticulo` a fresh empty map.
     */
    public void nuevoMapa() {
        mapaArticulo = new HashMap<String, Object>();
    }

    public void opcionesRenglonesSeleccion(String opcion, int posicionRenglon) {

        // The visible row is found by "posicion", which must hold an Integer for the cast. If no
        // map matches, `mapaArticulo` keeps its previous value.
        for (HashMap<String, Object> mapa : FragmentoInicial.renglones) {
            if ((int) mapa.get("posicion") == posicionRenglon) {
                mapaArticulo = mapa;
                break;
            }
        }

        switch (opcion) {
            case "Descuento":

                //Si no tiene el monto o % del recargo en 0, significa que tiene un valor, por ende tiene un recargo
                if (!mapaArticulo.get("recargo").equals(0.0)) {
                    Toast.makeText(MainScreen.ventanaActual, "El renglón ya contiene un recargo y no es posible agregar un descuento", Toast.LENGTH_LONG).show();
                    return;
                }

                // A user whose discount cap is zero cannot discount at all, even with the
                // permission below.
                if (InicioProgramaMostrador.usuario.topeDescuento.doubleValue() == 0.0) {
                    MainActivityMostrador.crearMensaje("El usuario no tiene tope para realizar descuentos");
                    return;
                }

                // A permission value of "1" opens the discount popup at once. Any other value
                // first asks for a supervisor password under request code 1, handled in
                // `onActivityResult`.
                if (Integer.parseInt(InicioProgramaMostrador.usuario.verficoPermiso("DescuentosYRecargos")) == 1) {
                    //ingreso a la ventana para ingresar descuentos
                    ingresoVentanaDescuento();
                } else {
                    //ingreso a ventana IngresoClavesSupervisor para validacion
                    Intent intent = new Intent(getContext(), IngresoPasswordSupervisor.class);
                    intent.putExtra("actividad", IngresoPasswordSupervisor.ActividadHabilitar.DescuentoRenglon);
                    startActivityForResult(intent, 1);
                }
                break;

            case "Recargo":
                // A surcharge is refused when the row already has a non-zero discount. There is no
                // cap check for surcharges.
                if (!mapaArticulo.get("descuento").equals(0.0)) {
                    Toast.makeText(MainScreen.ventanaActual, "El renglón ya contiene un descuento y no es posible agregar un recargo", Toast.LENGTH_LONG).show();
                    return;
                }

                // Without the permission, request code 2 routes through the supervisor password
                // first.
                if (Integer.parseInt(InicioProgramaMostrador.usuario.verficoPermiso("DescuentosYRecargos")) == 1) {
                    //ingreso a la ventana para ingresar recargo
                    ingresoVentanaRecargo();
                } else {
                    //ingreso a ventana IngresoClavesSupervisor para validacion
                    Intent intent = new Intent(getContext(), IngresoPasswordSupervisor.class);
                    intent.putExtra("actividad", IngresoPasswordSupervisor.ActividadHabilitar.RecargoRenglon);
                    startActivityForResult(intent, 2);
                }
                break;

            case "Cambio de precio":
                // Without the permission, request code 3 routes through the supervisor password
                // first.
                if (Integer.parseInt(InicioProgramaMostrador.usuario.verficoPermiso("CambioDePrecio")) == 1) {
                    //ingreso a la ventana para cambio de precio
                    ingresoVentanaCambioPrecio();
                } else {
                    //ingreso a ventana IngresoClavesSupervisor para validacion
                    Intent intent = new Intent(getContext(), IngresoPasswordSupervisor.class);
                    intent.putExtra("actividad", IngresoPasswordSupervisor.ActividadHabilitar.CambiarPrecio);
                    startActivityForResult(intent, 3);

                }
                break;

            case "Cambiar cantidad":
                // Without the permission, request code 7 routes through the supervisor password
                // first.
                if (Integer.parseInt(InicioProgramaMostrador.usuario.verficoPermiso("CambioCantidad")) == 1) {
                    //ingreso a la ventana para cambio de cantidades
                    ingresoVentanaCambioCantidades();
                } else {
                    //ingreso a ventana IngresoClavesSupervisor para validacion
                    Intent intent = new Intent(getContext(), IngresoPasswordSupervisor.class);
                    intent.putExtra("actividad", IngresoPasswordSupervisor.ActividadHabilitar.CambiarCantidad);
                    startActivityForResult(intent, 7);

                }
                break;
        }
    }

    private void ingresoVentanaDescuento() {
        // The selected row map is sent as an extra, and the popup's result comes back under
        // request code 4.
        Intent intentDescuento = new Intent(getActivity(), DescuentoRecargoPop.class);
        intentDescuento.putExtra("ArticuloSeleccionado", mapaArticulo);
        intentDescuento.putExtra("EsDescuento", true);
        startActivityForResult(intentDescuento, 4);
    }

    private void ingresoVentanaRecargo() {
        // The same popup is used, with `EsDescuento` false, and its result comes back under
        // request code 5.
        Intent intentRecargo = new Intent(getActivity(), DescuentoRecargoPop.class);
        intentRecargo.putExtra("ArticuloSeleccionado", mapaArticulo);
        intentRecargo.putExtra("EsDescuento", false);
        startActivityForResult(intentRecargo, 5);
    }

    private void ingresoVentanaCambioPrecio() {

        ArticuloClass articuloClass = new ArticuloClass();
        // The article is loaded by the row's code to read its `tieneEnvase` flag.
        articuloClass.Load(mapaArticulo.get("codigo").toString());

        // The price change is blocked only when all three hold: the article has containers, the
        // document bills containers, and the client's `facturaEnvases` is 1.
        if (articuloClass.tieneEnvase == 1 && miDocumento.documentoEnvase && miDocumento.Cliente.facturaEnvases == 1) {
            Toast.makeText(getActivity().getApplicationContext(), "No es posible cambiar el precio a un artículo con envases. ", Toast.LENGTH_SHORT).show();

        } else {
            Intent intentCambioPrecio = new Intent(getActivity(), CambiaPrecioPop.class);
            intentCambioPrecio.putExtra("ArticuloSeleccionado", mapaArticulo);
            startActivityForResult(intentCambioPrecio, 6);
        }
    }

    private void ingresoVentanaCambioCantidades() {
        // The quantity popup's result comes back under request code 8.
        Intent intentCambioPrecio = new Intent(getActivity(), CambiaCantidadPop.class);
        intentCambioPrecio.putExtra("ArticuloSeleccionado", mapaArticulo);
        startActivityForResult(intentCambioPrecio, 8);

    }

    public boolean controlaFechaCarga() {
        boolean respuesta = false;
        try {
            Date fechaActual = new Date();
            // The whole-day difference is truncated toward zero, and the check passes from -19 to
            // 19. For example, 19.9 days counts as 19 and passes, while 20 days fails.
            int diferencia = (int) ((fechaActual.getTime() - MainScreen.fechaCarga.getTime()) / (1000 * 60 * 60 * 24));
            respuesta = (diferencia > -20 && diferencia < 20);

        } catch (Exception ex) {
            // Any exception, such as a missing `fechaCarga`, counts as a failed date check.
            respuesta = false;
        }
        return respuesta;
    }

    public String mensajeErrorFechaCarga() {
        // When formatting fails, the caller gets the fallback text "Error de fechas".
        String respuesta = "Error de fechas";

        try {
            SimpleDateFormat formateador = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

            respuesta = "Fecha del dispositivo: " + formateador.format(new Date()) + "\nFecha de liquidación:  " + formateador.format(MainScreen.fechaCarga) + "\n\nComuníquese con el departamento de soporte de NovaGestion.";

        } catch (Exception ex) {

        }

        return respuesta;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes 1, 2, 3 and 7 follow a supervisor approval. Each logs the approval with
        // the row's code and description, then opens the popup it unlocked.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            try {
                String mensaje = mapaArticulo.get("codigo").toString() + " " + mapaArticulo.get("description").toString();
                IngresoPasswordSupervisor.RegistrarHabilitacion(IngresoPasswordSupervisor.ActividadHabilitar.DescuentoRenglon, mensaje, MainScreen.vendedor);
                ingresoVentanaDescuento();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            try {
                String mensaje = mapaArticulo.get("codigo").toString() + " " + mapaArticulo.get("description").toString();
                IngresoPasswordSupervisor.RegistrarHabilitacion(IngresoPasswordSupervisor.ActividadHabilitar.RecargoRenglon, mensaje, MainScreen.vendedor);
                ingresoVentanaRecargo();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            try {
                String mensaje = mapaArticulo.get("codigo").toString() + " " + mapaArticulo.get("description").toString();
                IngresoPasswordSupervisor.RegistrarHabilitacion(IngresoPasswordSupervisor.ActividadHabilitar.CambiarPrecio, mensaje, MainScreen.vendedor);
                ingresoVentanaCambioPrecio();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            try {
                // The popup returns the row position and the percentage as serializable extras,
                // cast to Integer and Double.
                int posicion = (int) data.getSerializableExtra("PosicionRenglon");
                double descuento = (double) data.getSerializableExtra("Porcentaje");

                // If no row has this position, the edits go to this detached new row object, and
                // no document row changes.
                DocumentoRenglonClass renglonSeleccionado = new DocumentoRenglonClass();

                for (DocumentoRenglonClass renglon : miDocumento.Renglones) {
                    if (renglon.PosicionLista == posicion) {
                        renglonSeleccionado = renglon;
                        break;
                    }
                }

                // Ahora se actualiza el descuento, se recalcula el renglon y luego se recalcula el documento para actualizar los totales
                renglonSeleccionado.Dto = descuento;

                miDocumento.RecalcularRenglon(renglonSeleccionado, getContext(), miDocumento.documentoEnvase, false, false);
                miDocumento.CalcularDetalleRenglon(renglonSeleccionado, null, false, false, 0.0);


                actualizoVisualSegunDocumento();
                ventaCaja_fragment.recalcularTotal();

                mapaArticulo = new HashMap<String, Object>();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            try {
                int posicion = (int) data.getSerializableExtra("PosicionRenglon");
                double recargo = (double) data.getSerializableExtra("Porcentaje");

                DocumentoRenglonClass renglonSeleccionado = new DocumentoRenglonClass();

                for (DocumentoRenglonClass renglon : miDocumento.Renglones) {
                    if (renglon.PosicionLista == posicion) {
                        renglonSeleccionado = renglon;
                        break;
                    }
                }

                // The surcharge result follows the same steps as the discount result, setting
                // `Rec` instead of `Dto`.
                renglonSeleccionado.Rec = recargo;

                miDocumento.RecalcularRenglon(renglonSeleccionado, getContext(), miDocumento.documentoEnvase, false, false);
                miDocumento.CalcularDetalleRenglon(renglonSeleccionado, null, false, false, 0.0);

                actualizoVisualSegunDocumento();
                ventaCaja_fragment.recalcularTotal();

                mapaArticulo = new HashMap<String, Object>();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
            try {
                int posicion = (int) data.getSerializableExtra("PosicionRenglon");
                double precioNuevo = (double) data.getSerializableExtra("NuevoPrecio");


                DocumentoRenglonClass renglonSeleccionado = new DocumentoRenglonClass();


                for (DocumentoRenglonClass renglon : miDocumento.Renglones) {
                    if (renglon.PosicionLista == posicion) {
                        renglonSeleccionado = renglon;
                        break;
                    }
                }


                // A manual price clears any discount and surcharge on the row.
                renglonSeleccionado.Dto = 0;
                renglonSeleccionado.Rec = 0;
                // The entered price includes tax. For example, 122 with a 22 percent tax gives a
                // list price of 122 × 100 / 122 = 100.
                renglonSeleccionado.PrecioLista = precioNuevo * 100 / (renglonSeleccionado.Articulo.impuestoporcentaje + 100);
                // For example, 3 units at 122 give an undiscounted total of 366.
                renglonSeleccionado.precioTotalSinDescuentos = renglonSeleccionado.Cantidad * precioNuevo;
                // The row is flagged as manually priced.
                renglonSeleccionado.esPrecioManual = true;
                miDocumento.RecalcularRenglon(renglonSeleccionado, getContext(), miDocumento.documentoEnvase, false, false);
                miDocumento.CalcularDetalleRenglon(renglonSeleccionado, null, false, false, 0.0);

                actualizoVisualSegunDocumento();
                ventaCaja_fragment.recalcularTotal();
                mapaArticulo = new HashMap<String, Object>();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
            try {
                String mensaje = mapaArticulo.get("codigo").toString() + " " + mapaArticulo.get("description").toString();
                IngresoPasswordSupervisor.RegistrarHabilitacion(IngresoPasswordSupervisor.ActividadHabilitar.CambiarCantidad, mensaje, MainScreen.vendedor);
                ingresoVentanaCambioCantidades();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
            try {
                int posicion = (int) data.getSerializableExtra("PosicionRenglon");
                double cantidadNueva = (double) data.getSerializableExtra("NuevaCantidad");

                DocumentoRenglonClass renglonSeleccionado = new DocumentoRenglonClass();

                for (DocumentoRenglonClass renglon : miDocumento.Renglones) {
                    if (renglon.PosicionLista == posicion) {
                        renglonSeleccionado = renglon;
                        break;
                    }
                }

                // The row keeps its sign, so a return row stays a return. For example, a row at -2
                // with 5 entered becomes -5.
                if (renglonSeleccionado.Cantidad < 0) {
                    cantidadNueva = -cantidadNueva;
                }

                renglonSeleccionado.Cantidad = cantidadNueva;
                // Stock quantity follows the new quantity, sign included.
                renglonSeleccionado.CantidadStock = cantidadNueva;

                miDocumento.RecalcularRenglon(renglonSeleccionado, getContext(), miDocumento.documentoEnvase, false, false);

                miDocumento.CalcularDetalleRenglon(renglonSeleccionado, null, false, false, 0.0);

                actualizoVisualSegunDocumento();
                ventaCaja_fragment.recalcularTotal();

                mapaArticulo = new HashMap<String, Object>();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    public boolean tengoConexion() {
        // The method returns true only when there is an active network and it reports itself
        // connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
