/*
 * Lets the user pay part of a document in a foreign currency and records that payment with the
 * parent payment screen. Choosing a currency in the spinner fills in its exchange rate and a
 * suggested amount that covers the document total, which arrives in the "total_cobrar" argument.
 * Every edit to the rate or amount recalculates the base-currency equivalent and the amount
 * applied to the balance. Aceptar validates both fields, builds an EntregaDocumentoEfectivo, adds
 * its value to ModoDePagoFragment's static running total and hands the record over, then collapses
 * to a summary panel. Cancelar or Eliminar undo that record if one exists and remove the fragment.
 */
package com.renrafen.app.altocontrolmovil.ModosDePago;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.renrafen.app.altocontrolmovil.DocumentoClass;
import com.renrafen.app.altocontrolmovil.Entregas.EntregaDocumentoEfectivo;
import com.renrafen.app.altocontrolmovil.FragmentoInicial;
import com.renrafen.app.altocontrolmovil.KeyboardCustom;
import com.renrafen.app.altocontrolmovil.MainActivityMostrador;
import com.renrafen.app.altocontrolmovil.MonedasClass;
import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.WizardXML;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Date;
import java.util.UUID;

import org.w3c.dom.Element;

public class ModoDePagoMoneda extends Fragment {

    private Spinner spMonedas;
    private EditText etCotizacion;
    private EditText etMonto;

    MonedasClass monedasClass;
    /**
     * Rate last parsed by manejoDeEquivalentesYNumeros. Aceptar multiplies by this field, not by
     * the value it validates itself.
     */
    private double cotizacion;

    private TextView tvEquivalente;
    private TextView tvEquivalenteOculto;
    private TextView tvMontoOculto;
    /**
     * Stays null until Aceptar succeeds. eliminar checks it to decide whether there is a payment
     * to undo in ModoDePagoFragment.
     */
    private EntregaDocumentoEfectivo entrega;

    private String codigoMoneda;
    private String codigoDgiMoneda;
    private String descripcionMoneda;
    private String simboloMoneda;

    private ConstraintLayout clPrimario;
    private ConstraintLayout clSecundario;

    private ImageView imagenMoneda;
    private ImageView imagenMonedaOculta;

    /**
     * Document total in the base currency. It stays 0 when the fragment has no arguments.
     */
    private double totalDocumento;

    private TextView tvMonedaSaldo;
    private TextView tvDescripcionMoneda;

    private TextView tvMontoSaldado;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        monedasClass = new MonedasClass();

        if (getArguments() != null)
            totalDocumento = getArguments().getDouble("total_cobrar");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vista = inflater.inflate(R.layout.fragmento_monedas_extranjeras, container, false);

        clPrimario = vista.findViewById(R.id.clPrimario);
        clSecundario = vista.findViewById(R.id.clSecundario);

        imagenMoneda = vista.findViewById(R.id.imagenMoneda);
        spMonedas = vista.findViewById(R.id.spMoneda);

        etCotizacion = vista.findViewById(R.id.etCotizacion);
        etMonto = vista.findViewById(R.id.etMonto);

        tvEquivalente = vista.findViewById(R.id.tvMontoEquivalente);

        imagenMonedaOculta = vista.findViewById(R.id.imagenMonedaOculta);
        tvDescripcionMoneda = vista.findViewById(R.id.tvDescripcionMoneda);
        tvMontoOculto = vista.findViewById(R.id.tvMontoOculto);
        tvEquivalenteOculto = vista.findViewById(R.id.tvEquivalenteOculto);

        tvMonedaSaldo = vista.findViewById(R.id.tvMonedaSaldo);
        tvMontoSaldado = vista.findViewById(R.id.tvMontoSaldado);

        // The amount field starts focused with the app's own keyboard, so it can be typed in
        // without touching it first.
        KeyboardCustom.MostrarTecladoPersonalizado(etMonto);
        etMonto.requestFocus();

