/*
 * Runs the cash-payment screen for the sale document held by the fragment tagged "Home", which
 * every method here reads and changes through fragmentoInicial.miDocumento. Building the view
 * forces the document type to "CO" and shows its total. Each edit of the amount-paid field swaps a
 * single cash entry in the document's listaEntregas and shows the change. The print button calls
 * guardodocumento to check and save the document, and only after a successful save, in the two USB
 * print modes, tries to open the cash drawer. The cancel button unlocks the sale fragment and puts
 * a new ArticuloYClienteFragment in the container.
 */
package com.renrafen.app.altocontrolmovil.ModosDePago;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renrafen.app.altocontrolmovil.ArticuloYClienteFragment;
import com.renrafen.app.altocontrolmovil.DocumentoClass;
import com.renrafen.app.altocontrolmovil.DocumentoVentaCaja_Fragment;
import com.renrafen.app.altocontrolmovil.Entregas.EntregaDocumentoEfectivo;
import com.renrafen.app.altocontrolmovil.FragmentoInicial;
import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.Impresion.CashDrawerFunctions;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.Impresion.Communication;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.Impresion.PrinterSetting;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.mi_imprimir;
import com.renrafen.app.altocontrolmovil.PagoCancelacionClass;
import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class ModoDePagoEfectivo extends Fragment {

    /**
     * When EsGeneracion is true, saving builds a cancellation from a loaded document and assigns a
     * new IDUnico. When EsperaEventual is true, saving is skipped but guardodocumento still
     * returns true.
     */
    Boolean EsGeneracion=false;
    Boolean EsperaEventual=false;
    Boolean SerieAlternativa=false;
    Boolean YaEstoyGuardando=false;
    /**
     * Day, month and year for the delivery date; they are applied only when e_ano is nonzero, so
     * the default 0 leaves the document's date as it is.
     */
    private int e_dia,e_mes,e_ano;

    TextView efectivo;
    TextView cambio;
    EditText pagaCon;

    BigDecimal totalEfectivo;
    BigDecimal totalCambio;
    BigDecimal totalPagaCon;
    BigDecimal dtogp;
    BigDecimal recgp;

    FloatingActionButton imprimir;
    FloatingActionButton cancelar;

    String obsp;
    /**
     * Holds the document type after onCreateView forces it to "CO"; it is passed as the type
     * argument to GuardoDocumento.
     */
    String codigodocumento="";

    private OnFragmentInteractionListener mListener;

    private Fragment fragmentoVentaCaja;
    /**
     * The entry this fragment last added to listaEntregas, kept so the next text change can remove
     * exactly that object before adding a new one; this keeps the screen's own cash entries down
     * to one.
     */
    private EntregaDocumentoEfectivo entregaPagaCon;
    private FragmentoInicial fragmentoInicial;

    public ModoDePagoEfectivo() {
        // Required empty public constructor
    }

    public static ModoDePagoEfectivo newInstance() {
        ModoDePagoEfectivo fragment = new ModoDePagoEfectivo();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looked up by the tag "Home" and used without a null check in onCreateView and
        // guardodocumento, so that fragment must already be in the manager when this one is
        // created.
        fragmentoInicial= (FragmentoInicial) getActivity().getSupportFragmentManager().findFragmentByTag("Home");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_modo_de_pago_efectivo, container, false);
        DocumentoVentaCaja_Fragment fragmentoVenta = (DocumentoVentaCaja_Fragment) getActivity().getSupportFragmentManager().findFragmentByTag("VentaCaja");

        // Each time the view is built the type is reset to "CO" and Observacion1 is cleared, so
        // obsp captures an empty string and that is what the save writes back.
        fragmentoInicial.miDocumento.Documento="CO";
        fragmentoInicial.miDocumento.Observacion1="";
        codigodocumento=fragmentoInicial.miDocumento.Documento;
        efectivo=(TextView) view.findViewById(R.id.modoDePagoEfectivoEfectivo);
        efectivo.setText(String.valueOf(fragmentoInicial.miDocumento.Total));
        cambio=(TextView) view.findViewById(R.id.modoDePagoEfectivoCambioTotal);
        pagaCon=(EditText) view.findViewById(R.id.modoDePagoEfectivoPagaCon);

        imprimir=(FloatingActionButton) view.findViewById(R.id.modoDePagoEfectivoImprimir);
        cancelar=(FloatingActionButton) view.findViewById(R.id.modoDePagoEfectivoCancelar);

        // new BigDecimal(double) keeps the exact binary value of the double, so 0.1 becomes
        // 0.1000000000000000055511151231257827... rather than 0.1.
        dtogp=new BigDecimal(fragmentoInicial.miDocumento.Descglobal);
        recgp=new BigDecimal(fragmentoInicial.miDocumento.Recglobal);
        obsp=fragmentoInicial.miDocumento.Observacion1;

        pagaCon.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removing the previous entry first makes each keystroke replace the entry rather
                // than add another; on the first change entregaPagaCon is still null.
                fragmentoInicial.miDocumento.listaEntregas.remove(entregaPagaCon);
                entregaPagaCon=null;
                if(s.length()>0) {
                    // The total is rounded to two decimals with HALF_UP, so 123.455 becomes
                    // 123.46.
                    totalEfectivo=BigDecimal.valueOf(fragmentoInicial.miDocumento.Total).setScale(2, RoundingMode.HALF_UP);
                    try {
                        // Partial input such as "." or "-" throws here; the change shows 0 and no
                        // new entry is added, while the previous one has already been removed.
                        totalPagaCon=new BigDecimal(s.toString());
                    } catch (NumberFormatException e) {
                        cambio.setText("0");
                        return;
                    }

                    // Change is rounded to whole units with HALF_UP: total 123.45 and paid 200
                    // give 76.55, shown as 77; paid 123.60 gives 0.15, shown as 0.
                    totalCambio=totalPagaCon.subtract(totalEfectivo).setScale(0, RoundingMode.HALF_UP);

                    //region Guardo la entrega
                    String codigoUnico=UUID.randomUUID().toString().substring(0, 10);
                    int renglonEntrega=fragmentoInicial.miDocumento.listaEntregas.size()+1;

                    // The paid amount is passed in three positions, the rounded change (which may
                    // be negative) beside it, and the sync state starts as SinDescargar.
                    EntregaDocumentoEfectivo agrgar=new EntregaDocumentoEfectivo(codigoUnico,
                                                                                 fragmentoInicial.miDocumento.Empresa,
                                                                                 fragmentoInicial.miDocumento.Correlativo,
                                                                                 fragmentoInicial.miDocumento.Serie,
                                                                                 (long) fragmentoInicial.miDocumento.Numero,
                                                                                 renglonEntrega,
                                                                                 totalPagaCon, 1.0, 1, "", totalPagaCon,
                                                                                 null, "", 0, new Date(),
                                                                                 totalCambio,
                                                                                 totalPagaCon,
                                                                                 DocumentoClass.EstadoSincro.SinDescargar);

                    // The entry is replaced each time the text changes, not only when the
                    // document is saved.
                    fragmentoInicial.miDocumento.listaEntregas.add(agrgar);
                    entregaPagaCon=agrgar;
                    // An underpayment shows 0 on screen, but the entry keeps the negative change;
                    // paid 100 against 123.45 stores -23.
                    if(totalCambio.compareTo(BigDecimal.ZERO)<0) {
                        cambio.setText("0");
                    }
                    else{
                        cambio.setText(String.valueOf(totalCambio));
                    }
                    //endregion Guardo la entrega
                }
                else{
                    // An empty field leaves no entry from this screen, since the old one was
                    // removed above.
                    cambio.setText("0");
                }
            }
        });

        imprimir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // port is fixed at 1, so the channel chosen below is always No1.
                Integer port = 1;
                byte[] commands;
                try {

                    // false means a validation dialog was shown and nothing was saved, so the
                    // drawer is not touched; save errors are thrown and land in the catch below.
                    Boolean pude = guardodocumento(1);
                    if(pude) {
                        // Only the two USB modes open a drawer; in any other mode the handler ends
                        // after the save.
                        if (MainScreen.modoimpresion == MainScreen.modoimpresiondef.Usb | MainScreen.modoimpresion == MainScreen.modoimpresiondef.UsbGral) {
                            ICommandBuilder.PeripheralChannel channel;
                            if (port == 1 || port == 2) {
                                channel = ICommandBuilder.PeripheralChannel.No1;
                            } else if (port == 3) {
                                channel = ICommandBuilder.PeripheralChannel.No2;
                            } else {
                                channel = ICommandBuilder.PeripheralChannel.No2;
                            }
                            // Star USB builds the drawer bytes for the emulation stored in
                            // PrinterSetting; the generic USB mode opens its drawer itself and
                            // returns; when abrirCajon is off nothing is sent.
                            if (MainScreen.abrirCajon & MainScreen.modoimpresion == MainScreen.modoimpresiondef.Usb) {
                                PrinterSetting printerSetting = new PrinterSetting(MainScreen.ventanaActual);
                                StarIoExt.Emulation emulation = printerSetting.getEmulation();

                                commands = CashDrawerFunctions.createData(emulation, channel);
                            } else if (MainScreen.abrirCajon & MainScreen.modoimpresion == MainScreen.modoimpresiondef.UsbGral) {
                                //ABRIR CAJON GENERICO ACA.
                                mi_imprimir mi_impresora = new mi_imprimir();
                                mi_impresora.abrirCajonGenerico();
                                return;
                            } else {
                                return;
                            }
                            try {
                                // Waits up to 10000 ms; a send failure ends the handler without a
                                // dialog, and the document stays saved.
                                Communication.sendCommands(commands, PrinterSetting.puertoUsb, PrinterSetting.puertoUsbSetting,
                                        10000, MainScreen.ventanaActual);//10000mSec for timeout.
                            } catch (Exception e) {
                                return;
                            }
                        }
                    }
                }
                catch (Exception e) {
                    // Exceptions from guardodocumento, including those GuardoDocumento throws,
                    // show their message in an error dialog whose OK button only closes it.
                    AlertDialog alertDialog = new AlertDialog.Builder(ModoDePagoEfectivo.this.getActivity()).create();
                    alertDialog.setTitle("Error:");
                    alertDialog.setMessage(e.getMessage());
                    alertDialog.setIcon(R.drawable.cancel);

                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
                    alertDialog.show();
                    return;
                }

            }
        });

        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expects the "VentaCaja" fragment to be present; the cash entry added while
                // typing is left in listaEntregas.
                DocumentoVentaCaja_Fragment eldocvent = (DocumentoVentaCaja_Fragment)getActivity().getSupportFragmentManager().findFragmentByTag("VentaCaja");

                eldocvent.desbloquearComponentes();

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

                ArticuloYClienteFragment fArticuloYCliente = new ArticuloYClienteFragment();
                fragmentTransaction.replace(R.id.fragmento1, fArticuloYCliente);
                fragmentTransaction.commit();

                // Runs the replace at once instead of on a later main-thread pass.
                getActivity().getSupportFragmentManager().executePendingTransactions();
           }
        });

        return view;
    }

    /**
     * Passes uri on only when a listener is set; onDetach clears it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Returns false after showing a dialog when the total is negative or the discount cap check
     * fails; otherwise it adds any cancellation, saves unless EsperaEventual is set, and returns
     * true, passing emitido on to GuardoDocumento.
     */
    Boolean guardodocumento(int emitido) throws Exception {
        if (fragmentoInicial.miDocumento.Total < 0) {
            new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Total.")
                    .setMessage("El total del documento es incorrecto, verifique los items seleccionados.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            return false;
        }

        // A true result from VerificoTopeDto is taken to mean the discount cap was exceeded, and
        // the save stops.
        if(fragmentoInicial.miDocumento.VerificoTopeDto()) {
            new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Tope descuento.")
                    .setMessage("Se superó el tope de descuento.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            return false;
        }

        //region Cancelaciones
        if(EsGeneracion) {
            DocumentoClass doccancelado = new DocumentoClass();
            doccancelado.BasedeDatos = getDB.getInstance().getAndroidApp();

            // The document to cancel is loaded by the trimmed type code of the current document.
            doccancelado.LoadDocumento(fragmentoInicial.miDocumento.Documento.trim(), ModoDePagoEfectivo.this);

            if(doccancelado.Ccd==1 || MainScreen.UtilizaCFE) {
                PagoCancelacionClass micanc=new PagoCancelacionClass();
                micanc.Empresa=doccancelado.Empresa;
                micanc.Correlativo=doccancelado.Correlativo.trim();
                micanc.Serie=doccancelado.Serie.trim();
                micanc.Numero=doccancelado.Numero;
                micanc.ImporteDocumento=doccancelado.Total;
                // With Ccd 1 the cancelled amount is the smaller of the two totals: current 500
                // against loaded 300 gives 300, current 200 gives 200. When only UtilizaCFE holds,
                // it is 0.0.
                if(doccancelado.Ccd==1) {
                    if(fragmentoInicial.miDocumento.Total>micanc.ImporteDocumento)
                        micanc.EstaCancelacion=micanc.ImporteDocumento;
                    else
                        micanc.EstaCancelacion=fragmentoInicial.miDocumento.Total;
                }
                else {
                    micanc.EstaCancelacion=0.0;
                }

                // Builds the key as Empresa-Correlativo-Serie-Numero; company 1, correlative A,
                // series B and number 25 give "1-A-B-25".
                micanc.iddoc=Integer.toString(micanc.Empresa).trim()+"-"+micanc.Correlativo.trim()+"-"+micanc.Serie.trim()+"-"+Integer.toString(micanc.Numero).trim();

                // A new list is created first, so this cancellation is the only one the document
                // carries.
                fragmentoInicial.miDocumento.Cancelaciones = new ArrayList<>();
                fragmentoInicial.miDocumento.AgregarCancelacion(micanc, ModoDePagoEfectivo.this);
            }
        }
        //endregion Cancelaciones

        if(emitido==1 && fragmentoInicial.miCliente.codigo.trim().equalsIgnoreCase(MainScreen.ClienteEventual.trim())) {
        }

        // The toast shows before the save runs on this same thread.
        if(!EsperaEventual) {
            Toast.makeText(getActivity(), "Guardando documento...", Toast.LENGTH_SHORT).show();
            fragmentoInicial.miDocumento.Observacion1=obsp;

            // java.util.Date setters are used here: setMonth counts from 0 for January and setYear
            // takes the year minus 1900, so e_mes must already count from zero.
            if(e_ano!=0) {
                fragmentoInicial.miDocumento.Entrega.setDate(e_dia);
                fragmentoInicial.miDocumento.Entrega.setMonth(e_mes);
                fragmentoInicial.miDocumento.Entrega.setYear(e_ano-1900);
            }

            if(EsGeneracion)
                fragmentoInicial.miDocumento.IDUnico=fragmentoInicial.miDocumento.GetRandomId();

            // The company always comes from the current seller, whatever value the document held
            // before.
            fragmentoInicial.miDocumento.Empresa=MainScreen.miVendedor.empresa;

            // Both coordinates are saved as 0.0.
            Double lat=0.0;
            Double lon=0.0;

            fragmentoInicial.miDocumento.c_latitud=lat;
            fragmentoInicial.miDocumento.c_longitud=lon;
            try {
                // The exception is rethrown unchanged, so it reaches the print button's catch and
                // is shown in the error dialog.
                fragmentoInicial.miDocumento.GuardoDocumento(emitido,codigodocumento,SerieAlternativa,getContext(), false,ModoDePagoFragment.Redondeo,null,true);
            }
            catch (Exception e) {
                throw e;
            }
        }

        return true;
    }

    /**
     * Callback shape used by onButtonPressed for whatever listener is set in mListener.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
