/*
 * Charges part of a document's total to a card through a Geocom POS, and reverses that charge when
 * asked. The user enters an amount, capped at the maximum passed to newInstance, and an
 * installment count. The start button posts a transaction, then polls it with a consult task; once
 * it is finished, lecturaTarjetaAprobada records an EntregaDocumentoTarjeta in ModoDePagoFragment.
 * The delete button either just removes the fragment or, when an entrega exists, posts a refund of
 * transaccionRealizada and consults it before QuitarEntrega. State is shared through the static
 * ModoDePagoFragment.montoEntregaClienteTarjeta total and a modal popup whose views are bound only
 * after alertDialog.show().
 */
package com.renrafen.app.altocontrolmovil.ModosDePago;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.renrafen.app.altocontrolmovil.Conexion_POS2000;
import com.renrafen.app.altocontrolmovil.DocumentoClass;
import com.renrafen.app.altocontrolmovil.DocumentoRenglonClass;
import com.renrafen.app.altocontrolmovil.EmpresaClass;
import com.renrafen.app.altocontrolmovil.Entregas.EntregaDocumentoTarjeta;
import com.renrafen.app.altocontrolmovil.FragmentoInicial;
import com.renrafen.app.altocontrolmovil.InicioProgramaMostrador;
import com.renrafen.app.altocontrolmovil.KeyboardCustom;
import com.renrafen.app.altocontrolmovil.MainActivityMostrador;
import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.NumerosClass;
import com.renrafen.app.altocontrolmovil.Permisos;
import com.renrafen.app.altocontrolmovil.PopUps.IngresoPasswordSupervisor;
import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.Registros.ManejadorRegistros;
import com.renrafen.app.altocontrolmovil.Tarjetas.Clases.POSTransaccion;
import com.renrafen.app.altocontrolmovil.Tarjetas.Clases.POSTransaccionGeocom;
import com.renrafen.app.altocontrolmovil.Tarjetas.Geocom.GeocomConfiguracionGeneral;
import com.renrafen.app.altocontrolmovil.Tarjetas.Geocom.GeocomConfiguracionPOS;
import com.renrafen.app.altocontrolmovil.Tarjetas.Geocom.GeocomMetodosRemotos;
import com.renrafen.app.altocontrolmovil.Tarjetas.Geocom.Tasks.GeocomConsultarTransaccion_Task;
import com.renrafen.app.altocontrolmovil.Tarjetas.Geocom.Tasks.GeocomDevolucionPostearTranasccion_Task;
import com.renrafen.app.altocontrolmovil.Tarjetas.Geocom.Tasks.GeocomPostearTransaccion_Task;
import com.renrafen.app.altocontrolmovil.Tarjetas.VentanaDialog.CargaManualPOSDialog;
import com.renrafen.app.altocontrolmovil.Tarjetas.VentanaDialog.ICargaManualPOSDIalogRespuesta;
import com.renrafen.app.altocontrolmovil.Tarjetas.VentanaDialog.ResultadoCargaManualPOS;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

/**
 * Each instance handles one card charge. The approved transaction and its entrega stay in fields
 * so the same instance can later reverse that charge.
 */
public class ModoDePagoTarjeta extends Fragment {
    /**
     * Bundle keys that newInstance writes and onCreate reads back.
     */
    private static final String TOTAL_COBRAR = "total_cobrar";
    private static final String TOTAL_DOCUMENTO = "total_documento";
    /**
     * Request code for the supervisor password activity. onActivityResult acts only when this code
     * comes back.
     */
    private static int REQUEST_TARJETA_MANUAL = 67;
    /**
     * Stays null until a charge is approved. Its presence decides whether the delete button sends
     * a refund or only removes the fragment.
     */
    public EntregaDocumentoTarjeta entrega;
    public AlertDialog alertDialog;
    /**
     * The approved transaction. Its POS code, amounts, IDUnico and ticket are copied into the
     * refund request.
     */
    public POSTransaccionGeocom transaccionRealizada;
    Button iniciarLecturaTarjeta, eliminarTarjeta, eliminarTarjeta2;
    Fragment miFragmento;
    /**
     * Holds the transaction while the supervisor password activity is open, so onActivityResult
     * can carry on with the same object.
     */
    private POSTransaccionGeocom transaccionManual = null;

