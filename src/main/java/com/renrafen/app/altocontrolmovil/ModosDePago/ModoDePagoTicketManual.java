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
import com.renrafen.app.altocontrolmovil.MainActivityMostrador;
import com.renrafen.app.altocontrolmovil.NumerosClass;
import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.Tarjetas.TarjetasClass;
import com.renrafen.app.altocontrolmovil.WizardXML;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

import org.w3c.dom.Element;

/**
 * Fragment for one manually entered ticket payment. Accepting turns the typed amount into a card
 * delivery on the payment screen; cancel or delete undoes it.
 */
public class ModoDePagoTicketManual extends Fragment {
    private Spinner spTickets;
    private ConstraintLayout clPrimario;
    private EditText etMonto;
    FragmentoInicial fragmentoInicial;
    private Button btnCancelar;
    private Button btnEliminar;
    private Button btnAceptar;

    private ImageView imgTicket;
    private ImageView imgTicketOculta;
    private TextView tvMontoOculto;
    private TextView tvNombreTarjeta;
    private TextView montoOculto;

    private TarjetasClass tarjetasClass;
    private String codigoTarjeta;
    private String nombreTarjeta;
    private TextView tvMontoMaximo;

    double maximoCobrarTicket;
    double montoCobrar;
    double maximoCobrar;

    private EntregaDocumentoTarjeta entrega;

    private ConstraintLayout clSecundario;

