/*
 * Runs the payment step of a counter sale. It shows the amount to charge and takes the cash the
 * customer hands over, and it lets the cashier attach other payment methods as child fragments in
 * a list: cards, foreign currency, cheques, tickets and discount vouchers. Each child reports back
 * through setMontoPagoEntrega or eliminarEntrega, which update the document held by the "Home"
 * FragmentoInicial and recompute the cash balance through cargarEntregas. Emitting runs emitir,
 * then imprimirDocumento, then IniciarTareaEmision, which saves on a background thread and hands
 * the result to terminar; terminar refreshes the "VentaCaja" fragment and swaps the
 * article/customer screen back in. Static fields share amounts, the input field and the current
 * instance with other classes, so the fragment needs "Home" and "VentaCaja" to exist and should be
 * created through newInstance.
 */
package com.renrafen.app.altocontrolmovil.ModosDePago;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renrafen.app.altocontrolmovil.Animacion.FlipAnimator;
import com.renrafen.app.altocontrolmovil.ArticuloYClienteFragment;
import com.renrafen.app.altocontrolmovil.Conexion_POS2000;
import com.renrafen.app.altocontrolmovil.Configuraciones;
import com.renrafen.app.altocontrolmovil.DevolucionConsultaFragmento;
import com.renrafen.app.altocontrolmovil.DocumentoClass;
import com.renrafen.app.altocontrolmovil.DocumentoRenglonClass;
import com.renrafen.app.altocontrolmovil.DocumentoVentaCaja_Fragment;
import com.renrafen.app.altocontrolmovil.Entregas.EntregaDocumento;
import com.renrafen.app.altocontrolmovil.Entregas.EntregaDocumentoEfectivo;
import com.renrafen.app.altocontrolmovil.FragmentoInicial;
import com.renrafen.app.altocontrolmovil.InicioProgramaMostrador;
import com.renrafen.app.altocontrolmovil.KeyboardCustom;
import com.renrafen.app.altocontrolmovil.MainActivityMostrador;
import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.Impresion.Communication;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.Impresion.ImpresionStar;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.Impresion.PrinterSetting;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.mi_imprimir;
import com.renrafen.app.altocontrolmovil.NumerosClass;
import com.renrafen.app.altocontrolmovil.Permisos;
import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.Tarjetas.Transact.TransConfiguracionGeneral;
import com.renrafen.app.altocontrolmovil.Vouchers.VoucherDefinicionClass;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.starmicronics.stario.StarPrinterStatus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ModoDePagoFragment extends Fragment {

    /**
     * Bundle key that carries the amount to charge into this fragment. The add handlers reuse the
     * same key to pass the remaining balance to each child payment fragment.
     */
    private static final String TOTAL_COBRAR = "total_cobrar";

    /**
     * Amount to charge, rounded by newInstance and read back in onCreate. It stays fixed while the
     * balance is recomputed from it as totalCobrar minus the document's entregas.
     */
    private double totalCobrar;

    /**
     * Static so that the static reiniciarMontoEntregaCliente can reach it. It points at the field
     * of the most recently inflated view, and other classes reach that field through this
     * reference.
     */
    public static EditText entregaCliente;

    public static double ultimaSincro = 0;

    /**
     * Per-kind amounts shared statically. In the shown code onCreateView zeroes all of them except
     * montoEntregaCliente, which reiniciarMontoEntregaCliente and the text watcher handle.
     * imprimirDocumento adds them to the cash balance to rebuild the document Total, and terminar
     * passes them all to the sale summary.
     */
    public static double montoEntregaCliente, montoEntregaClienteTarjeta, montoEntregaTicket, montoEntregaMonedaExtranjera, montoEntregaCheque, montoEntregaVoucherDescuento;

    /**
     * Change to give back. cargarEntregas sets it to montoEntregaCliente minus the balance, which
     * can be negative. fbGuardarMP clamps it at zero before saving.
     */
    private double montoCambio;

    public FloatingActionButton imprimir;
    FloatingActionButton cancelar;

    /**
     * Static counter appended to every child fragment tag, so tags stay distinct across all
     * instances of this fragment for the life of the process.
     */
    private static int contadorVoucher = 0;

    LinearLayout listaVouchers;

    Button agregarVoucher;
    private Button agregarMoneda;

    private TextView tvTajetas;

    private TextView tvMonedas;

    private Button agregarCheques;

    private TextView tvCheques;

    private TextView tvTickets;

    private Button agregarTickets;

    private TextView tvVoucherDescuento;

    private TextView simboloPesos;
    TextView montoPagar;

    TextView saldarEfectivo;

    /**
     * Remaining amount to settle in cash after all entregas. cargarEntregas sets it and then
     * passes it through redondearEntero. imprimirDocumento clamps it at zero before saving.
     */
    private double montoSaldarEfectivo;

    /**
     * Copy of the balance taken before redondearEntero. imprimirDocumento compares the two copies
     * to decide whether rounding changed the amount.
     */
    private double montoSaldarEfectivoSinRedondear;
    ConstraintLayout rowCambio;

    TextView cambio;
    
    private TextView textViewPagoEn;
    private TextView tvTituloModosDePago;

    private TextView textoEntrega;

    /**
     * Starts true in the constructor and goes false on the first setAgregarVoucher_Visible(false).
     * Once it is false, cargarEntregas alone does not set it back to true, because cargarEntregas
     * only passes true while the flag is already true.
     */
    private boolean isAgregarVoucherVisible;

    private Button agregarVoucherDescuento;

    /**
     * Holds the instance made by the last newInstance call. getInstance returns it so other
     * classes can call setMontoPagoEntrega, eliminarEntrega and the like on the live fragment.
     */
    public static ModoDePagoFragment FragmentoActual;
    private FragmentoInicial fragmentoInicial;

    /**
     * Set to true by imprimirDocumento when rounding altered the cash balance. The shown code only
     * ever sets it to true.
     */
    public static Boolean Redondeo = false;

    public ConstraintLayout clContado;
    public ConstraintLayout clCredito;

    /**
     * Non-cancelable "Emitiendo" dialog, rebuilt in every onCreate. emitir shows it, and the
     * failure paths here dismiss it.
     */
    public static ProgressDialog ventanaEmitir = null;

    /**
     * True when a document with a positive total contains any line with a negative quantity. It
     * decides which return document codes the cash/credit switch and onViewCreated require.
     */
    private Boolean hayDevoluciones = false;
    /**
     * Document codes allowed for a sale to the current customer, loaded in onViewCreated.
     * mostrarBotonCredito and mostrarBotonContado test membership in it, so they depend on
     * onViewCreated having run first.
     */
    private ArrayList<String> listaDocumentosPorTipoCliente;


    /**
     * Return document codes read in onCreateView from the general parameters. An empty value means
     * that return document is not configured.
     */
    private String codigoDevolucion = "";
    private String codigoDevolucionCredito = "";

    /**
     * Passed unchanged to controlGuardarDocumento and guardoDocumento. In the shown code they are
     * only set here, to false.
     */
    Boolean esGeneracion = false;
    Boolean esperaEventual = false;
    Boolean serieAlternativa = false;

    private static long mLastClickTime = 0;

    /**
     * Payment entries added in this session through setMontoPagoEntrega. While it is non-empty,
     * the fragment refuses to go back, to switch to credit and to cancel a modification. terminar
     * and onDestroyView empty it.
     */
    private List<EntregaDocumento> listaEntregas;

    /**
     * Starts with the add-payment controls allowed, so the first cargarEntregas can show them
     * while a balance remains.
     */
    public ModoDePagoFragment() {
        isAgregarVoucherVisible = true;
    }

    /**
     * Returns the instance registered by newInstance, or null if newInstance has not been called
     * yet.
     */
    public static ModoDePagoFragment getInstance() {
        return FragmentoActual;
    }

    /**
     * Rounds the amount with redondearDouble before storing it, and registers the new fragment as
     * FragmentoActual so getInstance can find it.
     */
    public static ModoDePagoFragment newInstance(double totalCobrar) {
        ModoDePagoFragment fragment = new ModoDePagoFragment();
        FragmentoActual = fragment;
        Bundle args = new Bundle();
        args.putDouble(TOTAL_COBRAR, NumerosClass.redondearDouble(totalCobrar));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, totalCobrar keeps its default of 0.
        if (getArguments() != null) {
            totalCobrar = getArguments().getDouble(TOTAL_COBRAR);
        }
        listaEntregas = new ArrayList<>();

        // findFragmentByTag returns null when no fragment is tagged "Home", so the next line needs
        // that fragment to be present.
        fragmentoInicial = (FragmentoInicial) getActivity().getSupportFragmentManager().findFragmentByTag("Home");
        // Marks payment mode as open. Cancel, save and emit each set it back to false.
        fragmentoInicial.modoPagoActivo = true;
        // Only positive-total documents are scanned for negative lines. A document whose total is
        // zero or negative takes the separate return branches in the cash/credit logic.
        if (fragmentoInicial.miDocumento.Total > 0) {
            for (DocumentoRenglonClass renglon : fragmentoInicial.miDocumento.Renglones) {
                if (renglon.Cantidad < 0) {
                    hayDevoluciones = true;
                    break;
                }
            }
        }

        // Neither the back key nor a touch outside can dismiss the dialog, so it stays up until
        // code dismisses it.
        ventanaEmitir = new ProgressDialog(fragmentoInicial.getContext());
        ventanaEmitir.setCanceledOnTouchOutside(false);
        ventanaEmitir.setCancelable(false);
        ventanaEmitir.setMessage("Emitiendo");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_modo_de_pago, container, false);

        // Registers this context as the current window. emitir and preguntarConexionImpresora hand
        // it to the printer helpers.
        MainScreen.ventanaActual = getContext();
        DocumentoVentaCaja_Fragment documentoVentaCajaFragment = (DocumentoVentaCaja_Fragment) getActivity().getSupportFragmentManager().findFragmentByTag("VentaCaja");
        fragmentoInicial.miDocumento.Observacion1 = "";

        // These statics survive between sales, so the previous sale's amounts are cleared before
        // the new view uses them.
        montoEntregaClienteTarjeta = 0;
        montoEntregaMonedaExtranjera = 0;
        montoEntregaCheque = 0;
        montoEntregaTicket = 0;
        montoEntregaVoucherDescuento = 0;

        listaVouchers = (LinearLayout) view.findViewById(R.id.listaVouchers);
        agregarVoucher = (Button) view.findViewById(R.id.agregarVoucher);
        montoPagar = (TextView) view.findViewById(R.id.montoPagar);
        saldarEfectivo = (TextView) view.findViewById(R.id.saldarEfectivo);
        entregaCliente = (EditText) view.findViewById(R.id.entregaCliente);
        rowCambio = (ConstraintLayout) view.findViewById(R.id.constraintCambio);
        cambio = (TextView) view.findViewById(R.id.cambio);
        cancelar = (FloatingActionButton) view.findViewById(R.id.modoDePagoEfectivoCancelar);
        textViewPagoEn = (TextView) view.findViewById(R.id.tvPagoEn);
        tvTituloModosDePago = (TextView) view.findViewById(R.id.tvTituloModosDePago);
        tvTajetas = (TextView) view.findViewById(R.id.tvTarjetas);
        agregarMoneda = (Button) view.findViewById(R.id.btnAgregarMonedaEx);
        tvMonedas = (TextView) view.findViewById(R.id.tvMonedas);
        tvCheques = (TextView) view.findViewById(R.id.tvCheques);
        agregarCheques = (Button) view.findViewById(R.id.btnAgregarCheque);
        tvTickets = (TextView) view.findViewById(R.id.tvTickets);
        agregarTickets = (Button) view.findViewById(R.id.btnAgregarTicket);

        agregarVoucherDescuento = (Button) view.findViewById(R.id.btnAgregarVoucher);
        tvVoucherDescuento = (TextView) view.findViewById(R.id.tvVouchers);

        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        // Must run after entregaCliente is bound to the new view, because it writes "0.00" into
        // that field.
        reiniciarMontoEntregaCliente();

        // Hides the system keyboard because a custom keyboard is used. The amount was just reset
        // to "0.00", which parses to 0, so the field is emptied and left ready for typing.
        if (entregaCliente != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(entregaCliente.getWindowToken(), 0);

            boolean val = Double.parseDouble(entregaCliente.getText().toString())==0 ;
            if ( val ) {
                entregaCliente.getText().clear();
            }

            entregaCliente.requestFocus();
        }

        // Shows the custom on-screen keyboard and moves the caret to the end of whatever text is
        // present.
        KeyboardCustom.MostrarTecladoPersonalizado(entregaCliente);
        int pos = entregaCliente.getText().length();
        entregaCliente.setSelection(pos);
        // Returning true consumes every touch, so the system keyboard is not opened. Each touch
        // repeats the hide/clear/focus steps. The length check keeps parseDouble away from an
        // empty string, which would throw.
        entregaCliente.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // hide virtual keyboard
                if( v != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    if (entregaCliente.getText().length()!=0 && Double.parseDouble(entregaCliente.getText().toString())==0 ){
                        entregaCliente.getText().clear();
                    }
                    v.requestFocus();
                }

                KeyboardCustom.MostrarTecladoPersonalizado(v);
                int pos = entregaCliente.getText().length();
                entregaCliente.setSelection(pos);


                return true;
            }

        });

        // On key down, the numpad minus key goes back to the previous screen. Enter, numpad Enter
        // and numpad multiply emit the document. Returning false when a check fails lets the key
        // event pass on.
        entregaCliente.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN))
                {

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                            if (!diferenciaHabilitarClick()) return false;
                            volverPantallaAnterior();
                            return true;


                        case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            try {
                                // The amount limit is checked before the click debounce, so an
                                // over-limit amount resets the field without recording a click
                                // time.
                                if (!controlMontoEntrega()) return false;

                                if (!diferenciaHabilitarClick()) return false;
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                                emitir();
                                return true;
                            }catch (Exception e){
                                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                imprimir.setClickable(true);
                                imprimir.setEnabled(true);

                                new AlertDialog.Builder(getActivity())
                                        .setMessage(e.getMessage())
                                        .setPositiveButton("OK", null)
                                        .show();

                                return true;
                            }finally {
                                // Clears the not-touchable window flag on both success and
                                // failure.
                                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            }
                    }
                }
                return false;
            }
        });

        // Locks the sale screen's components while payment is open. volverPantallaAnterior and
        // terminar unlock them.
        documentoVentaCajaFragment.bloquearComponentes();

        // Card button. It passes the debounce and then checks, in order: the permission, the card
        // terminal configuration, cash mode and a non-negative total. Only then does it add a card
        // fragment to the list.
        agregarVoucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                if(!diferenciaHabilitarClick()) return;
                // Allowed for supervisors or when the permission value parses to 1. A non-numeric
                // value makes parseInt throw, and the surrounding catch ends the click with no
                // message.
                if (!(InicioProgramaMostrador.usuario.esSupervisor || Integer.parseInt(InicioProgramaMostrador.usuario.verficoPermiso("ModoPagoTarjetas"))==1)) {
                    Toast.makeText(getActivity(), "No posee permisos para agregar tarjetas", Toast.LENGTH_LONG).show();
                    return;
                }
                    TransConfiguracionGeneral instance = TransConfiguracionGeneral.ObtenerConfiguracion();
                    // puedoPOS2000 is true in ITD or manual mode when SYSTEM_ID or POS_ID is blank
                    // after trimming. puedoGETNET needs Getnet mode and a valid Transact
                    // configuration.
                    boolean puedoPOS2000 = (MainScreen.modoIngresoTarjetas == MainScreen.modoTarjetas.ITD || MainScreen.modoIngresoTarjetas == MainScreen.modoTarjetas.manual) && (Conexion_POS2000.SYSTEM_ID.trim().length() == 0 || Conexion_POS2000.POS_ID.trim().length() == 0);
                    boolean puedoGETNET = (MainScreen.modoIngresoTarjetas == MainScreen.modoTarjetas.Getnet && instance.ConfiguracionValida());

                    if (!puedoPOS2000 && !puedoGETNET) {
                        Toast.makeText(getActivity(), "No es posible agregar tarjetas, no está configurado el pos", Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!fragmentoInicial.contado) {
                        Toast.makeText(getActivity(), "No es posible agregar tarjetas a un documento credito", Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (fragmentoInicial.miDocumento.Total < 0) {
                        Toast.makeText(getActivity(), "No es posible agregar tarjetas a un documento devolución", Toast.LENGTH_LONG).show();
                        return;
                    }

                    setAgregarVoucher_Visible(false);

                    listaVouchers.setVisibility(View.VISIBLE);

                    // The child receives the balance rounded only by redondearDouble, not by
                    // redondearEntero. For example, 125.40 to charge with 100 already entered
                    // gives 25.40.
                    montoSaldarEfectivo = NumerosClass.redondearDouble(totalCobrar - fragmentoInicial.miDocumento.getMontoEntregas());

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

                    Fragment nuevoVoucher;

                    // The mode picks the card fragment. Any mode other than ITD or manual gets the
                    // GETNET fragment, which the checks above limit to Getnet mode.
                    if (MainScreen.modoIngresoTarjetas == MainScreen.modoTarjetas.ITD) {
                        nuevoVoucher = ModoDePagoTarjeta.newInstance(montoSaldarEfectivo, fragmentoInicial.miDocumento.Total);
                    } else if (MainScreen.modoIngresoTarjetas == MainScreen.modoTarjetas.manual) {
                        ModoDePagoTarjetaManual modoDePagoTarjetaManual = new ModoDePagoTarjetaManual();
                        nuevoVoucher = modoDePagoTarjetaManual.newInstance(ModoDePagoFragment.this.montoSaldarEfectivo, fragmentoInicial.miDocumento.Total);
                    }else {
                        nuevoVoucher = ModoDePagoTarjetaGETNET.newInstance(montoSaldarEfectivo, fragmentoInicial.miDocumento.Total);
                    }

                    // Each tag gets a fresh counter value, for example "VoucherNro_3". The tag is
                    // recorded in MainActivityMostrador's list of fragments in the system.
                    ft.add(R.id.listaVouchers, nuevoVoucher, "VoucherNro_" + getContadorUnico());
                    MainActivityMostrador.fragmentosEnElSistema.add(nuevoVoucher.getTag());
                    ft.commit();

                    // Runs the commit at once, so the child is attached before the scroll is
                    // posted.
                    getActivity().getSupportFragmentManager().executePendingTransactions();

                    // Posting defers the scroll until after layout, so the new child at the bottom
                    // of the list comes into view.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, scrollView.getBottom());
                        }
                    });
                }catch (Exception e){
                    e.getMessage();
                }
            }
        });


        // Foreign currency uses the same flow as cards, but without the terminal and
        // negative-total checks. The balance reaches the child through the TOTAL_COBRAR bundle
        // key.
        agregarMoneda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                if(!diferenciaHabilitarClick()) return;

                if (!(InicioProgramaMostrador.usuario.esSupervisor || Integer.parseInt(InicioProgramaMostrador.usuario.verficoPermiso("ModoPagoMonedaEx"))==1)) {
                    Toast.makeText(getActivity(), "No posee permisos para agregar moneda extranjera", Toast.LENGTH_LONG).show();
                    return;
                }

                if (!fragmentoInicial.contado) {
                    Toast.makeText(getActivity(), "No es posible agregar monedas extranjeras a un documento credito", Toast.LENGTH_LONG).show();
                    return;
                }

                setAgregarVoucher_Visible(false);

                listaVouchers.setVisibility(View.VISIBLE);

                montoSaldarEfectivo = NumerosClass.redondearDouble(totalCobrar - fragmentoInicial.miDocumento.getMontoEntregas());

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

                Fragment nuevaMoneda = new ModoDePagoMoneda();

                Bundle bundle = new Bundle();
                bundle.putDouble(TOTAL_COBRAR, montoSaldarEfectivo);
                nuevaMoneda.setArguments(bundle);

                ft.add(R.id.listaVouchers, nuevaMoneda, "MonedaNro_" + getContadorUnico());
                MainActivityMostrador.fragmentosEnElSistema.add(nuevaMoneda.getTag());
                ft.commit();

                getActivity().getSupportFragmentManager().executePendingTransactions();

                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, scrollView.getBottom());
                    }
                });
                }catch (Exception e){
                    e.getMessage();
                }
            }
        });

        // Cheques also need the "CodigoCheque" parameter to be non-empty, since that names the
        // cheque document.
        agregarCheques.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                if(!diferenciaHabilitarClick()) return;

                if (!(InicioProgramaMostrador.usuario.esSupervisor || Integer.parseInt(InicioProgramaMostrador.usuario.verficoPermiso("ModoPagoCheques"))==1)) {
                    Toast.makeText(getActivity(), "No posee permisos para agregar cheques", Toast.LENGTH_LONG).show();
                    return;
                }

                if (MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoCheque").Valor.equalsIgnoreCase("")) {
                    Toast.makeText(getActivity(), "No tiene configurado ningun documento de cheque para el tipo de vendedor", Toast.LENGTH_LONG).show();
                    return;
                }

                if (!fragmentoInicial.contado) {
                    Toast.makeText(getActivity(), "No es posible agregar cheques a un documento credito", Toast.LENGTH_LONG).show();
                    return;
                }

                setAgregarVoucher_Visible(false);

                listaVouchers.setVisibility(View.VISIBLE);

                montoSaldarEfectivo = NumerosClass.redondearDouble(totalCobrar - fragmentoInicial.miDocumento.getMontoEntregas());

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

                Fragment nuevoCheque = new ModoDePagoCheque();

                Bundle bundle = new Bundle();
                bundle.putDouble(TOTAL_COBRAR, montoSaldarEfectivo);
                nuevoCheque.setArguments(bundle);

                ft.add(R.id.listaVouchers, nuevoCheque, "ChequeNro_" + getContadorUnico());
                MainActivityMostrador.fragmentosEnElSistema.add(nuevoCheque.getTag());
                ft.commit();

                getActivity().getSupportFragmentManager().executePendingTransactions();

                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, scrollView.getBottom());
                    }
                });
                }catch (Exception e){
                    e.getMessage();
                }
            }

        });

        // Tickets follow the same flow as the other methods, plus a check on the ticket balance
        // that is still available.
        agregarTickets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                if(!diferenciaHabilitarClick()) return;

                if (!(InicioProgramaMostrador.usuario.esSupervisor || Integer.parseInt(InicioProgramaMostrador.usuario.verficoPermiso("ModoPagoTickets"))==1)) {
                    Toast.makeText(getActivity(), "No posee permisos para agregar tickets", Toast.LENGTH_LONG).show();
                    return;
                }

                if (!fragmentoInicial.contado) {
                    Toast.makeText(getActivity(), "No es posible agregar tickets a un documento credito", Toast.LENGTH_LONG).show();
                    return;
                }

                // Available ticket amount is the document's ticket total minus tickets already
                // entered. For example, 300 minus 120 leaves 180. Zero or less is refused.
                double totalCobrarTickets = fragmentoInicial.miDocumento.calcularTotalTickets();
                totalCobrarTickets = NumerosClass.redondearDouble(totalCobrarTickets - fragmentoInicial.miDocumento.getMontoTicket());
                if(totalCobrarTickets<=0){
                    Toast.makeText(getActivity(), "No hay saldo disponible para el pago con ticket", Toast.LENGTH_LONG).show();
                    return;
                }

                if (fragmentoInicial.miDocumento.Total < 0) {
                    Toast.makeText(getActivity(), "No es posible agregar tickets a un documento devolución", Toast.LENGTH_LONG).show();
                    return;
                }

                setAgregarVoucher_Visible(false);

                listaVouchers.setVisibility(View.VISIBLE);

                montoSaldarEfectivo = NumerosClass.redondearDouble(totalCobrar - fragmentoInicial.miDocumento.getMontoEntregas());

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

                Fragment nuevoTicket;

                // ITD mode uses the ITD ticket fragment. Every other mode uses the manual one.
                if(MainScreen.modoIngresoTarjetas==MainScreen.modoTarjetas.ITD) {
                    nuevoTicket = new ModoDePagoTicket();
                }else{
                    nuevoTicket = new ModoDePagoTicketManual();
                }

                Bundle bundle = new Bundle();
                // The child gets two limits: the ticket amount still available and the overall
                // remaining balance.
                bundle.putDouble("total_cobrar_tickets", totalCobrarTickets);
                bundle.putDouble(TOTAL_COBRAR, montoSaldarEfectivo);
                nuevoTicket.setArguments(bundle);

                ft.add(R.id.listaVouchers, nuevoTicket, "TicketNro_" + getContadorUnico());
                MainActivityMostrador.fragmentosEnElSistema.add(nuevoTicket.getTag());
                ft.commit();

                getActivity().getSupportFragmentManager().executePendingTransactions();

                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, scrollView.getBottom());
                    }
                });
                }catch (Exception e){
                    e.getMessage();
                }
            }
        });

        // Discount vouchers need cash mode and at least one loaded voucher type. Unlike the other
        // methods, no permission is checked.
        agregarVoucherDescuento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                if(!diferenciaHabilitarClick()) return;

                if (!fragmentoInicial.contado) {
                    Toast.makeText(getActivity(), "No es posible agregar vouchers a un documento credito", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (VoucherDefinicionClass.TiposDeVoucher.size() == 0) {
                    Toast.makeText(getActivity(), "No se cargaron vouchers de descuento al sistema", Toast.LENGTH_SHORT).show();
                    return;
                }

                setAgregarVoucher_Visible(false);
                listaVouchers.setVisibility(View.VISIBLE);

                montoSaldarEfectivo = NumerosClass.redondearDouble(totalCobrar - fragmentoInicial.miDocumento.getMontoEntregas());

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

                Fragment nuevoVoucher = new ModoDePagoVoucherDescuento();

                Bundle bundle = new Bundle();
                bundle.putDouble(TOTAL_COBRAR, montoSaldarEfectivo);
                nuevoVoucher.setArguments(bundle);

                ft.add(R.id.listaVouchers, nuevoVoucher, "VoucherDto_" + getContadorUnico());
                MainActivityMostrador.fragmentosEnElSistema.add(nuevoVoucher.getTag());
                ft.commit();

                getActivity().getSupportFragmentManager().executePendingTransactions();

                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, scrollView.getBottom());
                    }
                });
                }catch (Exception e){
                    e.getMessage();
                }
            }
        });

        imprimir = (FloatingActionButton) view.findViewById(R.id.btnImprimir);

        // Same sequence as the Enter key: amount limit, debounce, hide the keyboard, emit.
        imprimir.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {

                    if (!controlMontoEntrega()) return;

                    if (!diferenciaHabilitarClick()) return;

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    emitir();
                }catch (Exception e){
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    imprimir.setClickable(true);
                    imprimir.setEnabled(true);

                    new AlertDialog.Builder(getActivity())
                            .setMessage(e.getMessage())
                            .setPositiveButton("OK", null)
                            .show();
                }finally {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            }
        });

        // Goes back only when no payment entries exist. modoPagoActivo is cleared only when going
        // back succeeds.
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!diferenciaHabilitarClick()) return;

                if (volverPantallaAnterior()) {
                    fragmentoInicial.modoPagoActivo = false;
                }

            }
        });

        // Keeps montoEntregaCliente in step with the typed text and refreshes the balance and
        // change display.
        entregaCliente.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    if (entregaCliente.getText().toString().trim().length() != 0) {
                        // Non-blank text is parsed and rounded. For example, "100.5" gives 100.5,
                        // which cargarEntregas then compares with the balance.
                        montoEntregaCliente = NumerosClass.redondearDouble(Double.parseDouble(entregaCliente.getText().toString()));
                        cargarEntregas();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    String texto = s.toString();
                    // Text that does not parse loses its last character; for example, "12.3."
                    // becomes "12.3". setText makes the watcher run again with the shorter text.
                    entregaCliente.setText(texto.substring(0, texto.length() - 1));
                    entregaCliente.setSelection(entregaCliente.getText().length());
                    MainActivityMostrador.crearMensaje("Debe ingresar un número válido");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit, blank text included, so the display reflects the latest
                // montoEntregaCliente.
                cargarEntregas();
            }
        });
        // On losing focus, an empty or zero field is shown as "0.00". A non-numeric value would
        // make Double.valueOf throw.
        entregaCliente.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    if (entregaCliente.getText().length() == 0) {
                        entregaCliente.setText("0.00");
                    } else if (Double.valueOf(entregaCliente.getText().toString())==0) {
                        entregaCliente.setText("0.00");
                    }
                }
            }
        });

        // Front face (cash) and back face (credit) of the card that FlipAnimator turns when
        // switching payment mode.
        clContado = view.findViewById(R.id.clFrente);
        clCredito = view.findViewById(R.id.clFondo);

        FloatingActionButton fbContado = view.findViewById(R.id.fbContado);
        // Both touch listeners act on ACTION_DOWN and consume every event, so the buttons produce
        // no click events.
        fbContado.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    mostrarBotonCredito();
                }

                return true;
            }
        });

        FloatingActionButton fbCredito = view.findViewById(R.id.fbCredito);
        fbCredito.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    mostrarBotonContado();
                }

                return true;
            }
        });

        textoEntrega = view.findViewById(R.id.textViewEntrega);
        simboloPesos = view.findViewById(R.id.textViewSimboloPesos);

        // Return document codes for cash and credit, read once per view and checked by the mode
        // switching.
        codigoDevolucion = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoDevolucion").Valor;
        codigoDevolucionCredito = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoDevolucionCredito").Valor;

        FloatingActionButton fbCancelarMP = view.findViewById(R.id.fbCancelarMP);

        // Cancel button for payment-methods-only mode. It refuses while entries exist, resets the
        // "DevolucionConsulta" fragment (which must exist) and goes back.
        fbCancelarMP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!diferenciaHabilitarClick()) return;

                if (listaEntregas.size() != 0) {
                    Toast.makeText(getContext(), "Elimine los medios de pago ingresados antes de cancelar la modificación", Toast.LENGTH_LONG).show();
                    return;
                }

                DevolucionConsultaFragmento devolucionFragmento = (DevolucionConsultaFragmento) getActivity().getSupportFragmentManager().findFragmentByTag("DevolucionConsulta");
                devolucionFragmento.reiniciarValores();

                if (volverPantallaAnterior()) {
                    fragmentoInicial.modoPagoActivo = false;
                }
            }
        });

        FloatingActionButton fbGuardarMP = view.findViewById(R.id.fbGuardarMP);

        // Saves the payment methods without emitting. A positive displayed balance becomes the
        // customer amount, and any remaining balance is added to the document as a cash entrega.
        fbGuardarMP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double mono = Double.parseDouble(saldarEfectivo.getText().toString());

                if (mono > 0) {
                    montoEntregaCliente = mono;
                }

                if (montoSaldarEfectivo > 0) {
                    BigDecimal montoEntrega = BigDecimal.valueOf(montoSaldarEfectivo);

                    String idUnico = UUID.randomUUID().toString();

                    int nuevoNumeroRenglon = fragmentoInicial.miDocumento.listaEntregas.size() + 1;
                    EntregaDocumentoEfectivo agregarRedondeo = new EntregaDocumentoEfectivo(idUnico, fragmentoInicial.miDocumento.Empresa, fragmentoInicial.miDocumento.Correlativo, fragmentoInicial.miDocumento.Serie.trim(), (long) fragmentoInicial.miDocumento.Numero, nuevoNumeroRenglon, montoEntrega, 1D, 1, "", montoEntrega, fragmentoInicial.miDocumento.BasedeDatos, "", 0, new Date(), new BigDecimal(0), montoEntrega, DocumentoClass.EstadoSincro.SinDescargar);
                    fragmentoInicial.miDocumento.listaEntregas.add(agregarRedondeo);
                }

                // With the delivered amount equal to the balance, for example 40 and 40, the
                // change is 0. A negative difference is clamped to 0.
                montoCambio = (montoEntregaCliente - montoSaldarEfectivo) > 0 ? montoEntregaCliente - montoSaldarEfectivo : 0;

                fragmentoInicial.miDocumento.actualizarEntregas();

                fragmentoInicial.modoPagoActivo = false;

                terminar("");
            }
        });

        // modoSoloMediosDePago has to be set before the view is created. False hides the
        // save/cancel buttons of that mode. True hides cash entry, emitting, cancelling and the
        // flip card.
        if (!modoSoloMediosDePago) {
            fbCancelarMP.setVisibility(View.GONE);
            fbGuardarMP.setVisibility(View.GONE);
        }else{
            rowCambio.setVisibility(View.GONE);
            imprimir.setVisibility(View.GONE);
            cancelar.setVisibility(View.GONE);
            clContado.setVisibility(View.INVISIBLE);
            clCredito.setVisibility(View.GONE);
            textoEntrega.setVisibility(View.GONE);
            simboloPesos.setVisibility(View.GONE);
            entregaCliente.setVisibility(View.GONE);
            textViewPagoEn.setVisibility(View.GONE);
        }

        activarComponentes(false);

        return view;
    }
    /**
     * Time of the last click seen by diferenciaHabilitarClick. setMontoPagoEntrega resets it to 0
     * so its programmatic performClick gets through.
     */
    private long mLastClickTime2 = 0;

    // Ignores clicks that arrive less than 1.5 seconds after the previous one
    private boolean diferenciaHabilitarClick(){
        boolean habilitado = true;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Every call updates the stored time, accepted or not. With taps at 0, 1.0 and 2.0
        // seconds, the second and third are both rejected, because each is compared with the tap
        // before it. elapsedRealtime counts from boot, so the initial 0 lets the first call
        // through.
        if(elapsedRealtime -mLastClickTime2<1500) habilitado = false;

        mLastClickTime2 = elapsedRealtime;
        return habilitado;
    }


    /**
     * Set by whoever creates the fragment. It chooses between the full emit screen and editing
     * payment methods only.
     */
    public boolean modoSoloMediosDePago = false;

    /**
     * Amounts above 999999 are rejected: 1000000 fails and 999999 passes. The field is reset to
     * "0.00" and cleared of focus, and a toast names the limit.
     */
    private boolean controlMontoEntrega(){
        boolean respuesta = true;
        if (montoEntregaCliente > 999999){
            entregaCliente.setText("0.00");
            entregaCliente.clearFocus();

            Toast.makeText(getContext(),"Ingrese un monto menor. Monto mayor permitido: 6 cifras. ", Toast.LENGTH_SHORT).show();
            respuesta = false;
            reiniciarMontoEntregaCliente();
        }

        return respuesta;
    }

    private void activarComponentes(boolean activar) {
    }


    /**
     * Switches to credit after checks. The credit document code must be configured. For a positive
     * total, the customer's list must contain that code, and when there are returns the credit
     * return code must also be set. A non-positive total needs only the credit return code.
     * Existing payment entries block the switch.
     */
    public void mostrarBotonCredito() {
        String documentoCredito = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoCredito").Valor;
        if (documentoCredito.equalsIgnoreCase("")) {
            Toast.makeText(getContext(), "No tiene configurado el documento credito", Toast.LENGTH_LONG).show();
            return;
        }

        if (fragmentoInicial.miDocumento.Total > 0) {
            if (listaDocumentosPorTipoCliente.contains(documentoCredito)) {
                if (hayDevoluciones && codigoDevolucionCredito.equalsIgnoreCase("")) {
                    Toast.makeText(getContext(), "No tiene configurado el documento devolución credito", Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(getContext(), "El tipo del cliente seleccionado no está configurado con ningun documento credito configurado en el tipo de vendedor", Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            if (codigoDevolucionCredito.equalsIgnoreCase("")) {
                Toast.makeText(getContext(), "No tiene configurado el documento devolución credito", Toast.LENGTH_LONG).show();
                return;
            }
        }

        if(listaEntregas.size()!=0){
            Toast.makeText(getContext(), "No es posible realizar creditos con modos de pagos ya ingresados", Toast.LENGTH_LONG).show();
            return;
        }

        // Clears any rotation left by an earlier flip and sets alpha to 1, so the incoming face
        // starts flat and visible.
        clContado.setVisibility(View.GONE);
        if(clCredito.getRotationY()!=0){
            clCredito.setRotationY(0);
        }

        clCredito.setVisibility(View.VISIBLE);
        clCredito.setAlpha(1);

        FlipAnimator.flipView(getContext(), clCredito, clContado);

        fragmentoInicial.contado = false;
        // Copying the displayed balance into the field sets montoEntregaCliente to the balance
        // through the watcher, so the change works out to zero.
        entregaCliente.setText(saldarEfectivo.getText().toString());
        entregaCliente.setVisibility(View.GONE);
        textViewPagoEn.setText("Pago a credito");
        textoEntrega.setVisibility(View.GONE);
        simboloPesos.setVisibility(View.GONE);
        rowCambio.setVisibility(View.GONE);
    }

    /**
     * Mirror of the credit switch for cash. For a positive total it requires the cash document in
     * the customer's list, plus the cash return code when there are returns. It does not check for
     * existing entries, and it resets the typed amount.
     */
    public void mostrarBotonContado() {
        if (fragmentoInicial.miDocumento.Total > 0) {
            String documentoContado = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoContado").Valor;

            if (listaDocumentosPorTipoCliente.contains(documentoContado)) {
                if (hayDevoluciones && codigoDevolucion.equalsIgnoreCase("")) {
                    Toast.makeText(getContext(), "No tiene configurado el documento devolución contado", Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(getContext(), "El tipo del cliente seleccionado no está configurado con ningun documento contado configurado en el tipo de vendedor", Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            if (codigoDevolucion.equalsIgnoreCase("")) {
                Toast.makeText(getContext(), "No tiene configurado el documento devolución contado", Toast.LENGTH_LONG).show();
                return;
            }
        }

        clCredito.setVisibility(View.GONE);
        if(clContado.getRotationY()!=0){
            clContado.setRotationY(0);
        }

        clContado.setVisibility(View.VISIBLE);
        clContado.setAlpha(1);
        FlipAnimator.flipView(getContext(), clContado, clCredito);
        fragmentoInicial.contado = true;
        reiniciarMontoEntregaCliente();
        entregaCliente.setVisibility(View.VISIBLE);
        textViewPagoEn.setText("Pago en efectivo");
        textoEntrega.setVisibility(View.VISIBLE);
        simboloPesos.setVisibility(View.VISIBLE);
        rowCambio.setVisibility(View.VISIBLE);
    }


    /**
     * Refuses credit while payment entries exist, shows the progress dialog and fills in an empty
     * amount. It then picks the printing path according to the configured print mode.
     */
    public void emitir(){
        try {
            if(listaEntregas.size()!=0 && !fragmentoInicial.contado ) {
                Toast.makeText(getContext(), "No es posible emitir credito con modos de pago ingresados", Toast.LENGTH_LONG).show();
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                return;
            }

            ventanaEmitir.show();

            double monto = 0;

            // Example: the field is empty, the balance is 250.00 and the amount is not mandatory,
            // so the field becomes "250.00" and the change is 0. When the amount is mandatory, the
            // field is set to "0.00" instead.
            if (entregaCliente.getText().length() == 0 || Double.parseDouble(entregaCliente.getText().toString())==0) {
                if (MainScreen.montoObligatorio) {
                    entregaCliente.setText("0.00");
                } else {
                    monto = Double.parseDouble(saldarEfectivo.getText().toString());
                    if (monto > 0) {
                        entregaCliente.setText(saldarEfectivo.getText().toString());
                    } else {
                        entregaCliente.setText("0.00");
                    }
                }
            }

            ImpresionStar.setmContext(MainScreen.ventanaActual);
            // UsbGral and Apex print directly. The other modes query the Star printer first. For
            // Usb with the printer message enabled and the printer reported off, the user is asked
            // before printing.
            if (MainScreen.modoimpresion == MainScreen.modoimpresiondef.UsbGral) {
                imprimirDocumento();
            } else if (MainScreen.modoimpresion == MainScreen.modoimpresiondef.Apex) {
                imprimirDocumento();
            } else {
                ImpresionStar.ConsultarImpresora(false);

                ImpresionStar.setmContext(MainScreen.ventanaActual);
                new ImpresionStar.SearchTask();

                PrinterSetting setting = new PrinterSetting(MainScreen.ventanaActual);
                Boolean estadoImpresora = setting.getEstado();

                if (!MainScreen.mostrarMensajeImpresora){
                    imprimirDocumento();
                }else if (!estadoImpresora && MainScreen.modoimpresion == MainScreen.modoimpresiondef.Usb) {
                    preguntarConexionImpresora(setting);
                } else {
                    imprimirDocumento();
                }
            }

            // Cleared once a path is chosen. The actual save may still be waiting on a dialog or
            // running in the background task.
            fragmentoInicial.modoPagoActivo = false;
        }catch (Exception e){
            ventanaEmitir.dismiss();
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            new AlertDialog.Builder(getActivity())
                    .setMessage(e.getMessage())
                    .setPositiveButton("OK", null)
                    .show();
        }
    }


    /**
     * Refreshes the display, loads the customer's document codes, then picks cash or credit as the
     * starting mode.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        cargarEntregas();
        listaDocumentosPorTipoCliente = MainScreen.ConfiguraciondelSistema.documentosListado.obtenerCodigoDocumentoPorTipoYCliente(Configuraciones.tipodocumento.Venta, fragmentoInicial.miCliente);
        String documentoContado = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoContado").Valor;
        if (fragmentoInicial.miDocumento.Total > 0) {
            // Without returns, a positive total goes to credit when the cash document is not in
            // the customer's list, and to cash otherwise.
            if (!hayDevoluciones) {
                if (!listaDocumentosPorTipoCliente.contains(documentoContado)) {
                    mostrarBotonCredito();
                    fragmentoInicial.contado = false;
                }else {
                    fragmentoInicial.contado = true;
                }
            } else {
                // With returns, or with a non-positive total, credit is chosen only when the cash
                // return code is empty and the credit return code is set. Cash is chosen when the
                // cash return code is set. If both are empty, contado keeps its current value.
                if (codigoDevolucion.equalsIgnoreCase("") && !codigoDevolucionCredito.equalsIgnoreCase("")) {
                    mostrarBotonCredito();
                    fragmentoInicial.contado = false;
                }else if(!codigoDevolucion.equalsIgnoreCase("")){
                    fragmentoInicial.contado = true;
                }
            }
        } else {
            if (codigoDevolucion.equalsIgnoreCase("") && !codigoDevolucionCredito.equalsIgnoreCase("")) {
                mostrarBotonCredito();
                fragmentoInicial.contado = false;
            }else if(!codigoDevolucion.equalsIgnoreCase("")){
                fragmentoInicial.contado = true;
            }
        }
    }

    /**
     * Called when a child payment is confirmed. The entry goes into the local list and the
     * document, and the balance is recomputed and shown. A balance of zero or less saves directly
     * in payment-only mode. Otherwise it emits by clicking imprimir after clearing the debounce
     * time.
     */
    public void setMontoPagoEntrega(EntregaDocumento entrega) {
        listaEntregas.add(entrega);

        fragmentoInicial.miDocumento.agregarEntrega(entrega);

        // Actualizar restanteEntregas
        montoSaldarEfectivo = NumerosClass.redondearDouble(totalCobrar - fragmentoInicial.miDocumento.getMontoEntregas());

        cargarEntregas();

        if (montoSaldarEfectivo <= 0){

            if(modoSoloMediosDePago) {
                fragmentoInicial.miDocumento.actualizarEntregas();
                terminar("");
            }else{
                mLastClickTime2 = 0;
                imprimir.performClick();
            }
        }
    }

    /**
     * Inverse of setMontoPagoEntrega: removes the entry from the local list and the document, then
     * refreshes the balance. It starts no automatic action.
     */
    public void eliminarEntrega(EntregaDocumento entrega) {
        listaEntregas.remove(entrega);
        fragmentoInicial.miDocumento.eliminarEntrega(entrega);

        // Actualizar restanteEntregas
        montoSaldarEfectivo = NumerosClass.redondearDouble(totalCobrar - fragmentoInicial.miDocumento.getMontoEntregas());

        cargarEntregas();

    }


    /**
     * Shows or hides all ten add-payment controls together and records the choice in
     * isAgregarVoucherVisible.
     */
    public void setAgregarVoucher_Visible(boolean visible){
        isAgregarVoucherVisible = visible;
        if (isAgregarVoucherVisible) {
            agregarVoucher.setVisibility(View.VISIBLE);
            tvTajetas.setVisibility(View.VISIBLE);
            agregarMoneda.setVisibility(View.VISIBLE);
            tvMonedas.setVisibility(View.VISIBLE);
            tvCheques.setVisibility(View.VISIBLE);
            agregarCheques.setVisibility(View.VISIBLE);
            tvTickets.setVisibility(View.VISIBLE);
            agregarTickets.setVisibility(View.VISIBLE);
            agregarVoucherDescuento.setVisibility(View.VISIBLE);
            tvVoucherDescuento.setVisibility(View.VISIBLE);
        } else {
            agregarVoucher.setVisibility(View.GONE);
            tvTajetas.setVisibility(View.GONE);
            agregarMoneda.setVisibility(View.GONE);
            tvMonedas.setVisibility(View.GONE);
            tvCheques.setVisibility(View.GONE);
            agregarCheques.setVisibility(View.GONE);
            tvTickets.setVisibility(View.GONE);
            agregarTickets.setVisibility(View.GONE);
            agregarVoucherDescuento.setVisibility(View.GONE);
            tvVoucherDescuento.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes and displays amount, balance and change. montoCambio is taken from
     * montoSaldarEfectivo as it stood before this call updates it.
     */
    public void cargarEntregas() {
        montoCambio = montoEntregaCliente - montoSaldarEfectivo;
        montoSaldarEfectivo = NumerosClass.redondearDouble(totalCobrar - fragmentoInicial.miDocumento.getMontoEntregas());

        montoPagar.setText(NumerosClass.redondearString(totalCobrar));

        montoSaldarEfectivoSinRedondear = montoSaldarEfectivo;
        // The redondearDouble result is kept unrounded for the Redondeo check, then further
        // rounded by redondearEntero for display and saving.
        montoSaldarEfectivo = NumerosClass.redondearEntero(montoSaldarEfectivo);

        saldarEfectivo.setText(NumerosClass.redondearString(montoSaldarEfectivo));

        // When entregas cover the whole amount, the change row is visible only if the balance is
        // negative.
        if(fragmentoInicial.miDocumento.getMontoEntregas() > 0 && !(montoSaldarEfectivo > 0)){

            if (montoSaldarEfectivo < 0) {
                rowCambio.setVisibility(View.VISIBLE);
            } else {
                rowCambio.setVisibility(View.GONE);
            }
        }

        // The typed cash then decides the change row, overriding the step above. For example, a
        // balance of 80 with 100 typed shows montoCambio, while 50 typed hides it.
        if (montoEntregaCliente > 0) {
            if ((montoSaldarEfectivo) > montoEntregaCliente) {

                cambio.setText("");
                rowCambio.setVisibility(View.GONE);
            } else {

                cambio.setText(NumerosClass.redondearString(montoCambio));
                rowCambio.setVisibility(View.VISIBLE);
            }
        } else {
            rowCambio.setVisibility(View.GONE);
        }
        // The add-payment controls stay visible only while a balance remains and the visibility
        // flag is still set.
        if (montoSaldarEfectivo > 0 && isAgregarVoucherVisible) {
            setAgregarVoucher_Visible(true);
        } else {
            setAgregarVoucher_Visible(false);
        }
    }

    /**
     * Post-increment, so successive calls return "0", "1", "2" and so on.
     */
    private static String getContadorUnico(){
        return Integer.toString(contadorVoucher++);
    }

    /**
     * Refuses while payment entries exist. Otherwise it unlocks the sale screen, focuses its
     * article field, resets the amount and puts a new ArticuloYClienteFragment into fragmento1.
     * Returning true tells callers to clear modoPagoActivo.
     */
    private boolean volverPantallaAnterior() {
        if(listaEntregas.size()!=0){
            Toast.makeText(getContext(), "No es posible anular el documento hasta que no anule todos los modos de entrega", Toast.LENGTH_LONG).show();
            return false;
        }

        DocumentoVentaCaja_Fragment documentoVentaCajaFragment = (DocumentoVentaCaja_Fragment) getActivity().getSupportFragmentManager().findFragmentByTag("VentaCaja");
        documentoVentaCajaFragment.desbloquearComponentes();

        DocumentoVentaCaja_Fragment.txtArticulos.requestFocus();

        reiniciarMontoEntregaCliente();

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);


        ArticuloYClienteFragment fArticuloYCliente = new ArticuloYClienteFragment();
        fragmentTransaction.replace(R.id.fragmento1, fArticuloYCliente, "ArticuloYCliente");
        fragmentTransaction.commit();

        return true;
    }

    /**
     * Blocks touches, rebuilds the document total, decides on the cash drawer, validates through
     * controlGuardarDocumento and then starts the save, asking first whether to print when
     * configured to.
     */
    private void imprimirDocumento(){
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        FragmentoInicial.imagen = null;
        try {
            //Calculo total del documento
            fragmentoInicial.miDocumento.Total = montoEntregaClienteTarjeta + montoEntregaMonedaExtranjera + montoEntregaCheque + montoEntregaTicket + montoEntregaVoucherDescuento + montoSaldarEfectivo;

            if ((montoSaldarEfectivo - montoSaldarEfectivoSinRedondear) != 0) {
                Redondeo = true;
            }

            // The drawer opens when a non-zero cash amount was typed or any cash entrega has a
            // positive total.
            MainScreen.abrirCajon = montoEntregaCliente != 0;
            for (EntregaDocumento entrega : listaEntregas) {
                if(entrega.Tipo== EntregaDocumento.EntregasTipo.EFECTIVO && entrega.Total.doubleValue() > 0) {
                    MainScreen.abrirCajon = true;
                    break;
                }
            }

            // The amount is parsed from the field. An empty field makes parseDouble throw, which
            // dismisses the dialog through the catch.
            double entrega = Double.parseDouble(entregaCliente.getText().toString());

            // A negative balance means overpayment, so the amount saved as still owed in cash is
            // 0.
            if (montoSaldarEfectivo < 0) {
                montoSaldarEfectivo = 0;
            }

            boolean controlGuardar = fragmentoInicial.controlGuardarDocumento(1, entrega, montoSaldarEfectivo, montoCambio, esGeneracion,esperaEventual,serieAlternativa);

            if (controlGuardar){
                // When the permission asks about printing, "Si" and "No" choose quiereImprimir for
                // the same save call.
                boolean PreguntaImpresion = Permisos.Companion.getPreguntaImpresionAlEmitir();

                if (!PreguntaImpresion) {
                    IniciarTareaEmision(1, entrega, true);
                } else {
                    AlertDialog.Builder dialogoCaja = new AlertDialog.Builder(getContext());
                    dialogoCaja.setMessage("¿Desea imprimir el documento?");
                    dialogoCaja.setCancelable(false);
                    dialogoCaja.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            IniciarTareaEmision(1, entrega, true);
                        }
                    });
                    dialogoCaja.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            IniciarTareaEmision(1, entrega, false);
                        }
                    });
                    dialogoCaja.show();
                }
            } else{
                // When validation rejects the document, only the progress dialog is dismissed and
                // payment mode stays on screen.
                ventanaEmitir.dismiss();
            }
        } catch (Exception e) {
            ventanaEmitir.dismiss();
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            e.printStackTrace();
        } finally {
            // Clears the not-touchable flag as soon as this method returns, even while the print
            // question or the background save is still pending.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * For UsbGral, the generic drawer opens on the calling thread before the save starts.
     * guardoDocumento runs on the thread pool, and its result string goes to terminar on the main
     * thread. montoSaldarEfectivo and montoCambio are fields, so they are read when the background
     * work runs.
     */
    private void IniciarTareaEmision(int emitido, double entrega, boolean quiereImprimir){
        if (MainScreen.abrirCajon && MainScreen.modoimpresion == MainScreen.modoimpresiondef.UsbGral) {
            mi_imprimir gral = new mi_imprimir();
            gral.abrirCajonGenerico();
        }

        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected String doInBackground(Void... params) {
                String resutladoEmision = fragmentoInicial.guardoDocumento(emitido, entrega, montoSaldarEfectivo, montoCambio,esGeneracion,esperaEventual,serieAlternativa,quiereImprimir);

                return resutladoEmision;
            }

            @Override
            protected void onPostExecute(String result) {
                terminar(result);
            }


            @Override
            protected void onCancelled() {
                super.onCancelled();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Zeroes the amount and writes "0.00", which the text watcher parses back to 0. It needs
     * entregaCliente to be bound to a view.
     */
    public static void reiniciarMontoEntregaCliente() {
        montoEntregaCliente = 0;
        entregaCliente.setText("0.00");
    }

    /**
     * Clears local entries and resets and unlocks the sale screen. It passes every amount and the
     * message to mostrarDetalleDocumento, clears the eventual-customer SQL and puts the
     * article/customer screen back. Save paths pass an empty message, and emission passes
     * guardoDocumento's result.
     */
    public void terminar(String mensajeError) {
        if (listaEntregas != null && !listaEntregas.isEmpty()) {
            listaEntregas.clear();
        }

        DocumentoVentaCaja_Fragment documentoVentaCajaFragment = (DocumentoVentaCaja_Fragment) getActivity().getSupportFragmentManager().findFragmentByTag("VentaCaja");
        documentoVentaCajaFragment.reiniciarValores();
        documentoVentaCajaFragment.desbloquearComponentes();
        documentoVentaCajaFragment.mostrarDetalleDocumento(montoCambio, montoEntregaCliente, totalCobrar, montoEntregaClienteTarjeta, montoEntregaMonedaExtranjera, montoEntregaCheque, montoEntregaTicket, montoEntregaVoucherDescuento, montoSaldarEfectivo,mensajeError);

        MainScreen.SQLClienteEventual = "";

        // Takes the fragment manager from the sale fragment's activity, then replaces fragmento1
        // as volverPantallaAnterior does.
        FragmentManager fragmentManager = documentoVentaCajaFragment.getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

        ArticuloYClienteFragment fArticuloYCliente = new ArticuloYClienteFragment();
        fragmentTransaction.replace(R.id.fragmento1, fArticuloYCliente, "ArticuloYCliente");
        fragmentTransaction.commit();
        Log.i("tiemposGR", "transiciona fragmento");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onStart(){
        super.onStart();


    }

    @Override
    public void onStop(){
        super.onStop();


    }


    /**
     * Resets the shared amount and clears local entries when the view goes away. Exceptions are
     * printed and not rethrown.
     */
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        try {
        reiniciarMontoEntregaCliente();

            if (listaEntregas != null && !listaEntregas.isEmpty()) {
                listaEntregas.clear();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Shown when the Usb printer reports disconnected. "No" prints anyway. "Si" retries the
     * printer search and status, keeping the dialog open with a retry message until the printer is
     * found, then prints. The method returns true on every call.
     */
    public boolean preguntarConexionImpresora(PrinterSetting setting) {
        // Final so the retry listener can update and dismiss this dialog.
        final androidx.appcompat.app.AlertDialog dialogo;
        androidx.appcompat.app.AlertDialog.Builder dialogoCaja = new androidx.appcompat.app.AlertDialog.Builder(MainScreen.ventanaActual);
        dialogoCaja.setMessage(R.string.impresora_desconectada);
        dialogoCaja.setCancelable(false);

        dialogoCaja.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        dialogoCaja.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                imprimirDocumento();
            }
        });
        dialogoCaja.setCancelable(false);
        dialogo = dialogoCaja.create();
        dialogo.show();


        // AlertDialog buttons exist only after show. Replacing the button's click listener stops
        // the default dismissal, so a failed retry leaves the dialog open.
        Button buttonPositive = dialogo.getButton(DialogInterface.BUTTON_POSITIVE);
        buttonPositive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ImpresionStar.ConsultarImpresora(false);

                ImpresionStar.setmContext(MainScreen.ventanaActual);
                new ImpresionStar.SearchTask();

                PrinterSetting setting = new PrinterSetting(MainScreen.ventanaActual);
                Boolean estadoImpresora = setting.getEstado();
                if (!setting.getEstado()) {
                    dialogo.setMessage(getText(R.string.impresora_desconectadaReintentar));
                } else {
                    dialogo.dismiss();
                    imprimirDocumento();
                }
            }
        });
        return true;
    }

    // Async Task to access the StarIoExt SDK
    private class StatusTask extends AsyncTask<Void, Void, StarPrinterStatus> {
        @Override
        protected void onPreExecute() {
        }

        /**
         * Reads the port name and settings from PrinterSetting and calls
         * Communication.retrieveStatus with a 10000 argument, off the main thread.
         */
        @Override
        protected StarPrinterStatus doInBackground(Void... params) {
            PrinterSetting setting = new PrinterSetting(getActivity());

            StarPrinterStatus status = Communication.retrieveStatus(setting.getPortName(), setting.getPortSettings(),
                    10000, getActivity());

            return status;
        }

        @Override
        protected void onPostExecute(StarPrinterStatus result) {
            // Only a non-null status containing raw data goes on to the cash drawer setting check.
            if (result != null && result.rawLength != 0) {
                PrinterSetting setting = new PrinterSetting(getActivity());

                if (setting.getCashDrawerOpenActiveHigh()) {
                    Boolean compulsionSwitch = result.compulsionSwitch;
                } else {
                    Boolean compulsionSwitch = result.compulsionSwitch;
                }
            }
        }
    }
}
