/*
 * Collects part of a sale's payment through a ticket read on a card POS, and keeps the result as a
 * payment delivery in ModoDePagoFragment. The start button checks the typed amount against two
 * limits from the fragment arguments and builds a Conexion_POS2000 purchase request. It runs that
 * request in a ProcessFinancialPurchase_Task while a modal popup shows progress. The task's
 * callback sends the result to one of the lecturaTicket* handlers, which update both sets of
 * views. processFinancialPurchase_Task is non-null only while a read is pending, and entrega is
 * set only once a read is approved. The cancel button voids an approved transaction before
 * removing the fragment, and removes it directly when nothing was approved.
 */
package com.renrafen.app.altocontrolmovil.ModosDePago;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.renrafen.app.altocontrolmovil.Conexion_POS2000;
import com.renrafen.app.altocontrolmovil.DocumentoClass;
import com.renrafen.app.altocontrolmovil.DocumentoRenglonClass;
import com.renrafen.app.altocontrolmovil.EmpresaClass;
import com.renrafen.app.altocontrolmovil.Entregas.EntregaDocumentoTarjeta;
import com.renrafen.app.altocontrolmovil.FragmentoInicial;
import com.renrafen.app.altocontrolmovil.KeyboardCustom;
import com.renrafen.app.altocontrolmovil.MainActivityMostrador;
import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.NumerosClass;
import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.Tarjetas.Geocom.GeocomConfiguracionGeneral;
import com.renrafen.app.altocontrolmovil.Tarjetas.ProcessFinancialPurchaseVoidByTicket_Task;
import com.renrafen.app.altocontrolmovil.Tarjetas.ProcessFinancialPurchase_Task;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Each instance handles one ticket payment line; it expects a fragment tagged "Home" to exist when
 * it is created, because onCreateView reads the document, client and company from it.
 */
public class ModoDePagoTicket extends Fragment {
    private TextView tvStatus ; //MOSTRAR EL ESTADO DEL PROCESO FINANCIERO
    private TextView tvNumeroTarjeta; //MOSTRAR NRO TARJETA
    private TextView tvNombreUsuario ; //MOSTRAR EL NOMBRE DEL PROPIETARIO DE LA TARJETA
    private TextView tvTiempoRestante;
    private TextView tvTransacctionId;
    private ProgressBar pbTiempo;
    private EditText etMonto ;
    private TextView tvMonto;
    private TextView tvMontoMaximo;
    private Button btnIniciarLectura;
    private Button btnCancelar;
    private Button btnCancelar2;
    /**
     * imgTicket, tvNumeroTarjeta, tvNombreUsuario and tvStatus live in the fragment's own layout;
     * the fields ending in 2, pbTiempo, tvTiempoRestante and tvTransacctionId are bound to the
     * popup by cargarDatosPopUp.
     */
    private ImageView imgTicket;
    private ImageView imgTicket2;
    private TextView tvNumeroTarjeta2; //MOSTRAR EL NUMERO DE TARJETA
    private TextView tvNombreUsuario2 ; //MOSTRAR EL NOMBRE DEL PROPIETARIO DE LA TARJETA
    private TextView tvStatus2 ; //MOSTRAR EL ESTADO DEL PROCESO FINANCIERO
    private ConstraintLayout clPrimario;
    /**
     * Rounded amount of the current read; approval adds it to
     * ModoDePagoFragment.montoEntregaTicket and uses it as the delivery total.
     */
    private double montoCobrarTicket;

    /**
     * Found by the tag "Home" in onCreate; supplies miDocumento (company, lines, next invoice
     * number) and miCliente (taxpayer type).
     */
    FragmentoInicial fragmentoInicial;


    /**
     * Shared by both buttons, so a press on Cancel within 2 seconds of a press on start, or the
     * other way round, is ignored too.
     */
    private long mLastClickTime = 0; //usada para prevenir doble click

    /**
     * Stays null until lecturaTicketAprobada builds it; the cancel button voids the POS
     * transaction only when it is non-null.
     */
    private EntregaDocumentoTarjeta entrega;

