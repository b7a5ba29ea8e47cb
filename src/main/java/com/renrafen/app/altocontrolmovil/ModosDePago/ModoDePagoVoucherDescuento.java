package com.renrafen.app.altocontrolmovil.ModosDePago;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.renrafen.app.altocontrolmovil.DocumentoClass;
import com.renrafen.app.altocontrolmovil.Entregas.EntregaDocumentoVoucher;
import com.renrafen.app.altocontrolmovil.FragmentoInicial;
import com.renrafen.app.altocontrolmovil.KeyboardCustom;
import com.renrafen.app.altocontrolmovil.MainActivityMostrador;
import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.Vouchers.VoucherClass;
import com.renrafen.app.altocontrolmovil.WizardXML;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.w3c.dom.Element;

/**
 * Fragment for one discount voucher read from a barcode. A valid voucher is added to the
 * document's list and recorded as a delivery; quitarVoucher undoes both and removes the fragment.
 */
public class ModoDePagoVoucherDescuento extends Fragment {
    private FragmentoInicial fragmentoInicial;
    private double maximoCobrar;
    private Button btnAgregar;
    private Button btnCancelar;
    private EditText edCodigoBarras;
    private ConstraintLayout clPrimario;
    private ConstraintLayout clSecundario;
    private TextView tvFechaOculta;
    private TextView tvNumeroOculto;
    private TextView tvDescripcionVoucher;
    private VoucherClass voucherDescuento=null;
    private EntregaDocumentoVoucher entrega;


