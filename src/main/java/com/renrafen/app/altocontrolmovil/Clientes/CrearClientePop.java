/*
 * Shows a form for creating a client or editing one. An intent extra "codigo" selects edit mode
 * and loads that client. Two spinners supply a price-list code and a client-type code, each read
 * as the text before the first "-". The caller sets the static flag esEventual before launching.
 * On save, an eventual consumer-final client is returned to the caller in a HashMap without being
 * stored. Any other client is validated, written through ClienteClass.Guardar in guardoCliente,
 * and then the shared client lists are reloaded. In eventual mode that saved client is also
 * returned together with its code.
 */
package com.renrafen.app.altocontrolmovil.Clientes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.renrafen.app.altocontrolmovil.ClienteClass;
import com.renrafen.app.altocontrolmovil.ClienteCondicionClass;
import com.renrafen.app.altocontrolmovil.ImagenArticuloClienteFragmento;
import com.renrafen.app.altocontrolmovil.ListaDePreciosClass;
import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.Registros.ManejadorRegistros;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.TiposClientesClass;
import com.renrafen.app.altocontrolmovil.objetoslista.ClienteContenido;

import java.util.HashMap;

public class CrearClientePop extends Activity {

    private Spinner listaPrecios;
    private RadioButton rbEmpresa;
    private EditText nombre, razon, direccion, rut;
    private ClienteClass miCliente;
    /**
     * Stays true unless onCreate finds intent extras, and then it decides the title texts, the
     * default radio choice and whether guardoCliente inserts or updates.
     */
    private boolean esNuevo = true;
    private String codigo;
    /**
     * Static and set by the launching screen before startActivity. When true, a new client
     * defaults to consumer final and is returned to the caller through setResult.
     */
    public static Boolean esEventual = false;
    private Spinner spinnerTiposClientes;
    private TextView tvTipoCliente;
    /**
     * The price-list code taken from the spinner text before the first "-"; guardoCliente parses
     * it with Integer.parseInt, so the selection callback must have run first.
     */
    private String listaSeleccionada;
    private String tipoClienteSeleccionado;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_crear_cliente);

        TextView titulo = findViewById(R.id.txtTituloClientes);

        // Any extras at all switch the form to edit mode, and the client is loaded by its "codigo"
        // before the views are filled.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            esNuevo = false;
            codigo = extras.getString("codigo");
            miCliente = new ClienteClass();
            miCliente.BasedeDatos = getDB.getInstance().getAndroidApp();
            miCliente.Load(codigo);

            if (titulo != null) {
                titulo.setText("Modificación de cliente");
            }
        } else {
            if (titulo != null) {
                titulo.setText("Creación de cliente");
            }
        }

        final Button botonGuardar = findViewById(R.id.guardarCliente);
        final Button cancelar = findViewById(R.id.botonCancelar);

        nombre = findViewById(R.id.txtNombre);
        razon = findViewById(R.id.txtRazon);
        direccion = findViewById(R.id.txtDireccion);
        rut = findViewById(R.id.txtRut);

        rut.setHint(R.string.rut);

        rbEmpresa = findViewById(R.id.rbEmpresa);
        RadioButton rbConsumidorFinal = findViewById(R.id.rbFinal);

        // Configurar listeners para actualizar dinámicamente el título
        rbEmpresa.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // The listeners are registered before the initial setChecked calls below, so that
            // first check, if it changes the button's state, also sets the hint and the title.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rut.setHint(R.string.rut);
                    if (titulo != null) {
                        titulo.setText(esNuevo ? "Creación de cliente empresa" : "Modificación de cliente empresa");
                    }
                }
            }
        });

        rbConsumidorFinal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rut.setHint(R.string.cedula);
                    if (titulo != null) {
                        if (esNuevo) {
                            // Only a new client with the static esEventual flag gets the
                            // eventual-client title; an edited client always gets the modification
                            // title.
                            if (esEventual){
                                titulo.setText("Ingrese datos de cliente eventual");
                            } else
                                titulo.setText("Creación de cliente consumidor final");
                        } else {
                            titulo.setText("Modificación de cliente consumidor final");
                        }

                    }
                }
            }
        });

        if (esNuevo) {
            if (esEventual)
                rbConsumidorFinal.setChecked(true);
            else
                rbEmpresa.setChecked(true);
        } else {
            // In edit mode a tipoContribuyenteCFE of 0 means company and any other value means
            // consumer final, the same mapping guardoCliente writes back.
            if (miCliente.tipoContribuyenteCFE == 0) rbEmpresa.setChecked(true);
            else rbConsumidorFinal.setChecked(true);
        }

        // LISTA DE PRECIOS DEL SPINNER

        listaPrecios = findViewById(R.id.spinnerLista);
        // Spinner Drop down elements
        ListaDePreciosClass listaDePrecios = new ListaDePreciosClass();

        String[] itemsPrecios = listaDePrecios.listaDePrecios();

        // Cargar los datos en el array
        ArrayAdapter<String> tiposAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, itemsPrecios);
        // Especificar la layout cuando se muestra el dropdown
        tiposAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Aplicar el adaptador al SPINNER
        listaPrecios.setAdapter(tiposAdapter);

        //Evento del Spinner
        listaPrecios.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                ((TextView) v).setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Negro));
                String separa = "-";
                String Text = CrearClientePop.this.listaPrecios.getSelectedItem().toString();
                // Keeps the text up to the first "-", or the whole text when there is none. For
                // example, "3-Mayorista" gives "3", and "5" gives "5".
                int separaPos = Text.indexOf(separa);
                if (separaPos == -1) separaPos = Text.length();

                listaSeleccionada = Text.substring(0, separaPos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //TIPOS DE CLIENTES SPINNER

        tvTipoCliente = findViewById(R.id.tvTipoDeClienteCrearCliente);
        spinnerTiposClientes = findViewById(R.id.spinnerTipoCliente);

        TiposClientesClass tiposClientes = new TiposClientesClass();
        String[] itemsTiposClientes = tiposClientes.listaDeTiposCliente();
        // Crear un ArrayAdapter utilizando el array de cadena y un diseño predeterminado de spinner
        ArrayAdapter<String> tiposClienteAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, itemsTiposClientes);
        // Especifico el diseño a utilizar al mostrar las opciones
        tiposClienteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Aplicar el adaptador al Spineer
        spinnerTiposClientes.setAdapter(tiposClienteAdapter);

        //Creo el Listener del spinner
        spinnerTiposClientes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String separa = "-";
                String seleccion = CrearClientePop.this.spinnerTiposClientes.getSelectedItem().toString();
                int separaPisicion = seleccion.indexOf(separa);
                // Same split as the price list. The type code is only used for new clients,
                // because in edit mode this spinner is hidden and guardoCliente does not overwrite
                // tipoCliente.
                if (separaPisicion == -1) separaPisicion = seleccion.length();

                tipoClienteSeleccionado = seleccion.substring(0, separaPisicion);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        if (!esNuevo) {

            // append fills the empty fields and leaves the cursor at the end of the text; onResume
            // then places the name cursor at its end as well.
            nombre.append(miCliente.nombre.trim());
            razon.append(miCliente.razon.trim());
            direccion.append(miCliente.direccion.trim());
            rut.append(miCliente.ruc.trim());
            if (miCliente.tipoContribuyenteCFE == 0) rbEmpresa.setChecked(true);
            else rbConsumidorFinal.setChecked(true);

            // When the client's price list is among the loaded ones, its description is selected
            // so listaSeleccionada becomes that list's code.
            if (listaDePrecios.listaDePrecioCargada(miCliente.lista))
                listaPrecios.setSelection(tiposAdapter.getPosition(String.valueOf(listaDePrecios.obtenerDescripcion(miCliente.lista))));

            else {

                // When the client's list is not loaded, an entry is put first, made of the
                // client's list number, "-" and a notice. Selecting it keeps the code on save. For
                // example, list 7 gives "7-La lista…", and listaSeleccionada is "7".
                String[] itemsPreciosNuevos = new String[itemsPrecios.length + 1];
                itemsPreciosNuevos[0] = String.valueOf(miCliente.lista) + "-" + "La lista de precios del cliente no esta configurado para ser enviado en la carga";
                System.arraycopy(itemsPrecios, 0, itemsPreciosNuevos, 1, itemsPrecios.length);

                tiposAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, itemsPreciosNuevos);
                listaPrecios.setAdapter(tiposAdapter);
                listaPrecios.setSelection(0);

            }

            // The type spinner is set to the stored type and then hidden, so it cannot be changed
            // in edit mode.
            spinnerTiposClientes.setSelection(tiposClienteAdapter.getPosition(tiposClientes.obtenerDescripcion(miCliente.tipoCliente)));
            tvTipoCliente.setVisibility(View.GONE);
            spinnerTiposClientes.setVisibility(View.GONE);
        }


        botonGuardar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The business name and the rut or cedula are required for every client. The
                // message for a missing id follows the selected radio button.
                if (razon.getText().toString().trim().equals("")) {
                    Toast.makeText(CrearClientePop.this, "Debe ingresar una razón", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (rut.getText().toString().trim().equals("")) {
                    if (rbEmpresa.isChecked()) Toast.makeText(CrearClientePop.this, "Debe ingresar un rut", Toast.LENGTH_SHORT).show();
                    else Toast.makeText(CrearClientePop.this, "Debe ingresar una cedula", Toast.LENGTH_SHORT).show();

                    return;
                }

                // Validación para cliente eventual
                boolean esEventualValido = esEventual && !rbEmpresa.isChecked();
                if (esEventualValido) {
                    // Cliente eventual (solo datos básicos, sin guardar)
                    HashMap<String, Object> unCliente = new HashMap<>();
                    unCliente.put("rut", rut.getText().toString().trim());
                    unCliente.put("direccion", direccion.getText().toString().trim());
                    unCliente.put("nombre", nombre.getText().toString().trim());
                    unCliente.put("razon", razon.getText().toString().trim());
                    // This path is reached only when the company button is not checked, so esFinal
                    // is always 1 here, and eventual 1 tells the caller the client was not stored.
                    unCliente.put("esFinal", rbEmpresa.isChecked() ? 0 : 1);
                    unCliente.put("eventual", 1);
                    Intent intent = new Intent();
                    intent.putExtra("unClienteSeleccionado", unCliente);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // Validación para cliente completo
                    if (nombre.getText().toString().trim().equals("")) {
                        Toast.makeText(CrearClientePop.this, "Debe ingresar un nombre", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (direccion.getText().toString().trim().equals("")) {
                        Toast.makeText(CrearClientePop.this, "Debe ingresar una dirección", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (esNuevo) {
                        // A new ClienteClass is created only for new clients; in edit mode the
                        // object loaded in onCreate is updated, so guardoCliente keeps its code
                        // and type.
                        miCliente = new ClienteClass();
                    }

                    if (guardoCliente()) {
                        String mensaje = esNuevo ? "Crea" : "Modifica";
                        ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, 0, mensaje + " cliente " + miCliente.getCodigoCliente());
                        new ClienteContenido.ClienteItem(nombre.getText().toString().trim(), "", direccion.getText().toString().trim(), rut.getText().toString().trim(), razon.getText().toString().trim(), rbEmpresa.isChecked() ? 0 : 1);
                        // Regargar lista de clientes
                        ClienteContenido.ITEMS.clear();
                        ClienteContenido.cargarClientes();
                        // Recargar lista de clientes para el autocompletado
                        ImagenArticuloClienteFragmento.cargarListaClientes();
                        // Sets a static flag on MainScreen telling it that a client was created or
                        // changed.
                        MainScreen.CreaNuevoCliente = true;
                        cierraTeclado(v);
                        if (esEventual) {
                            HashMap<String, Object> unCliente = new HashMap<>();
                            unCliente.put("rut", rut.getText().toString().trim());
                            unCliente.put("direccion", direccion.getText().toString().trim());
                            unCliente.put("nombre", nombre.getText().toString().trim());
                            unCliente.put("razon", razon.getText().toString().trim());
                            unCliente.put("esFinal", rbEmpresa.isChecked() ? 0 : 1);
                            // eventual 0 and the saved client's code tell the caller this client
                            // now exists in storage.
                            unCliente.put("eventual", 0);
                            unCliente.put("codigo", miCliente.codigo);
                            Intent intent = new Intent();
                            intent.putExtra("unClienteSeleccionado", unCliente);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            // No result is set here, so the caller receives the default result.
                            finish();
                        }
                    } else {
                        Toast.makeText(CrearClientePop.this, "Ocurrió un error durante el guardado del cliente", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        cancelar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cierraTeclado(v);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Puts the cursor after any text that onCreate added to the name field.
        nombre.setSelection(nombre.getText().length());
    }

    private boolean guardoCliente() {

        // Only new clients get the database reference, facturaEnvases 1 and a type parsed from the
        // type spinner. A non-numeric selection makes parseInt throw NumberFormatException.
        if (esNuevo) {
            miCliente.BasedeDatos = getDB.getInstance().getAndroidApp();
            miCliente.facturaEnvases = 1;
            miCliente.tipoCliente = Integer.parseInt(tipoClienteSeleccionado);
        }

        miCliente.nombre = nombre.getText().toString().trim();
        miCliente.razon = razon.getText().toString().trim();
        miCliente.direccion = direccion.getText().toString().trim();
        // The phone is blanked and the mail is set to empty on every save, in edit mode too. A
        // failure while setting the mail is only printed and does not stop the save.
        miCliente.telefono = "";
        miCliente.ruc = rut.getText().toString().trim();

        try {
            miCliente.setMail("");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Company is stored as 0 and consumer final as 1, matching the way onCreate reads it back.
        if (rbEmpresa.isChecked()) miCliente.tipoContribuyenteCFE = 0;
        else miCliente.tipoContribuyenteCFE = 1;

        miCliente.lista = Integer.parseInt(listaSeleccionada);

        //Seteamos los datos por defecto
        miCliente.condicionVenta = null;
        miCliente.latitud = 0;
        miCliente.longitud = 0;
        ClienteCondicionClass condicion = new ClienteCondicionClass();
        condicion.BasedeDatos = getDB.getInstance().getAndroidApp();
        condicion.load(1);
        miCliente.condicionVenta = condicion;
        miCliente.departamento = 1;
        miCliente.barrio = 1;
        miCliente.pais = "UY";

        // An empty code makes Guardar create a client; the code passed from the intent makes it
        // update that client. The result of Guardar decides whether the caller reports success or
        // shows the error toast.
        if (esNuevo)
            return miCliente.Guardar("", "0", "0", MainScreen.ventanaActual);
        return miCliente.Guardar(codigo, "0", "0", MainScreen.ventanaActual);
    }

    private void muestraTeclado(View v) {
        // The view is focused first, because showSoftInput targets the focused view.
        v.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    private void cierraTeclado(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            try {
                // The token of the focused view is preferred, and v's window token is used only
                // when nothing has focus. HIDE_IMPLICIT_ONLY hides the keyboard only if it was not
                // shown by an explicit request.
                View view = CrearClientePop.this.getCurrentFocus();
                if (view != null) {
                    IBinder binder = view.getWindowToken();
                    imm.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_IMPLICIT_ONLY);
                } else {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
