/*
 * Shows a till closing on screen, saves it and then prints it, drawing every figure from one Cajas
 * instance. onCreate reads the counted amounts and mode flags from the arguments, and onCreateView
 * computes each total, fills the views and keeps the results as strings in fields. When the screen
 * is closing a till rather than viewing one, onCreateView also closes it and onViewCreated uploads
 * the closings. The print methods only read those fields, so they must run after onCreateView has
 * filled them; the button that calls them is set up there.
 */
package com.renrafen.app.altocontrolmovil;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.app.altocontrolmovil.Documentos.ExploradorDocumentoRecyclerViewAdapter;
import com.renrafen.app.altocontrolmovil.Documentos.ExploradorDocumentosFragment;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.Impresion.Communication;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.Impresion.PrinterSetting;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.Impresion.localizereceipts.ILocalizeReceipts;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.mi_imprimir;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.MensajeWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.MetodosRemotos;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.gprinter.command.EscCommand;
import com.gprinter.command.GpUtils;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class CajasFragmento extends Fragment {
    /**
     * Static listener handed to the document list adapter in onCreateView, so it is shared by
     * every instance of this fragment.
     */
    private static ExploradorDocumentosFragment.ExploradorDocFragmentInteractionListener mListener;

    /**
     * Single source of every figure on this screen; each query passes verAnterior to choose
     * between the current till and the one already closed.
     */
    Cajas caja = new Cajas();


    //Valores calculados para cierre de caja
    private String cajaId, vendedorNombre, cantidadIngresoCaja,
            totalIngresoCaja,cantidadSalidaCaja, totalSalidaCaja, totalEfectivo, totalTarjeta,
            totalCheque,recuento, diferencia, fecha, hora,
            totalDetalle, total,ivaBasicoTotal,ivaMinimoTotal,
            totalTickets,totalVoucher;

    /**
     * Labels read from the layout text and upper-cased in onCreateView; the print methods put them
     * before each value, so printed captions follow the layout strings.
     */
    private String textoCajaId, textoVendedorNombre, textoCantidadIngresoCaja,
            textoTotalIngresoCaja,textoCantidadSalidaCaja, textoTotalSalidaCaja, textoTotalEfectivo,
            textoTotalTarjeta, textoTotalVoucher, textoTotalTickets, textoTotalDetalle, textoTotal, textoRecuento, textoDiferencia,
            textoIvaBasicoPorcetaje, textoIvaMinimoPorcetaje, textoIvaBasicoTotal, textoIvaMinimoTotal;


    /**
     * Section titles taken from the layout in the same way as the labels and printed as headers.
     */
    private String tituloUno,tituloIngresoCaja,tituloSalidaCaja,tituloDos;
    /**
     * Ready-made print blocks for the first to fourth foreign currency, built in onCreateView.
     * Each holds the expected total, the count and the difference on three lines.
     */
    private String impresionMoneda1,impresionMoneda2,impresionMoneda3,impresionMoneda4;

    /**
     * Currency numbers found in the till's documents. The print methods walk this list again so
     * that the slot order matches the screen.
     */
    private ArrayList<Integer> listaMonedas;
    /**
     * Counted amounts for up to four foreign currencies, one per slot. They come from the
     * arguments when closing, or are replaced by the stored count when verAnterior is set.
     */
    private double montoMonedaDos,montoMonedaTres,montoMonedaCuatro,montoMonedaCinco;


    /**
     * Net subtotals for the "Basico" and "Minimo" groups, rounded to two decimals and kept as
     * numbers for printing.
     */
    private double netoBasico,netoMinimo;
    private String textoNetoBasico,textoNetoMinimo;


    /**
     * Cash counted by the user, taken from the "CantidadEfectivo" argument. When closing, it
     * becomes the recount and the amount passed to cierroCaja.
     */
    private double efectivoIngresadoCaja;

    /**
     * esVisualizacion means the till is only being viewed, so it is not closed or uploaded.
     * verAnterior means the figures come from the till already closed, including its stored
     * counts.
     */
    private boolean esVisualizacion,verAnterior;

    /**
     * Time of the last accepted or rejected print tap, from SystemClock.elapsedRealtime, used to
     * drop repeated taps.
     */
    private long mLastClickTime = 0;


    public CajasFragmento() {
    }

    /**
     * Creates the fragment without arguments; callers that need the counts or flags must set a
     * Bundle with the keys read in onCreate.
     */
    public static CajasFragmento newInstance() {
        CajasFragmento fragment = new CajasFragmento();
        return fragment;
    }

    /**
     * Reads the arguments before the view exists, because onCreateView uses these values to decide
     * what to compute and whether to close the till.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys that are missing from a present Bundle read as 0 or false. Without any arguments
        // the flags keep their default false, so the fragment takes the closing path with a cash
        // count of zero.
        if (getArguments() != null) {
            Bundle parametros = getArguments();
            efectivoIngresadoCaja = parametros.getDouble("CantidadEfectivo");
            esVisualizacion = parametros.getBoolean("esVisualizacion");
            verAnterior = parametros.getBoolean("verAnterior");
            montoMonedaDos = parametros.getDouble("montoDos");
            montoMonedaTres = parametros.getDouble("montoTres");
            montoMonedaCuatro = parametros.getDouble("montoCuatro");
            montoMonedaCinco = parametros.getDouble("montoCinco");
        }else{
            //La caja no tiene efectivo registrado porque venimos a ver los datos
            efectivoIngresadoCaja = 0;
        }

        // asignoDocumentosaCaja is called here in onCreate so that it runs before every caja query
        // made in onCreateView.
        if (esVisualizacion) {
            //Asigno a la caja los documentos de la caja vieja
            caja.asignoDocumentosaCaja();
        }


    }

    /**
     * Computes and shows the whole closing, and fills the string fields the print methods use.
     * When not only viewing, it ends by closing the till with the recount.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view below is looked up in this inflated layout. The label views are read only for
        // their text.
        View v = inflater.inflate(R.layout.fragment_cajas2, container, false);

        TextView txtDiferencia = v.findViewById(R.id.txtDiferencia);
        TextView txtCaja = v.findViewById(R.id.txtCaja);
        TextView txtVendedor = v.findViewById(R.id.txtVendedor);
        TextView txtFecha = v.findViewById(R.id.txtFecha);
        TextView txtHora = v.findViewById(R.id.txtHora);
        TextView txtCantidadIngresosCaja = v.findViewById(R.id.txtCantidadIngresosCaja);
        TextView txtTotalIngresosCaja = v.findViewById(R.id.txtTotalIngresosCaja);
        TextView txtCantidadSalidasCaja = v.findViewById(R.id.txtCantidadSalidasCaja);
        TextView txtTotalSalidasCaja = v.findViewById(R.id.txtTotalSalidasCaja);
        TextView txtTotal = v.findViewById(R.id.txtTotal);
        TextView txtTotalDetalle = v.findViewById(R.id.txtTotalDetalle);
        TextView txtTotalEfectivo = v.findViewById(R.id.txtTotalEfectivo);
        TextView txtTotalTarjetas = v.findViewById(R.id.txtTotalTarjeta);
        TextView txtTotalVoucher = v.findViewById(R.id.txtTotalVouchers);
        TextView txtTotalTickets = v.findViewById(R.id.txtTotalTickets);
        TextView txtIvaBasicoImpuesto = v.findViewById(R.id.txtImporteBasico);
        TextView txtIvaMinimoImpuesto = v.findViewById(R.id.txtImporteMinimo);
        TextView txtRecuento = v.findViewById(R.id.txtRecuento);
        FloatingActionButton imprimir = v.findViewById(R.id.btnImprimir);


        TextView txtTextoCajaId = v.findViewById(R.id.textoTxtCaja);
        TextView textoTxtVendedorNombre = v.findViewById(R.id.textoTxtVendedor);
        TextView textoTituloUno = v.findViewById(R.id.textoTituloUno);
        TextView textoTituloIngresoCaja = v.findViewById(R.id.textoTituloIngresoCaja);
        TextView textoTituloSalidaCaja = v.findViewById(R.id.textoTituloSalidaCaja);
        TextView textoTituloDos = v.findViewById(R.id.textoTituloDos);
        TextView textoTxtCantidadIngresoCaja = v.findViewById(R.id.textoTxtCantidadIngresosCaja);
        TextView textoTxtTotalIngresoCaja = v.findViewById(R.id.textoTxtTotalIngresosCaja);
        TextView textoTxtCantidadSalidaCaja = v.findViewById(R.id.textoTxtCantidadSalidasCaja);
        TextView textoTxtTotalSalidaCaja = v.findViewById(R.id.textoTxtTotalSalidasCaja);
        TextView textoTxtTotalEfectivo = v.findViewById(R.id.textoTxtTotalEfectivo);

        TextView textoTxtTotalTarjeta = v.findViewById(R.id.textoTxtTotalTarjeta);
        TextView textoTxtTotalVoucher = v.findViewById(R.id.txtTextoVouchers);


        TextView textoTxtTotalDetalle = v.findViewById(R.id.textoTxtTotalDetalle);
        TextView textoTxtIvaBasicoPorcetaje = v.findViewById(R.id.textoTxtIvaBasico);
        TextView textoTxtIvaMinimoPorcetaje = v.findViewById(R.id.textoTxtIvaMinimo);
        TextView textoTxtTotal = v.findViewById(R.id.textoTxtTotal);
        TextView textoTxtRecuento = v.findViewById(R.id.textoTxtRecuento);
        TextView textoTxtDiferencia = v.findViewById(R.id.textoTxtDiferencia);

        // Container for the foreign currency block. It turns visible only when at least one
        // currency is found, and the first slot relies on it alone to show.
        ConstraintLayout clMonedasExtranjeras = v.findViewById(R.id.ConstraintMonedaExtranjera);
        TextView tvDescripcionMonedaDos = v.findViewById(R.id.tvMonedaExDos);
        TextView tvTotalMonedaDos = v.findViewById(R.id.tvTotalExDos);
        TextView tvTotalRecuentoDos = v.findViewById(R.id.tvTotalExRecDos);
        TextView tvDiferenciaDos = v.findViewById(R.id.tvTotalExDifDos);
        TextView tvDescripcionMonedaTres = v.findViewById(R.id.tvMonedaExTres);
        TextView tvTotalMonedaTres = v.findViewById(R.id.tvTotalExTres);
        TextView tvRecuentoTres = v.findViewById(R.id.tvExRecuentoTres);
        TextView tvTotalRecuentoTres = v.findViewById(R.id.tvTotalExRecTres);
        TextView tvDiferenciaTres = v.findViewById(R.id.tvExDifTres);
        TextView tvTotalDiferenciaTres = v.findViewById(R.id.tvTotalExDifTres);
        TextView tvDescripcionMonedaCuatro = v.findViewById(R.id.tvMonedaExCuatro);
        TextView tvTotalMonedaCuatro = v.findViewById(R.id.tvTotalExCuatro);
        TextView tvRecuentoCuatro = v.findViewById(R.id.tvExRecuentoCuatro);
        TextView tvTotalRecuentoCuatro = v.findViewById(R.id.tvTotalExRecCuatro);
        TextView tvDiferenciaCuatro = v.findViewById(R.id.tvExDifCuatro);
        TextView tvTotalDiferenciaCuatro = v.findViewById(R.id.tvTotalExDifCuatro);
        TextView tvDescripcionMonedaCinco = v.findViewById(R.id.tvMonedaExCinco);
        TextView tvTotalMonedaCinco = v.findViewById(R.id.tvTotalExCinco);
        TextView tvRecuentoCinco = v.findViewById(R.id.tvExRecuentoCinco);
        TextView tvTotalRecuentoCinco = v.findViewById(R.id.tvTotalExRecCinco);
        TextView tvDiferenciaCinco = v.findViewById(R.id.tvExDifCinco);
        TextView tvTotalDiferenciaCinco = v.findViewById(R.id.tvTotalExDifCinco);


        TextView tvTextoNetoBasico = v.findViewById(R.id.textoNetoBasico);
        TextView tvNetoBasico = v.findViewById(R.id.tvNetoBasico);
        TextView tvTextoNetoMinimo = v.findViewById(R.id.textoNetoMinimo);
        TextView tvNetoMinimo = v.findViewById(R.id.tvNetoMinimo);

        TextView tvTotalCheques = v.findViewById(R.id.tvTotalCheques);


        //Traigo el estado de la configuración de la impresora al estado actual
        if(MainScreen.modoimpresion == MainScreen.modoimpresiondef.Usb){
            PrinterSetting configuracion = new PrinterSetting(this.getContext());
            boolean estadoImpresora = configuracion.getEstado();
        }

        //Traigo los labels que voy a utilizar para imprimir
        textoCajaId = txtTextoCajaId.getText().toString().toUpperCase();
        // Labels must be captured here, in onCreateView, because the print methods read only these
        // fields and never the views.
        textoVendedorNombre =textoTxtVendedorNombre.getText().toString().toUpperCase();
        tituloUno =textoTituloUno.getText().toString().toUpperCase();
        tituloIngresoCaja =textoTituloIngresoCaja.getText().toString().toUpperCase();
        tituloSalidaCaja =textoTituloSalidaCaja.getText().toString().toUpperCase();
        tituloDos =textoTituloDos.getText().toString().toUpperCase();
        textoCantidadIngresoCaja =textoTxtCantidadIngresoCaja.getText().toString().toUpperCase();
        textoTotalIngresoCaja =textoTxtTotalIngresoCaja.getText().toString().toUpperCase();
        textoCantidadSalidaCaja =textoTxtCantidadSalidaCaja.getText().toString().toUpperCase();
        textoTotalSalidaCaja =textoTxtTotalSalidaCaja.getText().toString().toUpperCase();
        textoTotalEfectivo =textoTxtTotalEfectivo.getText().toString().toUpperCase();
        textoTotalTarjeta =textoTxtTotalTarjeta.getText().toString().toUpperCase();
        textoTotalVoucher =textoTxtTotalVoucher.getText().toString().toUpperCase();
        textoTotalDetalle =textoTxtTotalDetalle.getText().toString().toUpperCase();
        textoIvaBasicoPorcetaje =textoTxtIvaBasicoPorcetaje.getText().toString().toUpperCase();
        textoIvaMinimoPorcetaje =textoTxtIvaMinimoPorcetaje.getText().toString().toUpperCase();
        textoTotal =textoTxtTotal.getText().toString().toUpperCase();
        textoRecuento =textoTxtRecuento.getText().toString().toUpperCase();
        textoDiferencia =textoTxtDiferencia.getText().toString().toUpperCase();

        textoNetoBasico = tvTextoNetoBasico.getText().toString().toUpperCase();
        textoNetoMinimo = tvTextoNetoMinimo.getText().toString().toUpperCase();

        //Imprime el cierre de caja según el modo de impresión configurado
        imprimir.setOnClickListener(new View.OnClickListener() {
            // A tap within 3000 ms (3 s) of the previous tap is dropped and still resets the
            // timer, so steady tapping keeps being ignored. Example: taps at 0, 2000 and 4500 ms
            // give one print, because 4500 − 2000 = 2500 is below 3000.
            @Override
            public void onClick(View v) {

                //Evita impresiones repetidas por clics seguidos
                if(SystemClock.elapsedRealtime() - mLastClickTime < 3000){
                    mLastClickTime = SystemClock.elapsedRealtime();
                    imprimir.cancelPendingInputEvents();
                    return;
                }

                // The time is stored before printing, so a tap that comes while a print is still
                // being built counts as a repeat.
                mLastClickTime = SystemClock.elapsedRealtime();

                // Chooses the printer path from the global mode. Usb builds Star commands, UsbGral
                // sends plain text, and Apex sends the same text through the M58 routine. Any
                // other mode prints nothing.
                if(MainScreen.modoimpresion == MainScreen.modoimpresiondef.Usb){
                    imprimirUsb();
                }else if(MainScreen.modoimpresion == MainScreen.modoimpresiondef.UsbGral){
                    imprimirUsbGral(false);
                }else if(MainScreen.modoimpresion == MainScreen.modoimpresiondef.Apex){
                    imprimirUsbGral(true);
                }
            }
        });

        // The print button is hidden only when viewing the current till; it stays visible when
        // closing and when viewing the previous closing.
        if(esVisualizacion == true && verAnterior == false) {
            imprimir.setVisibility(View.GONE);
        }

        //Traigo las monedas extranjeras de la caja, si existen
        listaMonedas = caja.regresaMonedasExtranjerasEnDocumentos(false,verAnterior);

        // contador maps the list position to a fixed screen slot, from 1 to 4. Currencies after
        // the fourth are counted but not shown or printed.
        int contador=0;
        for (Integer numeroMoneda : listaMonedas) {
            contador = contador + 1;

            // The first currency uses the "Dos" views and montoMonedaDos. Only the container is
            // made visible here, and its own label views are not switched on one by one.
            if (contador==1){
                clMonedasExtranjeras.setVisibility(View.VISIBLE);
                MonedasClass monedasClass = new MonedasClass();
                MonedasClass.Moneda monedaUno = monedasClass.new Moneda(numeroMoneda);
                // Expected amount for this currency, summed from the till's documents. Example:
                // with 150.0 expected and 140.0 counted, the difference shown is −10.0.
                double totalCargadoPorMoneda = caja.sumaTotalDocumentosPorMoneda(numeroMoneda,verAnterior);
                String letrosParaDocumentoImpresa = "Total a rendir " + monedaUno.descripcion.toLowerCase() +":";
                tvDescripcionMonedaDos.setText(letrosParaDocumentoImpresa);
                // The symbol is joined straight to the raw double, so 150.0 shows as the symbol
                // followed by "150.0" with no rounding.
                String totalMoneda = monedaUno.simbolo +  totalCargadoPorMoneda;

                tvTotalMonedaDos.setText(totalMoneda);


                // With verAnterior the stored count replaces the argument. When closing, the
                // argument count is saved for this currency. When only viewing the current till,
                // neither happens and the argument value is shown.
                if (verAnterior){
                    //La caja ya está cerrada y entonces vamos a cargarla desde la caja
                    montoMonedaDos = caja.cargoRecuentoExtranjero(numeroMoneda);
                }else if (verAnterior==false && esVisualizacion==false){
                    //La caja "se está cerrando"
                    caja.guardoRecuentoExtranjero(numeroMoneda,montoMonedaDos);
                }

                String recuentoMoneda = monedaUno.simbolo + " " +  montoMonedaDos;
                tvTotalRecuentoDos.setText(recuentoMoneda);

                // The difference is rounded to two decimals through redondear. The total and the
                // count are shown as they are.
                String diferenciaMoneda = monedaUno.simbolo + " " +  redondear(montoMonedaDos - totalCargadoPorMoneda, 2) ;
                tvDiferenciaDos.setText(diferenciaMoneda);

                // The same text shown on screen is kept for printing, so the printed block matches
                // the screen.
                impresionMoneda1 = letrosParaDocumentoImpresa + " " + totalMoneda + "\n" + "Recuento: " + recuentoMoneda + "\n" + "Diferencia: " + diferenciaMoneda;
            }

            // The second currency fills the "Tres" views and, unlike the first, switches each of
            // its views to visible itself.
            if (contador==2) {
                MonedasClass monedasClass = new MonedasClass();
                MonedasClass.Moneda monedaUno = monedasClass.new Moneda(numeroMoneda);
                double totalCargadoPorMoneda = caja.sumaTotalDocumentosPorMoneda(numeroMoneda,verAnterior);
                String letrosParaDocumentoImpresa = "Total a rendir " + monedaUno.descripcion.toLowerCase() +":";
                tvDescripcionMonedaTres.setText(letrosParaDocumentoImpresa);
                String totalMoneda = monedaUno.simbolo +  totalCargadoPorMoneda;
                tvTotalMonedaTres.setText(totalMoneda);

                if (verAnterior){
                    //La caja ya está cerrada y entonces vamos a cargarla desde la caja
                    montoMonedaTres = caja.cargoRecuentoExtranjero(numeroMoneda);
                }else if (verAnterior==false && esVisualizacion==false){
                    //La caja "se está cerrando"
                    caja.guardoRecuentoExtranjero(numeroMoneda,montoMonedaTres);
                }

                String recuentoMoneda = monedaUno.simbolo + " " +  montoMonedaTres ;
                tvTotalRecuentoTres.setText(recuentoMoneda);
                String diferenciaMoneda = monedaUno.simbolo + " " +  redondear(montoMonedaTres - totalCargadoPorMoneda, 2);
                tvTotalDiferenciaTres.setText(diferenciaMoneda);

                // These views are hidden unless a second currency exists, so they are turned on
                // only inside this branch.
                tvDescripcionMonedaTres.setVisibility(View.VISIBLE);
                tvTotalMonedaTres.setVisibility(View.VISIBLE);
                tvRecuentoTres.setVisibility(View.VISIBLE);
                tvTotalRecuentoTres.setVisibility(View.VISIBLE);
                tvDiferenciaTres.setVisibility(View.VISIBLE);
                tvTotalDiferenciaTres.setVisibility(View.VISIBLE);


                impresionMoneda2 = letrosParaDocumentoImpresa + " " + totalMoneda + "\n" + "Recuento: " + recuentoMoneda + "\n" + "Diferencia: " + diferenciaMoneda;
            }

            // The third currency uses the "Cuatro" views and montoMonedaCuatro in the same way as
            // the second.
            if (contador==3) {
                MonedasClass monedasClass = new MonedasClass();
                MonedasClass.Moneda monedaUno = monedasClass.new Moneda(numeroMoneda);
                double totalCargadoPorMoneda = caja.sumaTotalDocumentosPorMoneda(numeroMoneda,verAnterior);
                String letrosParaDocumentoImpresa = "Total a rendir " + monedaUno.descripcion.toLowerCase() +":";
                tvDescripcionMonedaCuatro.setText(letrosParaDocumentoImpresa);
                String totalMoneda = monedaUno.simbolo + " " +  totalCargadoPorMoneda ;
                tvTotalMonedaCuatro.setText(totalMoneda);



                if (verAnterior){
                    //La caja ya está cerrada y entonces vamos a cargarla desde la caja
                    montoMonedaCuatro = caja.cargoRecuentoExtranjero(numeroMoneda);
                }else if (verAnterior==false && esVisualizacion==false){
                    //La caja "se está cerrando"
                    caja.guardoRecuentoExtranjero(numeroMoneda,montoMonedaCuatro);
                }

                String recuentoMoneda = monedaUno.simbolo + " " + montoMonedaCuatro;
                tvTotalRecuentoCuatro.setText(recuentoMoneda);
                String diferenciaMoneda = monedaUno.simbolo + redondear(montoMonedaCuatro - totalCargadoPorMoneda, 2);
                tvTotalDiferenciaCuatro.setText(diferenciaMoneda);

                tvDescripcionMonedaCuatro.setVisibility(View.VISIBLE);
                tvTotalMonedaCuatro.setVisibility(View.VISIBLE);
                tvRecuentoCuatro.setVisibility(View.VISIBLE);
                tvTotalRecuentoCuatro.setVisibility(View.VISIBLE);
                tvDiferenciaCuatro.setVisibility(View.VISIBLE);
                tvTotalDiferenciaCuatro.setVisibility(View.VISIBLE);


                impresionMoneda3 = letrosParaDocumentoImpresa + " " + totalMoneda + "\n" + "Recuento: " + recuentoMoneda + "\n" + "Diferencia: " + diferenciaMoneda;
            }

            // The fourth currency uses the "Cinco" views and montoMonedaCinco, the last slot
            // available.
            if (contador==4) {
                MonedasClass monedasClass = new MonedasClass();
                MonedasClass.Moneda monedaUno = monedasClass.new Moneda(numeroMoneda);
                double totalCargadoPorMoneda = caja.sumaTotalDocumentosPorMoneda(numeroMoneda,verAnterior);
                String letrosParaDocumentoImpresa = "Total a rendir " + monedaUno.descripcion.toLowerCase() +":";
                tvDescripcionMonedaCinco.setText(letrosParaDocumentoImpresa);
                String totalMoneda = monedaUno.simbolo + " " +  totalCargadoPorMoneda ;
                tvTotalMonedaCinco.setText(totalMoneda);

                if (verAnterior){
                    //La caja ya está cerrada y entonces vamos a cargarla desde la caja
                    montoMonedaCinco = caja.cargoRecuentoExtranjero(numeroMoneda);
                }else if (verAnterior==false && esVisualizacion==false){
                    //La caja "se está cerrando"
                    caja.guardoRecuentoExtranjero(numeroMoneda,montoMonedaCinco);
                }

                String recuentoMoneda = monedaUno.simbolo + " " + montoMonedaCinco;
                tvTotalRecuentoCinco.setText(recuentoMoneda);
                String diferenciaMoneda = monedaUno.simbolo + redondear(montoMonedaCinco - totalCargadoPorMoneda, 2);
                tvTotalDiferenciaCinco.setText(diferenciaMoneda);

                tvDescripcionMonedaCinco.setVisibility(View.VISIBLE);
                tvTotalMonedaCinco.setVisibility(View.VISIBLE);
                tvRecuentoCinco.setVisibility(View.VISIBLE);
                tvTotalRecuentoCinco.setVisibility(View.VISIBLE);
                tvDiferenciaCinco.setVisibility(View.VISIBLE);
                tvTotalDiferenciaCinco.setVisibility(View.VISIBLE);

                impresionMoneda4 = letrosParaDocumentoImpresa + " " + totalMoneda + "\n" + "Recuento: " + recuentoMoneda + "\n" + "Diferencia: " + diferenciaMoneda;
            }
        }


        //Seteo la lista de documentos de la caja
        ExploradorDocumentoRecyclerViewAdapter adapter = new ExploradorDocumentoRecyclerViewAdapter(
                caja.listaDocumentosEnCaja(verAnterior), mListener,false,getContext(),null,null,null,null);
        // The list shows the documents of the till selected by verAnterior through the shared
        // adapter, with a vertical LinearLayoutManager.
        Context context = v.getContext();
        RecyclerView recyclerView = v.findViewById(R.id.listaDocumentosCaja);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        //Traigo el resto de la info de la caja
        cajaId = String.valueOf(MainScreen.miVendedor.caja);
        // The till number and seller come from the global MainScreen.miVendedor, not from caja, so
        // they show the current seller even when verAnterior is set.
        vendedorNombre = MainScreen.miVendedor.nombre;
        // cantidadMovCaja and totalMovCaja take true for cash-in movements and false for cash-out
        // movements.
        cantidadIngresoCaja = String.valueOf(caja.cantidadMovCaja(true,verAnterior));
        cantidadSalidaCaja = String.valueOf(caja.cantidadMovCaja(false,verAnterior));

        // The totals are kept as plain String.valueOf strings, so they print with Java double
        // formatting, for example 200.0.
        double ingreso = caja.totalMovCaja(true,verAnterior);
        totalIngresoCaja = String.valueOf(ingreso);
        double egreso = caja.totalMovCaja(false,verAnterior);
        totalSalidaCaja = String.valueOf(egreso);
        double efectivo = caja.totalCajaEfectivo(verAnterior);
        double voucher = caja.totalCajaVoucher(verAnterior);
        double cheque = caja.sumaCheques(verAnterior);
        // The voucher discount total is shown and printed as "vouchers" but is left out of
        // totalDet below.
        double totalVoucherDescuento = caja.totalCajaVoucherDescuento(verAnterior);
        double totalTicket= caja.totalCajaTickets(verAnterior);
        totalEfectivo = String.valueOf(efectivo);
        totalTarjeta = String.valueOf(voucher);
        totalCheque = String.valueOf(cheque);
        totalTickets = String.valueOf(totalTicket);
        totalVoucher = String.valueOf(totalVoucherDescuento);

        // The detail total adds cash, card vouchers, cheques and tickets. Example: 1000 + 300 + 50
        // + 20 gives 1370.0.
        double totalDet = efectivo + voucher + cheque + totalTicket ;
        this.totalDetalle = String.valueOf(redondear(totalDet, 2));

        // The expected cash is the cash sales plus cash-in minus cash-out, rounded to two
        // decimals. Example: 1000 + 200 − 50 gives 1150.0.
        this.total = String.valueOf(redondear(efectivo + ingreso - egreso, 2));
        // The local numeric recount used for the difference. The field this.recuento holds the
        // same value as text for display and printing.
        double recuento;

        //Recuento de caja
        if(verAnterior == true){
            //La caja ya está cerrada y entonces vamos a cargarla desde la caja
            recuento = caja.obtenerRecuentoAnterior();
        }
        else{
            //La caja "se está cerrando"
            recuento = efectivoIngresadoCaja;
        }

        // The text recount follows the same rule as the number above: the stored count for a
        // closed till, otherwise the cash typed in.
        if(verAnterior == true){
            //Si la caja ya está cerrada estoy mostrando el recuento original, no el total
            this.recuento = String.valueOf(caja.obtenerRecuentoAnterior());
        }
        else{
            //La caja "se está cerrando"
            this.recuento = String.valueOf(efectivoIngresadoCaja);
        }

        //Diferencia entre el recuento y lo que calcula "el sistema"
        double dif = (recuento - Double.parseDouble(total));
        // The difference subtracts the rounded total, parsed back from its string, from the
        // recount. Example: 1100 − 1150.0 gives −50.0, where a negative value means less cash was
        // counted than expected.
        this.diferencia = String.valueOf(redondear(dif, 2));

        //Seteo los valores de netos
        double netosBasico = caja.calculoSubtotales("Basico",verAnterior);
        // Each net subtotal is rounded with HALF_UP before it is shown and stored, so the screen
        // and the printout show the same figure.
        netosBasico = redondear(netosBasico,2);
        netoBasico = netosBasico;
        tvNetoBasico.setText(String.valueOf(netoBasico));

        double netosMinimo = caja.calculoSubtotales("Minimo",verAnterior);
        netosMinimo = redondear(netosMinimo,2);
        netoMinimo = netosMinimo;
        tvNetoMinimo.setText(String.valueOf(netoMinimo));


        //Calculos del iva
        Hashtable<String, String> ivaArticulos = caja.calculoIva(verAnterior);
        // Each IVA total stays 0 when calculoIva returns no entry for its key. A present entry
        // must parse as a double or parseDouble throws.
        double ivaMinimoTotal= 0;
        double ivaBasicoTotal=0;

        String ivaMinimo = ivaArticulos.get("IVA Minimo");
        String ivaBasico = ivaArticulos.get("IVA Basico");

        if(ivaMinimo != null) {
            double ivaMin = Double.parseDouble(ivaMinimo);
            ivaMin = redondear(ivaMin,2);
            ivaMinimoTotal = ivaMin;
        }

        if(ivaBasico != null) {
            double ivaBas = Double.parseDouble(ivaBasico);
            ivaBas = redondear(ivaBas,2);
            ivaBasicoTotal = ivaBas;
        }

        this.ivaBasicoTotal= String.valueOf(ivaBasicoTotal);
        this.ivaMinimoTotal= String.valueOf(ivaMinimoTotal);

        // The date and time are formatted in the default locale when the view is built, so a later
        // print shows when the screen opened, not when it printed.
        this.fecha = DateFormat.getDateInstance().format(new Date());
        this.hora = DateFormat.getTimeInstance().format(new Date());

        //Seteo los datos en la pantalla
        txtCaja.setText(String.valueOf(MainScreen.miVendedor.caja));
        // The screen shows the same strings the print methods use, so both stay consistent.
        txtVendedor.setText(vendedorNombre);
        txtCantidadIngresosCaja.setText(cantidadIngresoCaja);
        txtTotalIngresosCaja.setText(totalIngresoCaja);
        txtCantidadSalidasCaja.setText(cantidadSalidaCaja);
        txtTotalSalidasCaja.setText(totalSalidaCaja);
        txtTotalEfectivo.setText(totalEfectivo);
        txtTotalTarjetas.setText(totalTarjeta);
        txtTotalVoucher.setText(totalVoucher);
        txtTotalTickets.setText(totalTickets);
        txtTotalDetalle.setText(totalDetalle);
        txtTotal.setText(total);
        txtRecuento.setText(this.recuento);
        txtDiferencia.setText(diferencia);
        txtIvaBasicoImpuesto.setText(this.ivaBasicoTotal);
        txtIvaMinimoImpuesto.setText(this.ivaMinimoTotal);
        txtFecha.setText(fecha);
        txtHora.setText(hora);
        tvTotalCheques.setText(totalCheque);

        // The till is closed only when it is not being viewed. This call comes last, after every
        // figure above has been read from caja, and passes the recount parsed back from its
        // string.
        if (!esVisualizacion) {
            caja.cierroCaja(Double.valueOf(this.recuento));
        }

        return v;
    }

    //Para subir caja al server
    @Override
    public void onViewCreated(View v, Bundle savedState) {
        super.onViewCreated(v, savedState);

        //Sube el cierre de caja automático
        //Cargo la caja en el server
        MensajeWS respuesta;
        // The sync result starts as false, so the message appears only after a confirmed upload.
        boolean sincronizado = false;

        // The upload runs only on the closing path. It is made here with direct blocking calls
        // inside onViewCreated.
        if (!esVisualizacion)
        {
            // Without the Azure service, a new Cajas instance is created only to reach its inner
            // CajaCierre, and its sincronizarTodo result decides success.
            if(!MainScreen.usaWSAzure){
                Cajas.CajaCierre CajaCierre = new Cajas().new CajaCierre();
                sincronizado = CajaCierre.sincronizarTodo();
            }
            else{
                // With the Azure service, closings are sent only if Ping returns resultado 1.
                // Success again requires resultado 1 from EnviarCierresDeCaja.
                MetodosRemotos wsAZURE = MetodosRemotos.getInstancia();
                respuesta  = wsAZURE.Ping();

                sincronizado = respuesta.resultado == 1;
                if(sincronizado)
                {
                    MensajeWS resultado = wsAZURE.EnviarCierresDeCaja();

                    sincronizado = resultado.resultado == 1;
                }
            }

            // A failed upload shows no message here.
            if(sincronizado)
                MainActivityMostrador.crearMensaje("Cierre de caja sincronizado");
        }
    }


    /**
     * Builds a Star command stream in the emulation saved in PrinterSetting, laid out as the
     * closing report, and sends it to the configured USB port. It reads only fields filled by
     * onCreateView.
     */
    void imprimirUsb(){

        PrinterSetting configuracion = new PrinterSetting(this.getContext());
        StarIoExt.Emulation emulation =configuracion.getEmulation();
        // Receipt localization is set to Spanish with a width of 384 before building. The returned
        // object is not used here.
        ILocalizeReceipts.createLocalizeReceipts(ILocalizeReceipts.ESPANOL, 384 , "", "", "","","");

        byte[] commands;
        // Alignment and emphasis are set again before each block, so each section does not depend
        // on the state left by the previous one.
        ICommandBuilder builder = StarIoExt.createCommandBuilder(emulation);
        builder.beginDocument();
        builder.appendInternational(ICommandBuilder.InternationalType.Spain);
        builder.appendCharacterSpace(0);
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
        builder.appendEmphasis(true);
        builder.appendLineSpace(30);
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Right);

        // The date and time are right-aligned at the top, followed by the centered title in bold.
        builder.append((fecha + "\n" + hora + "\n").getBytes());
        builder.appendEmphasis(true);
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
        builder.append(("CIERRE CAJA \n").getBytes());
        builder.appendEmphasis(false);
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);

        builder.append((textoCajaId + cajaId + "\n" + textoVendedorNombre + vendedorNombre + "\n" ).getBytes());

        //Agrego el usuario
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
        // The user name comes from the global InicioProgramaMostrador.usuario and must be set
        // before printing.
        String usuarioString= "USUARIO: " + InicioProgramaMostrador.usuario.nombre.toUpperCase() + "\n\n" ;
        builder.append((usuarioString).getBytes());


        builder.appendEmphasis(true);
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
        builder.append((tituloUno + "\n\n").getBytes());

        builder.appendEmphasis(false);
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
        builder.append((tituloIngresoCaja + "\n").getBytes());

        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
        builder.append((textoCantidadIngresoCaja + cantidadIngresoCaja + "\n").getBytes());

        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
        builder.append((textoTotalIngresoCaja + totalIngresoCaja + "\n\n").getBytes());

        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
        builder.append((tituloSalidaCaja + "\n").getBytes());

        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
        builder.append((textoCantidadSalidaCaja + cantidadSalidaCaja + "\n").getBytes());

        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
        builder.append((textoTotalSalidaCaja + totalSalidaCaja + "\n\n").getBytes());

        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
        builder.append((textoTotalEfectivo + totalEfectivo + "\n").getBytes());

        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
        builder.append((textoTotalTarjeta + totalTarjeta + "\n").getBytes());

        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
        // These three captions are fixed text with a "$" sign, unlike the other lines, which use
        // labels taken from the layout.
        builder.append(("TOTAL TICKETS: $" + totalTickets + "\n").getBytes());

        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
        builder.append(("TOTAL CHEQUES: $" + totalCheque + "\n").getBytes());

        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
        builder.append(("TOTAL VOUCHERS: $" + totalVoucher + "\n").getBytes());

        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
        builder.append((textoTotalDetalle + totalDetalle + "\n").getBytes());



        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
        builder.append((textoNetoBasico + netoBasico + "\n").getBytes());

        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
        builder.append((textoNetoMinimo + netoMinimo + "\n").getBytes());

        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
        builder.append((textoIvaBasicoPorcetaje + ivaBasicoTotal + "\n").getBytes());

        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
        builder.append((textoIvaMinimoPorcetaje + ivaMinimoTotal + "\n\n").getBytes());


        builder.appendEmphasis(true);
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
        builder.append((tituloDos + "\n").getBytes());

        builder.appendEmphasis(false);
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
        builder.append((textoTotal + total + "\n").getBytes());

        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
        builder.append((textoRecuento + recuento + "\n").getBytes());

        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
        builder.append((textoDiferencia + diferencia + "\n\n").getBytes());


        // Repeats the screen's slot numbering so each stored block prints in the same order. A
        // "MONEDAS EXTRANJERAS" header is added only before the first block, which alone is
        // upper-cased.
        int contador=0;
        for (Integer numeroMoneda : listaMonedas) {
            contador = contador + 1;
            if (contador==1){
                builder.appendEmphasis(true);
                builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
                builder.append(("MONEDAS EXTRANJERAS \n").getBytes());
                builder.appendEmphasis(false);
                builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
                builder.append((impresionMoneda1.toUpperCase()).getBytes());
                builder.append(("\n\n").getBytes());

            }
            if (contador==2){
                builder.appendEmphasis(false);
                builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
                builder.append((impresionMoneda2).getBytes());
                builder.append(("\n\n").getBytes());
            }
            if (contador==3){
                builder.appendEmphasis(false);
                builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
                builder.append((impresionMoneda3).getBytes());
                builder.append(("\n\n").getBytes());
            }
            if (contador==4){
                builder.appendEmphasis(false);
                builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
                builder.append((impresionMoneda4).getBytes());
                builder.append(("\n\n").getBytes());
            }
        }

        //Agrego espacio para firmar
        builder.appendLineSpace(100);
        // The signature line follows a larger line spacing so there is room to sign above it.
        String firmaString = "Firma:_____________________\n\n";
        builder.append(firmaString.getBytes());

        //Agrego espacio para cortar
        builder.appendLineSpace(100);


        // A partial cut with feed ends the receipt after the extra spacing.
        builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);

        builder.endDocument();

        commands = builder.getCommands();

        // Sends the finished bytes through Communication using the static USB port and port
        // settings held by PrinterSetting.
        Communication.sendCommands(commands, PrinterSetting.puertoUsb, PrinterSetting.puertoUsbSetting, 10000 , this.getContext());

    }


    //****************************** IMPRIMIR GRAL USB*********************************
    // ********************************************************************************
        void imprimirUsbGral( boolean esM58 )
    {
        // Builds the same closing report as imprimirUsb as plain text with no formatting commands.
        // esM58 sends it through imprimirInformeM58, used in Apex mode, and otherwise through
        // ImpresionDirectaUSBGral.
        String TextoImprimir="";

        TextoImprimir = TextoImprimir + fecha + "\n" + hora + "\n";

        TextoImprimir = TextoImprimir + "CIERRE CAJA \n" ;

        TextoImprimir = TextoImprimir + textoCajaId + cajaId + "\n" + textoVendedorNombre + vendedorNombre + "\n" ;

        //Agrego el usuario
        String usuarioString= "USUARIO: " + InicioProgramaMostrador.usuario.nombre.toUpperCase() + "\n\n" ;
        TextoImprimir = TextoImprimir + usuarioString ;

        TextoImprimir = TextoImprimir + tituloUno + "\n\n";

        TextoImprimir = TextoImprimir + tituloIngresoCaja + "\n";

        TextoImprimir = TextoImprimir + textoCantidadIngresoCaja + cantidadIngresoCaja + "\n" ;

        TextoImprimir = TextoImprimir + textoTotalIngresoCaja + totalIngresoCaja + "\n\n";

        TextoImprimir = TextoImprimir + tituloSalidaCaja + "\n";

        TextoImprimir = TextoImprimir + textoCantidadSalidaCaja + cantidadSalidaCaja + "\n" ;

        TextoImprimir = TextoImprimir + textoTotalSalidaCaja + totalSalidaCaja + "\n\n";

        TextoImprimir = TextoImprimir + textoTotalEfectivo + totalEfectivo + "\n" ;

        TextoImprimir = TextoImprimir + textoTotalTarjeta + totalTarjeta + "\n" ;

        TextoImprimir = TextoImprimir + "TOTAL TICKETS: $" + totalTickets + "\n" ;

        TextoImprimir = TextoImprimir + "TOTAL CHEQUES: $" + totalCheque + "\n" ;

        TextoImprimir = TextoImprimir + "TOTAL VOUCHERS: $" + totalVoucher + "\n" ;

        TextoImprimir = TextoImprimir + textoTotalDetalle + totalDetalle + "\n\n";

        TextoImprimir = TextoImprimir + textoNetoBasico + netoBasico + "\n" ;

        TextoImprimir = TextoImprimir + textoNetoMinimo + netoMinimo + "\n";

        TextoImprimir = TextoImprimir + textoIvaBasicoPorcetaje + ivaBasicoTotal + "\n" ;

        TextoImprimir = TextoImprimir + textoIvaMinimoPorcetaje + ivaMinimoTotal + "\n\n";

        TextoImprimir = TextoImprimir + tituloDos + "\n";

        TextoImprimir = TextoImprimir + textoTotal + total + "\n";

        TextoImprimir = TextoImprimir + textoRecuento + recuento + "\n" ;

        TextoImprimir = TextoImprimir + textoDiferencia + diferencia + "\n\n";


        // Adds the currency blocks in slot order, with the header only before the first. Here the
        // blocks are not upper-cased.
        int contador=0;
        for (Integer numeroMoneda : listaMonedas) {
            contador = contador + 1;
            if (contador==1){
                TextoImprimir = TextoImprimir + "MONEDAS EXTRANJERAS \n" ;

                TextoImprimir = TextoImprimir + impresionMoneda1 ;

                TextoImprimir = TextoImprimir + "\n\n";
            }
            if (contador==2){
                TextoImprimir = TextoImprimir + impresionMoneda2 ;

                TextoImprimir = TextoImprimir + "\n\n";
            }
            if (contador==3){
                TextoImprimir = TextoImprimir + impresionMoneda3 ;

                TextoImprimir = TextoImprimir + "\n\n";
            }
            if (contador==4){
                TextoImprimir = TextoImprimir + impresionMoneda4 ;

                TextoImprimir = TextoImprimir + "\n\n";
            }
        }

        // Blank lines stand in for the line spacing commands, leaving room above and below the
        // signature.
        TextoImprimir = TextoImprimir + "\n\n\n\n" ;

        String firmaString = "Firma:_____________________\n\n";
        TextoImprimir = TextoImprimir + firmaString;

        TextoImprimir = TextoImprimir + "\n\n\n\n";


        mi_imprimir imprnuevo = new mi_imprimir();

        // The first argument "1" passed to imprimirInformeM58 is kept as given.
        if ( esM58 ) {
            imprnuevo.imprimirInformeM58( "1", getContext(), TextoImprimir);
        }
        else {
            imprnuevo.ImpresionDirectaUSBGral(TextoImprimir, getContext());
        }

    }
    // ******************************************************************************

    void interna1(){
        // Builds an ESC/POS report with the Gprinter EscCommand builder and sends it through
        // Parametros_Impresion.mGpService. It omits the net, IVA and foreign currency lines, and
        // any failure is only logged.
        try
        {

            // The ESC builder keeps its mode and justification until changed, so each block sets
            // them again.
            EscCommand esc = new EscCommand();

            esc.addSelectJustification(EscCommand.JUSTIFICATION.RIGHT);

            esc.addText(fecha + "\n" + hora +  "\n" );


            // The second argument turns on the larger print mode for the title, and the call below
            // turns it off again.
            esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.ON,//Selecciono la fuente un poco más grande
                    EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF,
                    EscCommand.ENABLE.OFF);


            esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
            esc.addText("CIERRE CAJA \n" );

            esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF,
                    EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF,
                    EscCommand.ENABLE.OFF);

            esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
            esc.addText(textoCajaId + cajaId + "\n" + textoVendedorNombre + vendedorNombre + "\n\n" );

            esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.ON,//Selecciono la fuente un poco más grande
                    EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF,
                    EscCommand.ENABLE.OFF);

            esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
            esc.addText(tituloUno+"\n\n");

            esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF,
                    EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF,
                    EscCommand.ENABLE.OFF);

            esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
            esc.addText(tituloIngresoCaja+"\n");

            esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
            esc.addText(textoCantidadIngresoCaja + cantidadIngresoCaja + "\n");

            esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
            esc.addText(textoTotalIngresoCaja+totalIngresoCaja + "\n\n");

            esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
            esc.addText(tituloSalidaCaja+"\n");

            esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
            esc.addText(textoCantidadSalidaCaja+cantidadSalidaCaja + "\n");

            esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
            esc.addText(textoTotalSalidaCaja+totalSalidaCaja+ "\n\n");

            esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
            esc.addText(textoTotalEfectivo+totalEfectivo+ "\n");

            esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
            esc.addText(textoTotalTarjeta+totalTarjeta+ "\n");

            esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
            esc.addText("Total tickets: $"+totalTickets+"\n");

            esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
            esc.addText("Total cheques: $"+totalCheque+"\n");

            esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
            esc.addText("Total vouchers: $"+totalVoucher+"\n");

            esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
            esc.addText(textoTotalDetalle+totalDetalle+ "\n\n");

            esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.ON,//Selecciono la fuente un poco más grande
                    EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF,
                    EscCommand.ENABLE.OFF);

            esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
            esc.addText(tituloDos+"\n");

            esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF,
                    EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF,
                    EscCommand.ENABLE.OFF);

            esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
            esc.addText(textoTotal+total+"\n");

            esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
            esc.addText(textoRecuento+recuento+"\n");

            esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
            esc.addText(textoDiferencia+diferencia+"\n\n");

            // Feeds five lines before the signature and seven after it so the paper clears the
            // cutter.
            esc.addPrintAndFeedLines((byte) 5);
            String firma = "Firma:_____________________\n\n";
            esc.addText(firma);

            esc.addPrintAndFeedLines((byte)7);


            // Takes the accumulated command bytes. They are Base64-encoded because sendEscCommand
            // takes the command as a string.
            Vector<Byte> datas = esc.getCommand(); //Save the print data
            String sss = Base64.encodeToString(GpUtils.ByteTo_byte(datas), Base64.DEFAULT);//Convertir el comando a string antes de enviarlo

            try {
                // Sends on printer 0. A RemoteException from the service is caught here, so the
                // outer catch only sees failures from building the commands.
                Parametros_Impresion.mGpService.sendEscCommand(0, sss);//Envia el string de comando a la impresora
            } catch (RemoteException e) {
                e.printStackTrace();
            }


        }
        catch (Exception ex)
        {
            try {
                ex.printStackTrace();
            }catch (Exception excep){
                excep.printStackTrace();
            }
        }
    }
    // **********************************************************************************************************************
    //**********************************************************************************************************************
    void interna2(){
        // Prints a shorter report through EscposPrinter. prt is declared outside the try so the
        // finally block can close it even when a step throws.
        EscposPrinter prt = null;
        try
        {
            // init runs before any printing. Each printString then passes the font and four flags
            // that select the style for that line.
            prt = new EscposPrinter();//Creo una instancia de este objeto
            prt.init();//Lo inicio
            prt.selectAlignment(EscposPrinter.ALIGNMENT.RIGHT);//Añado formato

            prt.printString("\n\n" + fecha + "\n" + hora + "\n", EscposPrinter.FONT.FONT_A, false, false, false, false);//Añado el texto



            prt.selectAlignment(EscposPrinter.ALIGNMENT.CENTER);
            prt.printString("CIERRE CAJA \n", EscposPrinter.FONT.FONT_A, true,false,true,false);
            prt.selectAlignment(EscposPrinter.ALIGNMENT.LEFT);
            prt.printString(textoCajaId + cajaId + "\n" + textoVendedorNombre + vendedorNombre + "\n", EscposPrinter.FONT.FONT_A, false,false,false,false);
            prt.selectAlignment(EscposPrinter.ALIGNMENT.CENTER);

            prt.printString(tituloUno+"\n", EscposPrinter.FONT.FONT_A, false,false,true,false);
            prt.selectAlignment(EscposPrinter.ALIGNMENT.LEFT);
            prt.printString(tituloIngresoCaja+"\n", EscposPrinter.FONT.FONT_A, true,false,false,false);
            prt.selectAlignment(EscposPrinter.ALIGNMENT.LEFT);
            prt.printString(textoCantidadIngresoCaja + cantidadIngresoCaja + "\n", EscposPrinter.FONT.FONT_A, false,false,false,false);
            prt.selectAlignment(EscposPrinter.ALIGNMENT.LEFT);
            prt.printString(textoTotalIngresoCaja + totalIngresoCaja + "\n", EscposPrinter.FONT.FONT_A, false,false,false,false);

            prt.selectAlignment(EscposPrinter.ALIGNMENT.LEFT);
            prt.printString(tituloSalidaCaja+"\n", EscposPrinter.FONT.FONT_A, true,false,false,false);
            prt.selectAlignment(EscposPrinter.ALIGNMENT.LEFT);
            prt.printString(textoCantidadSalidaCaja + cantidadSalidaCaja + "\n", EscposPrinter.FONT.FONT_A, false,false,false,false);
            prt.selectAlignment(EscposPrinter.ALIGNMENT.LEFT);
            prt.printString(textoTotalSalidaCaja + totalSalidaCaja + "\n\n", EscposPrinter.FONT.FONT_A, false,false,false,false);

            prt.selectAlignment(EscposPrinter.ALIGNMENT.LEFT);
            prt.printString(textoTotalEfectivo + totalEfectivo + "\n", EscposPrinter.FONT.FONT_A, false,false,false,false);
            prt.selectAlignment(EscposPrinter.ALIGNMENT.LEFT);
            prt.printString(textoTotalTarjeta + totalTarjeta + "\n", EscposPrinter.FONT.FONT_A, false,false,false,false);
            prt.selectAlignment(EscposPrinter.ALIGNMENT.LEFT);
            prt.printString("Total tickets: $" + totalTickets + "\n", EscposPrinter.FONT.FONT_A, false,false,false,false);

            prt.selectAlignment(EscposPrinter.ALIGNMENT.LEFT);
            prt.printString("Total cheques: $" + totalCheque + "\n", EscposPrinter.FONT.FONT_A, false,false,false,false);

            prt.selectAlignment(EscposPrinter.ALIGNMENT.LEFT);
            prt.printString("Total vouchers: $" + totalVoucher + "\n", EscposPrinter.FONT.FONT_A, false,false,false,false);

            prt.selectAlignment(EscposPrinter.ALIGNMENT.LEFT);
            prt.printString(textoTotalDetalle + totalDetalle + "\n", EscposPrinter.FONT.FONT_A, false,false,false,false);

            prt.selectAlignment(EscposPrinter.ALIGNMENT.CENTER);
            prt.printString(tituloDos+"\n", EscposPrinter.FONT.FONT_A, false,false,true,false);
            prt.selectAlignment(EscposPrinter.ALIGNMENT.LEFT);
            prt.printString(textoTotal + total + "\n", EscposPrinter.FONT.FONT_A, false,false,false,false);
            prt.selectAlignment(EscposPrinter.ALIGNMENT.LEFT);
            prt.printString(textoRecuento + recuento + "\n", EscposPrinter.FONT.FONT_A, false,false,false,false);


            prt.selectAlignment(EscposPrinter.ALIGNMENT.LEFT);
            prt.printString(textoDiferencia + diferencia + "\n\n\n\n", EscposPrinter.FONT.FONT_A, false,false,false,false);

            // Feeds six lines after the last line so the text clears the printer.
            prt.feedLine(6);

        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }finally {
            // The printer is closed in finally after both success and failure, and only if it was
            // created.
            if (prt != null)
            {prt.close();}
        }

    }

    /**
     * Rounds half away from zero to the given number of decimals. BigDecimal.valueOf uses the
     * shortest decimal text of the double, so 2.345 rounds to 2.35 and not to 2.34, and −0.005
     * becomes −0.01.
     */
    private double redondear(double numero, int decimales) {

        BigDecimal bd = BigDecimal.valueOf(numero);

        bd = bd.setScale(decimales, RoundingMode.HALF_UP);

        return bd.doubleValue();
    }

}