    /**
 * Crea la vista del fragmento con los campos de código de barras, monto y fecha del voucher,
 * y habilita el teclado personalizado.
 *
 * <p>El campo de código de barras tiene comportamiento personalizado: al tocarlo
 * cierra el teclado nativo del sistema y muestra el teclado definido en
 * {@link KeyboardCustom}; detecta la tecla Enter para disparar {@link #agregarVoucher}.</p>
 *
 * @param inflater  Inflador de vistas.
 * @param container Vista contenedora.
 * @param savedInstanceState Estado previo guardado del fragmento.
 * @return La vista raíz inflada del fragmento.
 */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragmento_voucher, container, false);
        btnAgregar=view.findViewById(R.id.btnAceptarVoucher);
        btnCancelar=view.findViewById(R.id.btnCancelarVoucher);

        edCodigoBarras=view.findViewById(R.id.codigoBarras);

        clPrimario=view.findViewById(R.id.clPrimario);
        clSecundario=view.findViewById(R.id.clSecundario);

        tvNumeroOculto=view.findViewById(R.id.tvNumeroOculto);
        tvFechaOculta=view.findViewById(R.id.tvFechaOculta);
        tvDescripcionVoucher=view.findViewById(R.id.tvDescripcionVoucher);

        btnAgregar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agregarVoucher();
            }
        });

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quitarVoucher();
            }
        });

        // The touch is consumed, so the system keyboard stays closed and the custom keyboard is
        // shown with the caret at the end.
        edCodigoBarras.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                //Fuerzo que se cierre el teclado predefinido del celular(por las dudas)
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    v.requestFocus();
                }

                //Muestro el tecladito
                KeyboardCustom.MostrarTecladoPersonalizado(v);

                int posicion=edCodigoBarras.getText().length();
                edCodigoBarras.setSelection(posicion);
                return true;

            }
        });

        // Enter, whether from a scanner or a keyboard, submits right away. Only ACTION_DOWN
        // counts, so one press submits once. Returning false also leaves the key to the field.
        edCodigoBarras.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {

                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER:
                            agregarVoucher();
                            break;
                        default:
                            break;
                    }
                }

                return false;
            }
        });

        // The delete button on the summary panel cancels the same way as the cancel button.
        Button cancelarOculto = view.findViewById(R.id.btnEliminarOculto);
        cancelarOculto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quitarVoucher();
            }
        });

        edCodigoBarras.requestFocus();

        KeyboardCustom.MostrarTecladoPersonalizado(edCodigoBarras);

        return view;
    }

    /**
 * Inicializa el fragmento al crearlo, localizando el fragmento padre y el monto máximo a cobrar.
 *
 * <p>Cierra el teclado personalizado y lee el argumento {@code total_cobrar}.</p>
 *
 * @param savedInstanceState  Estado previo guardado del fragmento.
 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The document is read from the fragment tagged "Home", and both agregarVoucher and
        // quitarVoucher need it.
        fragmentoInicial =(FragmentoInicial)getActivity().getSupportFragmentManager().findFragmentByTag("Home");
        // Closes any custom keyboard already showing; onCreateView opens it again for the barcode
        // field.
        KeyboardCustom.CerrarTecladoPersonalizado();
        if (getArguments() != null) {
            // Without arguments maximoCobrar stays 0, so every voucher with a positive amount is
            // rejected.
            maximoCobrar = getArguments().getDouble("total_cobrar");
        }
    }

    /**
 * Se invoca al vincular la vista; delega en el padre sin comportamiento adicional.
 *
 * @param view               Vista raíz ya creada.
 * @param savedInstanceState Estado previo guardado del fragmento.
 */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
 * Lee el código de barras ingresado, valida y carga el voucher de descuento correspondiente.
 *
 * <p>Realiza las siguientes verificaciones secuenciales:</p>
 *
 * <ol>
 *   <li>Campo vacío: muestra aviso y limpia el campo.</li>
 *   <li>Código no válido: llama a {@link VoucherClass#GenerarDatosDesdeCodigoBarras()} y
 *       cancela si devuelve {@code false}.</li>
 *   <li>Duplicado: verifica mediante {@link com.renrafen.app.altocontrolmovil.DocumentoClass#voucherDescuentoExiste(VoucherClass)} si el
 *       voucher ya fue ingresado en el documento.</li>
 *   <li>Monto: el monto del voucher no puede superar el saldo restante.</li>
 * </ol>
 *
 * <p>Si las validaciones pasan: agrega el voucher a la lista del documento, incrementa el
 * monto acumulado, crea la entrega correspondiente con el código de autorización aleatorio
 * y muestra el panel oculto de confirmación con el monto y la fecha del voucher.</p>
 */
    private void agregarVoucher() {
        //Obtengo el codigo de barras para agregar
        String codigoAgregar=edCodigoBarras.getText().toString().trim();

        //Veo si valido
        if(codigoAgregar.equals(""))
        {
            // A blank code keeps the fragment open with the field cleared for another try; the
            // same holds for an unreadable code.
            edCodigoBarras.setText("");
            Toast.makeText(getContext(),"Debe ingresar un código de barras válido", Toast.LENGTH_SHORT).show();
            return;
        }

        //Genero el voucher desde el codigo de barras ingresado
        //Si devuelve falso, es porque no pude extraer datos del codigo de barras
        voucherDescuento=new VoucherClass(codigoAgregar);
        if(!voucherDescuento.GenerarDatosDesdeCodigoBarras())
        {
            edCodigoBarras.setText("");
            Toast.makeText(getContext(),"Error al cargar voucher con el codigo indicado", Toast.LENGTH_SHORT).show();
            return;
        }

        //Si llegue aca, entonces pude sacar datos del voucher desde el codigo de barras

        //Veo que el voucher no haya sido ingresado ya al documento
        if(fragmentoInicial.miDocumento.voucherDescuentoExiste(voucherDescuento))
        {
            edCodigoBarras.setText("");
            Toast.makeText(getContext(),"El voucher indicado ya fue utilizado", Toast.LENGTH_SHORT).show();
            quitarVoucher();
            return;
        }

        //Verifico que el voucher sea igual o menor que el maximo a cobrar
        if(voucherDescuento.getMonto()>maximoCobrar)
        {
            edCodigoBarras.setText("");
            Toast.makeText(getContext(),"El monto del voucher no puede ser mayor al total del saldo restante", Toast.LENGTH_SHORT).show();
            quitarVoucher();
            return;
        }

        //Si llegue aqui ya tengo los datos del voucher, lo agrego a la lista de vouchers de descuento del documento
        fragmentoInicial.miDocumento.listaDeVouchersDescuento.add(voucherDescuento);

        //Agrego el monto ingresado al monto de Vouchers pagado
        ModoDePagoFragment.montoEntregaVoucherDescuento +=voucherDescuento.getMonto();

        //Actualizo el total de vouchers cargados
        ModoDePagoFragment.getInstance().setAgregarVoucher_Visible(true);

        //Averiguo un codigo autorizacion unico para este voucher
        String codigoUnico= UUID.randomUUID().toString().substring(0,10);

        //Como un voucher lo voy a ingresar como entrega de voucher del documento, y en esta data
        // se guarda lo que voy a cargar en el comment, lo pongo al pepe en un comment para mostrar la info

        SimpleDateFormat formateador = new SimpleDateFormat("dd/MM/yyyy");
        // The voucher details go into the delivery's comment as an XML string. The date is
        // formatted dd/MM/yyyy: two-digit day and month, four-digit year.
        String comentarioAgregar= generarInfoVoucher(voucherDescuento.getCodigoVoucher(), voucherDescuento.getCodigoBarras(), voucherDescuento.getDefinicion().getCodigo(), formateador.format(voucherDescuento.getFecha()), voucherDescuento.getMonto().toString());

        //Creo una nueva entrega con lo que agregue
        entrega=new EntregaDocumentoVoucher(codigoUnico, fragmentoInicial.miDocumento.Empresa, fragmentoInicial.miDocumento.Correlativo, fragmentoInicial.miDocumento.Serie, fragmentoInicial.miDocumento.Numero, 1 , BigDecimal.valueOf(voucherDescuento.getMonto()), (double)1, 1, "", BigDecimal.valueOf(voucherDescuento.getMonto()), null, comentarioAgregar, 0, new Date(), voucherDescuento.getCodigoVoucher(), DocumentoClass.EstadoSincro.SinDescargar);

        //Guardo en registro de Vouchers la entrega que acabo de realizar
        ModoDePagoFragment.getInstance().setMontoPagoEntrega(entrega);

        // Fills the summary panel from voucherDescuento, so it runs only after the voucher was
        // fully recorded.
        esconderElementos();
    }

    /**
 * Cancela el voucher de descuento cargado y quita el fragmento.
 *
 * <p>Si existe una entrega previa, la elimina y descuenta su monto del acumulado. Luego
 * quita al voucher de la lista del documento, elimina el fragmento de la transacción y
 * reactiva la visibilidad del botón de agregar voucher.</p>
 */
    public void quitarVoucher()
    {
        //borro y limpio

        if(entrega!=null) {
            // Each undo step runs only for what was created, so this works after a failed check as
            // well as after a full add.
            ModoDePagoFragment.getInstance().eliminarEntrega(entrega);
            ModoDePagoFragment.montoEntregaVoucherDescuento -= entrega.Total.doubleValue();
        }

        if(voucherDescuento!=null)
            fragmentoInicial.miDocumento.listaDeVouchersDescuento.remove(voucherDescuento);

        // commit() only schedules the removal, so the call below runs while the fragment is still
        // attached.
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();

        //Actualizo el total de vouchers
        ModoDePagoFragment.getInstance().setAgregarVoucher_Visible(true);
    }

    /**
 * Genera el XML con los datos de un voucher de descuento para almacenarlo en la entrega.
 *
 * @param nroVoucher    Código del voucher.
 * @param codigoBarras  Código de barras escaneado.
 * @param codigoTipo    Código de la definición/tipo del voucher.
 * @param fecha         Fecha del voucher en formato "dd/MM/yyyy".
 * @param total         Monto del voucher como cadena.
 * @return              Cadena XML con los datos del voucher.
 */
    public static String generarInfoVoucher(String nroVoucher, String codigoBarras, String codigoTipo, String fecha, String total) {
        // Attributes are written as given, so the caller decides how the amount and date are
        // written.
        WizardXML wiz = new WizardXML();
        wiz.crearWiz("Vouchers");
        Element E_XML=(Element)wiz.XmlDocument.getFirstChild();
        wiz.AgregarAtributo(E_XML,"CodigoVoucher", nroVoucher);
        wiz.AgregarAtributo(E_XML,"CodigoBarras",codigoBarras);
        wiz.AgregarAtributo(E_XML,"TipoVoucher",codigoTipo);
        wiz.AgregarAtributo(E_XML,"Monto",total);
        wiz.AgregarAtributo(E_XML,"Fecha",fecha);
        // Returns the whole document serialized to a string, ready to store as the delivery
        // comment.
        return wiz.getStringFromDocument(E_XML.getOwnerDocument());
    }

    private void esconderElementos()
    {
        //Cargo mi Tv oculto con el monto del voucher
        String montoOculto=MainActivityMostrador.monedaBase.simbolo+" "+ voucherDescuento.getMonto().toString();
        tvNumeroOculto.setText(montoOculto);

        // Same date format as the stored comment, so both show the date alike.
        SimpleDateFormat formateador = new SimpleDateFormat("dd/MM/yyyy");
        tvFechaOculta.setText(formateador.format(voucherDescuento.getFecha()));
        tvDescripcionVoucher.setText(voucherDescuento.getDefinicion().getDescripcion());
        clSecundario.setVisibility(View.VISIBLE);
        clPrimario.setVisibility(View.GONE);
        KeyboardCustom.CerrarTecladoPersonalizado();
    }
}