        etCotizacion.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the system soft keyboard so that only the custom keyboard appears.
                // Returning true consumes the touch, so the cursor is not placed by the default
                // handler and is moved to the end by hand.
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    v.requestFocus();
                }
                KeyboardCustom.MostrarTecladoPersonalizado(v);
                int pos = etCotizacion.getText().length();
                etCotizacion.setSelection(pos);
                return true;
            }
        });

        etCotizacion.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Both watchers call the same recalculation, so editing either the rate or the
                // amount refreshes every derived view.
                manejoDeEquivalentesYNumeros();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        etMonto.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                {
                    // Only ACTION_DOWN opens the keyboard, but true is returned for every event,
                    // so moves and releases are consumed as well.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (v != null) {

                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            v.requestFocus();
                        }
                        KeyboardCustom.MostrarTecladoPersonalizado(v);
                        int pos = etMonto.getText().length();
                        etMonto.setSelection(pos);

                    }
                    return true;
                }
            }
        });

        etMonto.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                manejoDeEquivalentesYNumeros();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Spinner entries come from regresaListaMonedas. Each must contain " - " with an integer
        // code before it, or the substring and parseInt in onItemSelected fail.
        ArrayAdapter<String> monedasAdapter = new ArrayAdapter<String>(getContext(), R.layout.item_spinner, monedasClass.regresaListaMonedas());
        monedasAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spMonedas.setAdapter(monedasAdapter);

        spMonedas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Los elementos tienen la forma "codigo - descripcion"
                String monedaSeleccionada = spMonedas.getSelectedItem().toString();
                int separa = monedaSeleccionada.indexOf(" - ");
                codigoMoneda=monedaSeleccionada.substring(0, separa).trim();

                // The numeric code is looked up again to get the DGI code, description, symbol and
                // default rate of the chosen currency.
                MonedasClass.Moneda moneda=new MonedasClass().new Moneda(Integer.parseInt(codigoMoneda));
                codigoDgiMoneda=moneda.codigoDgi;
                descripcionMoneda=moneda.descripcion;
                simboloMoneda=moneda.simbolo;

                // Setting the rate text fires the rate watcher, and setting the amount fires the
                // amount watcher. The equivalent and settled views therefore end up computed with
                // the new pair.
                etCotizacion.setText(String.valueOf(moneda.cotizacion));
                 // Suggested amount is the whole document total converted. For example, 1000 at a
                 // rate of 40 gives 25.00 after HALF_EVEN rounding to 2 places.
                 double totalDocumentoEquivalente=totalDocumento/moneda.cotizacion;
                BigDecimal equiSaldo = new BigDecimal(totalDocumentoEquivalente, MathContext.DECIMAL64);
                etMonto.setText(String.valueOf(equiSaldo.setScale(2,  RoundingMode.HALF_EVEN)));
                int pos = etMonto.getText().length();
                etMonto.setSelection(pos);

                tvMonedaSaldo.setText(simboloMoneda);

                // The flag image is chosen by DGI code, and the same bitmap is shown in both the
                // editing panel and the summary panel.
                Bitmap bitImagen = BitmapFactory.decodeResource(getContext().getResources(), monedasClass.regresaImagen(codigoDgiMoneda));
                imagenMoneda.setImageBitmap(bitImagen);
                imagenMonedaOculta.setImageBitmap(bitImagen);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });




        Button aceptar = vista.findViewById(R.id.btnAceptar);
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The rate must be non-blank, parse as a double and not be 0. On a parse error the
                // field is cleared before returning.
                if (etCotizacion.getText().toString().trim().length() == 0) {
                    Toast.makeText(getContext(), "Debe ingresar una cotizaci\u00f3n valida", Toast.LENGTH_LONG).show();
                    return;

                } else {
                    try {
                        double cotizacion = Double.parseDouble(etCotizacion.getText().toString().trim());
                        if (cotizacion == 0) {
                            Toast.makeText(getContext(), "Debe ingresar una cotizaci\u00f3n mayor a 0", Toast.LENGTH_LONG).show();
                            return;
                        }
                    } catch (NumberFormatException e) {
                        Toast.makeText(getContext(), "Debe ingresar una cotizaci\u00f3n valida", Toast.LENGTH_LONG).show();
                        etCotizacion.setText("");
                        return;
                    }
                }


                // The amount must parse and be greater than 0. Otherwise a message is shown and
                // nothing is recorded.
                if (etMonto.getText().toString().trim().length() == 0) {
                    Toast.makeText(getContext(), "Debe ingresar un monto valido", Toast.LENGTH_LONG).show();
                    return;

                } else {
                    try {
                        double total = Double.parseDouble(etMonto.getText().toString().trim());
                        if (total <= 0) {
                            Toast.makeText(getContext(), "Debe ingresar un monto mayor a 0", Toast.LENGTH_LONG).show();
                            return;
                        }
                    } catch (NumberFormatException e) {
                        Toast.makeText(getContext(), "Debe ingresar un monto valido", Toast.LENGTH_LONG).show();
                        etMonto.setText("");
                        return;
                    }
                }

                double montoCobrar=Double.parseDouble(etMonto.getText().toString());
                // Base-currency value of this payment. For example, 10 units at a rate of 40 add
                // 400 to the shared foreign-currency total.
                double total=cotizacion*montoCobrar;
                // This static accumulator is shared with the parent screen. eliminar subtracts
                // entrega.Total from it again.
                ModoDePagoFragment.montoEntregaMonedaExtranjera+=total;
                ModoDePagoFragment.getInstance().setAgregarVoucher_Visible(true);

                // The first 10 characters of a random UUID serve as this delivery's identifier.
                String codigoUnico= UUID.randomUUID().toString().substring(0, 10)  ;


                // The open document is read from the fragment tagged "Home". The new row number
                // follows the existing deliveries, so 2 existing entries give row 3.
                FragmentoInicial fragmentoInicial=(FragmentoInicial) getActivity().getSupportFragmentManager().findFragmentByTag("Home");
                int renglonEntrega=1+fragmentoInicial.miDocumento.listaEntregas.size();

                // Passes the amount in the foreign currency for three of the BigDecimal arguments,
                // plus the rate, the integer currency code and its description. codigoMoneda must
                // already be set by a spinner selection. The record starts as SinDescargar.
                entrega=new EntregaDocumentoEfectivo(codigoUnico, fragmentoInicial.miDocumento.Empresa, fragmentoInicial.miDocumento.Correlativo,
                        fragmentoInicial.miDocumento.Serie, fragmentoInicial.miDocumento.Numero,
                        renglonEntrega,BigDecimal.valueOf(montoCobrar),cotizacion, Integer.parseInt(codigoMoneda), descripcionMoneda,
                        BigDecimal.valueOf(montoCobrar),null,"",0,new Date(), new BigDecimal(0),
                        BigDecimal.valueOf(montoCobrar), DocumentoClass.EstadoSincro.SinDescargar);

                // Hands the finished record to the parent, which keeps it alongside the other
                // payments.
                ModoDePagoFragment.getInstance().setMontoPagoEntrega(entrega);
                // Switches to the read-only summary once the payment is registered.
                esconderElementos();

            }
        });

        Button cancelar = vista.findViewById(R.id.btnCancelarMoneda);
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               eliminar();
            }
        });

        Button eliminar = vista.findViewById(R.id.btnEliminar);
        eliminar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eliminar();
            }
        });

        return vista;
    }

    /**
     * Recomputes the base-currency equivalent (rate × amount) and the amount applied to the
     * balance from whatever text the two fields currently hold.
     */
    private void manejoDeEquivalentesYNumeros() {
        try {
            cotizacion = Double.parseDouble(etCotizacion.getText().toString());
            double monto = Double.parseDouble(etMonto.getText().toString());

            double equivalente = cotizacion * monto;
            BigDecimal equi = new BigDecimal(equivalente, MathContext.DECIMAL64);

            // The displayed equivalent rounds HALF_UP to 2 places and is prefixed with the base
            // currency symbol. A rate of 40 and an amount of 2.5 show 100.00.
            String equivalenteString=MainActivityMostrador.monedaBase.simbolo + equi.setScale(2, RoundingMode.HALF_UP);
            tvEquivalente.setText(equivalenteString);
            tvEquivalenteOculto.setText(equivalenteString);

            double totalDocumentoEquivalente=totalDocumento/cotizacion;
            BigDecimal equiSaldo = new BigDecimal(totalDocumentoEquivalente, MathContext.DECIMAL64);

            double montoSaldar=0;
            // The applied amount is capped at what the document still needs in this currency. With
            // a total of 1000 at a rate of 40 (25.00), an amount of 10 gives 10.0, while an amount
            // of 30 gives 25.0.
            if (totalDocumentoEquivalente>monto ) {
                montoSaldar=monto;
            }
            else{
                montoSaldar=Double.parseDouble(String.valueOf(equiSaldo.setScale(2, RoundingMode.HALF_EVEN)));
            }
            tvMontoSaldado.setText(String.valueOf(montoSaldar));

        } catch (NumberFormatException e) {
            e.printStackTrace();
            String equivalenteString=MainActivityMostrador.monedaBase.simbolo + "0";
            tvEquivalente.setText(equivalenteString);
            tvEquivalenteOculto.setText(equivalenteString);
            tvMontoSaldado.setText("0");
        }
    }

    /**
     * Copies the entered amount, equivalent and description into the summary panel, then hides the
     * editing panel and closes the custom keyboard.
     */
    private void esconderElementos() {
        tvMontoOculto.setText(simboloMoneda+ " "+ etMonto.getText().toString());
        tvEquivalenteOculto.setText(tvEquivalente.getText().toString());
        tvDescripcionMoneda.setText(descripcionMoneda.trim());

        clSecundario.setVisibility(View.VISIBLE);
        clPrimario.setVisibility(View.GONE);

        KeyboardCustom.CerrarTecladoPersonalizado();

    }

    /**
     * If a payment was registered, it is withdrawn from the parent and its Total is subtracted
     * from the shared accumulator. The fragment is then removed either way.
     */
    private void eliminar(){
        if (entrega !=null) {
            ModoDePagoFragment.getInstance().eliminarEntrega(entrega);
            ModoDePagoFragment.montoEntregaMonedaExtranjera-=entrega.Total.doubleValue();
        }

        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        // After removal, the parent can offer adding another payment again.
        ModoDePagoFragment.getInstance().setAgregarVoucher_Visible(true);
    }

    /**
     * Builds a "MonedaExtranjera" XML element from the given amount and currency. Its rate and
     * settled attributes are read from the current field and view texts, not from parameters.
     */
    public Element generarInfoMoneda(double montoPagoMoneda, String moneda) {
        WizardXML wiz = new WizardXML();
        wiz.crearWiz("MonedaExtranjera");
        Element E_XML = (Element) wiz.XmlDocument.getFirstChild();
        wiz.AgregarAtributo(E_XML, "monto", Double.toString(montoPagoMoneda));
        wiz.AgregarAtributo(E_XML, "moneda", moneda);
        wiz.AgregarAtributo(E_XML, "cotizacion", etCotizacion.getText().toString());
        wiz.AgregarAtributo(E_XML, "saldado", tvMontoSaldado.getText().toString());

        return E_XML;
    }
}
