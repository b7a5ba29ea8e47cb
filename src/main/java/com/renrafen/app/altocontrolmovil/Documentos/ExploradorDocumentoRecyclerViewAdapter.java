/*
 * Binds a list of document items to rows of a RecyclerView and attaches click, touch and
 * long-press handlers to each row. onBindViewHolder picks each row's icon from imagenId and
 * estado. A tap passes the item to the listener. A touch fills four external TextViews with the
 * item's sync state and date. A long press, only when the context-menu flag is true, shows an
 * options dialog. Its entries depend on DocumentoContenido.tipoExplorador: "Emitidos" offers
 * reprint, annul, add payment methods, new document and return, while any other value offers emit,
 * modify, delete and send to PDV. The action methods load DocumentoClass or MovCajaClass records,
 * hand work to the "Home" FragmentoInicial found in the constructor, read static state on
 * MainScreen (current window, print mode, flags), and refresh rows by reloading DocumentoContenido
 * lists, changing mValues and calling notifyDataSetChanged.
 */
package com.renrafen.app.altocontrolmovil.Documentos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.app.altocontrolmovil.ClienteClass;
import com.renrafen.app.altocontrolmovil.Conecciones.LineaComandosCargaDescarga;
import com.renrafen.app.altocontrolmovil.DevolucionConsultaFragmento;
import com.renrafen.app.altocontrolmovil.DocumentoClass;
import com.renrafen.app.altocontrolmovil.Entregas.EntregaDocumento;
import com.renrafen.app.altocontrolmovil.FragmentoInicial;
import com.renrafen.app.altocontrolmovil.FragmentoPendientesRapidos;
import com.renrafen.app.altocontrolmovil.FragmentoTabsCaja;
import com.renrafen.app.altocontrolmovil.InicioProgramaMostrador;
import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.Impresion.ImpresionStar;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.Impresion.PrinterSetting;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.mi_imprimir;
import com.renrafen.app.altocontrolmovil.ModosDePago.ModoDePagoFragment;
import com.renrafen.app.altocontrolmovil.MovCajaClass;
import com.renrafen.app.altocontrolmovil.Permisos;
import com.renrafen.app.altocontrolmovil.PopUps.IngresoPasswordSupervisor;
import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.Registros.ManejadorRegistros;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.MensajeWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.MetodosRemotos;
import com.renrafen.app.altocontrolmovil.objetoslista.DocumentoContenido;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Each holder is bound to one DocumentoItem, and every listener reads the item through
 * holder.mItem, so a listener always acts on the item bound most recently.
 */
public class ExploradorDocumentoRecyclerViewAdapter extends RecyclerView.Adapter<ExploradorDocumentoRecyclerViewAdapter.ViewHolder> {

    /**
     * Gets the tapped item; when it is null, taps do nothing and only the touch and long-press
     * handlers take effect.
     */
    private final ExploradorDocumentosFragment.ExploradorDocFragmentInteractionListener mListener;
    /**
     * Found once by the "Home" tag when the adapter is built and never looked up again. The emit,
     * delete, modify, generate and payment actions read its miDocumento and call its load methods,
     * so that fragment must already be registered when the adapter is created.
     */
    private final FragmentoInicial fragmentoInicial;
    /**
     * Not final because setFilter replaces it with a copy. Until then it is the caller's own list,
     * so the remove calls in borrarPendiente and procesoEmitirPendiente change the caller's list
     * too.
     */
    private List<DocumentoContenido.DocumentoItem> mValues;
    /**
     * A boxed Boolean compared with == and used directly in if, so a null value throws
     * NullPointerException when it is unboxed in onBindViewHolder. When false, rows get zebra
     * stripes and larger client text and have no long-press menu.
     */
    private Boolean contieneMenuContextual;
    private Context miContexto;
    /**
     * Indexed directly by imagenId parsed as an int, then possibly replaced according to estado,
     * so imagenId must be a numeric string from 0 to 14. Indices 0 and 3 hold the same drawable.
     */
    private Integer[] imgid = {
            R.drawable.cancelysincrocentral,  //0
            R.drawable.cancel, //1
            R.drawable.sincrocentral,   //2
            R.drawable.cancelysincrocentral,    //3
            R.drawable.cfe_sincro,  //4
            R.drawable.cfe_nosincro,   //5
            R.drawable.recibecarga, //6
            R.drawable.tablet_download, //7
            R.drawable.tablet_upload,   //8
            R.drawable.cfe_sincrogray,   //9
            R.drawable.sincrocentral_gray,  //10
            R.drawable.cfe_sincro_azul, //11
            R.drawable.sincro_azul, //12
            R.drawable.cfe_sincro_marron, //13
            R.drawable.sincro_marron    //14
    };

    /**
     * Owned by the caller and shared by all rows. The touch listener writes to them only when all
     * four are non-null, so passing null for any one turns off the detail panel.
     */
    private TextView textDocumentoFecha;
    private TextView textDocumentoEstado;
    private TextView textDocumentoDatos;
    private TextView textDocumentoDetalles;