    /**
 * Inicializa el fragmento al crearlo, recibiendo los montos máximos de tickets y total a cobrar.
 *
 * <p>Lee {@code total_cobrar_tickets} y {@code total_cobrar} de los argumentos. Si el total
 * de tickets supera el total general, usa el total como monto a cobrar.</p>
 *
 * @param savedInstanceState  Estado previo guardado del fragmento.
 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            maximoCobrarTicket = getArguments().getDouble("total_cobrar_tickets");
            maximoCobrar = getArguments().getDouble("total_cobrar");
            // The default amount is the smaller cap. Example: tickets 500 and total 320 give 320;
            // tickets 200 and total 320 give 200. Without arguments both caps and the default stay
            // 0.
            if(maximoCobrarTicket>maximoCobrar)
                montoCobrar=maximoCobrar;
            else
                montoCobrar=maximoCobrarTicket;
        }

        // The accept handler reads the current document from the fragment tagged "Home", so that
        // fragment must already be added under this tag.
        fragmentoInicial = (FragmentoInicial)getActivity().getSupportFragmentManager().findFragmentByTag("Home");
        tarjetasClass=new TarjetasClass();
    }

    /**
 * Crea la vista del fragmento con el formulario de ticket manual y carga el spinner de tarjetas.
 *
 * <p>Configura el campo de monto con el total a cobrar, inicializa el spinner con las
 * tarjetas de tipo {@code TarjetasClass.tipoTarjeta.debido}, muestra el teclado
 * personalizado y prepara los botones de aceptar, cancelar y eliminar.</p>
 *
 * @param inflater  Inflador de vistas.
 * @param container Vista contenedora.
 * @param savedInstanceState Estado previo guardado del fragmento.
 * @return La vista raíz inflada del fragmento.
 */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragmento_ticket_manual, container, false);
        clPrimario= view.findViewById(R.id.clPrimario);
        clSecundario=view.findViewById(R.id.clSecundario);
        etMonto=view.findViewById(R.id.montoPagarTicket);
        imgTicket=view.findViewById(R.id.imgTicket);
        imgTicketOculta=view.findViewById(R.id.imgTicketOculta);
        btnAceptar=view.findViewById(R.id.btnAceptar);
        btnCancelar=view.findViewById(R.id.btnCancelarTicketManual);
        btnEliminar=view.findViewById(R.id.btnEliminar);

        spTickets=view.findViewById(R.id.spinnerTicket);
        tvMontoOculto=view.findViewById(R.id.tvMontoTicketOculto);
        tvNombreTarjeta=view.findViewById(R.id.tvNombreTicket);
        tvMontoMaximo=view.findViewById(R.id.tvMontoMaximo);

        tvMontoMaximo.setText("Máximo: "+ MainActivityMostrador.monedaBase.simbolo+montoCobrar);

        if (etMonto != null) {
            // String.valueOf of a double keeps the decimal part, so 320 appears as "320.0".
            etMonto.setText(String.valueOf(montoCobrar));
            etMonto.requestFocus();
            KeyboardCustom.MostrarTecladoPersonalizado(etMonto);
            etMonto.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    //Fuerzo que se cierre el teclado predefinido del celular(por las dudas)
                    if (v != null) {
                        // The touch is consumed by returning true, so the system keyboard stays
                        // closed and only the custom keyboard is shown.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        v.requestFocus();
                    }

                    //Muestro el tecladito
                    KeyboardCustom.MostrarTecladoPersonalizado(v);

                    int posicion=etMonto.getText().length();
                    etMonto.setSelection(posicion);
                    return true;

                }
            });
            // Enter only moves focus to the accept button and does not accept. Returning true
            // keeps the field from handling the key itself.
            etMonto.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode){
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER:
                            btnAceptar.requestFocus();
                            return true;
                        default:
                            break;
                    }
                }

                return false;
            });
        }

        ArrayAdapter<String> tarjetasAdapter = new ArrayAdapter<>(getContext(), R.layout.item_spinner, tarjetasClass.regresaListaTarjetas(TarjetasClass.tipoTarjeta.debido));
        tarjetasAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spTickets.setAdapter(tarjetasAdapter);
        spTickets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // On selecting a spinner item
                String tarjetaSeleccionada = spTickets.getSelectedItem().toString();
                // Spinner entries are read as "code - name". The text before the first " - " is
                // the numeric code, so "7 - name" gives code 7, which picks the name and image and
                // is stored on the delivery.
                int separa=tarjetaSeleccionada.indexOf(" - ");
                codigoTarjeta = tarjetaSeleccionada.substring(0,separa).trim();

                nombreTarjeta=tarjetasClass.regresaNombre(Integer.valueOf(codigoTarjeta));

                Bitmap bitImagen = BitmapFactory.decodeResource(getContext().getResources(), tarjetasClass.regresaImagen(Integer.valueOf(codigoTarjeta)));
                imgTicket.setImageBitmap(bitImagen);
                imgTicketOculta.setImageBitmap(bitImagen);
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eliminar();
            }
        });

        btnEliminar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eliminar();
            }
        });

        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order: blank, unparsable (which also clears the field), then
                // zero or negative. The limits are checked after this block.
                if(etMonto.getText().toString().trim().length()==0)
                {
                    Toast.makeText(getContext(), "Debe ingresar un monto valido", Toast.LENGTH_LONG).show();
                    return;
                }
                else {
                    try {
                        Double montoFactura=Double.parseDouble(etMonto.getText().toString().trim());
                        if(montoFactura<=0)
                        {
                            Toast.makeText(getContext(), "Debe ingresar un monto mayor a 0", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    catch(NumberFormatException e) {
                        Toast.makeText(getContext(), "Debe ingresar un monto valido", Toast.LENGTH_LONG).show();
                        etMonto.setText("");
                        return;
                    }
                }

                Double montoCobrarTarjeta = Double.parseDouble(etMonto.getText().toString());

                // The amount may equal either cap but not exceed it. The ticket cap is tested
                // first, so its message wins when both are exceeded.
                if(montoCobrarTarjeta>maximoCobrarTicket)
                {
                    Toast.makeText(getContext(), "Debe ingresar un monto menor o igual al total del saldo permitido con ticket", Toast.LENGTH_LONG).show();
                    return;
                }
                else
                {
                    if(montoCobrarTarjeta>maximoCobrar)
                    {
                        Toast.makeText(getContext(), "Debe ingresar un monto menor o igual al total del saldo", Toast.LENGTH_LONG).show();
                        return;
                    }
                    else
                    {
                        //Agrego el monto ingresado al monto de Tickets pagado
                        ModoDePagoFragment.montoEntregaTicket += NumerosClass.redondearDouble(montoCobrarTarjeta);

                        //Actualizo el total de vouchers cargados
                        ModoDePagoFragment.getInstance().setAgregarVoucher_Visible(true);

                        //Averiguo un codigo autorizacion unico para este voucher
                        String codigoUnico=UUID.randomUUID().toString().substring(0,10);
                        // codigoUnico is the first 10 characters of a UUID string: 8 hex digits, a
                        // hyphen and one more digit. The delivery uses the rounded amount.
                        Double totalAgregar=NumerosClass.redondearDouble(montoCobrarTarjeta);
                        // codigoUnico fills two fields and the spinner code is the card code. The
                        // delivery is stamped with the current time and sync state SinDescargar.
                        entrega= new EntregaDocumentoTarjeta(codigoUnico, fragmentoInicial.miDocumento.Empresa, fragmentoInicial.miDocumento.Correlativo, fragmentoInicial.miDocumento.Serie, fragmentoInicial.miDocumento.Numero, 1, BigDecimal.valueOf(totalAgregar), (double)1, 1, "", BigDecimal.valueOf(totalAgregar), null, "", 0, codigoTarjeta, "0",true, codigoUnico, new Date(), DocumentoClass.EstadoSincro.SinDescargar);

                        //Guardo en registro de Ticket la entrega que acabo de realizar
                        ModoDePagoFragment.getInstance().setMontoPagoEntrega(entrega);

                        //Relleno los controles ocultos a mostrar
                        String monto=MainActivityMostrador.monedaBase.simbolo+" "+etMonto.getText().toString();
                        // The summary shows the typed text, not the rounded delivery total.
                        tvMontoOculto.setText(monto);
                        tvNombreTarjeta.setText(nombreTarjeta);

                        esconderElementos();
                    }
                }
            }
        });

        return view;
    }

    /**
     * Works before or after accept. With no delivery it only removes the fragment; otherwise it
     * also subtracts the stored, rounded Total from the running ticket amount.
     */
    private void eliminar()
    {
        //Limpio
        if(entrega!=null) {
            ModoDePagoFragment.getInstance().eliminarEntrega(entrega);
            ModoDePagoFragment.montoEntregaTicket -= entrega.Total.doubleValue();
        }

        // commit() only schedules the removal, so the call below runs while the fragment is still
        // attached.
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();

        //Actualizo el total de tickets pagado
        ModoDePagoFragment.getInstance().setAgregarVoucher_Visible(true);
    }

    private void esconderElementos()
    {
        clSecundario.setBackgroundResource(R.drawable.borde_boton);
        clSecundario.setVisibility(View.VISIBLE);
        clPrimario.setVisibility(View.GONE);
        KeyboardCustom.CerrarTecladoPersonalizado();
    }

    /**
 * Genera el XML con los datos del voucher de tarjeta ingresado manualmente.
 *
 * @param montoPagoTarjeta   Monto de la entrega con tarjeta.
 * @param tarjeta            Nombre de la tarjeta/emisor.
 * @param codigoUnico        Código de autorización generado para el voucher.
 * @return                   Elemento {@link Element} con los datos del voucher.
 */
    public Element generarInfoTicketManual(double montoPagoTarjeta, String tarjeta, String codigoUnico) {
        // Builds an InfoVoucher element. "ticket" is always "0", and the amount uses
        // Double.toString, so 150 becomes "150.0". Returns the element, not a string.
        WizardXML wiz = new WizardXML();
        wiz.crearWiz("InfoVoucher");
        Element E_XML=(Element)wiz.XmlDocument.getFirstChild();
        wiz.AgregarAtributo(E_XML,"monto", Double.toString(montoPagoTarjeta));
        wiz.AgregarAtributo(E_XML,"authorizationCode",codigoUnico);
        wiz.AgregarAtributo(E_XML,"issuer",tarjeta);
        wiz.AgregarAtributo(E_XML, "ticket","0");
        return E_XML;
    }
}
