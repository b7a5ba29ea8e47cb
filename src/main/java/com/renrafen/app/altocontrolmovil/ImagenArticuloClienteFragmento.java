/*
 * Shows the sale's current customer and article image, and lets the user change the customer by
 * typing in a dropdown, opening the customer search, scanning, or toggling an "eventual" (one-off)
 * customer. Customers are read from the local database into the static listaClientes that feeds
 * the dropdown. Results from the child activities come back in onActivityResult by request code: 1
 * for search, 2 for the eventual popup, 3 for scan. Every path writes into the shared customer and
 * document of the "Home" fragment and then recalculates its articles. onCreate must find that
 * fragment before onCreateView reads it.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.renrafen.app.altocontrolmovil.Clientes.CrearClientePop;
import com.renrafen.app.altocontrolmovil.PopUps.EscanearClientePop;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.ArrayList;
import java.util.HashMap;

public class ImagenArticuloClienteFragmento extends Fragment {

    /**
     * Static so cargarListaClientes can run without an instance. It is null until the first
     * onCreate, and clear() on null throws, so cargarListaClientes must not be called before then.
     */
    public static ArrayList<HashMap<String,Object>> listaClientes; //static para actualizar la lista de clientes al buscar desde el popup de cliente
    /**
     * Customer code read from parametros.clicomodin in onCreateView, or "" when that table has no
     * row. An eventual customer is built by loading this record and overwriting its fields.
     */
    public static String clienteComodin;

    public AutoCompleteTextView aTxtClientes;
    public ToggleButton botonClienteEventual;
    private HashMap<String, Object> clienteSeleccionado;
    /**
     * Code that unchecking the toggle restores. It stays null until a customer is picked, and
     * cargarUltimoCliente then falls back to the first customer.
     */
    private String ultimoClienteSeleccionado;

    private FragmentoInicial fragmentoInicial;
    private DocumentoVentaCaja_Fragment fragmentoVenta;
    private ImageView miImagen;
    public TextView rut;
    private TextView rutTexto;
    private TextView aTxtClientesTexto;

    public ImagenArticuloClienteFragmento() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new fragment replaces the shared list with an empty one. cargarListaClientes fills
        // it in onCreateView.
        listaClientes = new ArrayList<>();
        //obtengo el fragmento para llamar sus metodos

        fragmentoInicial = (FragmentoInicial) this.getActivity().getSupportFragmentManager().findFragmentByTag("Home");
        // findFragmentByTag returns null when no fragment has the tag. fragmentoInicial is
        // dereferenced in onCreateView, so the "Home" fragment must already be added.
        // fragmentoVenta is only needed by cargarUltimoCliente.
        fragmentoVenta = (DocumentoVentaCaja_Fragment) this.getActivity().getSupportFragmentManager().findFragmentByTag("VentaCaja");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment


        View vista = inflater.inflate(R.layout.fragmento_imgarticulo_cliente, container, false);

        // The list is filled before the adapter is built over it.
        cargarListaClientes();
        clienteComodin = consultarClienteComodin();

        BuscadorClientesCustomAdapter adapterClienteBuscador = new BuscadorClientesCustomAdapter(getActivity(), R.layout.dropdown_test, listaClientes);

         //busco el txt del cliente

        aTxtClientes = vista.findViewById(R.id.articuloYClienteCliente);
        botonClienteEventual=vista.findViewById(R.id.articuloYClienteClienteEventual);
        aTxtClientes.setAdapter(adapterClienteBuscador);
        rut = vista.findViewById(R.id.articuloYClienteClienteRut);
        rutTexto = vista.findViewById(R.id.articuloYClienteClienteRutTexto);
        aTxtClientes.setText(fragmentoInicial.miCliente.nombre);
        rut.setText(fragmentoInicial.miCliente.ruc);
        //Texto del textview de cliente
        aTxtClientesTexto = vista.findViewById(R.id.articuloYClienteClienteTexto);




        ImageButton btnBuscarCliente = (ImageButton) vista.findViewById(R.id.articuloYClienteClienteConsultar);
        ImageButton btnEscanearCliente = (ImageButton) vista.findViewById(R.id.btnEscanearCliente);

        // State taken from the layout before the listener below exists, so it opens no popup. When
        // checked, the name box is meant for the RUT, so the RUT row is hidden and the label reads
        // "Rut:".
        if (botonClienteEventual.isChecked()) {
            aTxtClientes.setText("");
            rut.setText("");
            rut.setVisibility(View.INVISIBLE);
            rutTexto.setVisibility(View.INVISIBLE);
            aTxtClientesTexto.setText("Rut:");
        } else {
            rut.setVisibility(View.VISIBLE);
            rutTexto.setVisibility(View.VISIBLE);
            aTxtClientesTexto.setText("Cliente:");
        }


        // Checking sets the static CrearClientePop.esEventual before starting that popup with
        // request 2. Unchecking, including setChecked(false) from code, reloads the last regular
        // customer.
        botonClienteEventual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                        CrearClientePop.esEventual = true;
                        startActivityForResult(new Intent(getActivity(),CrearClientePop.class),2);

                } else {

                    cargarUltimoCliente();
                }
            }
        });


        btnBuscarCliente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // The list is refreshed before the search activity opens, so customers added
                    // elsewhere are included.
                    cargarListaClientes(); //actualizo la lista de clientes
                    Intent mIntent = new Intent(getActivity(), ClienteDetalle.class);
                    startActivityForResult(mIntent,1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        btnEscanearCliente.setOnClickListener(b -> {

            Intent intent = new Intent(getActivity(), EscanearClientePop.class);
            startActivityForResult(intent,3);

        });


        aTxtClientes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is one of the maps built by cargarListaClientes, so "codigo" is
                // present.
                clienteSeleccionado = (HashMap<String,Object>) parent.getItemAtPosition(position);
                seleccionarCliente(clienteSeleccionado.get("codigo").toString(),false);
                rut.setText(fragmentoInicial.miCliente.ruc);
            }
        });

        miImagen = (ImageView) vista.findViewById(R.id.articuloYClienteImagen);
        cargarImagen();

        return vista;
    }

    public static void cargarListaClientes() {

        // accion is 1 when the customer has any invoice, else 2 when it has any visit, else 0. The
        // joins give one row per invoice or visit, but no joined column is selected, so DISTINCT
        // collapses them. For example, a customer with 3 invoices yields 3 identical rows and
        // keeps one.
        String consulta = "SELECT DISTINCT codigo,nombre,razon,direccion,telefono,(CASE WHEN fa.empresa IS NULL THEN (CASE WHEN vi.cliente IS NULL THEN 0 ELSE 2 END) ELSE 1 END)accion,(cl.ruc)rutcliente FROM clientes cl" +
                " LEFT JOIN facturas fa ON fa.cliente=cl.codigo" +
                " LEFT JOIN visitas vi ON vi.cliente=cl.codigo" +
                " ORDER BY cl.nombre";
        Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery(consulta, null);
        // The same list object is cleared and refilled, not replaced.
        listaClientes.clear();
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            String accion = cursor.getString(cursor.getColumnIndex("accion"));
            String codigo = cursor.getString(cursor.getColumnIndex("codigo"));
            String nombre = cursor.getString(cursor.getColumnIndex("nombre"));
            String razon  = cursor.getString(cursor.getColumnIndex("razon"));
            String telefono = cursor.getString(cursor.getColumnIndex("telefono"));
            String direction  = cursor.getString(cursor.getColumnIndex("direccion"));
            String rut = cursor.getString(cursor.getColumnIndex("rutcliente"));

            HashMap<String, Object> temp = new HashMap<>();

            temp.put("accion", accion);
            temp.put("codigo",codigo);
            temp.put("nombre", nombre);
            temp.put("razon", razon);
            temp.put("telefono", telefono);
            temp.put("direction", direction);
            temp.put("rut", rut);


            ImagenArticuloClienteFragmento.listaClientes.add(temp);
        }
        cursor.close();


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1: the search activity returns the chosen customer map, and only its "codigo" is
        // used.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            clienteSeleccionado =  (HashMap<String,Object>) data.getSerializableExtra("unClienteSeleccionado");
            String codigoCliente = clienteSeleccionado.get("codigo").toString();
            seleccionarCliente(codigoCliente,false);

        }
        // Request 2: "eventual" is 0 for a registered customer, which is selected normally.
        // Otherwise the typed data is laid over the wildcard record.
        if(requestCode == 2){
            if (resultCode == Activity.RESULT_OK) {
                clienteSeleccionado = (HashMap<String, Object>) data.getSerializableExtra("unClienteSeleccionado");
                int esEventual = Integer.parseInt(clienteSeleccionado.get("eventual").toString());
                if (esEventual == 0) {
                    String codigoCliente = clienteSeleccionado.get("codigo").toString();
                    fragmentoInicial.miCliente.Load(codigoCliente);
                    seleccionarCliente(codigoCliente,true);
                    rut.setText(fragmentoInicial.miCliente.ruc);

                } else {//si es eventual
                    // Loading the wildcard first keeps its other fields, such as tax, while the
                    // lines below overwrite only the entered ones.
                    fragmentoInicial.miCliente.Load(ImagenArticuloClienteFragmento.clienteComodin); //cargo el cliente comodin
                    fragmentoInicial.miCliente.ruc = clienteSeleccionado.get("rut").toString(); //el ruc ingresado
                    fragmentoInicial.miCliente.nombre = clienteSeleccionado.get("nombre").toString(); //el nombre ingresado
                    fragmentoInicial.miCliente.razon =clienteSeleccionado.get("razon").toString(); //la razon ingresada
                    fragmentoInicial.miCliente.direccion = clienteSeleccionado.get("direccion").toString();
                    // esFinal arrives as text and is parsed, so a non-numeric value throws here.
                    fragmentoInicial.miCliente.tipoContribuyenteCFE = Integer.valueOf(clienteSeleccionado.get("esFinal").toString());

                    aTxtClientes.setText(fragmentoInicial.miCliente.ruc);
                    rut.setText("");
                    rut.setVisibility(View.INVISIBLE);
                    rutTexto.setVisibility(View.INVISIBLE);
                    aTxtClientesTexto.setText("Rut:");

                    rut.setText(fragmentoInicial.miCliente.ruc);
                    // This path skips seleccionarCliente, so ultimoClienteSeleccionado still holds
                    // the last regular customer for when the toggle is unchecked.
                    fragmentoInicial.recalcularYReiniciarArticulos(false);
                }
            }else{
                // Cancelling the popup unchecks the toggle, which fires the listener and restores
                // the previous customer.
                botonClienteEventual.setChecked(false);
            }
    }
        // Request 3: the scan returns just the customer code under "cliente".
        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                String codigoCliente = data.getStringExtra("cliente");
                seleccionarCliente(codigoCliente,false);
            }
        }
    }

    /**
     * Loads the customer into the shared record, binds it to the document and copies its tax data.
     * Any exception is only logged, and the later steps, including the recalculation, are skipped.
     */
    private void seleccionarCliente(String codigoCliente,boolean esEventual) {
        try {
            fragmentoInicial.miCliente.Load(codigoCliente);
            aTxtClientes.setText(fragmentoInicial.miCliente.nombre);
            fragmentoInicial.miDocumento.Cliente = fragmentoInicial.miCliente;

            fragmentoInicial.miDocumento.ClienteImpuestoCodigo = fragmentoInicial.miCliente.impuesto;

            // A tax code of 0 means no customer tax. Otherwise the impuestos row gives percentage,
            // description and the "aplicacion" factor. If no row matches, the document keeps its
            // previous tax values.
            if ( fragmentoInicial.miCliente.impuesto != 0 ) {
                String comandoPro = "SELECT * FROM impuestos " +
                        "WHERE codigo = " + fragmentoInicial.miCliente.impuesto;
                Cursor cursorImpuesto = getDB.getInstance().getAndroidApp().rawQuery(comandoPro, null);
                if(cursorImpuesto.moveToFirst()) {
                    fragmentoInicial.miDocumento.ClienteImpuesto = cursorImpuesto.getDouble(cursorImpuesto.getColumnIndex("porcentaje"));
                    fragmentoInicial.miDocumento.ClienteImpuestoDescripcion = cursorImpuesto.getString(cursorImpuesto.getColumnIndex("descripcion")).trim();
                    fragmentoInicial.miDocumento.ImpuestoClienteCalculaSubtotal = cursorImpuesto.getDouble(cursorImpuesto.getColumnIndex("aplicacion"));
                }
                cursorImpuesto.close();

            } else {

                fragmentoInicial.miDocumento.ClienteImpuesto = 0.00;
                fragmentoInicial.miDocumento.ImpuestoClienteCalculaSubtotal = 0.00;

            }
            // Only when esEventual is true is the code left out of ultimoClienteSeleccionado
            // before the toggle changes.
            if(esEventual){
                botonClienteEventual.setChecked(true);
            }else{
                ultimoClienteSeleccionado=codigoCliente;
                botonClienteEventual.setChecked(false);
                rut.setText(fragmentoInicial.miCliente.ruc);
            }

            fragmentoInicial.recalcularYReiniciarArticulos(false);
            // The code is stored here once every earlier step succeeds. A regular client is also
            // stored just before the toggle is unchecked, so the toggle listener reloads this
            // client.
            ultimoClienteSeleccionado=codigoCliente;

        } catch (Exception e) {
            e.printStackTrace();

        }
    }
    /**
     * Restores the regular-customer layout and loads the last regular customer, or the first
     * customer if none was chosen. Unlike seleccionarCliente, it also asks the sale fragment to
     * recalculate its total.
     */
    private void cargarUltimoCliente(){
        rut.setVisibility(View.VISIBLE);
        rutTexto.setVisibility(View.VISIBLE);
        aTxtClientesTexto.setText("Cliente:");
        String codigoCliente=null;
        if(ultimoClienteSeleccionado==null){
            codigoCliente = fragmentoInicial.cargarPrimerCliente();
            fragmentoInicial.miCliente.Load(codigoCliente);
        }else{
            fragmentoInicial.miCliente.Load(ultimoClienteSeleccionado);
        }
        fragmentoInicial.miDocumento.Cliente = fragmentoInicial.miCliente;
        aTxtClientes.setText(fragmentoInicial.miDocumento.Cliente.nombre);
        rut.setText(fragmentoInicial.miCliente.ruc);
        fragmentoInicial.recalcularYReiniciarArticulos(false);
        fragmentoVenta.recalcularTotal();
    }
    /**
     * Takes column 0 of the first parametros row. The cursor is closed on both return paths.
     */
    private String consultarClienteComodin(){
        String sqlCliente = "SELECT clicomodin FROM parametros";
        Cursor cCliente = getDB.getInstance().getAndroidApp().rawQuery(sqlCliente, null);
        if (cCliente.moveToFirst()) {
            String clienteComodin= cCliente.getString(0);
            cCliente.close();
            return clienteComodin;
        }
        cCliente.close();
        return "";
    }
    /**
     * Shows the shared static FragmentoInicial.imagen, or a transparent drawable when it is null.
     * Any exception is only logged.
     */
    public void cargarImagen()
    {
        try {

            if (FragmentoInicial.imagen != null) {

                miImagen.setImageBitmap(FragmentoInicial.imagen);

            } else {

                miImagen.setImageResource(android.R.color.transparent);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the shared bitmap too, so a later cargarImagen shows transparent.
     */
    public void limpiarImagen()
    {
        try {
            FragmentoInicial.imagen = null;
            miImagen.setImageBitmap(null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();

    }
}
