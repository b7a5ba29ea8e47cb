/*
 * Runs a single card payment through a remote GetNet terminal service, and lets the user refund
 * and remove that payment. The user enters an amount and an instalment count in a form that starts
 * at the amount still owed. A sale request is then posted with a task, and a consult task is run
 * until it reports a final state. A cancel task runs between consults whenever the state asks for
 * cancellation. An approved charge becomes an EntregaDocumentoTarjeta handed to ModoDePagoFragment
 * and is added to its static card total. The remove button sends a refund through the same post,
 * consult and cancel loop for that stored transaction. A non-cancelable dialog built from a second
 * copy of the layout shows progress while the tasks run.
 */
package com.renrafen.app.altocontrolmovil.ModosDePago;

import android.app.AlertDialog;
import android.content.Context;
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
import com.renrafen.app.altocontrolmovil.DocumentoImpuestoClass;
import com.renrafen.app.altocontrolmovil.DocumentoRenglonClass;
import com.renrafen.app.altocontrolmovil.EmpresaClass;
import com.renrafen.app.altocontrolmovil.Entregas.EntregaDocumentoTarjeta;
import com.renrafen.app.altocontrolmovil.FragmentoInicial;
import com.renrafen.app.altocontrolmovil.KeyboardCustom;
import com.renrafen.app.altocontrolmovil.MainActivityMostrador;
import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.NumerosClass;
import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.Registros.ManejadorRegistros;
import com.renrafen.app.altocontrolmovil.Tarjetas.Clases.POSTransaccion;
import com.renrafen.app.altocontrolmovil.Tarjetas.Clases.POSTransaccionGetNet;
import com.renrafen.app.altocontrolmovil.Tarjetas.Transact.Tasks.TransCancelarTransaccion_Task;
import com.renrafen.app.altocontrolmovil.Tarjetas.Transact.Tasks.TransConsultarTransaccion_Task;
import com.renrafen.app.altocontrolmovil.Tarjetas.Transact.Tasks.TransPostearTransaccion_Task;
import com.renrafen.app.altocontrolmovil.Tarjetas.Transact.TransConfiguracionGeneral;
import com.renrafen.app.altocontrolmovil.Tarjetas.Transact.TransConfiguracionPOS;
import com.renrafen.app.altocontrolmovil.Tarjetas.Transact.TransMetodosRemotos;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public class ModoDePagoTarjetaGETNET extends Fragment {

    /**
     * Holds this fragment so QuitarTarjeta can remove it through the fragment manager from inside
     * listener callbacks.
     */
    Fragment miFragmento;
    LinearLayout datosTarjetaLeida;
    EditText montoPagarTarjeta;
    EditText cantidadCuotas;
    TextView statusProceso;
    Button eliminarTarjeta;
    LinearLayout ingresoMontoYCuotas ;

    /**
     * Holds the most recently created instance, returned by getInstance; it is set in newInstance,
     * not when the system recreates the fragment.
     */
    static ModoDePagoTarjetaGETNET fragmento=null;

    private FragmentoInicial fragmentoInicial;
    private static final String TOTAL_COBRAR = "total_cobrar";
    private static final String TOTAL_DOCUMENTO = "total_documento";

    /**
     * Document total from the arguments; the sale request sends it, scaled to hundredths, as the
     * invoice amount.
     */
    private double montoTotalDocumento;
    /**
     * Upper limit for the card amount; the amount field starts at this value and any larger entry
     * is reset to it.
     */
    private double maximoCobrar;

    LinearLayout rowBarraProgreso;
    TextView tiempoRestante;
    ProgressBar barraTiempoRestante;
    LinearLayout detallesTarjeta;
    ImageView imagenTarjeta;
    TextView tipoTarjeta;
    TextView numeroTarjeta;
    TextView nombreUsuario;
    TextView montoFinalVoucher;
    RelativeLayout relativeLayoutVoucher;
    Button iniciarLecturaTarjeta;
    /**
     * A non-null entrega means a charge was approved and recorded, so the remove button must
     * refund it; a null entrega means the fragment is only closed.
     */
    public EntregaDocumentoTarjeta entrega;

    /**
     * Progress popup shown while the terminal tasks run; it is dismissed only by the result
     * handlers.
     */
    public AlertDialog alertDialog;
    /**
     * Amount of the current charge, kept so approval can add it to the shared card total and
     * removal can subtract the same value.
     */
    private double montoCobrarTarjeta;

    /**
     * One timestamp shared by both buttons, so a tap within 2000 ms of the last accepted tap on
     * either button is ignored.
     */
    private long mLastClickTime = 0;


    /**
     * Both amounts are rounded before they go into the arguments Bundle, so onCreate reads them
     * back even after the fragment is recreated.
     */
    public static ModoDePagoTarjetaGETNET newInstance(double totalCobrar, double totalDocumento) {
        ModoDePagoTarjetaGETNET fragment = new ModoDePagoTarjetaGETNET();
        fragmento = fragment;
        Bundle args = new Bundle();
        totalCobrar = NumerosClass.redondearDouble(totalCobrar);
        totalDocumento = NumerosClass.redondearDouble(totalDocumento);
        args.putDouble(TOTAL_COBRAR, totalCobrar);
        args.putDouble(TOTAL_DOCUMENTO, totalDocumento);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With no arguments, both limits stay 0. The fragment tagged "Home" provides the document and
     * customer that the requests read.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            maximoCobrar = getArguments().getDouble(TOTAL_COBRAR);
            montoTotalDocumento = getArguments().getDouble(TOTAL_DOCUMENTO);
        }
        fragmentoInicial = (FragmentoInicial) getActivity().getSupportFragmentManager().findFragmentByTag("Home");

    }

    public static ModoDePagoTarjetaGETNET getInstance() {
        return fragmento;
    }

    public void setEntrega(EntregaDocumentoTarjeta entrega) {
        this.entrega = entrega;
    }

    /**
     * Inflates the form, binds its widgets, fills the amount with maximoCobrar and sets up the
     * remove button, the instalment check and the custom-keyboard touch handling; any exception
     * leaves the view null.
     */
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = null;
        try {
            // Inflate the layout for this fragment
            view = inflater.inflate(R.layout.fragment_modo_de_pago_tarjeta, container, false);
            miFragmento = this;
            // The current context is published globally and then used to build the dialog.
            MainScreen.ventanaActual = getContext();
            alertDialog = new AlertDialog.Builder(MainScreen.ventanaActual).create();
            // The dialog gets its own inflation of the same layout, so its widgets are separate
            // copies that cargarDatosEnMensajePopUp rearranges.
            alertDialog.setView(inflater.inflate(R.layout.fragment_modo_de_pago_tarjeta, null));
            alertDialog.setCancelable(false);


            relativeLayoutVoucher = view.findViewById(R.id.relativeLayoutVoucher);
            montoPagarTarjeta = view.findViewById(R.id.montoPagarTarjeta);
            cantidadCuotas = view.findViewById(R.id.cantidadCuotas);
            statusProceso = view.findViewById(R.id.statusProceso);
            iniciarLecturaTarjeta = view.findViewById(R.id.iniciarLecturaTarjeta);
            datosTarjetaLeida = view.findViewById(R.id.datosTarjetaLeida);
            imagenTarjeta = view.findViewById(R.id.imagenTarjetaManual);
            ingresoMontoYCuotas = view.findViewById(R.id.ingresoMontoYCuotas);

            rowBarraProgreso = view.findViewById(R.id.rowBarraProgreso);
            detallesTarjeta = view.findViewById(R.id.detallesTarjeta);
            barraTiempoRestante = view.findViewById(R.id.barraTiempoRestante);
            tipoTarjeta = view.findViewById(R.id.tipoTarjeta);
            numeroTarjeta = view.findViewById(R.id.numeroTarjeta);
            nombreUsuario = view.findViewById(R.id.nombreUsuario);
            tiempoRestante = view.findViewById(R.id.tiempoRestante);
            montoFinalVoucher = view.findViewById(R.id.montoFinalVoucher);
            eliminarTarjeta = view.findViewById(R.id.eliminarTarjeta);

            montoPagarTarjeta.setText(NumerosClass.redondearString(maximoCobrar));

            eliminarTarjeta.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {

                        // Debounce: a tap at 11,500 ms after an accepted tap at 10,000 ms differs
                        // by 1,500, which is under 2000, so it returns without doing anything.
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();

                        // After an approved charge, tapping remove sends a refund and removes the
                        // fragment only once the terminal confirms it; before any charge, the
                        // fragment is closed at once.
                        if (entrega != null) {
                            //Devoluciono de transaccion
                            if (!MainScreen.estoyConectado()) {
                                MainActivityMostrador.crearMensaje("Ocurrió un error al conectarse a internet, revise su conexión y vuelva a intentarlo");
                                return;
                            }
                            ;
                            // Without a usable POS configuration the refund stops before any view
                            // changes, so the buttons stay visible.
                            final TransConfiguracionGeneral conf = TransConfiguracionGeneral.ObtenerConfiguracion();
                            final TransConfiguracionPOS posUsar = conf.ObtenerPOSUsar(getContext());
                            if (posUsar == null) {
                                MainActivityMostrador.crearMensaje("La configuración del POS no es válida");
                                return;
                            }
                            ;

                            iniciarLecturaTarjeta.setVisibility(View.GONE);
                            eliminarTarjeta.setVisibility(View.GONE);


                            // The client payment total is reset and the payment list reloaded
                            // before the refund runs; QuitarTarjeta later subtracts
                            // montoCobrarTarjeta from the card total.
                            ModoDePagoFragment.reiniciarMontoEntregaCliente();
                            ModoDePagoFragment.getInstance().cargarEntregas();

                            // The dialog must be shown before cargarDatosEnMensajePopUp, because
                            // AlertDialog only installs its content view on first show and
                            // findViewById returns null before then.
                            alertDialog.show();

                            cargarDatosEnMensajePopUp();
                            vaciarControlesTarjetas();
                            // prepartoLecturaTarjeta writes to statusProceso2, which
                            // cargarDatosEnMensajePopUp assigns, so this order must be kept.
                            prepartoLecturaTarjeta();

                            //Envío la devolución del cobro al POS
                            tareaPostear = new TransPostearTransaccion_Task(new TransPostearTransaccion_Task.RespuestaAsyncTrans() {
                                @Override
                                public void processFinish(POSTransaccionGetNet res) {
                                    // Only a post that ends in POSTEADA_SIN_CONFIRMAR starts the
                                    // refund consult loop; any other state, or a failed post, goes
                                    // to the not-approved display.
                                    if (res.get_Estado().equalsIgnoreCase(POSTransaccionGetNet.CodigoRespuesta.POSTEADA_SIN_CONFIRMAR.name())) {
                                        ConsultarTransaccionCancelacion(res);
                                    }
                                    else {
                                        lecturaTarjetaNoAprobada(res);
                                    }
                                }
                            });

                            String empresaCodigo = conf.get_IDEmpresa();
                            String empresaHash = conf.get_Hash();
                            // Operation code sent on the refund path; the sale path sends its own
                            // code with the same request layout.
                            String operacion = "DEV";
                            String POSCodigoHash = posUsar.get_CodigoHASH();
                            String urlUsar = TransConfiguracionGeneral.ModoProductivo ? conf.get_URLTrans() : conf.get_URLTransTesting();

                            // Refund amounts come from the stored approved transaction and are
                            // scaled to hundredths without rounding first: a MontoCobrado of 120.5
                            // is sent as 12050.0.
                            double montoEnviar = transaccionRealizada.MontoCobrado * 100;
                            double montoFactura = transaccionRealizada.MontoFactura * 100;
                            double montoNeto = transaccionRealizada.MontoNeto * 100;
                            double montoIVA = transaccionRealizada.MontoIVA * 100;
                            String moneda = "0858";
                            String idDocumento = transaccionRealizada.IDUnico;
                            boolean esEticket = transaccionRealizada.ConsumidorFinal;
                            // The refund request carries the original transaction's IDUnico both
                            // as the document id and as the voucher reference.
                            String comprobante = transaccionRealizada.IDUnico;

                            TransMetodosRemotos.Request_Transaccion enviar = new TransMetodosRemotos.Request_Transaccion(
                                    empresaCodigo, empresaHash, operacion, POSCodigoHash, montoEnviar, montoFactura, montoNeto, montoIVA, idDocumento, moneda, esEticket, comprobante, urlUsar);

                            // A fresh id is generated for each request and sent in the map next to
                            // the request; the activity log records it.
                            final String IDUsar = POSTransaccion.GenerarID();
                            final HashMap<String, Object> mapaEnviar = new HashMap<String, Object>();
                            mapaEnviar.put("Transaccion", enviar);
                            mapaEnviar.put("IDUnico", IDUsar);
                            mapaEnviar.put("CodigoEmpresa", empresaCodigo);
                            mapaEnviar.put("HashEmpresa", empresaHash);

                            // The post task writes its progress into the dialog's status text, not
                            // the fragment's.
                            tareaPostear.tvStatusProceso = statusProceso2;
                            tareaPostear.execute(mapaEnviar);

                            ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, 0, "Envia devolución de cobro " + IDUsar + " al POS " + POSCodigoHash);
                        }
                        else {
                            //La quito de mentra, todavia no me cobraron
                            QuitarTarjeta();
                        }

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Checks each instalment edit by parsing it. Text that fails to parse loses its last
            // character, and the user sees a message.
            cantidadCuotas.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        if (cantidadCuotas.getText().toString().trim().length() != 0) {
                            // The parsed value is not kept; the call only serves to throw on
                            // non-numeric text, which the catch handles.
                            Double.valueOf(NumerosClass.redondearDouble(Double.parseDouble(cantidadCuotas.getText().toString())));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();

                        // Se quita el último caracter para evitar que el usuario ingrese letras.
                        String str = s.toString();
                        // setText fires this watcher again, so the shortened text is checked in
                        // turn.
                        cantidadCuotas.setText(str.substring(0, str.length() - 1));
                        cantidadCuotas.setSelection(cantidadCuotas.getText().length());
                        MainActivityMostrador.crearMensaje("Debe ingresar un número válido");
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            // Replaces the system keyboard with the custom one: it hides the soft input, focuses
            // the field, opens KeyboardCustom and moves the cursor to the end.
            cantidadCuotas.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        view.requestFocus();
                    }
                    KeyboardCustom.MostrarTecladoPersonalizado(view);
                    int pos = cantidadCuotas.getText().length();
                    cantidadCuotas.setSelection(pos);
                    // Returning true consumes the touch, so the default EditText handling that
                    // would place the cursor or open the system keyboard does not run.
                    return true;
                }
            });

            montoPagarTarjeta.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        view.requestFocus();
                    }
                    KeyboardCustom.MostrarTecladoPersonalizado(view);
                    int pos = montoPagarTarjeta.getText().length();
                    montoPagarTarjeta.setSelection(pos);
                    return true;
                }
            });

        } catch (Exception ex) {
            ex.getMessage();
        }
        return view;
    }

    /**
     * Sets up the amount validation and the start button that runs the sale. Any exception during
     * setup is caught and ignored.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            new EmpresaClass(fragmentoInicial.miDocumento.Empresa);

            vaciarControlesTarjetas();

            // The field is filled before the watcher below is added, so the initial value is not
            // run through the clamp or the parse check.
            montoPagarTarjeta.setText(NumerosClass.redondearString(maximoCobrar));
            montoPagarTarjeta.requestFocus();

            montoPagarTarjeta.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        if (montoPagarTarjeta.getText().toString().trim().length() != 0) {
                            Double.valueOf(NumerosClass.redondearDouble(Double.parseDouble(montoPagarTarjeta.getText().toString())));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();

                        // Se quita el último caracter para evitar que el usuario ingrese letras.
                        String str = s.toString();
                        montoPagarTarjeta.setText(str.substring(0, str.length() - 1));
                        montoPagarTarjeta.setSelection(montoPagarTarjeta.getText().length());
                        MainActivityMostrador.crearMensaje("Debe ingresar un número válido");
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    try {
                        // Empty text throws NumberFormatException here and is only logged. An
                        // amount that parses is reset to maximoCobrar when it is larger: with a
                        // limit of 150 and input 200, the field shows the rounded 150.
                        double montoIngresado = Double.parseDouble(montoPagarTarjeta.getText().toString());
                        if (montoIngresado > maximoCobrar) {
                            // This setText fires the watchers again, but the new value is not
                            // larger than maximoCobrar, so the reset happens only once.
                            montoPagarTarjeta.setText(NumerosClass.redondearString(maximoCobrar));
                        }
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                }
            });

            iniciarLecturaTarjeta.requestFocus();
            // The start button validates the input, locks the form, opens the progress dialog and
            // posts a sale request built from the document's lines.
            iniciarLecturaTarjeta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();

                        if (!MainScreen.estoyConectado()) {
                            MainActivityMostrador.crearMensaje("Ocurrió un error al conectarse a internet, revise su conexión y vuelva a intentarlo");
                            return;
                        }
                        ;

                        // These checks return before any view changes, so the form stays editable
                        // after a message.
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

                        // After this, the count must also parse as an integer: a value such as 2.5
                        // passes the check above but makes Integer.parseInt throw. The outer catch
                        // then ends the tap with no message.
                        if (Double.valueOf(cantidadCuotas.getText().toString()) <= 0) {
                            MainActivityMostrador.crearMensaje("La cantidad debe ser superior a 0.");
                            return;
                        }

                        // Valida que la cantidad de cuotas sea un entero
                        Integer.parseInt(cantidadCuotas.getText().toString());

                        final TransConfiguracionGeneral conf = TransConfiguracionGeneral.ObtenerConfiguracion();
                        final TransConfiguracionPOS posUsar = conf.ObtenerPOSUsar(getContext());
                        if (posUsar == null) {
                            MainActivityMostrador.crearMensaje("La configuración del POS no es válida");
                            return;
                        }

                        // From here on, the post task's callback chain decides when the buttons
                        // and inputs come back.
                        iniciarLecturaTarjeta.setVisibility(View.GONE);
                        eliminarTarjeta.setVisibility(View.GONE);

                        ModoDePagoFragment.reiniciarMontoEntregaCliente();
                        ModoDePagoFragment.getInstance().cargarEntregas();

                        // The show, fill and prepare order matters here in the same way as on the
                        // refund path.
                        alertDialog.show();
                        cargarDatosEnMensajePopUp();

                        // ----------------------------------------------------------------------------------------------------------------------
                        // Confecciono la transacción
                        // ----------------------------------------------------------------------------------------------------------------------

                        montoCobrarTarjeta = NumerosClass.redondearDouble(Double.parseDouble(montoPagarTarjeta.getText().toString()));

                        // montoCobrarTarjeta is fixed above, before the task starts, so the
                        // approval callback adds exactly the amount that was sent.
                        vaciarControlesTarjetas();

                        // The next invoice number from the document is sent as the request's
                        // document id.
                        String NumeroFact = fragmentoInicial.miDocumento.ObtengoSiguienteNumeroFacturaCaja();


                        prepartoLecturaTarjeta();

                        tareaPostear = new TransPostearTransaccion_Task(new TransPostearTransaccion_Task.RespuestaAsyncTrans() {
                            @Override
                            public void processFinish(POSTransaccionGetNet res) {
                                // A sale post that ends in POSTEADA_SIN_CONFIRMAR enters the
                                // consult loop in ConsultarTransaccion; any other state goes
                                // straight to the not-approved display.
                                if (res.get_Estado().equalsIgnoreCase(POSTransaccionGetNet.CodigoRespuesta.POSTEADA_SIN_CONFIRMAR.name())) {
                                    ConsultarTransaccion(res);
                                } else {
                                    lecturaTarjetaNoAprobada(res);
                                }
                            }
                        });

                        String empresaCodigo = conf.get_IDEmpresa();
                        String empresaHash = conf.get_Hash();
                        String operacion = "VTA";
                        String POSCodigoHash = posUsar.get_CodigoHASH();
                        String urlUsar = TransConfiguracionGeneral.ModoProductivo ? conf.get_URLTrans() : conf.get_URLTransTesting();

                        // Calculo impuestos
                        double totalImpuestos = 0;
                        double montoNeto = 0;
                        // A line's taxes are summed, and only lines with tax add to the net
                        // amount: a line of 122 with 22 in tax adds 100 to montoNeto and 22 to
                        // totalImpuestos. An untaxed line of 50 adds nothing to either.
                        for (DocumentoRenglonClass renglonActual : fragmentoInicial.miDocumento.Renglones) {

                            double totalImpuesto = 0;
                            for (DocumentoImpuestoClass impuestoActual : renglonActual.Impuestos) {
                                totalImpuesto += impuestoActual.Total;
                            }

                            if (totalImpuesto > 0) {
                                montoNeto += renglonActual.Total - totalImpuesto;
                            }

                            totalImpuestos += totalImpuesto;
                        }


                        // Each amount is rounded first and then scaled to hundredths: 80.5 becomes
                        // 8050.0. totalImpuestos is scaled the same way.
                        double montoEnviar = NumerosClass.redondearDouble(Double.parseDouble(montoPagarTarjeta.getText().toString())) * 100;
                        double montoSinIVA = NumerosClass.redondearDouble(montoNeto) * 100;
                        // The invoice amount is the whole document total, not the card amount, so
                        // a partial card payment sends a smaller montoEnviar than montoTotal.
                        double montoTotal = NumerosClass.redondearDouble(montoTotalDocumento) * 100;
                        double montoIVA = NumerosClass.redondearDouble(totalImpuestos) * 100;

                        String moneda = "0858";
                        String idDocumento = NumeroFact;
                        // The flag is true for any nonzero customer tipoContribuyenteCFE.
                        boolean esEticket = fragmentoInicial.miCliente.tipoContribuyenteCFE != 0;
                        // A sale sends no voucher reference; only the refund path fills it.
                        String comprobante = "";

                        TransMetodosRemotos.Request_Transaccion enviar = new TransMetodosRemotos.Request_Transaccion(empresaCodigo,
                                empresaHash, operacion, POSCodigoHash, montoEnviar, montoTotal, montoSinIVA, montoIVA, idDocumento, moneda, esEticket, comprobante, urlUsar);

                        final String IDUsar = POSTransaccion.GenerarID();
                        final HashMap<String, Object> mapaEnviar = new HashMap<String, Object>();
                        mapaEnviar.put("Transaccion", enviar);
                        mapaEnviar.put("IDUnico", IDUsar);
                        mapaEnviar.put("CodigoEmpresa", empresaCodigo);
                        mapaEnviar.put("HashEmpresa", empresaHash);

                        // The status view is attached before execute, so the task's first updates
                        // already reach the dialog.
                        tareaPostear.tvStatusProceso = statusProceso2;
                        ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, 0, "Envia cobro " + IDUsar + " al POS,  monto " + montoEnviar);
                        tareaPostear.execute(mapaEnviar);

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
     * Task fields are kept so later steps can reuse them; the dialog's cancel button reaches
     * tareaConsulta through its field.
     */
    TransPostearTransaccion_Task tareaPostear;
    TransCancelarTransaccion_Task tareaCancelar;

    /**
     * Consults a posted sale. A result of A_CANCELAR runs the cancel task, and its result is
     * consulted again, looping until the state is something else. FINALIZADA then counts as
     * approved, and any other state as not approved.
     */
    private void ConsultarTransaccion(POSTransaccionGetNet res) {

        tareaConsulta = new TransConsultarTransaccion_Task(new TransPostearTransaccion_Task.RespuestaAsyncTrans() {
            @Override
            public void processFinish(POSTransaccionGetNet res) {

                if (POSTransaccionGetNet.CodigoRespuesta.A_CANCELAR.name().equals(res.get_Estado())) {

                    //Mando a cancelar
                    tareaCancelar = new TransCancelarTransaccion_Task(new TransPostearTransaccion_Task.RespuestaAsyncTrans() {
                        @Override
                        public void processFinish(POSTransaccionGetNet res) {
                            // Recursing here keeps cancelling and consulting until the terminal
                            // reports a state other than A_CANCELAR.
                            ConsultarTransaccion(res);
                        }
                    });
                    ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, 0, "Envia cancelacion de lectura de tarjeta " + res.IDUnico);
                    tareaCancelar.execute(res);
                } else {

                    if (!POSTransaccionGetNet.CodigoRespuesta.FINALIZADA.name().equals(res.get_Estado())) {
                        lecturaTarjetaNoAprobada(res);
                    } else {
                        lecturaTarjetaAprobada(res);
                    }
                }
            }
        });

        ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, 0, "Consulta estado cobro " + res.IDUnico + " al POS");
        tareaConsulta.tvStatusProceso = statusProceso2;
        // The dialog's cancel button is enabled again for every new consult, since a tap on it
        // disables it.
        eliminarTarjeta2.setEnabled(true);
        tareaConsulta.execute(res);
    }

    /**
     * Same consult and cancel loop as ConsultarTransaccion, but for a refund. FINALIZADA removes
     * the payment through QuitarTarjeta. Any other final state keeps the charge and shows the
     * terminal's message.
     */
    private void ConsultarTransaccionCancelacion(POSTransaccionGetNet res) {

        tareaConsulta = new TransConsultarTransaccion_Task(new TransPostearTransaccion_Task.RespuestaAsyncTrans() {
            @Override
            public void processFinish(POSTransaccionGetNet res) {

                if (POSTransaccionGetNet.CodigoRespuesta.A_CANCELAR.name().equals(res.get_Estado())) {

                    //Mando a cancelar
                    tareaCancelar = new TransCancelarTransaccion_Task(new TransPostearTransaccion_Task.RespuestaAsyncTrans() {
                        @Override
                        public void processFinish(POSTransaccionGetNet res) {
                            ConsultarTransaccionCancelacion(res);
                        }
                    });
                    ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, 0, "Envia cancelacion de lectura de tarjeta " + res.IDUnico);
                    tareaCancelar.execute(res);
                } else {

                    if (!POSTransaccionGetNet.CodigoRespuesta.FINALIZADA.name().equals(res.get_Estado())) {
                        lecturaTarjetaCancelacionNoAprobada(res.Mensaje);
                    }
                    else {
                        QuitarTarjeta();
                    }
                }
            }
        });

        ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, 0, "Consulta estado devolución de cobro " + res.IDUnico + " al POS");
        tareaConsulta.tvStatusProceso = statusProceso2;

        eliminarTarjeta2.setEnabled(true);
        tareaConsulta.execute(res);
    }

    /**
     * The consult task now running; the dialog's cancel button reads it, and before the first
     * consult it is null, so that button does nothing.
     */
    TransConsultarTransaccion_Task tareaConsulta;



    /**
     * Undoes a recorded card payment. With an entrega, it subtracts montoCobrarTarjeta from the
     * shared card total, so 300 with a 120 charge becomes 180. It then removes the payment and
     * closes the dialog. With or without one, it removes this fragment and shows the add-voucher
     * control again.
     */
    private void QuitarTarjeta() {
        try {
            if (entrega != null) {
                ModoDePagoFragment.montoEntregaClienteTarjeta -= montoCobrarTarjeta;
                ModoDePagoFragment.getInstance().eliminarEntrega(entrega);
                alertDialog.dismiss();
                Toast.makeText(getContext(), "Cancelación correcta", Toast.LENGTH_SHORT).show();
            }
            getActivity().getSupportFragmentManager().beginTransaction().remove(miFragmento).commit();
            ModoDePagoFragment.getInstance().setAgregarVoucher_Visible(true);

        } catch (Exception ex) {

        }
    }

    /**
     * Copies of the status text and cancel button that live inside the dialog's layout, assigned
     * by cargarDatosEnMensajePopUp.
     */
    TextView statusProceso2;
    Button eliminarTarjeta2;

    TextView tipoTarjeta2;
    TextView numeroTarjeta2;
    TextView nombreUsuario2;
    ImageView imagenTarjeta2;

    TextView transacctionId;

    /**
     * Turns the dialog's copy of the layout into a loading view. It shows the loading block,
     * progress bar, status text and cancel button, and hides the card, input and button sections.
     */
    private void cargarDatosEnMensajePopUp() {
        View vista = alertDialog.findViewById(R.id.relativeLayoutVoucher);
        // If the dialog content is not there yet, nothing is bound and statusProceso2 and
        // eliminarTarjeta2 keep their earlier values.
        if (vista == null) return;

        LinearLayout layCargar = vista.findViewById(R.id.layCargarPOS);
        layCargar.setVisibility(View.VISIBLE);

        // Hiding goes by view id and skips ids the dialog layout does not contain.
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
            if (v != null) v.setVisibility(View.GONE);
        }

        ProgressBar progreso = vista.findViewById(R.id.progresoCargando);
        statusProceso2 = vista.findViewById(R.id.textEstado);
        eliminarTarjeta2 = vista.findViewById(R.id.btnCancelar);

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
            // Only the consult task can be cancelled from here; the button is disabled after one
            // tap to stop repeat cancels, until the next consult enables it.
            eliminarTarjeta2.setOnClickListener(v -> {
                if (tareaConsulta == null) return;
                tareaConsulta.cancel(false);
                eliminarTarjeta2.setEnabled(false);
            });
        }
    }


    /**
     * Clears the card details and hides the card panel and progress row; called on setup and
     * before each operation.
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
     * Writes the text to the Android log under the "Tarjetas" tag.
     */
    public void outText(String texto) {
        Log.d("Tarjetas", texto);
    }

    /**
     * Closes the custom keyboard that the field touch listeners open, so it does not outlive the
     * fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        KeyboardCustom.CerrarTecladoPersonalizado();
    }


    // ----------------------------------------------------------------------------------------------
    // Actualización de datos en el UI
    // ----------------------------------------------------------------------------------------------


    private void prepartoLecturaTarjeta() {
        // Switches both the fragment and the dialog into a waiting-for-card state, hiding the
        // amount inputs while the terminal works.
        statusProceso.setVisibility(View.VISIBLE);
        datosTarjetaLeida.setVisibility(View.VISIBLE);
        ingresoMontoYCuotas.setVisibility(View.GONE);

        rowBarraProgreso.setVisibility(View.VISIBLE);
        montoFinalVoucher.setVisibility(View.GONE);

        relativeLayoutVoucher.setBackgroundColor(Color.parseColor("#22FFFF55"));

        iniciarLecturaTarjeta.setVisibility(View.VISIBLE);
        statusProceso.setText("Esperando por tarjeta...");
        // statusProceso2 must already be bound by cargarDatosEnMensajePopUp when this runs.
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

    }

    /**
     * Records an approved charge. It adds the amount to ModoDePagoFragment's card total, builds
     * the payment entry, keeps the result for a later refund and locks the side menu.
     */
    private void lecturaTarjetaAprobada(POSTransaccionGetNet resultado) {

        statusProceso.setText("OPERACION APROBADA");

        datosTarjetaLeida.setVisibility(View.VISIBLE);
        // This addition is undone by QuitarTarjeta subtracting the same montoCobrarTarjeta after a
        // confirmed refund.
        ModoDePagoFragment.montoEntregaClienteTarjeta += montoCobrarTarjeta;
        iniciarLecturaTarjeta.setVisibility(View.GONE);
        ModoDePagoFragment.getInstance().setAgregarVoucher_Visible(true);
        eliminarTarjeta.setVisibility(View.VISIBLE);

        rowBarraProgreso.setVisibility(View.GONE);
        montoFinalVoucher.setVisibility(View.VISIBLE);
        montoFinalVoucher.setText(NumerosClass.redondearString(montoCobrarTarjeta));

        relativeLayoutVoucher.setBackgroundColor(Color.parseColor("#5555FF55"));

        Double totalAgregar = NumerosClass.redondearDouble(montoCobrarTarjeta);
        // The first 10 characters of a standard UUID string are eight hex digits, the first hyphen
        // and one more hex digit.
        String codigoUnico = UUID.randomUUID().toString().substring(0,10);
        EntregaDocumentoTarjeta entrega = new EntregaDocumentoTarjeta(codigoUnico, fragmentoInicial.miDocumento.Empresa,
                fragmentoInicial.miDocumento.Correlativo, fragmentoInicial.miDocumento.Serie, (long) fragmentoInicial.miDocumento.Numero,
                1, BigDecimal.valueOf(totalAgregar), 1.0, 1, "",
                BigDecimal.valueOf(totalAgregar), null, "", 0,resultado.TipoTarjeta, resultado.NumeroTicket,
                false,resultado.IDUnico, new Date(), DocumentoClass.EstadoSincro.SinDescargar);

        ModoDePagoFragment.getInstance().setMontoPagoEntrega(entrega);
        // Sets the entrega on this fragment.
        setEntrega(entrega);


        // The side menu is disabled below so no other screen can be opened while a charge is
        // recorded.
        ListView drawerList = (ListView)getActivity().findViewById(R.id.left_drawer);

        ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, 0, "Lectura tarjeta aprobada " + resultado.IDUnico);


        // The refund path reads its amounts, consumer flag and IDUnico from this stored result.
        transaccionRealizada = resultado;


        //Deshabilito el menu lateral, para que no apriete otras cosas
        drawerList.setEnabled(false);

        // The dialog is dismissed last, after the payment is registered and the screen updated.
        alertDialog.dismiss();

    }

    /**
     * Approved terminal result for this fragment's charge; the refund request is built from it.
     */
    POSTransaccionGetNet transaccionRealizada;

    /**
     * Refund was not confirmed: the charge still stands, so the approved-payment display is
     * restored and the terminal's message is shown in a toast.
     */
    private void lecturaTarjetaCancelacionNoAprobada(String mensaje) {
        statusProceso.setText("OPERACION APROBADA");

        datosTarjetaLeida.setVisibility(View.VISIBLE);
        iniciarLecturaTarjeta.setVisibility(View.GONE);
        ModoDePagoFragment.getInstance().setAgregarVoucher_Visible(true);
        eliminarTarjeta.setVisibility(View.VISIBLE);

        rowBarraProgreso.setVisibility(View.GONE);
        montoFinalVoucher.setVisibility(View.VISIBLE);
        montoFinalVoucher.setText(NumerosClass.redondearString(montoCobrarTarjeta));

        relativeLayoutVoucher.setBackgroundColor(Color.parseColor("#5555FF55"));

        Toast.makeText(getContext(), "No se pudo completar la cancelación: " + mensaje, Toast.LENGTH_SHORT).show();

        alertDialog.dismiss();
    }

    /**
     * Shows a failed or unconfirmed operation and brings back the retry button and the amount
     * inputs. A null result is reported as a connection problem.
     */
    private void lecturaTarjetaNoAprobada(POSTransaccionGetNet resultado) {

        iniciarLecturaTarjeta.setVisibility(View.VISIBLE);
        iniciarLecturaTarjeta.setText("Reintentar");
        eliminarTarjeta.setVisibility(View.VISIBLE);
        if (resultado == null) {
            statusProceso.setText("Ocurrió un error durante la conexión, asegurese que está conectado a internet y vuelva a intentarlo");
        }
        else {
            statusProceso.setText("ERROR: " + resultado.Mensaje);
        }
        // The log line writes null for the id and reason when no result came back.
        ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, 0, "Lectura tarjeta no aprobada " + (resultado != null ? resultado.IDUnico : null) + ", motivo: " + (resultado != null ? resultado.Mensaje : null));

        ingresoMontoYCuotas.setVisibility(View.VISIBLE);

        relativeLayoutVoucher.setBackgroundColor(Color.parseColor("#55FF5555"));

        // Dismissing the dialog lets the user retry from the form, since the inputs are visible
        // again.
        alertDialog.dismiss();

    }

    private void lecturaTarjetaSinRespuesta(Conexion_POS2000.FinancialPurchaseQuery_Resultado resultado) {
        iniciarLecturaTarjeta.setVisibility(View.VISIBLE);
        iniciarLecturaTarjeta.setText("Reintentar");
        eliminarTarjeta.setVisibility(View.VISIBLE);
        statusProceso.setText("ERROR DE TRANSACCION: " + resultado.getResponseCode_Mensaje());

        ingresoMontoYCuotas.setVisibility(View.VISIBLE);

        relativeLayoutVoucher.setBackgroundColor( Color.parseColor("#55FF5555"));

        alertDialog.dismiss();

    }


}
