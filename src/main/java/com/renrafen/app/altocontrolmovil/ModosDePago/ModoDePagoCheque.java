/*
 * A fragment form that records one check as a payment: the bank comes from a spinner whose items
 * read "code - description", plus a series, a number, issue and due dates, and an amount prefilled
 * from the "total_cobrar" argument. Accept validates the fields and builds a ChequeClass. It
 * rejects the check if it is already in the current document's list or in the database. Otherwise
 * it adds the check to the document held by the fragment tagged "Home", adds the amount to the
 * static ModoDePagoFragment.montoEntregaCheque, registers an EntregaDocumentoCheque with
 * ModoDePagoFragment and collapses the form into a summary panel. Either cancel button undoes the
 * delivery and amount, then removes the fragment.
 */
package com.renrafen.app.altocontrolmovil.ModosDePago;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.renrafen.app.altocontrolmovil.BancoClass;
import com.renrafen.app.altocontrolmovil.ChequeClass;
import com.renrafen.app.altocontrolmovil.DocumentoClass;
import com.renrafen.app.altocontrolmovil.Entregas.EntregaDocumentoCheque;
import com.renrafen.app.altocontrolmovil.FragmentoInicial;
import com.renrafen.app.altocontrolmovil.KeyboardCustom;
import com.renrafen.app.altocontrolmovil.MainActivityMostrador;
import com.renrafen.app.altocontrolmovil.MonedasClass;
import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.WizardXML;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.w3c.dom.Element;

public class ModoDePagoCheque extends Fragment {

    private Spinner spBanco;
    private EditText etSerie;
    private EditText etNumero;
    private EditText etEmision;
    private EditText etVence;
    private EditText etMonto;
    /**
     * The "Oculto" TextViews belong to the clSecundario summary panel and mirror the entered
     * values shown after accept.
     */
    private TextView tvMontoOculto;
    private TextView tvSerieOculta;
    private TextView tvNumeroOculto;
    private TextView tvEmisionOculto;
    private TextView tvVencimientoOculto;
    private TextView tvBancoOculto;
    private ConstraintLayout clPrimario;
    private ConstraintLayout clSecundario;

