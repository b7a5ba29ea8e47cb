/*
 * Records one card payment entered by hand as part of a larger payment screen. The user types an
 * amount and a number of installments and picks a card from a spinner. Accepting checks the amount
 * against a ceiling passed in the arguments, adds it to the static running total
 * `ModoDePagoFragment.montoEntregaClienteTarjeta`, and hands an `EntregaDocumentoTarjeta` to the
 * shared `ModoDePagoFragment` instance. The input panel is then swapped for a summary panel.
 * Deleting reverses the total and the record, if one was made, and removes the fragment.
 * `onCreate` must run before `onCreateView`, because it fills `numeroFact` and `tarjetasClass`.
 */
package com.renrafen.app.altocontrolmovil.ModosDePago;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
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
import com.renrafen.app.altocontrolmovil.Entregas.EntregaDocumentoTarjeta;
import com.renrafen.app.altocontrolmovil.FragmentoInicial;
import com.renrafen.app.altocontrolmovil.KeyboardCustom;
import com.renrafen.app.altocontrolmovil.NumerosClass;
import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.Tarjetas.TarjetasClass;
import com.renrafen.app.altocontrolmovil.WizardXML;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

import org.w3c.dom.Element;

public class ModoDePagoTarjetaManual extends Fragment {

    /**
     * Holds the input controls; `esconderElementos` hides it once a payment is accepted.
     */
    private ConstraintLayout clPrimario;
    /**
     * Summary panel made visible by `esconderElementos` in place of `clPrimario`.
     */
    private ConstraintLayout clSecundario;
    private ImageView imagenTarjeta;
    /**
     * Summary-panel image, given the same bitmap as `imagenTarjeta` on every spinner selection.
     */
    private ImageView imagenTarjetaOculta;
    private TextView textViewNombreTarjeta;
    private TextView montoOculto;
    private TextView cuotasOculto;
    private TextView textViewNumeroDocumento;
    private TextView textViewTipoTarjeta;
    private EditText editTextMonto;
    private EditText editTextCuotas;
    private Spinner spinnerTarjeta;
    private Button botonAceptar;
    private Button botonEliminar;
    private Button botonEliminarOculto;
    /**
     * Stays null until accept succeeds, so deleting before accepting only removes the fragment and
     * leaves the running total untouched.
     */
    private EntregaDocumentoTarjeta entrega;
    /**
     * Filled by the spinner listener with the text before " - " in the selected item, and later
     * passed into the delivery record.
     */
    private String codigoTarjeta;
    private String nombreTarjeta;
    private TarjetasClass tarjetasClass;
    private String numeroFact;
    /**
     * Upper bound for the amount and also its initial text; stays 0.0 when the fragment has no
     * arguments.
     */
    private double maximoCobrar;
    private double montoTotalDocumento;


    /**
     * Bundle keys shared by `newInstance`, which writes them, and `onCreate`, which reads them.
     */
    private final String TOTAL_COBRAR = "total_cobrar";
    private final String TOTAL_DOCUMENTO = "total_documento";

    public ModoDePagoTarjetaManual() {
    }


    /**
     * Returns a new fragment whose arguments hold both amounts already rounded by
     * `NumerosClass.redondearDouble`; the instance it is called on is left unchanged.
     */
    public ModoDePagoTarjetaManual newInstance(double monto, double montoTotalDocumento) {
        ModoDePagoTarjetaManual fragment = new ModoDePagoTarjetaManual();

        Bundle args = new Bundle();
        args.putDouble(TOTAL_COBRAR, NumerosClass.redondearDouble(monto));
        args.putDouble(TOTAL_DOCUMENTO, NumerosClass.redondearDouble(montoTotalDocumento));

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Without arguments both amounts stay 0.0, so any amount above zero later fails the
        // maximum check and no payment can be accepted.
        if (getArguments() != null) {
            this.maximoCobrar = getArguments().getDouble(TOTAL_COBRAR);
            this.montoTotalDocumento = getArguments().getDouble(TOTAL_DOCUMENTO);
        }

        // Requires a fragment tagged "Home"; its `miDocumento` supplies the document number shown
        // here and the header fields of the delivery record built on accept.
        FragmentoInicial fragmentoInicial = (FragmentoInicial) getActivity().getSupportFragmentManager().findFragmentByTag("Home");
        numeroFact = fragmentoInicial.miDocumento.ObtengoSiguienteNumeroFacturaCaja();

        tarjetasClass = new TarjetasClass();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View vista = inflater.inflate(R.layout.fragmento_tarjeta_manual, container, false);

        clPrimario = vista.findViewById(R.id.clPrimario);
        clSecundario = vista.findViewById(R.id.clSecundario);
        textViewNombreTarjeta = vista.findViewById(R.id.textViewNombreTarjeta);
        montoOculto = vista.findViewById(R.id.textViewMontoOculto);
        cuotasOculto = vista.findViewById(R.id.textViewCuotasOculto);
        imagenTarjeta = vista.findViewById(R.id.imagenTarjetaManual);
        imagenTarjetaOculta = vista.findViewById(R.id.imageViewOculto);
        editTextMonto = vista.findViewById(R.id.montoPagarTarjetaManual);
        // Prefills the rounded ceiling, so accepting without edits charges the whole allowed
        // balance.
        editTextMonto.setText(NumerosClass.redondearString(this.maximoCobrar));
        editTextMonto.requestFocus();

        KeyboardCustom.MostrarTecladoPersonalizado(editTextMonto);
        editTextMonto.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the system soft keyboard so only the custom keyboard appears for this
                // field.
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    v.requestFocus();
                }
                KeyboardCustom.MostrarTecladoPersonalizado(v);

