/*
 * Builds in code a dialog for entering by hand the card, instalments, last four digits, ticket and
 * authorization of a POS charge. Mostrar lays out the amount, a card spinner and four text fields,
 * then shows the dialog. After that it takes over the Confirmar button, which checks the fields.
 * When they pass, it closes the dialog and hands a ResultadoCargaManualPOS to the callback.
 */
package com.renrafen.app.altocontrolmovil.Tarjetas.VentanaDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renrafen.app.altocontrolmovil.NumerosClass;
import com.renrafen.app.altocontrolmovil.Tarjetas.Clases.POSTransaccion;

import java.util.List;

/**
 * Manual entry of a charge the POS made but could not report: the user copies the card brand,
 * instalments, last four digits, ticket and authorization from the POS voucher. Confirmar is
 * called only with all of them filled in; Cancelar when the dialog is dismissed.
 */
public class CargaManualPOSDialog {
    private final Context contexto;
    /**
     * Spinner items; ArrayAdapter shows each one's toString as its label.
     */
    private final List<POSTransaccion.DatosTarjeta> tarjetas;

    public CargaManualPOSDialog(Context contexto, List<POSTransaccion.DatosTarjeta> tarjetas) {
        this.contexto = contexto;
        this.tarjetas = tarjetas;
    }

    public void Mostrar(double monto, int cuotas, final ICargaManualPOSDIalogRespuesta respuesta) {
        LinearLayout contenido = new LinearLayout(contexto);
        contenido.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels, so at density 2.0 this is 32 px; the bottom padding is left
        // at 0.
        int margen = (int) (16 * contexto.getResources().getDisplayMetrics().density);
        contenido.setPadding(margen, margen, margen, 0);

        TextView textoMonto = new TextView(contexto);
        textoMonto.setText("Monto cobrado: " + NumerosClass.redondearString(monto));
        contenido.addView(textoMonto);

        final Spinner spTarjeta = new Spinner(contexto);
        ArrayAdapter<POSTransaccion.DatosTarjeta> adaptador = new ArrayAdapter<POSTransaccion.DatosTarjeta>(contexto, android.R.layout.simple_spinner_item, tarjetas);
        adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spTarjeta.setAdapter(adaptador);
        contenido.addView(spTarjeta);

        // Two characters at most, so up to 99 instalments can be typed.
        final EditText edCuotas = campo(contenido, "Cuotas", InputType.TYPE_CLASS_NUMBER, 2);
        // A non-positive count from the caller starts the field at 1.
        edCuotas.setText(String.valueOf(cuotas > 0 ? cuotas : 1));
        final EditText edDigitos = campo(contenido, "Últimos 4 dígitos de la tarjeta", InputType.TYPE_CLASS_NUMBER, 4);
        final EditText edTicket = campo(contenido, "Número de ticket", InputType.TYPE_CLASS_NUMBER, 12);
        final EditText edAutorizacion = campo(contenido, "Número de autorización", InputType.TYPE_CLASS_TEXT, 12);

        // Not cancelable, so the back key and outside taps do not close it, and Cancelar is the
        // only way out without data. The positive listener is null here and is replaced after
        // show.
        final AlertDialog dialogo = new AlertDialog.Builder(contexto)
                .setTitle("Carga manual del cobro POS")
                .setView(contenido)
                .setCancelable(false)
                .setPositiveButton("Confirmar", null)
                .setNegativeButton("Cancelar", (d, w) -> respuesta.Cancelar())
                .create();
        // show must come first, because getButton returns null until the dialog is shown.
        dialogo.show();
        // Replaces the default click so the dialog stays open while data is missing.
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String digitos = edDigitos.getText().toString().trim();
            String ticket = edTicket.getText().toString().trim();
            String autorizacion = edAutorizacion.getText().toString().trim();
            int cantidadCuotas;
            try {
                // Empty or non-numeric text gives 0, which the check below rejects.
                cantidadCuotas = Integer.parseInt(edCuotas.getText().toString().trim());
            } catch (NumberFormatException ex) {
                cantidadCuotas = 0;
            }
            String error = null;
            // Checks run in this order, and only the first failure is shown.
            if (spTarjeta.getSelectedItem() == null)
                error = "Debe seleccionar la tarjeta";
            else if (cantidadCuotas <= 0)
                error = "La cantidad de cuotas debe ser superior a 0";
            else if (!digitos.matches("\\d{4}"))
                error = "Debe ingresar los últimos 4 dígitos de la tarjeta";
            else if (ticket.length() == 0)
                error = "Debe ingresar el número de ticket";
            else if (autorizacion.length() == 0)
                error = "Debe ingresar el número de autorización";
            // Returning here leaves the dialog open with the typed data.
            if (error != null) {
                Toast.makeText(contexto, error, Toast.LENGTH_SHORT).show();
                return;
            }
            ResultadoCargaManualPOS resultado = new ResultadoCargaManualPOS();
            resultado.cuotas = cantidadCuotas;
            resultado.ultimosDigitos = digitos;
            resultado.numeroTicket = ticket;
            resultado.numeroAuth = autorizacion;
            resultado.tarjeta = (POSTransaccion.DatosTarjeta) spTarjeta.getSelectedItem();
            // The dialog is closed before the callback runs.
            dialogo.dismiss();
            respuesta.Confirmar(resultado);
        });
    }

    /**
     * Adds to the layout a full-width field with a hint, an input type and a maximum length, in
     * call order, and returns it so its text can be read on confirm.
     */
    private EditText campo(LinearLayout contenido, String pista, int tipo, int largo) {
        EditText campo = new EditText(contexto);
        campo.setHint(pista);
        campo.setInputType(tipo);
        campo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(largo)});
        campo.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contenido.addView(campo);
        return campo;
    }
}