    ProgressBar barraTiempoRestante;
    RelativeLayout relativeLayoutVoucher;
    LinearLayout datosTarjetaLeida, ingresoMontoYCuotas, layCuotas, rowBarraProgreso, detallesTarjeta;
    TextView tipoTarjeta, tipoTarjeta2, numeroTarjeta, numeroTarjeta2, nombreUsuario, nombreUsuario2, tiempoRestante, montoFinalVoucher;
    TextView statusProceso2, transacctionId;
    /**
     * Shared by both buttons, so a tap on either one within 2000 ms of the last accepted tap is
     * ignored.
     */
    private long mLastClickTime = 0;
    /**
     * The consult task currently running. The popup's cancel button acts on this task alone.
     */
    private GeocomConsultarTransaccion_Task tareaConsulta;
    private GeocomPostearTransaccion_Task tareaPosteo;
    private GeocomDevolucionPostearTranasccion_Task tareaDevolucion;
    EditText montoPagarTarjeta, cantidadCuotas;
    TextView statusProceso;
    ImageView imagenTarjeta, imagenTarjeta2;
    private FragmentoInicial fragmentoInicial;
    /**
     * The document total sent in the POS request. maximoCobrar caps the amount field.
     * montoCobrarTarjeta is fixed when a charge starts and is the value added to or taken from the
     * shared card total.
     */
    private double montoTotalDocumento;
    private double montoCobrarTarjeta;
    private double maximoCobrar;
    /**
     * Set by newInstance and returned by getInstance. It is null until newInstance has run, and it
     * points to the last instance built.
     */
    static ModoDePagoTarjeta fragmento;
    public static ModoDePagoTarjeta getInstance() {
        return fragmento;
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided
     * parameters.
     *
     * @return A new instance of fragment ModoDePagoTarjeta.
     */
    public static ModoDePagoTarjeta newInstance(double totalCobrar, double totalDocumento) {
        // Both amounts are rounded with NumerosClass.redondearDouble before they are stored, so
        // the field and the request start from the rounded values.
        ModoDePagoTarjeta fragment = new ModoDePagoTarjeta();
        // Publishes the new fragment through getInstance before it is attached.
        fragmento = fragment;
        Bundle args = new Bundle();
        Double valorTruncado = NumerosClass.redondearDouble(totalCobrar);
        Double valorTruncadoDoc = NumerosClass.redondearDouble(totalDocumento);
        args.putDouble(TOTAL_COBRAR, valorTruncado);
        args.putDouble(TOTAL_DOCUMENTO, valorTruncadoDoc);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both amounts stay 0.0. The amount watcher then resets any larger input
        // back to that maximum.
        if (getArguments() != null) {
            maximoCobrar = getArguments().getDouble(TOTAL_COBRAR);
            montoTotalDocumento = getArguments().getDouble(TOTAL_DOCUMENTO);
        }
        // The "Home" fragment supplies miDocumento and miCliente, which later build the request
        // and the entrega.
        fragmentoInicial = (FragmentoInicial) getActivity().getSupportFragmentManager().findFragmentByTag("Home");
    }

    public void setEntrega(EntregaDocumentoTarjeta entrega) {
        this.entrega = entrega;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View vistaCargar = null;
        try {
            // The fragment's own view: the amount and installment form with the status and
            // card-data area.
            vistaCargar = inflater.inflate(R.layout.fragment_modo_de_pago_tarjeta, container, false);
            miFragmento = this;
            MainScreen.ventanaActual = getContext();
            // The popup is built from the current context, which is also published to
            // MainScreen.ventanaActual.
            alertDialog = new AlertDialog.Builder(MainScreen.ventanaActual).create();
            // The popup gets a second copy of the same layout. cargarDatosEnMensajePopUp later
            // turns that copy into a progress panel, while the fragment keeps its own copy.
            alertDialog.setView(inflater.inflate(R.layout.fragment_modo_de_pago_tarjeta, null));
            // With cancelling turned off, back or an outside tap cannot close the popup while the
            // POS is working. It closes only through the result handlers.
            alertDialog.setCancelable(false);
            relativeLayoutVoucher = vistaCargar.findViewById(R.id.relativeLayoutVoucher);
            montoPagarTarjeta = vistaCargar.findViewById(R.id.montoPagarTarjeta);
            cantidadCuotas = vistaCargar.findViewById(R.id.cantidadCuotas);
            statusProceso = (TextView) vistaCargar.findViewById(R.id.statusProceso);
            iniciarLecturaTarjeta = (Button) vistaCargar.findViewById(R.id.iniciarLecturaTarjeta);
            datosTarjetaLeida = (LinearLayout) vistaCargar.findViewById(R.id.datosTarjetaLeida);
            imagenTarjeta = (ImageView) vistaCargar.findViewById(R.id.imagenTarjetaManual);
            ingresoMontoYCuotas = (LinearLayout) vistaCargar.findViewById(R.id.ingresoMontoYCuotas);
            rowBarraProgreso = (LinearLayout) vistaCargar.findViewById(R.id.rowBarraProgreso);
            detallesTarjeta = (LinearLayout) vistaCargar.findViewById(R.id.detallesTarjeta);
            barraTiempoRestante = (ProgressBar) vistaCargar.findViewById(R.id.barraTiempoRestante);
            tipoTarjeta = (TextView) vistaCargar.findViewById(R.id.tipoTarjeta);
            numeroTarjeta = (TextView) vistaCargar.findViewById(R.id.numeroTarjeta);
            nombreUsuario = (TextView) vistaCargar.findViewById(R.id.nombreUsuario);
            tiempoRestante = (TextView) vistaCargar.findViewById(R.id.tiempoRestante);
            montoFinalVoucher = (TextView) vistaCargar.findViewById(R.id.montoFinalVoucher);
            eliminarTarjeta = (Button) vistaCargar.findViewById(R.id.eliminarTarjeta);
            // Prefills the amount with the maximum allowed, so by default the whole remaining
            // total goes to the card.
            montoPagarTarjeta.setText(NumerosClass.redondearString(maximoCobrar));
            layCuotas = (LinearLayout) vistaCargar.findViewById(R.id.layCuotas);
            eliminarTarjeta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Debounce: with the last accepted tap at 10000 ms, a tap at 11500 ms
                        // gives 1500 < 2000 and is dropped.
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        // A non-null entrega means an approved charge exists, so a refund must go
                        // to the POS. Otherwise the fragment is simply removed.
                        if (entrega != null) {
                            if (!MainScreen.estoyConectado()) {
                                MainActivityMostrador.crearMensaje("Ocurrió un error al conectarse a internet, revise su conexión y vuelva a intentarlo");
                                return;
                            }
                            GeocomConfiguracionGeneral conf = GeocomConfiguracionGeneral.ObtenerConfiguracion();
                            GeocomConfiguracionPOS posUsar = conf.ObtenerPOSUsar(getContext());
                            if (posUsar == null) {
                                MainActivityMostrador.crearMensaje("La configuración del POS no es válida");
                                return;
                            }
                            // The buttons are hidden first so no second operation can start while
                            // the refund is in progress.
                            iniciarLecturaTarjeta.setVisibility(View.GONE);
                            eliminarTarjeta.setVisibility(View.GONE);
                            ModoDePagoFragment.reiniciarMontoEntregaCliente();
                            ModoDePagoFragment.getInstance().cargarEntregas();
                            // show() must come before cargarDatosEnMensajePopUp, because the
                            // popup's views can only be found once it is shown.
                            // prepartoLecturaTarjeta writes to statusProceso2, which that call
                            // binds.
                            alertDialog.show();
                            cargarDatosEnMensajePopUp();
                            vaciarControlesTarjetas();
                            prepartoLecturaTarjeta();

                            // When the refund post ends in POSTEADA_OK, its final state is
                            // consulted. Any other state means the charge still stands, so the
                            // approved view is shown again with the message.
                            tareaDevolucion = new GeocomDevolucionPostearTranasccion_Task(new GeocomPostearTransaccion_Task.RespuestaAsyncTrans() {
                                @Override
                                public void processFinish(POSTransaccionGeocom res) {
                                    if (res.get_Estado().equalsIgnoreCase(POSTransaccionGeocom.CodigoRespuesta.POSTEADA_OK.name())) {
                                        ConsultarTransaccionDevolucion(res);
                                    } else {
                                        lecturaTarjetaDevNoAprobada(res.Mensaje);
                                    }
                                }
                            });

                            // The refund reuses the original transaction's data. The URL comes
                            // from the productive or the testing endpoint, depending on
                            // GeocomConfiguracionGeneral.ModoProductivo.
                            GeocomMetodosRemotos.RequestTransaccionDevolucion devolucion = new GeocomMetodosRemotos.RequestTransaccionDevolucion("1", MainScreen.vendedor, transaccionRealizada.CodigoPOS, conf.get_systemID(), MainScreen.vendedor, new Date(), transaccionRealizada.ConsumidorFinal, transaccionRealizada.MontoFactura, transaccionRealizada.MontoCobrado, transaccionRealizada.MontoIVA, transaccionRealizada.MontoNeto, transaccionRealizada.IDUnico,
                                    transaccionRealizada.NumeroTicket, GeocomConfiguracionGeneral.ModoProductivo ? conf.get_urlProductivo() : conf.get_urlTesting());
                            // The refund post gets its own fresh ID, separate from the original
                            // transaction's IDUnico that goes inside the request.
                            String IDUsar = POSTransaccion.GenerarID();

                            // The task reads the ID and the request from this map under the keys
                            // "IDUnico" and "requestData".
                            HashMap<String, Object> diccionarioEnviar = new HashMap<>();
                            diccionarioEnviar.put("IDUnico", IDUsar);
                            diccionarioEnviar.put("requestData", devolucion);
                            // Lets the task write its progress into the popup's status text.
                            tareaDevolucion.tvStatusProceso = statusProceso2;
                            tareaDevolucion.execute(diccionarioEnviar);
                            // Logs the refund ID together with the POS hash code.
                            ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, 0, "Envia devolución de cobro " + IDUsar + " al POS " + posUsar.get_codigoHash());
                        } else {
                            QuitarEntrega();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            cantidadCuotas.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Empty text is allowed here. The start button catches an empty installment
                    // count later.
                    try {
                        if (cantidadCuotas.getText().toString().trim().length() == 0)
                            return; // no hago nada más si el campo está vacío.
                        // The parse only checks validity; its result is discarded. A failure
                        // throws into the catch below.
                        Double verificarNumero = NumerosClass.redondearDouble(Double.parseDouble(cantidadCuotas.getText().toString()));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        String texto = s.toString();
                        // Drops the last character; the touch listener keeps the cursor at the
                        // end, so that is normally the one just typed. For example "3a" becomes
                        // "3". The setText fires this watcher again, and "3" now parses, so it
                        // stops there.
                        cantidadCuotas.setText(texto.substring(0, texto.length() - 1));
                        cantidadCuotas.setSelection(cantidadCuotas.getText().length());
                        MainActivityMostrador.crearMensaje("Debe ingresar un número válido");
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            cantidadCuotas.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The system keyboard is hidden before the custom keyboard opens for this
                    // field.
                    if (v != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        v.requestFocus();
                    }
                    KeyboardCustom.MostrarTecladoPersonalizado(v);
                    int pos = cantidadCuotas.getText().length();
                    cantidadCuotas.setSelection(pos);
                    // Returning true consumes the touch. The cursor is then set to the end
                    // explicitly instead of where the user tapped.
                    return true;
                }
            });

            // Same handling as for the installment field: custom keyboard, with the cursor forced
            // to the end.
            montoPagarTarjeta.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (v != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        v.requestFocus();
                    }
                    KeyboardCustom.MostrarTecladoPersonalizado(v);
                    int pos = montoPagarTarjeta.getText().length();
                    montoPagarTarjeta.setSelection(pos);
                    return true;
                }
            });
        } catch (Exception ex) {
            ex.getMessage();
        }
        return vistaCargar;
    }

    /**
     * Undoes an approved charge on the parent. The amount comes off the shared total, mirroring
     * the addition in lecturaTarjetaAprobada (500 with a 200 card charge drops to 300). The
     * entrega is removed and the popup closed. The fragment is then removed and the add-voucher
     * option shown again, with or without an entrega.
     */
    public void QuitarEntrega() {
        if (entrega != null) {
            ModoDePagoFragment.montoEntregaClienteTarjeta -= montoCobrarTarjeta;
            ModoDePagoFragment.getInstance().eliminarEntrega(entrega);
            alertDialog.dismiss();
            Toast.makeText(getContext(), "Cancelación correcta", Toast.LENGTH_SHORT).show();
        }
        getActivity().getSupportFragmentManager().beginTransaction().remove(miFragmento).commit();
        ModoDePagoFragment.getInstance().setAgregarVoucher_Visible(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            // EmpresaClass is built from the document's company, and its descuentoLey goes into
            // the POS request.
            layCuotas.setVisibility(View.VISIBLE);
            EmpresaClass empresa = new EmpresaClass(fragmentoInicial.miDocumento.Empresa);
            vaciarControlesTarjetas();
            // Sets the maximum again before the watcher below is attached, so this text is not
            // checked by it.
            montoPagarTarjeta.setText(NumerosClass.redondearString(maximoCobrar));
            montoPagarTarjeta.requestFocus();

            montoPagarTarjeta.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        if (Double.parseDouble(montoPagarTarjeta.getText().toString()) > maximoCobrar)
                            montoPagarTarjeta.setText(NumerosClass.redondearString(maximoCobrar));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        if (montoPagarTarjeta.getText().toString().trim().length() == 0)
                            return; // no hago nada más si el campo está vacío.
                        Double verificarNumero = NumerosClass.redondearDouble(Double.parseDouble(montoPagarTarjeta.getText().toString()));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        String texto = s.toString();
                        // Same rule as the installment field: an unparsable value loses its last
                        // character. For example "12a" becomes "12". A lone "." fails too, while
                        // "12." parses as 12.0.
                        montoPagarTarjeta.setText(texto.substring(0, texto.length() - 1));
                        montoPagarTarjeta.setSelection(montoPagarTarjeta.getText().length());
                        MainActivityMostrador.crearMensaje("Debe ingresar un número válido");
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
            });

            iniciarLecturaTarjeta.requestFocus();
            iniciarLecturaTarjeta.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try {
                        // Shares the 2000 ms debounce with the delete button.
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        if (!MainScreen.estoyConectado()) {
                            MainActivityMostrador.crearMensaje("Ocurrió un error al conectarse a internet, revise su conexión y vuelva a intentarlo");
                            return;
                        }
                        // The checks run in order: amount present and above 0, installments
                        // present and above 0, installments a whole number.
                        if (montoPagarTarjeta.getText().length() == 0) {
                            MainActivityMostrador.crearMensaje("Debe ingresar un monto.");
                            return;
                        }
                        if (Double.valueOf(montoPagarTarjeta.getText().toString()) <= 0) {
                            MainActivityMostrador.crearMensaje("El monto debe ser superior a 0.");
                            return;
                        }
                        if (cantidadCuotas.getText().length() == 0) {
                            MainActivityMostrador.crearMensaje("Debe ingresar cantidad.");
                            return;
                        }
                        if (Double.valueOf(cantidadCuotas.getText().toString()) <= 0) {
                            MainActivityMostrador.crearMensaje("La cantidad debe ser superior a 0.");
                            return;
                        }
                        int cuotasTarjeta;
                        try {
                            // Installments such as "2.5" pass the "> 0" check above as a double
                            // but fail here, so only whole numbers reach the request.
                            cuotasTarjeta = Integer.parseInt(cantidadCuotas.getText().toString());
                        } catch (NumberFormatException e) {
                            MainActivityMostrador.crearMensaje("La cantidad debe ser un número entero.");
                            return;
                        }
                        GeocomConfiguracionGeneral conf = GeocomConfiguracionGeneral.ObtenerConfiguracion();
                        GeocomConfiguracionPOS posUsar = conf.ObtenerPOSUsar(getContext());
                        if (posUsar == null) {
                            MainActivityMostrador.crearMensaje("La configuración del POS no es válida");
                            return;
                        }

                        // Hides both buttons and refreshes the parent's totals before the popup
                        // opens, so the form cannot be used again mid-charge.
                        iniciarLecturaTarjeta.setVisibility(View.GONE);
                        eliminarTarjeta.setVisibility(View.GONE);
                        ModoDePagoFragment.reiniciarMontoEntregaCliente();
                        ModoDePagoFragment.getInstance().cargarEntregas();
                        // The popup must be shown before cargarDatosEnMensajePopUp can find its
                        // views and bind statusProceso2 and eliminarTarjeta2.
                        alertDialog.show();
                        cargarDatosEnMensajePopUp();
                        // Fixed here, before vaciarControlesTarjetas, from the amount field. This
                        // is the value later added to, or taken from, the shared card total.
                        montoCobrarTarjeta = NumerosClass.redondearDouble(Double.parseDouble(montoPagarTarjeta.getText().toString()));
                        vaciarControlesTarjetas();
                        // The next cash-register invoice number of the document, sent in the
                        // request.
                        String NumeroFact = fragmentoInicial.miDocumento.ObtengoSiguienteNumeroFacturaCaja();

                        prepartoLecturaTarjeta();
                        // A client counts as a final consumer only when tipoContribuyenteCFE is 1.
                        // Only then is the subtotal summed.
                        boolean esConsumidorFinal = fragmentoInicial.miCliente.tipoContribuyenteCFE == 1;
                        Double SubTotalSinIvaqueAplicLey = 0.00;
                        if (esConsumidorFinal) {
                            // Adds PrecioSinImpuestos × Cantidad for every line with at least one
                            // tax. For example, a taxed line of 100 × 2 plus an untaxed line of 50
                            // × 1 gives 200. For other clients the subtotal stays 0.
                            for (DocumentoRenglonClass unRenglon : fragmentoInicial.miDocumento.Renglones) {
                                if (!unRenglon.Impuestos.isEmpty()) {
                                    SubTotalSinIvaqueAplicLey += unRenglon.PrecioSinImpuestos * unRenglon.Cantidad;
                                }
                            }
                        }

                        // The request carries the amount, installments, descuentoLey, the taxed
                        // subtotal, the document total and the invoice number. The vendor is
                        // passed in two positions, and the endpoint is picked by ModoProductivo.
                        GeocomMetodosRemotos.RequestTransaccion postear = new GeocomMetodosRemotos.RequestTransaccion(conf.get_systemID(), posUsar.get_codigoHash(),
                                "1", MainScreen.vendedor, MainScreen.vendedor, new java.util.Date(),
                                montoCobrarTarjeta, "858", 0, cuotasTarjeta, empresa.descuentoLey,
                                SubTotalSinIvaqueAplicLey, montoTotalDocumento, NumeroFact, GeocomConfiguracionGeneral.ModoProductivo ? conf.get_urlProductivo() : conf.get_urlTesting(), esConsumidorFinal);
                        // A fresh ID for this post, sent alongside the request in the map the task
                        // reads.
                        String IDUnico = POSTransaccionGeocom.GenerarID();

                        HashMap<String, Object> diccionarioEnviar = new HashMap<>();
                        diccionarioEnviar.put("IDUnico", IDUnico);
                        diccionarioEnviar.put("requestData", postear);
                        tareaPosteo = new GeocomPostearTransaccion_Task(new GeocomPostearTransaccion_Task.RespuestaAsyncTrans() {
                            @Override
                            public void processFinish(POSTransaccionGeocom res) {
                                // POSTEADA_OK only means the POS accepted the request. The actual
                                // outcome is polled by ConsultarTransaccion.
                                if (res.get_Estado().equalsIgnoreCase(POSTransaccionGeocom.CodigoRespuesta.POSTEADA_OK.name())) {
                                    ConsultarTransaccion(res);
                                } else {
                                    lecturaTarjetaNoAprobada(res.Mensaje);
                                }
                            }
                        });
                        // Progress goes to the popup's status text, which
                        // cargarDatosEnMensajePopUp must already have bound.
                        tareaPosteo.tvStatusProceso = statusProceso2;
                        tareaPosteo.execute(diccionarioEnviar);
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                }
            });
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    /**
     * Polls a posted refund. FINALIZADA means the refund went through, and the entrega is removed.
     * If the user pressed cancel but it finished anyway, a notice must be accepted first. Any
     * other state keeps the charge and shows the message of the posted transaction passed in, not
     * of the consult result.
     */
    private void ConsultarTransaccionDevolucion(POSTransaccionGeocom consultar) {
        tareaConsulta = new GeocomConsultarTransaccion_Task(new GeocomConsultarTransaccion_Task.RespuestaAsyncTrans() {
            @Override
            public void processFinish(POSTransaccionGeocom res, boolean meCancelaron) {
                if (res.get_Estado().equalsIgnoreCase(POSTransaccionGeocom.CodigoRespuesta.FINALIZADA.name())) {
                    if (meCancelaron) {
                        androidx.appcompat.app.AlertDialog.Builder dialogo = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                        dialogo.setMessage("No se pudo cancelar la devolucion en el POS y la misma finalizó correctamente.");
                        dialogo.setCancelable(false);
                        dialogo.setPositiveButton("Ok", (dialog, which) -> {
                            QuitarEntrega();
                        });
                        dialogo.show();
                    } else {
                        QuitarEntrega();
                    }
                } else {
                    lecturaTarjetaDevNoAprobada(consultar.Mensaje);
                }
            }
        });
        tareaConsulta.tvStatusProceso = statusProceso2;
        // Cancelling disables the popup's cancel button, so each new consult enables it again.
        // This relies on cargarDatosEnMensajePopUp having bound it.
        eliminarTarjeta2.setEnabled(true);
        tareaConsulta.execute(consultar);
    }

    /**
     * Polls a posted charge. FINALIZADA approves it, after a notice if cancel was pressed too
     * late. Otherwise the outcome has three branches: a network error with a validation token asks
     * whether to retry, cancel or, with permission, enter the charge manually. A network error
     * without a token goes straight to manual entry when permitted. Every other case fails.
     */
    private void ConsultarTransaccion(POSTransaccionGeocom consultar) {
        tareaConsulta = new GeocomConsultarTransaccion_Task(new GeocomConsultarTransaccion_Task.RespuestaAsyncTrans() {
            @Override
            public void processFinish(POSTransaccionGeocom res, boolean meCancelaron) {
                if (res.get_Estado().equalsIgnoreCase(POSTransaccionGeocom.CodigoRespuesta.FINALIZADA.name())) {
                    if (meCancelaron) {
                        androidx.appcompat.app.AlertDialog.Builder dialogo = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                        dialogo.setMessage("No se pudo cancelar el cobro en el POS y el mismo finalizó correctamente.\nDebe anular el cobro de forma manual si desea deshacer el movimiento.");
                        dialogo.setCancelable(false);
                        dialogo.setPositiveButton("Ok", (dialog, which) -> {
                            lecturaTarjetaAprobada(consultar);
                        });
                        dialogo.show();
                    } else {
                        lecturaTarjetaAprobada(consultar);
                    }
                } else {
                    // The network-error flag is read from the posted transaction passed in, while
                    // the token is read from the consult result.
                    boolean errorDeRed = consultar.get_Estado().equalsIgnoreCase(POSTransaccionGeocom.CodigoRespuesta.ERROR_DE_RED.name());
                    boolean tengoCodigo = res.TokenValidacion != null && res.TokenValidacion.length() > 0;
                    if (errorDeRed) {
                        if (tengoCodigo) {
                            androidx.appcompat.app.AlertDialog.Builder dialogo = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                            dialogo.setMessage("No se pudo corroborar el estado del cobro en el POS.\n¿Quiere volver a consultar el estado del mismo?");
                            dialogo.setCancelable(false);
                            dialogo.setPositiveButton("Consultar", (dialog, which) -> {
                                // A retry builds a new consult task for the same transaction and
                                // replaces tareaConsulta.
                                ConsultarTransaccion(consultar);
                            });
                            dialogo.setNegativeButton("Cancelar", (dialog, which) -> {
                                lecturaTarjetaNoAprobada(consultar.Mensaje);
                            });
                            // The manual-entry button is added only when the Permisos flag for
                            // manual POS entry is set.
                            if(Permisos.Companion.getIngresoPOSManual()){
                                dialogo.setNeutralButton("Ingresar manual", (dialog, which) -> {
                                    cargaManualPOSSupervisor(consultar);
                                });
                            }
                            dialogo.show();
                        } else if(Permisos.Companion.getIngresoPOSManual()) {
                            cargaManualPOSSupervisor(consultar);
                        } else {
                            lecturaTarjetaNoAprobada(consultar.Mensaje);
                        }
                    } else {
                        lecturaTarjetaNoAprobada(consultar.Mensaje);
                    }
                }
            }
        });
        tareaConsulta.tvStatusProceso = statusProceso2;
        eliminarTarjeta2.setEnabled(true);
        tareaConsulta.execute(consultar);
    }

    /**
     * Turns the popup's copy of the layout into a progress panel: the POS panel is shown, the form
     * parts are hidden, a spinner is started, and the status text and cancel button are bound into
     * fields. It returns quietly if the popup's views are not present yet, leaving those fields
     * untouched.
     */
    private void cargarDatosEnMensajePopUp() {
        View vista = alertDialog.findViewById(R.id.relativeLayoutVoucher);
        if (vista == null)
            return;
        LinearLayout layCargarPOS = (LinearLayout) vista.findViewById(R.id.layCargarPOS);
        layCargarPOS.setVisibility(View.VISIBLE);

        // These are the form parts of the copied layout that make no sense inside the progress
        // popup. Any id not found is skipped.
        int[] idsOcultar = {
                R.id.detallesTarjeta,
                R.id.ingresoMontoYCuotas,
                R.id.linearStatusProceso,
                R.id.rowBarraProgreso,
                R.id.iniciarLecturaTarjeta,
                R.id.eliminarTarjeta
        };

        for (int id : idsOcultar) {
            View v = vista.findViewById(id);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }

        ProgressBar progreso = (ProgressBar) vista.findViewById(R.id.progresoCargando);
        statusProceso2 = (TextView) vista.findViewById(R.id.textEstado);
        eliminarTarjeta2 = (Button) vista.findViewById(R.id.btnCancelar);

        if (progreso != null) {
            progreso.setIndeterminate(true);
            progreso.setVisibility(View.VISIBLE);
        }

        if (statusProceso2 != null) {
            statusProceso2.setText("Procesando...");
            statusProceso2.setVisibility(View.VISIBLE);
        }

        if (eliminarTarjeta2 != null) {
            eliminarTarjeta2.setVisibility(View.VISIBLE);
            eliminarTarjeta2.setOnClickListener(v1 -> {
                // Before any consult exists the tap is ignored, so the post phase itself cannot be
                // cancelled from here.
                if (tareaConsulta == null) {
                    return;
                }
                // cancel(false) lets the task finish without interrupting it. The consult
                // callbacks receive meCancelaron and still treat a FINALIZADA result as done.
                tareaConsulta.cancel(false);
                eliminarTarjeta2.setEnabled(false);
            });
        }
    }

    /**
     * Resets the card-data area to a generic card icon with empty texts, and hides it along with
     * the progress row.
     */
    private void vaciarControlesTarjetas() {
        datosTarjetaLeida.setVisibility(View.GONE);
        imagenTarjeta.setImageResource(R.drawable.iconotarjeta_generica);
        statusProceso.setText("Listo para iniciar transaccion.");
        tipoTarjeta.setText("");
        numeroTarjeta.setText("");
        nombreUsuario.setText("");
        rowBarraProgreso.setVisibility(View.GONE);
    }

    /**
     * Writes the text to the debug log under the "Tarjetas" tag.
     */
    public void outText(String texto) {
        Log.d("Tarjetas", texto);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the custom keyboard that the touch listeners may have opened, so it does not
        // outlive the fragment.
        KeyboardCustom.CerrarTecladoPersonalizado();
    }

    private void preparoProcesoDeLectura() {

    }

    /**
     * Switches both the fragment and the popup to the waiting state. It writes to statusProceso2,
     * so cargarDatosEnMensajePopUp must have run before it.
     */
    private void prepartoLecturaTarjeta() {
        statusProceso.setVisibility(View.VISIBLE);
        datosTarjetaLeida.setVisibility(View.VISIBLE);
        ingresoMontoYCuotas.setVisibility(View.GONE);
        rowBarraProgreso.setVisibility(View.VISIBLE);
        montoFinalVoucher.setVisibility(View.GONE);
        // Each state uses its own background color on the voucher area: waiting here, approved and
        // error in the result handlers.
        relativeLayoutVoucher.setBackgroundColor(Color.parseColor("#22FFFF55"));
        iniciarLecturaTarjeta.setVisibility(View.VISIBLE);
        statusProceso.setText("Esperando por tarjeta...");
        statusProceso2.setText("Esperando por tarjeta...");
    }

    private void lecturaTarjetaCancelada() {
        ModoDePagoFragment.getInstance().setAgregarVoucher_Visible(false);
        iniciarLecturaTarjeta.setVisibility(View.VISIBLE);
        eliminarTarjeta.setVisibility(View.VISIBLE);
        iniciarLecturaTarjeta.setEnabled(true);
        iniciarLecturaTarjeta.setText("Reintentar");
        statusProceso.setText("OPERACION CANCELADA");
        vaciarControlesTarjetas();
        ingresoMontoYCuotas.setVisibility(View.VISIBLE);
        tareaPosteo = null;
    }

    /**
     * Records an approved charge: the amount is added to the shared card total and shown on the
     * voucher. An EntregaDocumentoTarjeta is built from the document keys, amount, card type,
     * ticket and IDUnico, and handed to the parent. The transaction and entrega are kept so the
     * delete button now sends a refund.
     */
    private void lecturaTarjetaAprobada(POSTransaccionGeocom resultado) {
        statusProceso.setText("OPERACION APROBADA");
        datosTarjetaLeida.setVisibility(View.VISIBLE);
        ModoDePagoFragment.montoEntregaClienteTarjeta += montoCobrarTarjeta;
        iniciarLecturaTarjeta.setVisibility(View.GONE);
        ModoDePagoFragment.getInstance().setAgregarVoucher_Visible(true);
        eliminarTarjeta.setVisibility(View.VISIBLE);
        rowBarraProgreso.setVisibility(View.GONE);
        montoFinalVoucher.setVisibility(View.VISIBLE);
        montoFinalVoucher.setText(NumerosClass.redondearString(montoCobrarTarjeta));
        relativeLayoutVoucher.setBackgroundColor(Color.parseColor("#5555FF55"));
        // The rounded amount is passed to the entrega twice as a BigDecimal.
        Double totalAgregar = NumerosClass.redondearDouble(montoCobrarTarjeta);
        // The first 10 characters of a random UUID string. These are 8 hex digits, a hyphen and
        // one more hex digit, for example "3f2a9c1e-4".
        String codigoUnico = UUID.randomUUID().toString().substring(0, 10);
        // The new entrega is marked SinDescargar. This local shadows the field until setEntrega
        // stores it.
        EntregaDocumentoTarjeta entrega = new EntregaDocumentoTarjeta(codigoUnico, fragmentoInicial.miDocumento.Empresa, fragmentoInicial.miDocumento.Correlativo, fragmentoInicial.miDocumento.Serie,
                fragmentoInicial.miDocumento.Numero, 1, BigDecimal.valueOf(totalAgregar), 1.00, 1, "", BigDecimal.valueOf(totalAgregar), null, "", 0, resultado.TipoTarjeta, resultado.NumeroTicket, false, resultado.IDUnico, new Date(), DocumentoClass.EstadoSincro.SinDescargar);
        ModoDePagoFragment.getInstance().setMontoPagoEntrega(entrega);
        transaccionRealizada = resultado;
        // Sets the entrega on this fragment.
        setEntrega(entrega);
        // Disables the activity's drawer list once a charge has been recorded.
        ListView mDrawerListView = (ListView) getActivity().findViewById(R.id.left_drawer);
        mDrawerListView.setEnabled(false);
        alertDialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the supervisor password request is handled. On success the enabling is logged with
        // the held transaction's IDUnico before the manual form opens; otherwise the charge fails
        // as cancelled.
        if(requestCode == REQUEST_TARJETA_MANUAL) {
            if(resultCode == Activity.RESULT_OK) {
                IngresoPasswordSupervisor.RegistrarHabilitacion(IngresoPasswordSupervisor.ActividadHabilitar.POSManual, "ID unico: " + transaccionManual.IDUnico, MainScreen.vendedor);
                mostrarCargaManualPOS(transaccionManual);
            } else {
                lecturaTarjetaNoAprobada("Carga manual cancelada");
            }
        }
    }

    /**
     * A user whose POSManual permission parses to 1 goes straight to the manual form. Others must
     * pass the supervisor password activity, with the transaction held in transaccionManual until
     * the result returns.
     */
    private void cargaManualPOSSupervisor(POSTransaccionGeocom transaccion) {
        if (Integer.parseInt(InicioProgramaMostrador.usuario.verficoPermiso("POSManual")) == 1) {
            mostrarCargaManualPOS(transaccion);
        } else {
            transaccionManual = transaccion;
            Intent intent = new Intent(getContext(), IngresoPasswordSupervisor.class);
            intent.putExtra("actividad", IngresoPasswordSupervisor.ActividadHabilitar.POSManual);
            startActivityForResult(intent, REQUEST_TARJETA_MANUAL);
        }
    }

    /**
     * Opens the manual entry form prefilled with the transaction's amount and installments. On
     * confirm, the entered card data overwrites the transaction, which is saved, logged and
     * approved like a POS result. Cancelling fails the charge.
     */
    private void mostrarCargaManualPOS(POSTransaccionGeocom transaccion) {
        CargaManualPOSDialog ventana = new CargaManualPOSDialog(getContext(), POSTransaccionGeocom.TARJETAS);
        ventana.Mostrar(transaccion.MontoCobrado, transaccion.Cuotas, new ICargaManualPOSDIalogRespuesta() {
            @Override
            public void Confirmar(ResultadoCargaManualPOS resultado) {
                transaccion.Cuotas = resultado.cuotas;
                // Only the last digits are stored, behind twelve asterisks. For example "1234"
                // becomes "************1234".
                transaccion.NumeroTarjeta = "************" + resultado.ultimosDigitos;
                transaccion.NumeroTicket = resultado.numeroTicket;
                transaccion.TipoTarjeta = String.valueOf(resultado.tarjeta.Codigo);
                transaccion.TipoCobro = resultado.tarjeta.Nombre;
                transaccion.CodigoAuth = resultado.numeroAuth;
                transaccion.Mensaje = "Transaccion cargada de forma manual";
                transaccion.Guardar();
                ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, 0, "Carga cobro POS de forma manual");
                lecturaTarjetaAprobada(transaccion);
            }

            @Override
            public void Cancelar() {
                lecturaTarjetaNoAprobada("Carga manual cancelada");
            }
        });
    }

    /**
     * Returns to the form with a Reintentar button and the error message. montoCobrarTarjeta and
     * the shared total are left unchanged, so a retry reads the amount again.
     */
    private void lecturaTarjetaNoAprobada(String mensaje) {
        iniciarLecturaTarjeta.setVisibility(View.VISIBLE);
        iniciarLecturaTarjeta.setText("Reintentar");
        eliminarTarjeta.setVisibility(View.VISIBLE);
        statusProceso.setText("ERROR: " + mensaje);
        ingresoMontoYCuotas.setVisibility(View.VISIBLE);
        relativeLayoutVoucher.setBackgroundColor(Color.parseColor("#55FF5555"));
        alertDialog.dismiss();
    }

    /**
     * The refund did not go through, so the charge still stands. The approved view is restored and
     * the reason shown in a toast. entrega and transaccionRealizada are kept, so the delete button
     * can attempt the refund again.
     */
    private void lecturaTarjetaDevNoAprobada(String mensaje) {
        iniciarLecturaTarjeta.setVisibility(View.GONE);
        statusProceso.setText("OPERACION APROBADA");
        ModoDePagoFragment.getInstance().setAgregarVoucher_Visible(true);
        eliminarTarjeta.setVisibility(View.VISIBLE);
        rowBarraProgreso.setVisibility(View.GONE);
        montoFinalVoucher.setVisibility(View.VISIBLE);
        montoFinalVoucher.setText(NumerosClass.redondearString(montoCobrarTarjeta));
        relativeLayoutVoucher.setBackgroundColor(Color.parseColor("#5555FF55"));
        android.widget.Toast.makeText(getContext(), "No se pudo completar la cancelación: " + mensaje, Toast.LENGTH_SHORT).show();
        alertDialog.dismiss();
    }

    private void lecturaTarjetaSinRespuesta(Conexion_POS2000.FinancialPurchaseQuery_Resultado resultado) {
        iniciarLecturaTarjeta.setVisibility(View.VISIBLE);
        iniciarLecturaTarjeta.setText("Reintentar");
        eliminarTarjeta.setVisibility(View.VISIBLE);
        statusProceso.setText("ERROR DE TRANSACCION: " + resultado.getResponseCode_Mensaje());
        ingresoMontoYCuotas.setVisibility(View.VISIBLE);
        relativeLayoutVoucher.setBackgroundColor(Color.parseColor("#55FF5555"));
        alertDialog.dismiss();
    }

}