                // Returning true consumes the touch, which skips the default cursor placement, so
                // the cursor is moved to the end by hand.
                int pos = editTextMonto.getText().length();
                editTextMonto.setSelection(pos);
                return true;
            }
        });
        // `editTextCuotas` is assigned further down this method, but the listener only runs after
        // the method returns, so it is set by then.
        editTextMonto.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                editTextCuotas.requestFocusFromTouch();
                return true;
            }
            return false;
        });


        editTextCuotas = vista.findViewById(R.id.cantidadCuotasManual);
        editTextCuotas.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    v.requestFocus();
                }
                KeyboardCustom.MostrarTecladoPersonalizado(v);

                int pos = editTextCuotas.getText().length();
                editTextCuotas.setSelection(pos);
                return true;
            }
        });
        // `botonAceptar` is assigned later in this method; as with the amount field, it exists by
        // the time a key event arrives.
        editTextCuotas.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                botonAceptar.requestFocus();
                return true;
            }
            return false;
        });

        textViewNumeroDocumento = vista.findViewById(R.id.textViewNumeroDocumento);
        textViewNumeroDocumento.setText(numeroFact);

        textViewTipoTarjeta = vista.findViewById(R.id.textViewTipoTarjeta);


        spinnerTarjeta = vista.findViewById(R.id.spinnerTarjeta);
        // Offers every card, because the list is requested with `tipoTarjeta.todas`.
        ArrayAdapter<String> tarjetasAdapter = new ArrayAdapter<String>(getContext(),
                R.layout.item_spinner, tarjetasClass.regresaListaTarjetas(TarjetasClass.tipoTarjeta.todas));

        tarjetasAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTarjeta.setAdapter(tarjetasAdapter);
        spinnerTarjeta.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Los elementos tienen la forma "codigo - descripcion"
                String tarjetaSeleccionada = spinnerTarjeta.getSelectedItem().toString();
                // For an item "12 - X", `separa` is 2 and `codigoTarjeta` becomes "12", which is
                // then parsed as an int for the name, type and image lookups.
                int separa = tarjetaSeleccionada.indexOf(" - ");
                codigoTarjeta = tarjetaSeleccionada.substring(0, separa).trim();

                nombreTarjeta = tarjetasClass.regresaNombre(Integer.parseInt(codigoTarjeta));
                textViewTipoTarjeta.setText(tarjetasClass.regresaTipoTarjeta(Integer.parseInt(codigoTarjeta)));
                // One decoded bitmap feeds both image views, so the summary shows the same card as
                // the input panel.
                Bitmap bitImagen = BitmapFactory.decodeResource(getContext().getResources(), tarjetasClass.regresaImagen(Integer.parseInt(codigoTarjeta)));

                imagenTarjeta.setImageBitmap(bitImagen);
                imagenTarjetaOculta.setImageBitmap(bitImagen);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        botonAceptar = vista.findViewById(R.id.buttonAceptarTarjetaManual);
        botonAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: empty, non-numeric, not above zero, above the ceiling, then
                // installments. Each failure shows a Toast and returns before any shared state
                // changes.
                if (editTextMonto.getText().toString().trim().length() == 0) {
                    Toast.makeText(getContext(), "Debe ingresar un monto valido", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    try {
                        if (Double.parseDouble(editTextMonto.getText().toString().trim()) <= 0) {
                            Toast.makeText(getContext(), "Debe ingresar un monto mayor a 0", Toast.LENGTH_LONG).show();
                            return;
                        }
                    } catch (NumberFormatException ex) {
                        // Unparseable text is cleared so the user starts over.
                        Toast.makeText(getContext(), "Debe ingresar un monto valido", Toast.LENGTH_LONG).show();
                        editTextMonto.setText("");
                        return;
                    }
                }

                double montoCobrarTarjeta = Double.parseDouble(editTextMonto.getText().toString());
                // With a ceiling of 150.0, an entry of 150.01 is rejected and 150 is accepted.
                if (montoCobrarTarjeta > maximoCobrar) {
                    Toast.makeText(getContext(), "Debe ingresar un monto menor o igual al total del saldo", Toast.LENGTH_LONG).show();
                    return;
                }


                try {
                    // Empty or non-integer text lands in the catch, which clears the field; an
                    // explicit 0 is rejected here.
                    if (Integer.parseInt(editTextCuotas.getText().toString().trim()) == 0) {
                        Toast.makeText(getContext(), "Debe ingresar un cantidad de cuotas valido", Toast.LENGTH_LONG).show();
                        return;
                    }
                } catch (NumberFormatException ex) {
                    Toast.makeText(getContext(), "Debe ingresar un cantidad de cuotas valido", Toast.LENGTH_LONG).show();
                    editTextCuotas.setText("");
                    return;
                }

                // Adds the rounded amount. `eliminar` later subtracts `entrega.Total`, which is
                // built from the same rounded value, so add and remove cancel out exactly.
                ModoDePagoFragment.montoEntregaClienteTarjeta += NumerosClass.redondearDouble(montoCobrarTarjeta);

                ModoDePagoFragment.getInstance().setAgregarVoucher_Visible(true);

                // Takes the first 10 characters of a random UUID: eight hex digits, the first
                // hyphen and one more hex digit.
                String codigoUnico = UUID.randomUUID().toString().substring(0, 10);
                Double totalAgregar = NumerosClass.redondearDouble(montoCobrarTarjeta);

                FragmentoInicial fragmentoInicial = (FragmentoInicial) getActivity().getSupportFragmentManager().findFragmentByTag("Home");

                // Header fields come from the Home document; the rounded amount is passed twice as
                // a `BigDecimal`, with the selected card code, the current time and the
                // `SinDescargar` sync state.
                entrega = new EntregaDocumentoTarjeta(
                        codigoUnico,
                        fragmentoInicial.miDocumento.Empresa,
                        fragmentoInicial.miDocumento.Correlativo,
                        fragmentoInicial.miDocumento.Serie,
                        (long) fragmentoInicial.miDocumento.Numero,
                        1,
                        BigDecimal.valueOf(totalAgregar),
                        1.0,
                        1,
                        "",
                        BigDecimal.valueOf(totalAgregar),
                        null,
                        "",
                        0,
                        codigoTarjeta,
                        "0",
                        false,
                        "",
                        new Date(),
                        DocumentoClass.EstadoSincro.SinDescargar);

                ModoDePagoFragment.getInstance().setMontoPagoEntrega(entrega);

                // Hiding the input panel also hides `botonAceptar`, so this fragment adds its
                // amount and record only once.
                esconderElementos();

            }
        });

        botonEliminar = vista.findViewById(R.id.buttonEliminarTarjetaManual);
        botonEliminar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eliminar();
            }
        });

        botonEliminarOculto = vista.findViewById(R.id.buttonEliminarOculto);
        botonEliminarOculto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eliminar();
            }
        });

        return vista;
    }


    /**
     * Undoes the registration only if accept succeeded. It then removes this fragment and makes
     * the add-voucher control visible again, so another payment can be entered.
     */
    private void eliminar() {
        if (entrega != null) {
            ModoDePagoFragment.getInstance().eliminarEntrega(entrega);
            ModoDePagoFragment.montoEntregaClienteTarjeta -= entrega.Total.doubleValue();
        }
        // `commit` schedules the removal; the calls after it still run on this fragment before the
        // transaction executes.
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        ModoDePagoFragment.getInstance().setAgregarVoucher_Visible(true);
    }

    private void esconderElementos() {
        // An amount typed as "150" shows as "Monto: $ 150", using the raw field text rather than
        // the rounded value.
        montoOculto.setText("Monto: $ " + editTextMonto.getText().toString());
        cuotasOculto.setText("Cuotas: " + editTextCuotas.getText().toString());
        textViewNombreTarjeta.setText(nombreTarjeta);

        clSecundario.setBackgroundResource(R.drawable.borde_boton);
        clSecundario.setVisibility(View.VISIBLE);
        clPrimario.setVisibility(View.GONE);
        // Closes the custom keyboard, which would otherwise stay open after the input fields are
        // hidden.
        KeyboardCustom.CerrarTecladoPersonalizado();

    }

    /**
     * Builds an "InfoVoucher" XML element with four attributes. `ticket` is always "0", and the
     * amount is written with `Double.toString`, so 150 becomes "150.0".
     */
    public Element generarInfoVoucherManual(double montoPagoTarjeta, String tarjeta, String codigoUnico) {
        WizardXML wiz = new WizardXML();
        wiz.crearWiz("InfoVoucher");
        // The root created by `crearWiz` is taken as the document's first child and receives the
        // attributes.
        Element E_XML = (Element) wiz.XmlDocument.getFirstChild();

        wiz.AgregarAtributo(E_XML, "monto", Double.toString(montoPagoTarjeta));
        wiz.AgregarAtributo(E_XML, "authorizationCode", codigoUnico);
        wiz.AgregarAtributo(E_XML, "issuer", tarjeta);
        wiz.AgregarAtributo(E_XML, "ticket", "0");

        return E_XML;
    }
}