    /**
     * Non-null from the moment a read is created until a callback or a cancellation clears it;
     * while it is set, the start button cancels the read instead of starting a new one.
     */
    private ProcessFinancialPurchase_Task processFinancialPurchase_Task;

    /**
     * Request of the latest read; preparoProcesoDeLectura also hands it to the task.
     */
    private Conexion_POS2000.Request_ProcessFinancialPurchase actual_ProcessFinancialPurchase;
    /**
     * maximoCobrarTicket is the ceiling for ticket payments, maximoCobrar the remaining total, and
     * montoCobrar the smaller of the two, used to prefill the amount, e.g. 500 and 300 give 300.
     */
    double maximoCobrarTicket, maximoCobrar, montoCobrar;

    /**
     * Modal dialog holding a second inflation of the same layout, so the same ids resolve to views
     * separate from the fragment's own.
     */
    public AlertDialog popUp;

    public ModoDePagoTicket() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments all three amounts stay 0, so the field shows 0.0 and every positive
        // amount fails the limit checks.
        if (getArguments() != null) {
            maximoCobrarTicket = getArguments().getDouble("total_cobrar_tickets");
            maximoCobrar = getArguments().getDouble("total_cobrar");
            // Equal limits take the else branch, which gives the same value.
            if(maximoCobrarTicket > maximoCobrar){
                montoCobrar = maximoCobrar;
            }
            else{
                montoCobrar = maximoCobrarTicket;
            }
        }

        fragmentoInicial = (FragmentoInicial) getActivity().getSupportFragmentManager().findFragmentByTag("Home");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment's own copy of the layout, where the amount is typed and the final status
        // stays visible.
        View view =  inflater.inflate(R.layout.fragmento_ticket, container, false);
        imgTicket = (ImageView) view.findViewById(R.id.imgTicket);
        tvMonto = (TextView)  view.findViewById(R.id.tvMonto);
        etMonto = (EditText) view.findViewById(R.id.etMonto);
        // Prefilled from the double, so 300 appears as "300.0".
        etMonto.setText(String.valueOf(montoCobrar));
        etMonto.requestFocus();
        KeyboardCustom.MostrarTecladoPersonalizado(etMonto);
        tvStatus = (TextView) view.findViewById(R.id.tvStatusProceso);
        btnIniciarLectura = (Button) view.findViewById(R.id.btnIniciarLectura);
        btnCancelar = (Button) view.findViewById(R.id.btnCancelarTicket);
        tvNombreUsuario = (TextView) view.findViewById(R.id.tvNombreUsuario);
        tvNumeroTarjeta = (TextView) view.findViewById(R.id.tvNumeroTarjeta);
        clPrimario = (ConstraintLayout) view.findViewById(R.id.clPrimario);
        tvMontoMaximo = (TextView) view.findViewById(R.id.tvMontoMaximo);
        // Shows the base currency symbol followed by the prefilled amount; it is hidden while a
        // read runs and shown again when the read is cancelled or fails.
        tvMontoMaximo.setText("Máximo: " + MainActivityMostrador.monedaBase.simbolo + "" + montoCobrar);

        // Built on MainScreen.ventanaActual instead of this fragment's activity; its content is a
        // fresh inflation with no parent.
        popUp =  new AlertDialog.Builder(MainScreen.ventanaActual).create();
        popUp.setView(inflater.inflate(R.layout.fragmento_ticket, null));
        // The dialog cannot be closed with back or an outside touch; only its own cancel button or
        // a result handler dismisses it.
        popUp.setCancelable(false);

