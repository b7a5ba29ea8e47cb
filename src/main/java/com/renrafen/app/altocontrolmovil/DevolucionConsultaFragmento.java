/*
 * Drives the control strip of the checkout screen for the document held by the "Home" fragment. It
 * shows the next document number and lets the cashier pick one of four exclusive entry modes
 * (return, voucher return, price check, stock check), which it publishes as static flags on
 * DocumentoVentaCaja_Fragment. Confirm and hold both run controlesModoDePago and then
 * preparoDocumento; confirm goes on to swap in the payment fragment, while hold saves the document
 * as pending and resets the screen. When a permission check fails, a supervisor password activity
 * is started, and its answer comes back through onActivityResult with request code 1 (cancel sale)
 * or 2 (return). The action buttons stay disabled from view creation until onStart.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renrafen.app.altocontrolmovil.CamposAdicionales.ItemCampoAdicional;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.Impresion.ImpresionStar;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.Impresion.PrinterSetting;
import com.renrafen.app.altocontrolmovil.ModosDePago.ModoDePagoFragment;
import com.renrafen.app.altocontrolmovil.PopUps.IngresoPasswordSupervisor;
import com.renrafen.app.altocontrolmovil.Registros.ManejadorRegistros;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.objetoslista.DocumentoContenido;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class DevolucionConsultaFragmento extends Fragment {

    /**
     * Return toggle. Its touch listener guards switching it on, and its checked listener sets the
     * static return flag and clears the other three modes.
     */
    private ToggleButton botonDevolucion;
    private ToggleButton botonDevolucionVoucher;
    private ToggleButton botonConsultaPrecio;
    private ToggleButton botonConsultaStock;
    private FloatingActionButton fbtnCancelar;
    private FloatingActionButton fbtnConfirmar;
    private FloatingActionButton fbPendiente;
    private TextView txtVendedorComision;

    /**
     * Register helper. After moving to payment, it opens a register when the seller controls
     * register closing and none is open.
     */
    private Cajas caja;
    /**
     * Static, so it is shared by every instance. It holds the last open-drawer warning built in
     * controlesModoDePago, which is non-cancelable and has no buttons.
     */
    public static AlertDialog dialog;

    private Spinner spVendedorComision;
    private TextView txtNroDoc;

    /**
     * Code part of the chosen commission seller, or "Ninguno". It stays null until the spinner
     * reports its first selection. preparoDocumento reads it only when the vendcomi permission is
     * 1.
     */
    private String vendedorComisionSeleccionado;

    /**
     * Set back to false by reiniciarValores.
     */
    public boolean estoyModificandoPendiente = false;
    private String monedaSeleccionada;


    private FloatingActionButton BtnModoDevolucion;
    /**
     * True means returns go to the main deposit. controlesModoDePago copies it to
     * fragmentoInicial.ModoDevolucionDepositoPrincipalPDV on every call, the deposit button flips
     * it, and reiniciarValores sets it back to true.
     */
    private boolean ModoDevolucionDepositoPrincipal = true;


    /**
     * Looked up by tag "Home" in onCreateView. It owns miDocumento, miCliente, the date checks and
     * guardoDocumento, and every action here works through them.
     */
    private FragmentoInicial fragmentoInicial;
    /**
     * Page 0 of the tabs adapter. It supplies the walk-in client toggle, the client text field,
     * the rut field and the image reset.
     */
    private ImagenArticuloClienteFragmento imagenArticuloClienteFragmento;
    private FragmentoTabsCaja tabsCaja;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The listeners below refer to toggles that are assigned later in this method. That works
        // because they only run after onCreateView has returned.
        View view = inflater.inflate(R.layout.fragmento_deb_con, container, false);

        spVendedorComision = (Spinner) view.findViewById(R.id.spVendedorComision);
        txtVendedorComision = (TextView) view.findViewById(R.id.txtVendedorComision);

        // The scalar is parsed as an int, so a non-numeric result throws NumberFormatException.
        // Any value other than 1 hides the commission seller picker and its label.
        if (Integer.parseInt(getDB.getInstance().doScalar("SELECT permiso FROM permisos WHERE accion = 'vendcomi'")) == 1) {
            spVendedorComision.setVisibility(View.VISIBLE);
            txtVendedorComision.setVisibility(View.VISIBLE);
        } else {
            spVendedorComision.setVisibility(View.GONE);
            txtVendedorComision.setVisibility(View.GONE);
        }

        txtNroDoc = (TextView) view.findViewById(R.id.articuloYClienteNroDoc);

        caja = new Cajas();

        // Both fragments must already be attached under these tags. A null tabsCaja would throw on
        // the next line when its adapter is read.
        fragmentoInicial = (FragmentoInicial) getActivity().getSupportFragmentManager().findFragmentByTag("Home");
        tabsCaja = (FragmentoTabsCaja) getActivity().getSupportFragmentManager().findFragmentByTag("FragmentoTabs");
        imagenArticuloClienteFragmento = (ImagenArticuloClienteFragmento) tabsCaja.adapter.getItem(0);

        cargarVendedores();
        // Currency 1 is set on the document before the next number is read and shown as "Nro. : "
        // plus that number.
        fragmentoInicial.miDocumento.setMoneda(1);
        String NumeroDoc = fragmentoInicial.miDocumento.ObtengoSiguienteNumeroFacturaCaja();

        txtNroDoc.setText("Nro. : " + NumeroDoc);

        BtnModoDevolucion = (FloatingActionButton) view.findViewById(R.id.fbModoDevolucion);
        // The deposit mode button is offered only when the seller's DepositoSecundario is not 0.
        if ( MainScreen.miVendedor.DepositoSecundario == 0)
        BtnModoDevolucion.setVisibility(View.GONE);

        // Flips the mode on ACTION_DOWN only, so one press toggles once. Purple marks the
        // secondary deposit and orange the main one. Returning true consumes every event, so no
        // ordinary click ever reaches this button.
        BtnModoDevolucion.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (ModoDevolucionDepositoPrincipal) {
                        ModoDevolucionDepositoPrincipal = false;
                        BtnModoDevolucion.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(v.getContext(), android.R.color.holo_purple)));
                        Toast.makeText(getContext(), "Devolución a deposito secundario", Toast.LENGTH_LONG).show();
                    } else {
                        ModoDevolucionDepositoPrincipal = true;
                        BtnModoDevolucion.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(v.getContext(), android.R.color.holo_orange_dark)));
                        Toast.makeText(getContext(), "Devolución a deposito principal", Toast.LENGTH_LONG).show();
                    }

                }
                return true;
            }
        });

        botonDevolucion = (ToggleButton) view.findViewById(R.id.articuloYClienteDevolucion);
        // Returning false lets the toggle flip as usual, and returning true swallows the touch.
        // Only ACTION_UP is examined; every other action falls through to the final return false.
        botonDevolucion.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    if (event.getAction() == MotionEvent.ACTION_UP) { // comprobamos la acción cuando dejamos de pulsar
                        String codigoDevolucion = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoDevolucion").Valor;
                        String codigoDevolucionCredito = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoDevolucionCredito").Valor;

                        // Return mode is blocked only when both codes are empty. One configured
                        // code, cash or credit, is enough.
                        if (codigoDevolucion.equalsIgnoreCase("") && codigoDevolucionCredito.equalsIgnoreCase("")) {  // comprobamos que el documento de devolucion configurado exista
                            Toast.makeText(v.getContext(), "No tiene configurado ningun tipo de documento para realizar devoluciones", Toast.LENGTH_LONG).show();
                            return true; // salimos si no existe el documento de devolucion
                        }

                        // Only the off-to-on change is guarded; turning it off passes straight
                        // through. With permission "1" the touch proceeds and the toggle checks
                        // itself. Otherwise the touch is swallowed and request code 2 asks a
                        // supervisor, and onActivityResult then sets the toggle.
                        if (!botonDevolucion.isChecked()) { // revisamos si esta activo el boton
                            if (Integer.parseInt(InicioProgramaMostrador.usuario.verficoPermiso("DevolucionArticulos")) == 1) { // comprobamos el permisos para el usuario
                                return false; // si tiene permiso salimos
                            } else {
                                Intent intent = new Intent(getContext(), IngresoPasswordSupervisor.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("actividad", IngresoPasswordSupervisor.ActividadHabilitar.AgregarDevolucion);
                                startActivityForResult(intent, 2);
                                return true;
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception while reading the parameters or parsing the permission shows
                    // its message and swallows the touch, so the toggle does not change.
                    Toast.makeText(v.getContext(), "Error en documento de devolución: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    return true;
                }
                return false;
            }
        });

        // Keeps the four modes exclusive. Checking one sets its own static flag, clears the other
        // flags and unchecks the other toggles; those unchecks run the other listeners with
        // isChecked false, which only clear their own flags again.
        botonDevolucion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    DocumentoVentaCaja_Fragment.devolucion = true;
                    DocumentoVentaCaja_Fragment.consultaPrecio = false;
                    DocumentoVentaCaja_Fragment.consultaStock = false;
                    DocumentoVentaCaja_Fragment.devolucionVoucher = false;

                    botonConsultaPrecio.setChecked(false);
                    botonConsultaStock.setChecked(false);
                    botonDevolucionVoucher.setChecked(false);
                } else {
                    DocumentoVentaCaja_Fragment.devolucion = false;
                }
            }
        });

        botonDevolucionVoucher = (ToggleButton) view.findViewById(R.id.articuloYClienteDevolucionVoucher);
        // Voucher mode needs a CodigoDevolucionVoucher parameter. Trace with an empty code:
        // existeDocDevolucion is false, so devolucionVoucher is set false and the other toggles
        // are still cleared. setChecked(false) then re-enters this listener in the else branch,
        // and a toast asks for the configuration.
        botonDevolucionVoucher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    String codigoDoc = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoDevolucionVoucher").Valor;
                    boolean existeDocDevolucion = !("".equalsIgnoreCase(codigoDoc));
                    DocumentoVentaCaja_Fragment.devolucion = false;
                    DocumentoVentaCaja_Fragment.consultaPrecio = false;
                    DocumentoVentaCaja_Fragment.consultaStock = false;
                    DocumentoVentaCaja_Fragment.devolucionVoucher = existeDocDevolucion;

                    botonConsultaPrecio.setChecked(false);
                    botonConsultaStock.setChecked(false);
                    botonDevolucion.setChecked(false);


                    if (!existeDocDevolucion) {
                        botonDevolucionVoucher.setChecked(false);
                        Toast.makeText(getContext(), "Debe configurar las devoluciones Voucher", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    DocumentoVentaCaja_Fragment.devolucionVoucher = false;
                }
            }
        });

        botonConsultaStock = (ToggleButton) view.findViewById(R.id.articuloYClienteConsultarStock);
        botonConsultaStock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    DocumentoVentaCaja_Fragment.consultaStock = true;
                    DocumentoVentaCaja_Fragment.devolucion = false;
                    DocumentoVentaCaja_Fragment.consultaPrecio = false;
                    DocumentoVentaCaja_Fragment.devolucionVoucher = false;

                    botonConsultaPrecio.setChecked(false);
                    botonDevolucion.setChecked(false);
                    botonDevolucionVoucher.setChecked(false);
                } else {
                    DocumentoVentaCaja_Fragment.consultaStock = false;
                }
            }
        });
        // The stock check is shown only when CFE is used.
        if (!MainScreen.UtilizaCFE)
            botonConsultaStock.setVisibility(View.GONE);

        // The same label is set for both states, so the toggle text never changes when it is
        // checked.
        botonConsultaPrecio = (ToggleButton) view.findViewById(R.id.articuloYClienteConsultar); // esta es la consulta de precio
        botonConsultaPrecio.setText("Consultar precio");
        botonConsultaPrecio.setTextOff("Consultar precio");
        botonConsultaPrecio.setTextOn("Consultar precio");
        botonConsultaPrecio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    DocumentoVentaCaja_Fragment.consultaPrecio = true;
                    DocumentoVentaCaja_Fragment.devolucion = false;
                    DocumentoVentaCaja_Fragment.consultaStock = false;
                    DocumentoVentaCaja_Fragment.devolucionVoucher = false;

                    botonDevolucion.setChecked(false);
                    botonConsultaStock.setChecked(false);
                    botonDevolucionVoucher.setChecked(false);
                } else {
                    DocumentoVentaCaja_Fragment.consultaPrecio = false;
                }
            }
        });

        fbtnConfirmar = (FloatingActionButton) view.findViewById(R.id.articuloYClienteConfirmar);
        fbtnCancelar = (FloatingActionButton) view.findViewById(R.id.articuloYClienteCancelar);

        // Confirm, cancel and hold all pass through the same two-second throttle, which keeps one
        // static timestamp.
        fbtnConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!diferenciaHabilitarClick()) return;
                confirmarAvanceMododePago();
            }
        });

        fbtnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!diferenciaHabilitarClick()) return;
                cancelarAvanceMododePago();
            }
        });
        fbPendiente = (FloatingActionButton) view.findViewById(R.id.fbPendiente);
        // Hold works on ACTION_DOWN and consumes the rest of the gesture. A throttled tap, a
        // walk-in client or a bad device date returns false without showing the dialog.
        fbPendiente.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!diferenciaHabilitarClick()) return false;
                    //Controlo que no haya cliente eventual, en modo pendiente no lo permito
                    if (imagenArticuloClienteFragmento.botonClienteEventual.isChecked()) {
                        MainActivityMostrador.crearMensaje("No es posible dejar pendiente un documento con cliente eventual");
                        return false;
                    }
                    //Controlo la hora, si no tiene la hora controlada y pulsan en pendiente
                    if (!fragmentoInicial.controlaFechaCarga()) {
                        new AlertDialog.Builder(getContext())
                                .setTitle("Fecha del dispositivo incorrecta")
                                .setMessage(fragmentoInicial.mensajeErrorFechaCarga())
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                        return false;
                    }
                    androidx.appcompat.app.AlertDialog.Builder dialogoCaja = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                    dialogoCaja.setMessage("¿Dejar el documento en pendiente?")
                            .setCancelable(false)
                            .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // controlarCajonAbierto is false, so the drawer check is
                                    // skipped when holding.
                                    if (controlesModoDePago(false, true)) {
                                        guardoPendiente();
                                    }
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    dialogoCaja.show();
                }
                return true;
            }
        });

        // Hold and confirm are hidden when the permissions for pending and issued documents are
        // off.
        if (!(Permisos.Companion.getPermitePendiente())) {
            fbPendiente.setVisibility(View.GONE);
        }

        if (!(Permisos.Companion.getPermiteEmitido())) {
            fbtnConfirmar.setVisibility(View.GONE);
        }

        // Controls start disabled and onStart enables them.
        activarComponentes(false);

        return view;
    }

    /**
     * Returns false when less than 2000 ms have passed since the previous call. The timestamp is
     * updated even on rejected calls, so steady tapping keeps extending the block. Taps at T,
     * T+1500 and T+3000 give true, false, false, because each gap is 1500 ms.
     */
    private boolean diferenciaHabilitarClick() {
        boolean respuesta = true;
        long tiempoActual = SystemClock.elapsedRealtime();
        if ((tiempoActual - mLastClickTime2) < 2000) { //se pueden disparar eventos con un intervalo de al menos dos segundos
            respuesta = false;
        }
        mLastClickTime2 = tiempoActual;
        return respuesta;
    }

    /**
     * Static, so the throttle spans every instance of this fragment and every button that uses it.
     */
    private static long mLastClickTime2 = 0;


    /**
     * Builds the spinner list with "Ninguno" in slot 0, followed by trimmed "codigo-nombre" rows
     * in descending order of nombre. An empty table leaves a one-slot array holding only
     * "Ninguno". Rows named Ana (12) and Luis (7) give ["Ninguno", "7-Luis", "12-Ana"].
     */
    private void cargarVendedores() {
        String sqlMoneda = "SELECT trim(codigo) || '-' || trim(nombre) vendedor FROM otrosvend ORDER BY nombre DESC";
        Cursor cvendedor = getDB.getInstance().getAndroidApp().rawQuery(sqlMoneda, null);
        String[] listaVendedoresString = new String[1];
        if (cvendedor.moveToFirst()) {
            // Sized one above the row count so that slot 0 stays free for "Ninguno".
            listaVendedoresString = new String[cvendedor.getCount() + 1];

            for (int i = 0; i < cvendedor.getCount(); ++i) {
                listaVendedoresString[i + 1] = cvendedor.getString(cvendedor.getColumnIndex("vendedor"));
                cvendedor.moveToNext();
            }
        }
        listaVendedoresString[0] = "Ninguno";
        cvendedor.close();

        ArrayAdapter<String> vendedorListAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, listaVendedoresString);
        vendedorListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spVendedorComision.setAdapter(vendedorListAdapter);
        spVendedorComision.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View v, int position, long id) {

                // Keeps the text before the first dash, which is the trimmed code. For example,
                // "12-Ana" stores "12". Text without a dash is kept whole, and "Ninguno" is stored
                // as it is.
                if (spVendedorComision.getSelectedItem().toString().equalsIgnoreCase("Ninguno")) {
                    vendedorComisionSeleccionado = "Ninguno";
                } else {
                    String Separa = "-";
                    String Text = spVendedorComision.getSelectedItem().toString();
                    int SeparaPos = Text.indexOf(Separa);
                    if(SeparaPos == -1)
                        SeparaPos = Text.length();
                    vendedorComisionSeleccionado = Text.substring(0, SeparaPos);
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Unchecking goes through the toggle listeners, which clear the matching static flag.
     */
    public void desactivarDevolucion() {
        botonDevolucion.setChecked(false);
    }
    public void desactivarDevolucionVoucher() {
        botonDevolucionVoucher.setChecked(false);
    }
    public void desactivarConsultar() {
        botonConsultaPrecio.setChecked(false);
    }


    /**
     * Re-enables the side drawer list in the activity layout each time the fragment resumes.
     */
    public void onResume() {
        ListView LateralList = (ListView) getActivity().findViewById(R.id.left_drawer);
        LateralList.setEnabled(true);
        super.onResume();
    }

    /**
     * For modes other than Apex, it first probes the printer. If the message flag is on, the
     * printer reports not ready and the mode is Usb, it asks: "Si" runs the printer query again
     * with true and stays here, and "No" runs the checks and goes to payment. In every other case
     * it checks and continues at once. Drawer checking is always off from here.
     */
    public void confirmarAvanceMododePago() {

        if (MainScreen.modoimpresion != MainScreen.modoimpresiondef.Apex) {
            androidx.appcompat.app.AlertDialog.Builder dialogoCaja = new androidx.appcompat.app.AlertDialog.Builder(getContext());
            dialogoCaja.setMessage(R.string.impresora_desconectada);
            dialogoCaja.setCancelable(false);
            dialogoCaja.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ImpresionStar.ConsultarImpresora(true);
                }
            });
            dialogoCaja.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (controlesModoDePago(false, false)) {
                        pasarAModoDePago(false);
                    }
                }
            });

            // The printer helper receives the context before the search task and the status query
            // run.
            ImpresionStar.setmContext(getContext());
            new ImpresionStar.SearchTask();
            ImpresionStar.ConsultarImpresora(false);
            PrinterSetting miImpresora = new PrinterSetting(getContext());
            Boolean estadoImpresora = miImpresora.getEstado();

            if (MainScreen.mostrarMensajeImpresora && !estadoImpresora && MainScreen.modoimpresion == MainScreen.modoimpresiondef.Usb) {
                dialogoCaja.show();
            } else if (controlesModoDePago(false, false)) { // no necesito validar nada mas ya que no estoy haciendo pendiente
                pasarAModoDePago(false);
            }
        } else {
            if (controlesModoDePago(false, false)) { // no necesito validar nada mas ya que no estoy haciendo pendiente
                pasarAModoDePago(false);
            }
        }
    }

    /**
     * Asks for confirmation first. With CancelarVenta permission "1" it resets at once. Otherwise
     * request code 1 asks a supervisor, and onActivityResult resets only on RESULT_OK.
     */
    public void cancelarAvanceMododePago() {

        androidx.appcompat.app.AlertDialog.Builder dialogoCaja = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        dialogoCaja.setMessage(R.string.cancelar_venta)
                .setCancelable(false)
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if (Integer.parseInt(InicioProgramaMostrador.usuario.verficoPermiso("CancelarVenta")) == 1) {
                            reiniciarValores();
                        } else {
                            Intent intent = new Intent(getContext(), IngresoPasswordSupervisor.class);
                            intent.putExtra("actividad", IngresoPasswordSupervisor.ActividadHabilitar.CancelarVenta);
                            startActivityForResult(intent, 1);
                        }
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        dialogoCaja.show();

    }

    /**
     * Stops at the first failing check with a toast or a dialog, in this order: lines present,
     * client set, client type has a cash or credit document, CFE checks (not for holds), device
     * date (not for holds), open drawer (only when asked and not Apex), and the total rule. The
     * deposit mode is copied first, even when a check then fails.
     */
    private boolean controlesModoDePago(Boolean controlarCajonAbierto, boolean esPendiente) {
        fragmentoInicial.ModoDevolucionDepositoPrincipalPDV = ModoDevolucionDepositoPrincipal;
        //Controlo que haya articulos ingresados
        if (fragmentoInicial.miDocumento.Renglones.size() == 0) {
            Toast.makeText(getContext(), "No hay ningún articulo ingresado en el documento", Toast.LENGTH_LONG).show();
            return false;
        }

        //Controlo que haya cliente seleccionado
        if (fragmentoInicial.miCliente == null) {
            Toast.makeText(getContext(), "No hay ningún cliente seleccionado", Toast.LENGTH_LONG).show();
            return false;
        }

        //Controlo los documentos por el tipo del cliente con los documentos configurados con el vendedor
        ArrayList<String> listaDocumentos = MainScreen.ConfiguraciondelSistema.documentosListado.obtenerCodigoDocumentoPorTipoYCliente(Configuraciones.tipodocumento.Venta, fragmentoInicial.miCliente);
        String documentoContado = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoContado").Valor;
        String documentoCredito = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoCredito").Valor;

        if (!listaDocumentos.contains(documentoContado) && !listaDocumentos.contains(documentoCredito)) {
            androidx.appcompat.app.AlertDialog.Builder dialogo = new androidx.appcompat.app.AlertDialog.Builder(getContext());
            dialogo.setMessage("El tipo del cliente seleccionado no está configurado con ningun documento contado o credito configurado en el tipo de vendedor");
            dialogo.setCancelable(false);
            dialogo.setPositiveButton("Ok", (dialog, which) -> {
                dialog.dismiss();
            });
            dialogo.show();
            return false;
        }

        boolean hayDevolucion;
        //valido el documento si pasa por cfe (si el documento no lo utiliza no entra)
        if (MainScreen.UtilizaCFE && MainScreen.CFE_Logico && !esPendiente) {
            try {
                fragmentoInicial.miDocumento.controlUnidadesIndexadas();
            } catch (Exception e) {
                androidx.appcompat.app.AlertDialog.Builder dialogo = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                dialogo.setMessage(e.getMessage());
                dialogo.setCancelable(false);
                dialogo.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogo.show();
                return false;
            }
            try {
                hayDevolucion = false;
                // If any line has a negative quantity, CAEs are also checked for the document
                // found by the returns lookup (second argument 2). CAEs for the lookup with 1 are
                // always checked, and then the certificates. Any exception shows its message and
                // fails the check.
                for(DocumentoRenglonClass renglon : fragmentoInicial.miDocumento.Renglones) {
                    if (renglon.Cantidad < 0) {
                        hayDevolucion = true;
                        break;
                    }
                }
                if (hayDevolucion) {
                    String codigoDocumentoDevoluciones = MainScreen.ConfiguraciondelSistema.documentosListado.obtenerDocumentoxConfiguracion(Configuraciones.tipodocumento.Venta, 2, -1, -1).codigo;
                    fragmentoInicial.miDocumento.controloCaes(codigoDocumentoDevoluciones);
                }
                String codigoDocumento = MainScreen.ConfiguraciondelSistema.documentosListado.obtenerDocumentoxConfiguracion(Configuraciones.tipodocumento.Venta, 1, -1, -1).codigo;
                fragmentoInicial.miDocumento.controloCaes(codigoDocumento);
                //control de certificados
                fragmentoInicial.miDocumento.controlaCertificados();
            } catch (Exception e) {
                new AlertDialog.Builder(getContext())
                        .setTitle("No hay CAEs disponibles u ocurrió un error con el certificado")
                        .setMessage(e.getMessage())
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                return false;
            }
        }

        //Controlo la hora
        if (!fragmentoInicial.controlaFechaCarga() && !esPendiente) {
            new AlertDialog.Builder(getContext())
                    .setTitle("Fecha del dispositivo incorrecta")
                    .setMessage(fragmentoInicial.mensajeErrorFechaCarga())
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            return false;
        }

        //Controlo el cajon
        if (MainScreen.modoimpresion != MainScreen.modoimpresiondef.Apex && controlarCajonAbierto) {
            // cajonAbierto is a Boolean and may be null; null counts as closed. The warning is
            // stored in the static dialog and cannot be dismissed by the user here.
            if ((EstadoEquipos.cajonAbierto != null) && EstadoEquipos.cajonAbierto) {
                dialog = new AlertDialog.Builder(MainScreen.ventanaActual).create();
                dialog.setTitle("Problema en cajón");
                dialog.setMessage("Para continuar cierre el cajón, gracias.");
                dialog.setCancelable(false);
                dialog.show();
                return false;
            }
        }
        boolean hayVenta = false;
        // Reset here because hayDevolucion has only been assigned inside the CFE branch; it is
        // recounted for the total rule below.
        hayDevolucion = false;
        // The total rule is applied line by line. Once both a positive and a negative quantity
        // have been seen, or the current line is a voucher return, a negative Total fails. Lines
        // +2 and -3 with Total -50 fail at the second line. A single line of -3 with Total -50
        // passes, since it holds returns only.
        for(DocumentoRenglonClass renglon : fragmentoInicial.miDocumento.Renglones) {
            if (renglon.Cantidad > 0) {
                hayVenta = true;
            }
            if (renglon.Cantidad < 0) {
                hayDevolucion = true;
            }

            boolean hayDevolucionesVoucher = renglon.tipoDocumentoRenglon == DocumentoRenglonClass.TipoDocumentoRenglon.DevolucionVoucher;

            if (hayVenta && hayDevolucion && fragmentoInicial.miDocumento.Total < 0) {
                Toast.makeText(getContext(), "Cuando el documento contiene ventas y devoluciones, su total no puede ser menor a 0", Toast.LENGTH_LONG).show();
                return false;
            }
            if(hayDevolucionesVoucher && fragmentoInicial.miDocumento.Total < 0) {
                Toast.makeText(getContext(), "Cuando el documento contiene devoluciones voucher su total no puede ser menor a 0", Toast.LENGTH_LONG).show();
                return false;
            }
        }

        return true;
    }

    /**
     * For a walk-in client, the comodin client must not be "" or "-1-1", and the client text must
     * not be empty; that text becomes the document client's ruc. When vendcomi is 1 and a seller
     * is chosen, all additional fields are replaced by one "Vendedor" entry. With "Ninguno" the
     * list is left as it is.
     */
    private boolean preparoDocumento() {
        if (imagenArticuloClienteFragmento.botonClienteEventual.isChecked()) {
            if (ImagenArticuloClienteFragmento.clienteComodin.equalsIgnoreCase("") || ImagenArticuloClienteFragmento.clienteComodin.equalsIgnoreCase("-1-1")) {
                Toast.makeText(getContext(), "No hay ningún cliente eventual", Toast.LENGTH_LONG).show();
                return false;
            }
            if (imagenArticuloClienteFragmento.aTxtClientes.getText().toString().equalsIgnoreCase("")) {
                Toast.makeText(getContext(), "Debe ingresar un rut para el cliente", Toast.LENGTH_LONG).show();
                return false;
            }
            fragmentoInicial.miDocumento.Cliente.ruc = imagenArticuloClienteFragmento.aTxtClientes.getText().toString();
        }
        if (Integer.parseInt(getDB.getInstance().doScalar("SELECT permiso FROM permisos WHERE accion = 'vendcomi'")) == 1) {
            if (!vendedorComisionSeleccionado.equalsIgnoreCase("Ninguno")) {
                fragmentoInicial.miDocumento.listaCamposAdicionales.clear();
                fragmentoInicial.miDocumento.listaCamposAdicionales.add(new ItemCampoAdicional("Vendedor", vendedorComisionSeleccionado));
            }
        }
        return true;
    }

    /**
     * Only runs once preparoDocumento succeeds. It turns off the return and price modes and
     * replaces fragmento1 with a payment fragment built from the current Total, tagged "ModoPago".
     * soloModoDePago is handed to that fragment's modoSoloMediosDePago.
     */
    public void pasarAModoDePago(boolean soloModoDePago) {

        //Preparo el documento
        if (!preparoDocumento()) {
            return;
        }
        desactivarDevolucion();
        desactivarConsultar();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        //instancio el fragment del modo de pago
        Fragment fModoDePago = ModoDePagoFragment.newInstance(fragmentoInicial.miDocumento.Total);
        ((ModoDePagoFragment) fModoDePago).modoSoloMediosDePago = soloModoDePago;
        fragmentTransaction.replace(R.id.fragmento1, fModoDePago, "ModoPago");
        fragmentTransaction.commit();

        // A register is opened automatically when the seller controls register closing and none is
        // open, and a toast reports it.
        if (MainScreen.miVendedor.controlaCierreCaja && !caja.existeCajaAbierta()) {
            caja.abroCaja(MainScreen.vendedor);
            Toast.makeText(getContext(), "Al no encontrar cajas abiertas, se a creado una automaticamente", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Picks the cash code when fragmentoInicial.contado is set and stops with a toast if it is
     * empty; otherwise the credit code is used as it stands. It clears Observacion1, turns on
     * Redondeo in the payment fragment, saves with the document total, then resets the screen.
     */
    private void guardoPendiente() {
        //Preparo el documento
        if (!preparoDocumento()) {
            return;
        }

        if (fragmentoInicial.contado) {
            if (MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoContado").Valor.equalsIgnoreCase("")) {
                Toast.makeText(MainScreen.ventanaActual, "No tiene configurado ningun tipo de documento para facturar", Toast.LENGTH_LONG).show();
                return;
            }
            fragmentoInicial.miDocumento.Documento = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoContado").Valor;
        } else {
            fragmentoInicial.miDocumento.Documento = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoCredito").Valor;
        }

        fragmentoInicial.miDocumento.Observacion1 = "";
        double total = fragmentoInicial.miDocumento.Total;
        ModoDePagoFragment.Redondeo = true;

        fragmentoInicial.guardoDocumento(0, total, total, 0.00, false, false, false, false);

        //vuelvo al estado inicial al documento y valores
        reiniciarValores();
        // The walk-in toggle is unchecked after the reset, so the next document starts with a
        // regular client.
        if (imagenArticuloClienteFragmento.botonClienteEventual.isChecked())
            imagenArticuloClienteFragmento.botonClienteEventual.setChecked(false);
    }

    /**
     * The held document must be loaded first, because the log entry reads its company, series,
     * correlative, number and unique id. After deleting and logging, the pending list is reloaded
     * so the deleted entry disappears.
     */
    public void borrarPendiente(String id) {
        DocumentoClass MiDocumento = new DocumentoClass();
        MiDocumento.BasedeDatos = getDB.getInstance().getAndroidApp();
        MiDocumento.LoadDocumento(String.valueOf(id), MainScreen.ventanaActual);
        MiDocumento.BorraDocumentoPendiente(MainScreen.ventanaActual);
        ManejadorRegistros.RegistrarDocumento(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, 0, MiDocumento.Empresa, MiDocumento.Serie, MiDocumento.Correlativo, String.valueOf(MiDocumento.Numero), "Borra documento", 0, MiDocumento.IDUnico);
        DocumentoContenido.cargarPendientes(false);
    }

    /**
     * Needs the "VentaCaja" fragment and a non-null miCliente, whose name and ruc are written back
     * into the fields. The price, return, stock and voucher toggles are turned off. The deposit
     * mode goes back to main, with the orange tint.
     */
    public void reiniciarValores() {
        // The sale fragment tagged "VentaCaja" resets first, then the image and client fields are
        // refilled from miCliente.
        DocumentoVentaCaja_Fragment documentoVentaCajaFragment = (DocumentoVentaCaja_Fragment) getActivity().getSupportFragmentManager().findFragmentByTag("VentaCaja");
        documentoVentaCajaFragment.reiniciarValores();
        imagenArticuloClienteFragmento.limpiarImagen();
        imagenArticuloClienteFragmento.aTxtClientes.setText(fragmentoInicial.miCliente.nombre);
        imagenArticuloClienteFragmento.rut.setText(fragmentoInicial.miCliente.ruc);
        botonConsultaPrecio.setChecked(false);
        botonDevolucion.setChecked(false);
        botonConsultaStock.setChecked(false);
        botonDevolucionVoucher.setChecked(false);
        estoyModificandoPendiente = false;
        ModoDevolucionDepositoPrincipal = true;
        BtnModoDevolucion.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(BtnModoDevolucion.getContext(), android.R.color.holo_orange_dark)));

        // When the seller receives pending documents, the adapter item at index 3 is the pending
        // list. Its selection is cleared and redrawn so that no held document stays marked after
        // the reset.
        if (MainScreen.miVendedor.pendientesRecibe) {
            FragmentoTabsCaja tabs = ((FragmentoTabsCaja) FragmentoTabsCaja.regresaFragmento());
            FragmentoPendientesRapidos pendientes = ((FragmentoPendientesRapidos) tabs.adapter.getItem(3));
            if ((pendientes != null) && (pendientes.adaptador.tengoPendienteSeleccionado)) {
                pendientes.adaptador.desmarcarSeleccion();
                pendientes.adaptador.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 1 comes from cancel. Only RESULT_OK records the supervisor approval and resets the
        // sale; any other result changes nothing.
        if (requestCode == 1) { // cancelar venta
            if (resultCode == Activity.RESULT_OK) {
                IngresoPasswordSupervisor.RegistrarHabilitacion(IngresoPasswordSupervisor.ActividadHabilitar.CancelarVenta, "cancela venta.", MainScreen.vendedor);
                reiniciarValores();

            }
        }
        // Code 2 comes from the return toggle. The toggle follows the result, so RESULT_OK checks
        // it, which runs its listener and sets the return flag, and any other result leaves it
        // unchecked.
        if (requestCode == 2) { // Devoluciones
            botonDevolucion.setChecked(resultCode == Activity.RESULT_OK);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Enables or disables confirm, hold, cancel and the price, stock and return toggles together.
     * The voucher toggle and the deposit button are not affected.
     */
    private void activarComponentes(boolean activar) {
        fbtnConfirmar.setEnabled(activar);
        fbPendiente.setEnabled(activar);
        fbtnCancelar.setEnabled(activar);
        botonConsultaPrecio.setEnabled(activar);
        botonConsultaStock.setEnabled(activar);
        botonDevolucion.setEnabled(activar);
    }

    /**
     * Enables the controls each time the fragment starts, undoing the disable done in
     * onCreateView.
     */
    @Override
    public void onStart() {
        super.onStart();
        activarComponentes(true);
    }
}