    /**
     * miContexto must be a FragmentActivity, because the constructor and several actions cast it
     * to find fragments by tag; any other Context makes the constructor throw ClassCastException.
     */
    public ExploradorDocumentoRecyclerViewAdapter(
        List<DocumentoContenido.DocumentoItem> items,
        ExploradorDocumentosFragment.ExploradorDocFragmentInteractionListener listener,
            Boolean UsaMenuConextual,
            Context miContexto,
        TextView textDocumentoFecha,
        TextView textDocumentoEstado,
        TextView textDocumentoDetalles,
        TextView textDocumentoDatos

    ) {

        mValues = items;
        mListener = listener;
        contieneMenuContextual=UsaMenuConextual;
        this.miContexto=miContexto;
        fragmentoInicial = (FragmentoInicial) ((FragmentActivity) miContexto).getSupportFragmentManager().findFragmentByTag("Home");

        this.textDocumentoFecha = textDocumentoFecha;
        this.textDocumentoEstado = textDocumentoEstado;
        this.textDocumentoDatos = textDocumentoDatos;
        this.textDocumentoDetalles = textDocumentoDetalles;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the returned row view to the list
        // itself; the parent is passed only so the layout params of the row XML are applied.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_explorador_documentos, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The item is stored in the holder so that the listeners created below, which are replaced
        // on every bind, read the item now shown at this position.
        holder.mItem = mValues.get(position);
        holder.vistaCliente.setText(holder.mItem.cliente);
        holder.vistaDocumento.setText(holder.mItem.documento);
        holder.vistaFecha.setText(holder.mItem.fecha);
        holder.vistaTotal.setText(holder.mItem.total);
        // Sets the default icon. Integer.parseInt throws NumberFormatException for text that is
        // not a number, and any value outside 0..14 throws ArrayIndexOutOfBoundsException.
        holder.vistaImagen.setImageResource(imgid[Integer.parseInt(holder.mItem.imagenId)]);
        // imagenId 1 keeps the imgid[1] icon, paints client and document red and ignores estado;
        // the annul action shows the already-annulled message for the same value.
        if (Integer.parseInt(holder.mItem.imagenId)==1){
            holder.vistaCliente.setTextColor(Color.rgb(255,0,0));
            holder.vistaDocumento.setTextColor(Color.rgb(255,0,0));
        } else {
            // Restores the colors captured when the holder was created, because a recycled holder
            // may still be red from an item with imagenId 1.
            holder.vistaCliente.setTextColor(holder.colorCliente);
            holder.vistaDocumento.setTextColor(holder.colorDocumento);
            // estado replaces the default icon. conCFE is true for every imagenId except 0 and
            // picks the CFE variant: imagenId 4 with estado 10 gives imgid[4], imagenId 0 with
            // estado 10 gives imgid[2]. States 2 and 3 ignore conCFE. States 11, 12, 15 and 17
            // share one pair, 13 and 16 share another, and every other value, including 0, uses
            // the gray pair.
            int estadoDocumento = holder.mItem.estado;
            boolean conCFE = Integer.parseInt(holder.mItem.imagenId)!=0;
            if (estadoDocumento==1) {
                holder.vistaImagen.setImageResource(conCFE?imgid[11]:imgid[12]);
            }
            else if (estadoDocumento==2) {
                holder.vistaImagen.setImageResource(imgid[7]);
            }
            else if (estadoDocumento==3) {
                holder.vistaImagen.setImageResource(imgid[8]);
            }
            else if (estadoDocumento==10)
                holder.vistaImagen.setImageResource(conCFE?imgid[4]:imgid[2]);
            else if (estadoDocumento==11) {
                holder.vistaImagen.setImageResource(conCFE?imgid[5]:imgid[3]);
            }
            else if (estadoDocumento==12)
                holder.vistaImagen.setImageResource(conCFE?imgid[5]:imgid[3]);
            else if (estadoDocumento==13)
                holder.vistaImagen.setImageResource(conCFE?imgid[13]:imgid[14]);
            else if (estadoDocumento==15)
                holder.vistaImagen.setImageResource(conCFE?imgid[5]:imgid[3]);
            else if (estadoDocumento==16)
                holder.vistaImagen.setImageResource(conCFE?imgid[13]:imgid[14]);
            else if (estadoDocumento==17)
                holder.vistaImagen.setImageResource(conCFE?imgid[5]:imgid[3]);
            else
                holder.vistaImagen.setImageResource(conCFE?imgid[9]:imgid[10]);
        }

        // Only lists without the long-press menu are striped: odd positions get #E0E0E0 and even
        // positions #FAFAFA. Lists with the menu keep the layout's own background.
        if (contieneMenuContextual==false){
            holder.vistaCliente.setTextSize(17);
            if (position % 2 == 1) {
                holder.container.setBackgroundColor(Color.parseColor("#E0E0E0"));
            } else {
                holder.container.setBackgroundColor(Color.parseColor("#FAFAFA"));
            }
        }
        // Set again on every bind, so the listener from the holder's previous item is replaced.
        holder.mView.setOnClickListener(v -> {
            // Notify the listener that an item has been selected.
            if (null != mListener) {
                mListener.ExploradorDocFragmentInteractionListener(holder.mItem);
            }
        });

        if (contieneMenuContextual){
            holder.mView.setOnLongClickListener(v -> {
                // Read from the documentos table by the item's code when the user long-presses, so
                // the menu cannot open without a query. Later checks treat "0" as a sale and
                // reimprimir also accepts "2" for a cash movement.
                final String tipoDeDocumento = getDB.getInstance().doScalar( "SELECT tipo FROM documentos WHERE codigo = '"+holder.mItem.codigo+"'");
                ArrayList<String> lista = new ArrayList<>();
                if (DocumentoContenido.tipoExplorador.equalsIgnoreCase("Emitidos")){
                    lista.add("Reimprimir");
                    lista.add("Anular");
                    lista.add("Agregar medios de pago");
                    lista.add("Generar nuevo documento");
                    lista.add("Generar devolución");
                } else {
                    lista.add("Emitir");
                    lista.add("Modificar");
                    lista.add("Eliminar");
                    lista.add("Sincronizar a PDV");
                }
                // The dialog reports the index the user picked, so the order of the lista.add
                // calls must match the case numbers. For example, index 2 is "Agregar medios de
                // pago" under "Emitidos" and "Eliminar" otherwise.
                CharSequence[] opciones = lista.toArray(new CharSequence[lista.size()]);
                // Dialogs are built on MainScreen.ventanaActual rather than miContexto, so that
                // static field must hold a live window when the menu opens.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainScreen.ventanaActual);
                builder.setTitle("Opciones");
                builder.setItems(opciones, (dialog, posicion) -> {
                    // The non-"Emitidos" list has only four entries, so case 4 can only be reached
                    // under "Emitidos", and its branch has no else.
                    switch (posicion) {
                        case 0://Imprimir-Emitir
                            if (DocumentoContenido.tipoExplorador.equalsIgnoreCase("Emitidos")) {
                                reimprimir(tipoDeDocumento, holder.mItem);
                            }
                            else
                                emitirPendiente(holder.mItem);
                            break;
                        case 1://Anular - Modificar
                            if (DocumentoContenido.tipoExplorador.equalsIgnoreCase("Emitidos")) {
                                try {
                                    androidx.appcompat.app.AlertDialog.Builder dialogoAnular = new androidx.appcompat.app.AlertDialog.Builder(MainScreen.ventanaActual);
                                    dialogoAnular.setMessage(R.string.anular_documento);
                                    dialogoAnular.setCancelable(false);
                                    // The confirm dialog is built before the checks but shown only
                                    // when all three pass. tipoDeDocumento is parsed only when
                                    // "Si" is pressed, so a value that is not a number fails at
                                    // that point.
                                    dialogoAnular.setPositiveButton("Si", (dialog1, which) -> anularDocumento(holder.mItem,Integer.parseInt(tipoDeDocumento)));
                                    dialogoAnular.setNegativeButton("No", (dialog12, which) -> {
                                    });
                                    // The checks run in order: synced, then imagenId "4", then
                                    // imagenId "1". An item that is both synced and annulled
                                    // therefore shows only the synced message.
                                    if (holder.mItem.sincronizado) {
                                        Toast.makeText(MainScreen.ventanaActual,"Los documentos ya sincronizados no pueden ser anulados",Toast.LENGTH_LONG).show();
                                    } else if (holder.mItem.imagenId.equalsIgnoreCase("4")) {
                                        Toast.makeText(MainScreen.ventanaActual,"No pueden ser anulados los documentos bajo CFE",Toast.LENGTH_LONG).show();
                                    } else if (holder.mItem.imagenId.equalsIgnoreCase("1")) {
                                        Toast.makeText(MainScreen.ventanaActual,R.string.ya_anulado,Toast.LENGTH_LONG).show();
                                    } else {
                                        dialogoAnular.show();
                                    }
                                }catch (Exception e){e.printStackTrace();}
                            } else {
                                modificarPendiente(holder.mItem);
                            }
                            break;
                        case 2://Borrar - Agregar Medios de pago
                            if (DocumentoContenido.tipoExplorador.equalsIgnoreCase("Emitidos")) {
                                // Checks run in this order: permission, sale type ("0") and
                                // finally whether the item's code equals the CodigoCredito system
                                // parameter; payment methods are added only when all three pass.
                                if (!Permisos.Companion.getMedioDePagoEmitidos()) {
                                    Toast.makeText(MainScreen.ventanaActual, "Usted no posee permisos para modificar medios de pago", Toast.LENGTH_LONG).show();
                                } else if (!tipoDeDocumento.equalsIgnoreCase("0")) {
                                    Toast.makeText(MainScreen.ventanaActual,"No es posible agregar medios de pago a un documento que no sea de venta",Toast.LENGTH_LONG).show();
                                } else {
                                    String codigoCredito = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoCredito").Valor;
                                    if (holder.mItem.codigo.equalsIgnoreCase(codigoCredito)) {
                                        Toast.makeText(MainScreen.ventanaActual,"No es posible agregar medios de pago a un documento credito",Toast.LENGTH_LONG).show();
                                    }
                                    else
                                        agregarMediosDePago(holder.mItem);
                                }
                            }
                            else
                                preguntoBorrarPendiente(holder.mItem);
                            break;
                        case 3:
                            if (DocumentoContenido.tipoExplorador.equalsIgnoreCase("Emitidos")) {
                                if (!tipoDeDocumento.equalsIgnoreCase("0")) {
                                    Toast.makeText(MainScreen.ventanaActual, "No es posible generar un documento en base a un documento que no sea de venta", Toast.LENGTH_LONG).show();
                                } else {
                                    // verficoPermiso returns a String that is parsed here. Any
                                    // value other than 1 opens the supervisor password screen
                                    // instead of acting. The row position and the requested
                                    // activity are put in the Intent extras, and request code 1
                                    // (document) or 2 (return) is used. The result arrives in the
                                    // explorer fragment found by the "ExploradorDocumentos" tag,
                                    // which must exist.
                                    if (Integer.parseInt(InicioProgramaMostrador.usuario.verficoPermiso("GenerarDocumento")) != 1) {
                                        ExploradorDocumentosFragment fragmentoExplorador = (ExploradorDocumentosFragment) ((FragmentActivity) miContexto).getSupportFragmentManager().findFragmentByTag("ExploradorDocumentos");

                                        Intent intent = new Intent(fragmentoExplorador.getContext(),IngresoPasswordSupervisor.class);
                                        intent.putExtra("position",position);
                                        intent.putExtra("actividad", IngresoPasswordSupervisor.ActividadHabilitar.GenerarVenta);
                                        fragmentoExplorador.startActivityForResult(intent,1);
                                    }else {
                                        generarDocumento(holder.mItem);
                                    }
                                }
                            }
                            else {
                                // A pendientesEnvia of 0 means this PDV is not set up to send
                                // pending documents; the connection check runs only after that.
                                if (MainScreen.miVendedor.pendientesEnvia==0) {
                                    Toast.makeText(MainScreen.ventanaActual, "El PDV no está configurado para enviar pendientes hacia otro PDV", Toast.LENGTH_LONG).show();
                                } else if (!fragmentoInicial.tengoConexion()) {
                                    Toast.makeText(MainScreen.ventanaActual, "No hay conexión a internet, verifique que tenga encendido los datos moviles o el wifi", Toast.LENGTH_LONG).show();
                                } else {
                                    sincronizarPendientePDV(holder.mItem);
                                }
                            }
                            break;
                        case 4:
                            if (DocumentoContenido.tipoExplorador.equalsIgnoreCase("Emitidos")) {
                                if (!tipoDeDocumento.equalsIgnoreCase("0")) {
                                    Toast.makeText(MainScreen.ventanaActual, "No es posible generar un documento en base a un documento que no sea de venta", Toast.LENGTH_LONG).show();
                                } else {
                                    String codigoContado = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoContado").Valor;
                                    String codigoCredito = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoCredito").Valor;
                                    String codigoDevolucion = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoDevolucion").Valor;
                                    String codigoDevolucionCredito = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoDevolucionCredito").Valor;

                                    // The checks run in order. With CodigoContado "A", an empty
                                    // CodigoDevolucion, a non-empty CodigoDevolucionCredito and an
                                    // item code "A", the second message is shown. An item whose
                                    // code is itself one of the two return codes is refused by the
                                    // fourth check.
                                    if (codigoDevolucion.isEmpty() && codigoDevolucionCredito.isEmpty()) {
                                        Toast.makeText(MainScreen.ventanaActual, "No existen documento de devolución configurados", Toast.LENGTH_LONG).show();
                                    } else if (holder.mItem.codigo.equalsIgnoreCase(codigoContado) && codigoDevolucion.isEmpty()) {
                                        Toast.makeText(MainScreen.ventanaActual, "No tiene configurado ningun documento de devolución contado", Toast.LENGTH_LONG).show();
                                    } else if (holder.mItem.codigo.equalsIgnoreCase(codigoCredito) && codigoDevolucionCredito.isEmpty()) {
                                        Toast.makeText(MainScreen.ventanaActual, "No tiene configurado ningun documento de devolución credito", Toast.LENGTH_LONG).show();
                                    } else if (codigoDevolucion.equalsIgnoreCase(holder.mItem.codigo) || codigoDevolucionCredito.equalsIgnoreCase(holder.mItem.codigo)) {
                                        Toast.makeText(MainScreen.ventanaActual, "No es posible generar una devolución de una devolución", Toast.LENGTH_LONG).show();
                                    } else {
                                        if (Integer.parseInt(InicioProgramaMostrador.usuario.verficoPermiso("GenerarDocumento")) != 1) {

                                            ExploradorDocumentosFragment fragmentoExplorador = (ExploradorDocumentosFragment) ((FragmentActivity) miContexto).getSupportFragmentManager().findFragmentByTag("ExploradorDocumentos");

                                            Intent intent = new Intent(fragmentoExplorador.getContext(),IngresoPasswordSupervisor.class);
                                            intent.putExtra("position",position);
                                            intent.putExtra("actividad", IngresoPasswordSupervisor.ActividadHabilitar.GenerarDevolucion);
                                            fragmentoExplorador.startActivityForResult(intent,2);
                                        }else {
                                            // Only the item's numeric id is passed;
                                            // FragmentoInicial builds the return from it.
                                            generarDevolucion(holder.mItem.id);
                                        }
                                    }
                                }
                            }
                            break;
                    }
                });
                builder.show();
                return true;
            });
        }

        // Returns false so the touch is not consumed and click and long-press still fire. It runs
        // for every touch event of the row (down, move, up), and each one fills the shared panel
        // again.
        holder.mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (holder.mItem != null && textDocumentoDatos != null && textDocumentoFecha != null && textDocumentoDetalles != null && textDocumentoEstado != null) {
                    textDocumentoDatos.setText(holder.mItem.documento);

                    // estado is the same integer that chose the icon in onBindViewHolder, here
                    // turned into its EstadoSincro value for the panel.
                    DocumentoClass.EstadoSincro estadoSincro = DocumentoClass.EstadoSincro.FromInteger(holder.mItem.estado);

                    textDocumentoEstado.setText(estadoSincro.toString());
                    // Finalizado shows no details; every other state shows its comment.
                    if (estadoSincro!=DocumentoClass.EstadoSincro.Finalizado) {
                        textDocumentoDetalles.setText(estadoSincro.comentario());
                    } else {
                        textDocumentoDetalles.setText("");
                    }

                    // SinDescargar shows no date. Every other state formats fechaSincro as
                    // day/month/year with 24-hour time to the second, inside parentheses.
                    if (estadoSincro!=DocumentoClass.EstadoSincro.SinDescargar) {
                        SimpleDateFormat formatoMostrar = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                        String fechaMostrar=formatoMostrar.format(holder.mItem.fechaSincro);
                        textDocumentoFecha.setText("("+fechaMostrar+")");
                    } else {
                        textDocumentoFecha.setText("");
                    }
                }
                return false;
            }
        });

    }

    /**
     * tipoDeDocumento "0" reprints a sale through DocumentoClass, "2" reprints a cash movement
     * through MovCajaClass, and any other value only shows a message. Within each type, Usb mode
     * checks the printer first, UsbGral and Apex print directly, and any other print mode does
     * nothing.
     */
    private void reimprimir(String tipoDeDocumento, DocumentoContenido.DocumentoItem DocumentoItem){
        if (tipoDeDocumento.equalsIgnoreCase("0")) {

            // Before printing, Usb mode queries the Star printer and then reads its state through
            // PrinterSetting.
            if (MainScreen.modoimpresion== MainScreen.modoimpresiondef.Usb) {
                ImpresionStar.ConsultarImpresora(false);
                ImpresionStar.setmContext(MainScreen.ventanaActual);
                new ImpresionStar.SearchTask();

                PrinterSetting setting = new PrinterSetting(MainScreen.ventanaActual);
                Boolean estadoImpresora = setting.getEstado();
                // When the printer message is enabled and the printer reports false, only the
                // question dialog is shown. "Si" queries the printer again without printing, "No"
                // does nothing, and the user has to start the reprint again.
                if (MainScreen.mostrarMensajeImpresora == true && estadoImpresora == false) {
                    androidx.appcompat.app.AlertDialog.Builder dialogoCaja = new androidx.appcompat.app.AlertDialog.Builder(MainScreen.ventanaActual);
                    dialogoCaja.setMessage(R.string.impresora_desconectada);
                    dialogoCaja.setCancelable(false);
                    dialogoCaja.setPositiveButton("Si", (dialog1, which) -> ImpresionStar.ConsultarImpresora(true));
                    dialogoCaja.setNegativeButton("No", (dialog1, which) -> {
                    });
                    dialogoCaja.show();
                } else {
                    // Cleared before printing, so a reprint does not open the cash drawer.
                    MainScreen.abrirCajon = false;
                    DocumentoClass miDocumento = new DocumentoClass();
                    // The document is found by the key empresa, correlativo, serie, numero; a
                    // fresh DocumentoClass is loaded on each reprint.
                    miDocumento.LoadDocumentoCompleto(DocumentoItem.empresa, DocumentoItem.correlativo, DocumentoItem.serie, DocumentoItem.numero, true, false, MainScreen.ventanaActual);

                    miDocumento.ReimprimirDocumento(null, false, MainScreen.ventanaActual);
                }
            } else if (MainScreen.modoimpresion== MainScreen.modoimpresiondef.UsbGral) {
                MainScreen.abrirCajon = false;
                DocumentoClass miDocumento = new DocumentoClass();
                miDocumento.LoadDocumentoCompleto(DocumentoItem.empresa, DocumentoItem.correlativo, DocumentoItem.serie, DocumentoItem.numero, true, false, MainScreen.ventanaActual);

                miDocumento.ReimprimirDocumento(null, false, MainScreen.ventanaActual);
            } else if (MainScreen.modoimpresion== MainScreen.modoimpresiondef.Apex){
                DocumentoClass miDocumento = new DocumentoClass();
                miDocumento.LoadDocumentoCompleto(DocumentoItem.empresa, DocumentoItem.correlativo, DocumentoItem.serie, DocumentoItem.numero, true, false, MainScreen.ventanaActual);

                miDocumento.ReimprimirDocumento(null, false, MainScreen.ventanaActual);
            }
        }
        else
        if (tipoDeDocumento.equalsIgnoreCase("2")) {
            if (MainScreen.modoimpresion== MainScreen.modoimpresiondef.Usb){
                ImpresionStar.ConsultarImpresora(false);
                ImpresionStar.setmContext(MainScreen.ventanaActual);
                new ImpresionStar.SearchTask();

                PrinterSetting setting = new PrinterSetting(MainScreen.ventanaActual);
                Boolean estadoImpresora = setting.getEstado();
                if (MainScreen.mostrarMensajeImpresora==true && estadoImpresora==false){
                    androidx.appcompat.app.AlertDialog.Builder dialogoCaja = new androidx.appcompat.app.AlertDialog.Builder(MainScreen.ventanaActual);
                    dialogoCaja.setMessage(R.string.impresora_desconectada);
                    dialogoCaja.setCancelable(false);
                    dialogoCaja.setPositiveButton("Si", (dialog1, which) -> ImpresionStar.ConsultarImpresora(true));
                    dialogoCaja.setNegativeButton("No", (dialog1, which) -> {
                    });
                    dialogoCaja.show();
                } else {
                    MainScreen.abrirCajon=false;
                    MovCajaClass miDocumento = new MovCajaClass();
                    // Cash movements use the same four-part key but are loaded through
                    // MovCajaClass, which takes no load flags.
                    miDocumento.LoadDocumentoCompleto(DocumentoItem.empresa, DocumentoItem.correlativo, DocumentoItem.serie, DocumentoItem.numero, MainScreen.ventanaActual);

                    miDocumento.imprimirCaja(MainScreen.ventanaActual);
                }
            } else if (MainScreen.modoimpresion== MainScreen.modoimpresiondef.UsbGral){
                MainScreen.abrirCajon=false;
                MovCajaClass miDocumento = new MovCajaClass();
                miDocumento.LoadDocumentoCompleto(DocumentoItem.empresa, DocumentoItem.correlativo, DocumentoItem.serie, DocumentoItem.numero, MainScreen.ventanaActual);

                miDocumento.imprimirCaja(MainScreen.ventanaActual);
            } else if (MainScreen.modoimpresion== MainScreen.modoimpresiondef.Apex){
                MainScreen.abrirCajon=false;
                MovCajaClass miDocumento = new MovCajaClass();
                miDocumento.LoadDocumentoCompleto(DocumentoItem.empresa, DocumentoItem.correlativo, DocumentoItem.serie, DocumentoItem.numero, MainScreen.ventanaActual);

                miDocumento.imprimirCaja(MainScreen.ventanaActual);
            }
        } else {
            Toast.makeText(MainScreen.ventanaActual, "No es posible reimprimir el tipo de documento indicado",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called only after the user confirms the annul question. It builds a dialog with a reason
     * Spinner and a free-text observation. On "Aceptar", type 0 annuls a DocumentoClass with the
     * selected reason text and the observation, type 2 annuls a MovCajaClass with neither, and any
     * other type does nothing. After a successful annul the documents list is reloaded and the
     * rows are refreshed.
     */
    private void anularDocumento(DocumentoContenido.DocumentoItem tmpItem, final Integer tipoDocumento) {
        Context context = MainScreen.ventanaActual;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        AlertDialog.Builder showAnula = new AlertDialog.Builder(context);
        showAnula.setTitle("Anular");
        final EditText inputMotivo = new EditText(context);
        inputMotivo.setText("");
        inputMotivo.setInputType(InputType.TYPE_CLASS_TEXT);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        inputMotivo.setLayoutParams(lp);
        inputMotivo.setHint("Observación");
        // Spinner entries have the form "codigo-descripcion", ordered by codigo. With no rows
        // nothing is selected, getSelectedItem returns null, and the annul call throws into the
        // catch, which logs it and shows a message.
        Cursor cTiposAnulacion=getDB.getInstance().getAndroidApp().rawQuery("SELECT codigo||'-'||descripcion tipo FROM tipoanulacion ORDER BY codigo ASC",null);
        int nameIdx=cTiposAnulacion.getColumnIndexOrThrow("tipo");
        List<String> tipoAnulacionList=new ArrayList<String>();
        while(cTiposAnulacion.moveToNext()){
            String tipo=cTiposAnulacion.getString(nameIdx);
            tipoAnulacionList.add(tipo);
        }
        cTiposAnulacion.close();
        String[] TipoAnulacio= new String[tipoAnulacionList.size()];
        tipoAnulacionList.toArray(TipoAnulacio);
        ArrayAdapter<String> adp= new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, TipoAnulacio);
        Spinner sp = new Spinner(context);
        sp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        sp.setAdapter(adp);
        sp.setLayoutParams(lp);
        layout.addView(sp);
        layout.addView(inputMotivo);
        showAnula.setView(layout);
        showAnula.setPositiveButton("Aceptar", (dialog, which) -> {

            // tipoDocumento is an Integer compared with an int literal, so it is unboxed here.
            if (tipoDocumento==0) {
                try {
                    DocumentoClass miDocumento = new DocumentoClass();
                    miDocumento.LoadDocumentoCompleto(tmpItem.empresa, tmpItem.correlativo, tmpItem.serie, tmpItem.numero, true, false, context);
                    // The selected Spinner entry is passed in its "codigo-descripcion" form,
                    // together with the observation text.
                    miDocumento.AnularDocumento(context, sp.getSelectedItem().toString(), inputMotivo.getText().toString());
                    DocumentoContenido.cargarDocumentos();
                    notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "No fue posible anular el documento", Toast.LENGTH_LONG).show();
                }
            } else if (tipoDocumento==2) {
                try {
                    MovCajaClass documentoCaja=new MovCajaClass();
                    // The cash document gets the shared database handle before it is loaded,
                    // unlike the sale branch above.
                    documentoCaja.BasedeDatos=getDB.getInstance().getAndroidApp();
                    documentoCaja.LoadDocumentoCompleto(tmpItem.empresa,tmpItem.correlativo,tmpItem.serie,tmpItem.numero,context);
                    documentoCaja.AnularDocumento(context);
                    DocumentoContenido.cargarDocumentos();
                    notifyDataSetChanged();
                } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "No fue posible anular el documento", Toast.LENGTH_LONG).show();
            }
            }
        });
        showAnula.setNegativeButton("Cancelar", (dialog1, which) -> dialog1.dismiss());
        showAnula.show();
    }

    /**
     * The checks run in order: emit permission, already synced, and currently open for editing in
     * FragmentoInicial (its idPendiente equals the item id). UsbGral mode then emits without a
     * printer check. Other modes check the Star printer first: "No" emits anyway and "Si" only
     * queries the printer again.
     */
    private void emitirPendiente(final DocumentoContenido.DocumentoItem mItem) {
        if (Permisos.Companion.getPermiteEmitido()==false) {
            new AlertDialog.Builder(MainScreen.ventanaActual).setMessage("Sin permisos para emitir").setPositiveButton("OK", null).show();
        } else if (mItem.sincronizado){
            new AlertDialog.Builder(MainScreen.ventanaActual).setMessage("El documento ya fue sincronizado y no es posible emitirlo").setPositiveButton("OK", null).show();
        } else {
            // idPendiente is stored as a String and parsed here; the null check comes first so
            // that a document with no pending id is never parsed.
            if (fragmentoInicial.miDocumento.idPendiente!=null && Integer.parseInt(fragmentoInicial.miDocumento.idPendiente)==mItem.id){
                new AlertDialog.Builder(MainScreen.ventanaActual).setMessage("No es posible emitir un documento que está siendo modificado").setPositiveButton("OK", null).show();
            } else {
                if (MainScreen.modoimpresion== MainScreen.modoimpresiondef.UsbGral){
                    procesoEmitirPendiente(mItem);
                } else {
                    ImpresionStar.ConsultarImpresora(false);
                    ImpresionStar.setmContext(MainScreen.ventanaActual);
                    new ImpresionStar.SearchTask();

                    PrinterSetting setting = new PrinterSetting(MainScreen.ventanaActual);
                    Boolean estadoImpresora=setting.getEstado();
                    if (MainScreen.mostrarMensajeImpresora==true && estadoImpresora==false){
                        androidx.appcompat.app.AlertDialog.Builder dialogoCaja = new androidx.appcompat.app.AlertDialog.Builder(MainScreen.ventanaActual);
                        dialogoCaja.setMessage(R.string.impresora_desconectada);
                        dialogoCaja.setCancelable(false);
                        dialogoCaja.setPositiveButton("Si", (dialog1, which) -> ImpresionStar.ConsultarImpresora(true));
                        dialogoCaja.setNegativeButton("No", (dialog1, which) -> procesoEmitirPendiente(mItem));
                        dialogoCaja.show();
                    } else {
                        procesoEmitirPendiente(mItem);
                    }
                }
            }
        }
    }

    /**
     * Emits a pending document. It loads the document by id, checks CFE availability and
     * certificates, the discount limit, stock and credit, then saves it as emitted. When the save
     * succeeds it may start a background sync, then deletes the pending record, refreshes both
     * pending lists and opens the drawer in UsbGral mode. Every failure shows a dialog and leaves
     * the pending document in place.
     */
    private void procesoEmitirPendiente(DocumentoContenido.DocumentoItem mItem) {
        String id = String.valueOf(mItem.id);

        DocumentoClass documento = new DocumentoClass();
        documento.BasedeDatos= getDB.getInstance().getAndroidApp();

        // Loaded by local row id as a String, unlike reprint and annul, which use the four-part
        // key.
        documento.LoadDocumentoCompleto(id, MainScreen.ventanaActual,false, false);
        Boolean resultado = false;

        String codigoDocumento=documento.Documento;

        // Runs only when both CFE flags are true. The checks run on FragmentoInicial's document
        // with this document's code, and a failure returns before anything is saved.
        if (MainScreen.UtilizaCFE == true && MainScreen.CFE_Logico == true) {
            try {
                fragmentoInicial.miDocumento.controloCaes(codigoDocumento);
                fragmentoInicial.miDocumento.controlaCertificados();
            } catch (Exception e) {
                new AlertDialog.Builder(MainScreen.ventanaActual)
                        .setTitle("No hay CAEs disponibles u ocurrió un error con el certificado")
                        .setMessage(e.getMessage())
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {

                        })
                        .show();
                return;
            }
        }

        // A true result means the discount limit is exceeded; resultado stays false, so the
        // pending document is not deleted.
        if (documento.VerificoTopeDto()==true) {
            new AlertDialog.Builder(MainScreen.ventanaActual)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Tope descuento.")
                    .setMessage("Se supero el tope de descuento.")
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    })
                    .show();
        } else {
            String observacion = documento.Observacion1;
            // The inner join returns a client code only when the invoice's client also exists in
            // clientes.
            String q = "SELECT fa.cliente FROM facturas fa JOIN clientes cl ON cl.codigo = fa.cliente WHERE fa._id = '" + id.trim() + "'";
            String codigoCliente = getDB.getInstance().doScalar( q);

            ClienteClass MiCliente=new ClienteClass();
            MiCliente.BasedeDatos=getDB.getInstance().getAndroidApp();
            MiCliente.Load(codigoCliente);
            boolean serieAlternativa=false;
            // A client whose serief is 1 is emitted under the alternate series; any other value
            // uses the normal one.
            if (MiCliente.serief==1) {
                serieAlternativa = true;
            } else {
                serieAlternativa = false;
            }

            try {
                // Stock is checked before credit, and each check puts its reason in
                // documento.Respuesta, which the dialog shows.
                if (documento.ControlStockenLinea(this, codigoDocumento) == false) {
                    new AlertDialog.Builder(MainScreen.ventanaActual).setMessage("Error al emitir el documento " + documento.Respuesta).setPositiveButton("OK", null).show();
                } else if (documento.ControlLimiteCredito(this, codigoDocumento) == false) {
                    new AlertDialog.Builder(MainScreen.ventanaActual).setMessage("Error al emitir el documento " + documento.Respuesta).setPositiveButton("OK", null).show();
                } else {
                    // Both static flags are set before saving, so guardarDocumento runs with
                    // rounding on and the drawer marked to open.
                    ModoDePagoFragment.Redondeo = true;
                    MainScreen.abrirCajon = true;
                    Date vencimiento = documento.Vencimiento;

                    Context contexto = MainScreen.ventanaActual;

                    boolean pendiente = false;
                    boolean enviarCFE = false;
                    // Saved with 1 as the first argument and both pendiente and enviarCFE false,
                    // reusing the pending id. An empty response means success; any other text is
                    // treated as an error and shown as it is.
                    String respuesta = documento.guardarDocumento(1, pendiente, enviarCFE, id, codigoDocumento, serieAlternativa, observacion, vencimiento, contexto);
                    if ("".equals(respuesta)) {
                        resultado=true;
                        if (MainScreen.envioAutomaticoAlFacturar){
                            // ---------------------
                            // sincronizo el documento recien emitido
                            // ---------------------
                            final AsyncTask task= new AsyncTask() {
                                @Override
                                protected Object doInBackground(Object[] objects) {
                                    if (MainScreen.usaWSAzure) {
                                        MetodosRemotos metodosRemotos = MetodosRemotos.getInstancia();
                                        MensajeWS ResultadoPing= metodosRemotos.Ping();
                                        if (ResultadoPing.resultado==1){
                                            metodosRemotos.SincronizarDocumentosPDV(true);
                                        }
                                    } else {
                                        DocumentoClass.sincronizarDocumentosPDV();
                                    }
                                    return null;
                                }
                            };
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            // ---------------------
                            // Fin sincronizo el documento recien emitido
                        }
                    } else {
                        new AlertDialog.Builder(MainScreen.ventanaActual).setMessage(respuesta).setPositiveButton("OK", null).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                new AlertDialog.Builder(MainScreen.ventanaActual).setMessage("Error al emitir el documento").setPositiveButton("OK", null).show();
            }
        }


        // Cleanup runs only after a successful save; every earlier return or failure leaves the
        // pending document and the list as they were.
        if (resultado) {

            if (id.trim().equalsIgnoreCase("") == false) {
                DocumentoClass docaborrar = new DocumentoClass();
                docaborrar.BasedeDatos = getDB.getInstance().getAndroidApp();
                // This adapter is passed to LoadDocumento and BorraDocumentoPendiente, which
                // receive it as their argument.
                docaborrar.LoadDocumento(id.trim(), this);

                docaborrar.BorraDocumentoPendiente(this);

                // cargarPendientes(false) reloads the pending list behind this explorer, which
                // notifyDataSetChanged then shows.
                DocumentoContenido.cargarPendientes(false);

                notifyDataSetChanged();

                // When the vendor also receives pending documents, the quick-pending list is
                // reloaded with cargarPendientes(true) and its adapter refreshed. This assumes tab
                // 3 of FragmentoTabsCaja is a FragmentoPendientesRapidos; any other fragment there
                // makes the cast throw.
                if (MainScreen.miVendedor.pendientesRecibe) {
                    FragmentoTabsCaja tabsCaja = (FragmentoTabsCaja) FragmentoTabsCaja.regresaFragmento();
                    FragmentoPendientesRapidos pendientesRapidos = (FragmentoPendientesRapidos) tabsCaja.adapter.getItem(3);

                    DocumentoContenido.cargarPendientes(true);

                    pendientesRapidos.adaptador.notifyDataSetChanged();
                }
                mValues.remove(mItem);
            }

            // In UsbGral mode the drawer is opened through the generic printer once the document
            // is emitted.
            if (MainScreen.modoimpresion== MainScreen.modoimpresiondef.UsbGral){
                mi_imprimir imprimir=new mi_imprimir();
                imprimir.abrirCajonGenerico();
            }
        }
    }

    /**
     * Refuses synced documents and the one being edited in FragmentoInicial, using the same
     * idPendiente check as emit, and asks before deleting.
     */
    private void preguntoBorrarPendiente(final DocumentoContenido.DocumentoItem mItem) {
        if (mItem.sincronizado){
            new AlertDialog.Builder(MainScreen.ventanaActual).setMessage("No es posible eliminar un documento ya sincronizado").setPositiveButton("OK", null).show();
        } else {
            if (fragmentoInicial.miDocumento.idPendiente!=null && Integer.parseInt(fragmentoInicial.miDocumento.idPendiente)==mItem.id){
                new AlertDialog.Builder(MainScreen.ventanaActual).setMessage("No es posible eliminar un documento que está siendo modificado").setPositiveButton("OK", null).show();
            } else {
                AlertDialog.Builder showElimina = new AlertDialog.Builder(MainScreen.ventanaActual);
                showElimina.setMessage("¿Seguro desea eliminar?");
                showElimina.setPositiveButton("Si", (dialog, which) -> {
                    borrarPendiente(mItem);
                    dialog.dismiss();
                });
                showElimina.setNegativeButton("NO", (dialog, which) -> dialog.dismiss());
                showElimina.show();
            }
        }
    }

    /**
     * The delete is done by the fragment tagged "DevolucionConsulta", which must be registered;
     * the item is then taken out of this adapter's list and the rows are refreshed.
     */
    private void borrarPendiente(final DocumentoContenido.DocumentoItem mItem) {
        DevolucionConsultaFragmento devolucionFragmento = (DevolucionConsultaFragmento) ((FragmentActivity) miContexto).getSupportFragmentManager().findFragmentByTag("DevolucionConsulta");

        devolucionFragmento.borrarPendiente(String.valueOf(mItem.id));

        mValues.remove(mItem);
        notifyDataSetChanged();
    }

    /**
     * Loads the pending document into FragmentoInicial for editing. When that fragment already has
     * lines the user must agree to replace them, and "No" leaves both documents unchanged. Synced
     * documents are refused.
     */
    private void modificarPendiente(final DocumentoContenido.DocumentoItem mItem) {
        if (mItem.sincronizado){
            new AlertDialog.Builder(MainScreen.ventanaActual).setMessage("El documento ya fue sincronizado y no es posible modificarlo").setPositiveButton("OK", null).show();
        } else {
            if (!fragmentoInicial.miDocumento.Renglones.isEmpty()) {
                androidx.appcompat.app.AlertDialog.Builder dialogoCaja = new androidx.appcompat.app.AlertDialog.Builder(miContexto);
                dialogoCaja.setMessage("Ya tiene un documento en proceso ¿Desea limpiarlo y cargar el pendiente seleccionado?")
                        .setCancelable(false)
                        .setPositiveButton("Si", (dialog, which) -> fragmentoInicial.cargarDocumento(String.valueOf(mItem.id), true, false, false))
                        .setNegativeButton("No", (dialog1, which) -> {
                        });
                dialogoCaja.show();
            } else {
                fragmentoInicial.cargarDocumento(String.valueOf(mItem.id), true, false, false);
            }
        }
    }

    /**
     * Public, and reached from the menu when the user has the GenerarDocumento permission. It
     * loads the emitted document into FragmentoInicial as the base for a new one (last flag true),
     * replacing any lines in progress only after the user agrees.
     */
    public void generarDocumento(DocumentoContenido.DocumentoItem mItem) {
        if (!fragmentoInicial.miDocumento.Renglones.isEmpty()) {
            androidx.appcompat.app.AlertDialog.Builder dialogoCaja = new androidx.appcompat.app.AlertDialog.Builder(miContexto);
            dialogoCaja.setMessage("Ya tiene un documento en proceso ¿Desea limpiarlo y generar un nuevo documento?")
                    .setCancelable(false)
                    .setPositiveButton("Si", (dialog, which) -> {
                        fragmentoInicial.cargarDocumento(String.valueOf(mItem.id),false,false, true);
                        // Done after cargarDocumento so the fragment's client is taken from the
                        // document just loaded.
                        fragmentoInicial.miCliente=fragmentoInicial.miDocumento.Cliente;
                    })
                    .setNegativeButton("No", (dialog1, which) -> {
                    });
            dialogoCaja.show();
       } else {
            fragmentoInicial.cargarDocumento(String.valueOf(mItem.id),false,false, true);
            fragmentoInicial.miCliente=fragmentoInicial.miDocumento.Cliente;
       }
    }

    /**
     * Public, and reached from the menu when the user has the permission. It replaces any lines in
     * progress only after the user agrees, and FragmentoInicial builds the return from the given
     * id.
     */
    public void generarDevolucion(int id){
        if (!fragmentoInicial.miDocumento.Renglones.isEmpty()) {
            androidx.appcompat.app.AlertDialog.Builder dialogoCaja = new androidx.appcompat.app.AlertDialog.Builder(miContexto);
            dialogoCaja.setMessage("Ya tiene un documento en proceso ¿Desea limpiarlo y generar la devolución?")
                    .setCancelable(false)
                    .setPositiveButton("Si", (dialog, which) -> {
                        fragmentoInicial.generarDevolucion(String.valueOf(id));
                    })
                    .setNegativeButton("No", (dialog1, which) -> {
                    });
            dialogoCaja.show();
        } else {
            fragmentoInicial.generarDevolucion(String.valueOf(id));
        }
    }


    @Override
    public int getItemCount() {
        // Counts the current mValues, which setFilter and the delete and emit actions change.
        return mValues.size();
    }

    /**
     * Copies the given items into a new list, so later changes to the caller's list do not affect
     * the rows and removals here do not affect the caller.
     */
    public void setFilter(List<DocumentoContenido.DocumentoItem> documentoItems) {
        mValues=new ArrayList<>();
        mValues.addAll(documentoItems);
        notifyDataSetChanged();
    }

    /**
     * Sends one pending document to another PDV and then marks it as sent. sincronizarUno gets a
     * one-item list, and the document's sync mark is cleared and set again to EnviadoAPDV. Synced
     * documents are refused.
     */
    private void sincronizarPendientePDV(final DocumentoContenido.DocumentoItem mItem){
        if (mItem.sincronizado){
            new AlertDialog.Builder(MainScreen.ventanaActual).setMessage("El documento ya fue sincronizado").setPositiveButton("OK", null).show();
        } else {
            DocumentoClass miDocumento = new DocumentoClass();
            miDocumento.LoadDocumentoCompleto(mItem.empresa, mItem.correlativo, mItem.serie, mItem.numero, false, false, MainScreen.ventanaActual);
            // The pending number is set from the document's own number before it is sent.
            miDocumento.NumeroDocPendiente=miDocumento.Numero;
            ArrayList<DocumentoClass> listaDocumentos=new ArrayList<>();
            listaDocumentos.add(miDocumento);

            DocumentoClass.sincronizarUno(listaDocumentos, MainScreen.CFE_Logico, LineaComandosCargaDescarga.DestinoDocumentos.ToPDV, MainScreen.ventanaActual);
            miDocumento.desmarcarSincronizado();
            miDocumento.MarcarSincronizado(DocumentoClass.EstadoSincro.EnviadoAPDV);
            // estado 3 selects imgid[8] in onBindViewHolder, so after the refresh the row shows
            // the upload icon at once.
            mItem.estado=3;
            DocumentoContenido.cargarPendientes(false);
            notifyDataSetChanged();
        }
    }

    /**
     * Runs the payment-method check, asking first whenever FragmentoInicial already holds lines;
     * "No" does nothing.
     */
    private void agregarMediosDePago(final DocumentoContenido.DocumentoItem mItem) {
        if (!fragmentoInicial.miDocumento.Renglones.isEmpty()) {
            androidx.appcompat.app.AlertDialog.Builder dialogoCaja = new androidx.appcompat.app.AlertDialog.Builder(miContexto);
            dialogoCaja.setMessage("Ya tiene un documento en proceso ¿Desea limpiarlo y cargar el documento seleccionado?")
                    .setCancelable(false)
                    .setPositiveButton("Si", (dialog, which) -> verificarEntregas(mItem.id))
                    .setNegativeButton("No", (dialog1, which) -> {
                    });
            dialogoCaja.show();
        } else {
            verificarEntregas(mItem.id);
        }
    }

    /**
     * Loads the document by id and looks for any delivery that is not cash in the document's
     * currency. If one exists the document is refused; otherwise it is loaded into
     * FragmentoInicial. For example, a document in currency 1 with a single cash delivery in
     * currency 1 is loaded, while cash in currency 2 blocks it.
     */
    private void verificarEntregas(final int id) {
        DocumentoClass documento=new DocumentoClass();
        documento.BasedeDatos=getDB.getInstance().getAndroidApp();
        documento.LoadDocumentoCompleto(String.valueOf(id),MainScreen.ventanaActual,false, false);

        // Any delivery other than cash in the document's currency counts as a payment method
        boolean tieneMediosPago=false;
        EntregaDocumento elementoActual;
        for (int i = 0; i < documento.listaEntregas.size(); i++) {
            // Once a match is found the loop keeps running but reads no more entries, so the flag
            // cannot go back to false.
            if (!tieneMediosPago) {
                elementoActual=documento.listaEntregas.get(i);
                if (elementoActual.Tipo!= EntregaDocumento.EntregasTipo.EFECTIVO || elementoActual.Moneda!=documento.getMoneda()){
                    tieneMediosPago=true;
                }
            }
        }
        if (tieneMediosPago){
            androidx.appcompat.app.AlertDialog.Builder dialogo = new androidx.appcompat.app.AlertDialog.Builder(MainScreen.ventanaActual);
            dialogo.setMessage("El documento ya tiene medios de pago asociados, no puede ser modificado");
            dialogo.setCancelable(true);
            dialogo.setPositiveButton("Aceptar", null);
            dialogo.show();
        } else {
            cargarDocumentoEnFragmentoInicial(id);
        }
    }

    /**
     * Loads the document with all three flags false, copies its client into the fragment, and
     * writes an Info record "Modifica documento" with the document's company, series, correlativo,
     * number, emitted flag and unique id.
     */
    private void cargarDocumentoEnFragmentoInicial(final int id) {
        fragmentoInicial.cargarDocumento(String.valueOf(id), false,false, false);
        fragmentoInicial.miCliente=fragmentoInicial.miDocumento.Cliente;

        ManejadorRegistros.RegistrarDocumento(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor,0, fragmentoInicial.miDocumento.Empresa, fragmentoInicial.miDocumento.Serie, fragmentoInicial.miDocumento.Correlativo, "" + fragmentoInicial.miDocumento.Numero, "Modifica documento", fragmentoInicial.miDocumento.Emitido, fragmentoInicial.miDocumento.IDUnico);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so an id follows the row position rather than the document,
        // and changes when items are removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is reused only for the same position;
        // onCreateViewHolder ignores the type and always inflates the same layout.
        return position;
    }

    /**
     * Finds the row's child views once. It also stores the layout's original client and document
     * text colors, so onBindViewHolder can restore them after painting a row red.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView vistaCliente;
        final TextView vistaDocumento;
        final TextView vistaFecha;
        final TextView vistaTotal;
        final ColorStateList colorCliente;
        final ColorStateList colorDocumento;
        private ImageView vistaImagen;
        ConstraintLayout container;
        DocumentoContenido.DocumentoItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            vistaCliente = (TextView) view.findViewById(R.id.cliente);
            vistaDocumento = (TextView) view.findViewById(R.id.documento);
            vistaFecha = (TextView) view.findViewById(R.id.fecha);
            vistaTotal = (TextView) view.findViewById(R.id.total);
            vistaImagen = (ImageView) view.findViewById(R.id.documentoImagen);
            container = (ConstraintLayout) view.findViewById(R.id.contenedor);
            colorCliente = vistaCliente.getTextColors();
            colorDocumento = vistaDocumento.getTextColors();
        }

        @Override
        public String toString() {
            // Adds the shown document text to the default description, to tell holders apart in
            // logs.
            return super.toString() + " '" + vistaDocumento.getText() + "'";
        }
    }
}