        // Consumes every touch by returning true: it hides the system soft keyboard, opens the
        // custom one and puts the cursor at the end of the text, so a tap never moves the cursor
        // inside the number.
        etMonto.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    v.requestFocus();
                }
                KeyboardCustom.MostrarTecladoPersonalizado(v);
                int pos = etMonto.getText().length(); // Cursor al final del texto
                etMonto.setSelection(pos);

                return true;
            }
        });

        // Only its descuentoLey is used, passed into both request variants.
        final EmpresaClass empresa = new EmpresaClass(fragmentoInicial.miDocumento.Empresa);

        btnIniciarLectura.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) { //SEPARACION MINIMA DE 2 SEGUNDOS ENTRE PRESIONADA DEL BOTON
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    // Checked before any validation, so an offline device gets no amount errors.
                    if(!MainScreen.estoyConectado()){
                        Toast.makeText(getContext(), "Ocurrió un error al conectarse a internet, revise su conexión y vuelva a intentarlo", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Validation order is empty, then not a number, then not positive; only
                    // non-numeric text clears the field.
                    if(etMonto.getText().toString().trim().length() == 0){
                        Toast.makeText(getContext(), "Debe ingresar un monto valido", Toast.LENGTH_LONG).show();
                        return;
                    }

                    try{
                        if(Double.parseDouble(etMonto.getText().toString().trim()) <= 0){
                            Toast.makeText(getContext(), "Debe ingresar un monto mayor a 0", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    catch(NumberFormatException e){
                        Toast.makeText(getContext(), "Debe ingresar un monto valido", Toast.LENGTH_LONG).show();
                        etMonto.setText("");
                        return;
                    }

                    double montoCobrarTarjeta =  Double.parseDouble(etMonto.getText().toString());
                    // Both limits are checked separately, e.g. ticket limit 500 and total 300: 400
                    // passes this check and fails the next one.
                    if(montoCobrarTarjeta > maximoCobrarTicket){
                        Toast.makeText(getContext(), "Debe ingresar un monto menor o igual al total del saldo permitido con ticket", Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(montoCobrarTarjeta > maximoCobrar){
                        Toast.makeText(getContext(), "Debe ingresar un monto menor o igual al total del saldo", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Hidden for the whole read; the cancel, not-approved and no-response handlers
                    // show it again, while approval leaves it hidden.
                    tvMontoMaximo.setVisibility(View.GONE);
                    // The same button cancels a pending read; lecturaTicketCancelada also clears
                    // the task so the next press starts over.
                    if(processFinancialPurchase_Task != null)
                    {
                        processFinancialPurchase_Task.cancel(true);
                        lecturaTicketCancelada();
                    }
                    else{
                        // Resets the delivery amount and reloads deliveries in ModoDePagoFragment
                        // before any new request is sent.
                        ModoDePagoFragment.reiniciarMontoEntregaCliente();
                        ModoDePagoFragment.getInstance().cargarEntregas();

                        // Stops before the popup opens if no POS is configured, so nothing is left
                        // on screen.
                        if (GeocomConfiguracionGeneral.ObtenerConfiguracion().ObtenerPOSUsar(getContext()) == null) {
                            Toast.makeText(getContext(), "La configuración del POS no es válida", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The dialog's views are only built once it is shown, so cargarDatosPopUp
                        // must run after show() to find them.
                        popUp.show();
                        cargarDatosPopUp();

                        // This rounded value, not the raw text, is used for the request amount,
                        // the proportional subtotal and the delivery total.
                        montoCobrarTicket = NumerosClass.redondearDouble(Double.parseDouble(etMonto.getText().toString()));

                        vaciarControlesTarjetas();

                        // The invoice number is taken here once and sent with whichever request
                        // variant is built below.
                        String numeroFactura = fragmentoInicial.miDocumento.ObtengoSiguienteNumeroFacturaCaja();
                        GeocomConfiguracionGeneral conf = GeocomConfiguracionGeneral.ObtenerConfiguracion();
                        // Taxpayer type 0 sends a taxable subtotal of "0"; any other type sends
                        // the taxed share of the document computed in the else branch.
                        if(fragmentoInicial.miCliente.tipoContribuyenteCFE == 0) {
                            // Amounts are sent with their decimal and thousands separators
                            // stripped, so a value rounded and formatted as 150.00 travels as
                            // 15000; the timestamp is down to milliseconds, and the URL follows
                            // GeocomConfiguracionGeneral.ModoProductivo.
                            actual_ProcessFinancialPurchase = new Conexion_POS2000.Request_ProcessFinancialPurchase(
                                    conf.get_systemID(),
                                    conf.ObtenerPOSUsar(getContext()).get_codigoHash(),
                                    "1",
                                    MainScreen.vendedor,
                                    MainScreen.vendedor,
                                    new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()),
                                    NumerosClass.redondearString(montoCobrarTicket).replace(".", "").replace(",", ""),
                                    "858",
                                    0 /*AMOUNT OTHER MONEY*/,
                                    1 /* AMOUNT % TAXABLE */,
                                    empresa.descuentoLey,
                                    "0", // SUBTOTAL TAXABLE
                                    NumerosClass.redondearString(maximoCobrar).replace(".", "").replace(",", ""),
                                    numeroFactura,
                                    GeocomConfiguracionGeneral.ModoProductivo ? conf.get_urlProductivo() : conf.get_urlTesting());

                            // A null result is reported as a connection error; responseCode 0 with
                            // an accepted operation approves; responseCode 0 otherwise shows the
                            // POS message; any other code is treated as no response. Every path
                            // clears the task so the button starts a new read next time.
                            processFinancialPurchase_Task = new ProcessFinancialPurchase_Task(new ProcessFinancialPurchase_Task.RespuestaAsyncTarjeta() {
                                @Override
                                public void processFinish(Conexion_POS2000.FinancialPurchaseQuery_Resultado resultado) {
                                    if(resultado == null) {
                                        lecturaTicketNoAprobada(resultado);
                                        processFinancialPurchase_Task = null;
                                        return;
                                    }

                                    if(resultado.responseCode == 0){
                                        if(resultado.operacionAceptada()){
                                            lecturaTicketAprobada(resultado);
                                        }
                                        else{
                                            lecturaTicketNoAprobada(resultado);
                                        }
                                    }
                                    else{
                                        lecturaTicketSinRespuesta(resultado);
                                    }
                                    processFinancialPurchase_Task = null;
                                }
                            });
                            // Must come after the task is created, since it does nothing when the
                            // task is null, and before execute so the task already has the views
                            // it updates.
                            preparoProcesoDeLectura();
                            processFinancialPurchase_Task.execute(actual_ProcessFinancialPurchase);
                        }
                        else{
                            // Sums price without taxes times quantity over lines that carry at
                            // least one tax.
                            double subTotalSinIVALey = 0;
                            for (DocumentoRenglonClass unRenglon : fragmentoInicial.miDocumento.Renglones) {
                                if (!unRenglon.Impuestos.isEmpty()) {
                                    subTotalSinIVALey += (unRenglon.PrecioSinImpuestos * unRenglon.Cantidad);
                                }
                            }

                            // Scales that subtotal by the paid share: taxed subtotal 200, paying
                            // 150 of 300 gives 50% and sends 100. maximoCobrar is positive here
                            // because the amount already passed the checks for being above 0 and
                            // not above maximoCobrar.
                            double porcentajeDePago = (montoCobrarTicket * 100) / maximoCobrar;
                            subTotalSinIVALey = (subTotalSinIVALey * porcentajeDePago) / 100;
                            actual_ProcessFinancialPurchase =  new Conexion_POS2000.Request_ProcessFinancialPurchase(
                                    conf.get_systemID(),
                                    conf.ObtenerPOSUsar(getContext()).get_codigoHash(),
                                    "1",
                                    MainScreen.vendedor,
                                    MainScreen.vendedor,
                                    new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()),
                                    NumerosClass.redondearString(montoCobrarTicket).replace(".", "").replace(",", ""),
                                    "858",
                                    0 /*AMOUNT OTHER MONEY*/,
                                    1 /* AMOUNT % TAXABLE */,
                                    empresa.descuentoLey,
                                    NumerosClass.redondearString(subTotalSinIVALey).replace(".", "").replace(",", ""), // SUBTOTAL TAXABLE
                                    NumerosClass.redondearString(maximoCobrar).replace(".", "").replace(",", ""),
                                    numeroFactura,
                                    GeocomConfiguracionGeneral.ModoProductivo ? conf.get_urlProductivo() : conf.get_urlTesting());

                            // Same result routing as the other variant: null, accepted, rejected,
                            // or no response, and the task is always cleared.
                            processFinancialPurchase_Task = new ProcessFinancialPurchase_Task(new ProcessFinancialPurchase_Task.RespuestaAsyncTarjeta() {
                                @Override
                                public void processFinish(Conexion_POS2000.FinancialPurchaseQuery_Resultado resultado) {
                                    if(resultado == null) {
                                        lecturaTicketNoAprobada(resultado);
                                        processFinancialPurchase_Task = null;
                                        return;
                                    }

                                    if(resultado.responseCode == 0 ){
                                        if(resultado.operacionAceptada()){
                                            lecturaTicketAprobada(resultado);
                                        }
                                        else{
                                            lecturaTicketNoAprobada(resultado);
                                        }
                                    }
                                    else{
                                        lecturaTicketSinRespuesta(resultado);
                                    }
                                    processFinancialPurchase_Task = null;
                                }
                            });
                            preparoProcesoDeLectura();
                            processFinancialPurchase_Task.execute(actual_ProcessFinancialPurchase);
                        }
                    }
                }
                catch(Exception e){
                    Log.e("Error", e.getMessage());
                }
            }
        });
        // Voids an approved ticket against the POS before removing this payment line; if nothing
        // was approved it removes it at once.
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) { //SEPARACION MINIMA DE 2 SEGUNDOS ENTRE PRESIONADA DEL BOTON
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    if(entrega != null){
                        // The void refers to the approved transaction by
                        // entrega.codigoTransaccionPOS and uses Conexion_POS2000.POS_ID, not the
                        // POS chosen from configuration.
                        Conexion_POS2000.Request_PurchaseVoid actual_PurchaseVoid = new Conexion_POS2000.Request_PurchaseVoid(
                                Conexion_POS2000.POS_ID,
                                "1",
                                MainScreen.vendedor,
                                MainScreen.vendedor,
                                new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()),
                                entrega.codigoTransaccionPOS);
                        ProcessFinancialPurchaseVoidByTicket_Task  processFinancialPurchaseVoidByTicket_Task = new ProcessFinancialPurchaseVoidByTicket_Task(new ProcessFinancialPurchaseVoidByTicket_Task.RespuestaAsync() {
                            @Override
                            public void processFinish(Boolean output) {
                                // Only a successful void removes the line; otherwise the fragment
                                // and its delivery stay as they are.
                                if(output) {
                                    eliminar();
                                }
                            }
                        });

                        processFinancialPurchaseVoidByTicket_Task.execute(actual_PurchaseVoid);
                    }
                    else{
                        eliminar();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return view;
    }

    /**
     * Undoes an approval: removes the delivery from ModoDePagoFragment and subtracts its Total
     * from montoEntregaTicket, mirroring the addition in lecturaTicketAprobada, then removes this
     * fragment whether or not anything was approved.
     */
    private void eliminar(){
        if(entrega != null) {
            ModoDePagoFragment.getInstance().eliminarEntrega(entrega);
            ModoDePagoFragment.montoEntregaTicket = ModoDePagoFragment.montoEntregaTicket - entrega.Total.doubleValue();
        }
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        ModoDePagoFragment.getInstance().setAgregarVoucher_Visible(true);

    }

    /**
     * Points the popup-side fields at the dialog's views and leaves only progress, status, card
     * data and the transaction id visible; the local btnIniciarLectura, etMonto and tvMonto shadow
     * the fields, so the fragment's own controls are untouched.
     */
    private void cargarDatosPopUp(){
        imgTicket2 = (ImageView) popUp.findViewById(R.id.imgTicket);
        pbTiempo = (ProgressBar) popUp.findViewById(R.id.pbTiempoRestante);
        pbTiempo.setVisibility(View.VISIBLE);
        tvTiempoRestante = (TextView) popUp.findViewById(R.id.tvTiempoRestante);
        tvTiempoRestante.setVisibility(View.VISIBLE);
        Button btnIniciarLectura = (Button) popUp.findViewById(R.id.btnIniciarLectura);
        btnIniciarLectura.setVisibility(View.GONE);
        EditText etMonto = (EditText) popUp.findViewById(R.id.etMonto);
        etMonto.setVisibility(View.INVISIBLE);
        TextView tvMonto = (TextView)  popUp.findViewById(R.id.tvMonto);
        tvMonto.setVisibility(View.INVISIBLE);
        tvStatus2 = (TextView)  popUp.findViewById(R.id.tvStatusProceso);
        tvStatus2.setVisibility(View.VISIBLE);
        tvNumeroTarjeta2 = (TextView)  popUp.findViewById(R.id.tvNumeroTarjeta);
        tvNombreUsuario2 = (TextView)  popUp.findViewById(R.id.tvNombreUsuario);
        tvTransacctionId = (TextView)  popUp.findViewById(R.id.tvTransacionId);
        tvTransacctionId.setVisibility(View.VISIBLE);
        btnCancelar2 = (Button) popUp.findViewById(R.id.btnCancelar);
        // The popup's cancel aborts the running task and restores the fragment through
        // lecturaTicketCancelada.
        btnCancelar2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processFinancialPurchase_Task.cancel(true);
                lecturaTicketCancelada();
            }
        });
    }

    /**
     * Clears the card shown by a previous read before a new request starts.
     */
    private void vaciarControlesTarjetas(){
        imgTicket.setImageResource(R.drawable.iconotarjeta_generica);
        tvNumeroTarjeta.setText("");
        tvNombreUsuario.setText("");
    }

    /**
     * Closes the popup, passes false to setAgregarVoucher_Visible, offers "Reintentar" and clears
     * the task; etMonto and tvMonto are left as they were.
     */
    private void lecturaTicketCancelada(){
        popUp.dismiss();
        tvMontoMaximo.setVisibility(View.VISIBLE);
        ModoDePagoFragment.getInstance().setAgregarVoucher_Visible(false);
        tvStatus.setText("OPERACION CANCELADA");
        tvStatus.setVisibility(View.VISIBLE);
        btnIniciarLectura.setText("Reintentar");
        processFinancialPurchase_Task = null;
    }

    /**
     * Records the approved read: it adds the amount to montoEntregaTicket, hides the start button,
     * tints the form translucent green, builds the delivery, replaces the editable amount with a
     * label and disables the left drawer.
     */
    private void lecturaTicketAprobada(Conexion_POS2000.FinancialPurchaseQuery_Resultado resultado){
        popUp.dismiss();

        tvStatus.setText("OPERACION APROBADA");
        tvStatus.setVisibility(View.VISIBLE);
        // Added only here; eliminar subtracts the same entrega.Total.
        ModoDePagoFragment.montoEntregaTicket = ModoDePagoFragment.montoEntregaTicket + montoCobrarTicket;
        btnIniciarLectura.setVisibility(View.GONE);
        ModoDePagoFragment.getInstance().setAgregarVoucher_Visible(true);
        clPrimario.setBackgroundColor(Color.parseColor("#5555FF55"));

        //ENTREGA
        Double totalAgregar = NumerosClass.redondearDouble(montoCobrarTicket);
        // First 10 characters of a random UUID string: 8 hex digits, the hyphen and one more hex
        // digit.
        String codigoUnico = UUID.randomUUID().toString().substring(0, 10);

        // The delivery keeps the rounded amount as both total and received, the ticket returned by
        // the POS, the current date, and starts in state SinDescargar.
        entrega = new EntregaDocumentoTarjeta(
                codigoUnico,
                fragmentoInicial.miDocumento.Empresa,
                fragmentoInicial.miDocumento.Correlativo,
                fragmentoInicial.miDocumento.Serie,
                fragmentoInicial.miDocumento.Numero,
                1,
                BigDecimal.valueOf(totalAgregar),
                1.0,
                -1,
                "",
                BigDecimal.valueOf(totalAgregar), // Recibido
                null,
                "", // no lleva codigo de cambio
                0,
                "",
                "0",
                true,
                resultado.ticket,
                new Date(),
                DocumentoClass.EstadoSincro.SinDescargar);

        // Agregar la entrega del voucher
        ModoDePagoFragment.getInstance().setMontoPagoEntrega(entrega);

        // Disabling the drawer after approval locks navigation while the approved payment is on
        // screen.
        ListView drawerList = (ListView)getActivity().findViewById(R.id.left_drawer);
        etMonto.setVisibility(View.INVISIBLE);

        String montoString = "Monto: " + MainActivityMostrador.monedaBase.simbolo  + "" + montoCobrarTicket;
        tvMonto.setText(montoString);
        drawerList.setEnabled(false);
    }

    /**
     * Restores the amount field, the limit label, the cancel button and a "Reintentar" button, and
     * tints the form translucent red; a null result gets a connectivity message, otherwise the POS
     * response message is shown.
     */
    private void lecturaTicketNoAprobada(Conexion_POS2000.FinancialPurchaseQuery_Resultado resultado){
        popUp.dismiss();
        tvMontoMaximo.setVisibility(View.VISIBLE);
        btnIniciarLectura.setVisibility(View.VISIBLE);
        btnIniciarLectura.setText("Reintentar");
        btnCancelar.setVisibility(View.VISIBLE);
        if(resultado == null){
            tvStatus.setText("Ocurrió un error durante la conexión, asegurese que está conectado a internet y vuelva a intentarlo");
        }
        else{
            tvStatus.setText("ERROR: " + resultado.getPosResponseCode_Mensaje());
        }
        tvStatus.setVisibility(View.VISIBLE);
        etMonto.setVisibility(View.VISIBLE);
        clPrimario.setBackgroundColor(Color.parseColor("#55FF5555"));
    }

    /**
     * Only reached with a non-null result whose responseCode is not 0, so it reports the
     * transaction-level message rather than the POS one.
     */
    private void lecturaTicketSinRespuesta(Conexion_POS2000.FinancialPurchaseQuery_Resultado resultado){
        popUp.dismiss();
        tvMontoMaximo.setVisibility(View.VISIBLE);
        btnIniciarLectura.setVisibility(View.VISIBLE);
        btnIniciarLectura.setText("Reintentar");
        btnCancelar.setVisibility(View.VISIBLE);
        tvStatus.setText("ERROR DE TRANSACCION: " + resultado.getResponseCode_Mensaje());
        tvStatus.setVisibility(View.VISIBLE);
        etMonto.setVisibility(View.VISIBLE);
        clPrimario.setBackgroundColor(Color.parseColor("#55FF5555"));
    }

    /**
     * Gives the task the request and both sets of views, so it can update progress, time left,
     * transaction id, card image, number and holder in the fragment and in the popup. The popup
     * fields are only filled after cargarDatosPopUp, so the order is show, cargarDatosPopUp,
     * create task, this call, then execute.
     */
    private void preparoProcesoDeLectura(){
        if(processFinancialPurchase_Task != null) {
            processFinancialPurchase_Task.actual_ProcessFinancialPurchase = actual_ProcessFinancialPurchase;
            processFinancialPurchase_Task.idTransaccion = tvTransacctionId;
            processFinancialPurchase_Task.tvTiempoRestante = tvTiempoRestante;
            processFinancialPurchase_Task.barraTiempo = pbTiempo;
            processFinancialPurchase_Task.btnIniciarLectura = btnIniciarLectura;
            processFinancialPurchase_Task.btnEliminarTarjeta = btnCancelar;
            processFinancialPurchase_Task.imgTarjeta = imgTicket;
            processFinancialPurchase_Task.imgTarjeta2 = imgTicket2;
            processFinancialPurchase_Task.tvStatusProceso = tvStatus;
            processFinancialPurchase_Task.tvStatusProceso2 = tvStatus2;
            processFinancialPurchase_Task.tvNumeroTarjeta = tvNumeroTarjeta;
            processFinancialPurchase_Task.tvNombreUsuario = tvNombreUsuario;
            processFinancialPurchase_Task.tvNumeroTarjeta2 = tvNumeroTarjeta2;
            processFinancialPurchase_Task.tvNombreUsuario2 = tvNombreUsuario2;
        }
    }
}