    private BancoClass bancoClass;
    private Calendar calendarioEmision;
    private Calendar calendarioVence;
    private ChequeClass cheque;
    /**
     * Upper limit for the amount. It stays 0 when no arguments were passed, which makes any
     * positive amount exceed it.
     */
    private double maximoCobrar;
    /**
     * Set on each spinner selection and used for both the check and the delivery.
     */
    private String codigoBanco;
    private FragmentoInicial fragmentoInicial;
    /**
     * Null until accept succeeds, so eliminar reverses a delivery only after one was registered.
     */
    private EntregaDocumentoCheque entrega;
    MonedasClass monedasClass;
    private EditText etCotizacion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getDouble yields 0.0 when the "total_cobrar" key is missing.
            maximoCobrar = getArguments().getDouble("total_cobrar");
        }

        bancoClass = new BancoClass();
        monedasClass = new MonedasClass();


        calendarioEmision = Calendar.getInstance();
        calendarioVence = Calendar.getInstance();
        KeyboardCustom.CerrarTecladoPersonalizado();

        // The accept handler dereferences this fragment's document and client, so a fragment
        // tagged "Home" must exist in the activity.
        fragmentoInicial = (FragmentoInicial) getActivity().getSupportFragmentManager().findFragmentByTag("Home");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragmento_cheques, container, false);
        clPrimario = view.findViewById(R.id.clPrimario);
        spBanco = (Spinner) view.findViewById(R.id.spinnerBanco);
        etSerie = (EditText) view.findViewById(R.id.etSerie);
        etNumero = (EditText) view.findViewById(R.id.etNumero);
        etEmision = (EditText) view.findViewById(R.id.etEmision);
        etVence = (EditText) view.findViewById(R.id.etVence);
        etMonto = (EditText) view.findViewById(R.id.etMonto);

        clSecundario = view.findViewById(R.id.clSecundario);
        tvBancoOculto = view.findViewById(R.id.tvBancoOculto);
        tvEmisionOculto = view.findViewById(R.id.tvEmisionOculto);
        tvVencimientoOculto = view.findViewById(R.id.tvVencimientoOculto);
        tvSerieOculta = view.findViewById(R.id.tvSerieOculto);
        tvNumeroOculto = view.findViewById(R.id.tvNumeroOculto);
        tvMontoOculto = view.findViewById(R.id.tvMontoOculto);


        // Swaps the system keyboard for the custom one and puts the cursor at the end. Returning
        // true consumes the touch, so the default handling does not move the cursor.
        etNumero.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    v.requestFocus();
                }

                KeyboardCustom.MostrarTecladoPersonalizado(v);
                int pos = etNumero.getText().length();
                etNumero.setSelection(pos);
                return true;
            }
        });

        // String.valueOf on a double keeps the decimal, e.g. 1500 becomes "1500.0".
        etMonto.setText(String.valueOf(maximoCobrar));

        etMonto.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    v.requestFocus();
                }

                KeyboardCustom.MostrarTecladoPersonalizado(v);
                int pos = etMonto.getText().length();
                etMonto.setSelection(pos);

                return true;
            }
        });


        // Series uses the system keyboard instead: the custom one is closed, and pan mode keeps
        // the field visible above the keyboard.
        etSerie.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v != null) {
                    KeyboardCustom.CerrarTecladoPersonalizado();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    if (imm != null) imm.showSoftInput(v, 0);


                    v.requestFocus();
                }

                return true;
            }
        });

        ArrayAdapter<String> bancosAdapter = new ArrayAdapter<String>(getContext(), R.layout.item_spinner, bancoClass.regresaListaBancos());
        bancosAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spBanco.setAdapter(bancosAdapter);
        spBanco.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Splits at the first " - ": "012 - Banco X" gives code "012" and description
                // "Banco X". Every item must contain the separator, or indexOf returns -1 and
                // substring throws.
                String bancoSeleccionado = spBanco.getSelectedItem().toString();
                int separa = bancoSeleccionado.indexOf(" - ");
                codigoBanco = bancoSeleccionado.substring(0, separa).trim();
                String descripcionBanco = bancoSeleccionado.substring(separa + 3, bancoSeleccionado.length()).trim();
                tvBancoOculto.setText(descripcionBanco);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Both dates start as today, because both calendars come from Calendar.getInstance in
        // onCreate.
        final String myFormat = "dd/MM/yyyy";
        final SimpleDateFormat df3 = new SimpleDateFormat(myFormat);
        String fechaFormateadaEmision = df3.format(calendarioEmision.getTime());
        etEmision.setText(fechaFormateadaEmision);
        tvEmisionOculto.setText(fechaFormateadaEmision);

        String fechaFormateadaVence = df3.format(calendarioVence.getTime());
        etVence.setText(fechaFormateadaVence);
        tvVencimientoOculto.setText(fechaFormateadaVence);

        final DatePickerDialog.OnDateSetListener dpFechaEmision = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The picker's month is 0-based, like Calendar.MONTH, so it is stored unchanged.
                calendarioEmision.set(Calendar.YEAR, year);
                calendarioEmision.set(Calendar.MONTH, month);
                calendarioEmision.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String fechaFormateadaEmision = df3.format(calendarioEmision.getTime());
                etEmision.setText(fechaFormateadaEmision);
                tvEmisionOculto.setText(fechaFormateadaEmision);

            }
        };

        final DatePickerDialog.OnDateSetListener dpFechaVencimiento = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                calendarioVence.set(Calendar.YEAR, year);
                calendarioVence.set(Calendar.MONTH, month);
                calendarioVence.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String fechaFormateadaVence = df3.format(calendarioVence.getTime());
                etVence.setText(fechaFormateadaVence);
                tvVencimientoOculto.setText(fechaFormateadaVence);

            }
        };

        etEmision.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the date currently held in the calendar.
                new DatePickerDialog(getContext(), dpFechaEmision, calendarioEmision.get(Calendar.YEAR), calendarioEmision.get(Calendar.MONTH), calendarioEmision.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        etVence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getContext(), dpFechaVencimiento, calendarioVence.get(Calendar.YEAR), calendarioVence.get(Calendar.MONTH), calendarioVence.get(Calendar.DAY_OF_MONTH)).show();

            }
        });

        Button aceptar = (Button) view.findViewById(R.id.btnAceptar);
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order, and each failure shows a toast and returns before any state
                // changes.
                if (etSerie.getText().toString().trim().length() == 0) {
                    Toast.makeText(getContext(), "Debe ingresar una serie valida", Toast.LENGTH_LONG).show();
                    return;
                }

                if (etNumero.getText().toString().trim().length() == 0) {
                    Toast.makeText(getContext(), "Debe ingresar un numero valido", Toast.LENGTH_LONG).show();
                    return;
                }

                Date fechaVencimiento = calendarioVence.getTime();
                Date fechaEmision = calendarioEmision.getTime();

                // after() is strict, so a due date equal to the issue date passes.
                if (fechaEmision.after(fechaVencimiento)) {
                    Toast.makeText(getContext(), "La fecha de vencimiento no puede ser anterior a la fecha de emisión", Toast.LENGTH_LONG).show();
                    return;
                }

                if (etMonto.getText().toString().trim().length() == 0) {
                    Toast.makeText(getContext(), "Debe ingresar un monto valido", Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    // Parsing here rejects text such as "abc" (the field is cleared) and values of
                    // zero or below.
                    double verificaSiNumero = Double.parseDouble(etMonto.getText().toString().trim());

                    if (verificaSiNumero <= 0) {
                        Toast.makeText(getContext(), "Debe ingresar un monto mayor a 0", Toast.LENGTH_LONG).show();
                        return;
                    }

                } catch (NumberFormatException e) {
                    Toast.makeText(getContext(), "Debe ingresar un monto valido", Toast.LENGTH_LONG).show();
                    etMonto.setText("");
                    return;
                }

                // Parsed again for use below; Double.parseDouble ignores surrounding whitespace,
                // so the untrimmed text gives the same value.
                final double total = Double.parseDouble(etMonto.getText().toString());

                // Example: with maximoCobrar 1000, an amount of 1000 passes and 1000.01 is
                // rejected.
                if (total > maximoCobrar) {
                    Toast.makeText(getContext(), "El monto no puede ser mayor al total del saldo", Toast.LENGTH_LONG).show();
                    return;
                }

                String serie = etSerie.getText().toString().trim();
                String numero = etNumero.getText().toString().trim();
                long numeroCheque;
                try {
                    // The number must fit a long, so "12A" or a 20-digit value is rejected.
                    numeroCheque = Long.parseLong(numero);
                } catch (NumberFormatException e) {
                    Toast.makeText(getContext(), "Debe ingresar un numero valido", Toast.LENGTH_LONG).show();
                    return;
                }
                String emision = etEmision.getText().toString().trim();
                String vence = etVence.getText().toString().trim();

                // The check is recorded in the document's currency, with an exchange rate of 1 and
                // an equivalent equal to the total.
                BigDecimal TotalCheque = BigDecimal.valueOf(total);
                BigDecimal TotalEquivalenteCheque = TotalCheque;
                double Cotizacion = 1;
                cheque = new ChequeClass();
                cheque.setearVariables(fragmentoInicial.miDocumento.Empresa, fragmentoInicial.miCliente, codigoBanco, serie, numeroCheque, fechaEmision, fechaVencimiento, TotalCheque,
                        fragmentoInicial.miDocumento.getMoneda(), TotalEquivalenteCheque, Cotizacion);

                // Both duplicate checks run before anything is mutated, so a rejected check leaves
                // the document and totals unchanged.
                if(cheque.verificoExistenciaEnLista(fragmentoInicial.miDocumento.listaDeCheques)){
                    Toast.makeText(getContext(), "El cheque ya fue ingresado en este documento", Toast.LENGTH_LONG).show();
                    return;
                }

                if(cheque.existeChequeEnBD()){
                    Toast.makeText(getContext(), "El cheque ya fue ingresado en otro documento", Toast.LENGTH_LONG).show();
                    return;
                }

                // From here the shared state changes: the document's check list and the static
                // running check total.
                fragmentoInicial.miDocumento.listaDeCheques.add(cheque);
                ModoDePagoFragment.montoEntregaCheque += total;


                ModoDePagoFragment.getInstance().setAgregarVoucher_Visible(true);
                // The first 10 characters of a random UUID: 8 hex digits, a hyphen and one more
                // hex digit.
                String codigoUnico = UUID.randomUUID().toString().substring(0,10);
                // Next line number for the document's deliveries: with 2 existing entries this
                // gives 3.
                int renglonEntrega = fragmentoInicial.miDocumento.listaEntregas.size() + 1;

                // The delivery carries the document's identifiers, the amount, the bank code, the
                // check's series, number and dates, and state SinDescargar.
                entrega = new EntregaDocumentoCheque(codigoUnico, fragmentoInicial.miDocumento.Empresa, fragmentoInicial.miDocumento.Correlativo, fragmentoInicial.miDocumento.Serie,
                        fragmentoInicial.miDocumento.Numero, renglonEntrega, BigDecimal.valueOf(total) , 1, fragmentoInicial.miDocumento.getMoneda(), "",
                        BigDecimal.valueOf(total), null, "", 0,codigoBanco, "", cheque.Serie, cheque.Numero, cheque.Fecha, cheque.Vence, DocumentoClass.EstadoSincro.SinDescargar);

                ModoDePagoFragment.getInstance().setMontoPagoEntrega(entrega);

                // Collapses the form into the read-only summary once the delivery is registered.
                esconderElementos();

            }
        });
        Button cancelar = (Button) view.findViewById(R.id.btnCancelarCheque);
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eliminar();
            }
        });

        Button cancelarOculto = (Button) view.findViewById(R.id.btnEliminarOculto);
        cancelarOculto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eliminar();
            }
        });

        return view;
    }

    private void esconderElementos() {
        // Prefixes the base currency symbol, e.g. symbol "$" with text "250.5" shows "$ 250.5".
        String montoOculto = MainActivityMostrador.monedaBase.simbolo + " " + etMonto.getText().toString();
        tvMontoOculto.setText(montoOculto);
        tvSerieOculta.setText(etSerie.getText().toString().trim());
        tvNumeroOculto.setText(etNumero.getText().toString().trim());

        clSecundario.setVisibility(View.VISIBLE);
        clPrimario.setVisibility(View.GONE);
        KeyboardCustom.CerrarTecladoPersonalizado();

    }


    /**
     * Reverses accept when a delivery exists: removes it from ModoDePagoFragment and subtracts its
     * Total from the running check total, then removes this fragment.
     */
    private void eliminar() {
        if (entrega != null) {
            ModoDePagoFragment.getInstance().eliminarEntrega(entrega);
            ModoDePagoFragment.montoEntregaCheque -= entrega.Total.doubleValue();
        }

        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        ModoDePagoFragment.getInstance().setAgregarVoucher_Visible(true);
    }

    /**
     * Builds a "Cheques" XML element whose attributes are the given bank data, with the amount
     * written through String.valueOf. Moneda and Cotizacion come from a newly constructed
     * MonedasClass.Moneda, not from the document's currency.
     */
    public Element generarInfoBanco(String codigoBanco, String serie, String numero, String emision, String vence, double monto){
        WizardXML wiz = new WizardXML();
        String tipo = "Cheques";
        wiz.crearWiz(tipo);
        // The root element is the first child of the XML document that crearWiz created.
        Element E_XML = (Element) wiz.XmlDocument.getFirstChild();

        wiz.AgregarAtributo(E_XML, "Banco", codigoBanco);
        wiz.AgregarAtributo(E_XML, "Serie", serie);
        wiz.AgregarAtributo(E_XML, "Numero", numero);
        wiz.AgregarAtributo(E_XML, "Fecha", emision);
        wiz.AgregarAtributo(E_XML, "Vence", vence);
        wiz.AgregarAtributo(E_XML, "Total", String.valueOf(monto));

        MonedasClass.Moneda monedaBase = new MonedasClass().new Moneda();
        wiz.AgregarAtributo(E_XML, "Moneda", String.valueOf(monedaBase.codigo));
        wiz.AgregarAtributo(E_XML, "Cotizacion", String.valueOf(monedaBase.cotizacion));

        return  E_XML;
    }
}
