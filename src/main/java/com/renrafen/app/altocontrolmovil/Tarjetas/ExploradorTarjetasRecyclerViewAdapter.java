/*
 * Shows card-payment delivery vouchers in a RecyclerView and lets the user void one. Each row is
 * filled from a map that holds the voucher, the client and an optional POS transaction, and voided
 * rows are drawn in red. A long press opens an options dialog whose single choice calls
 * AnularEntrega. AnularEntrega opens a progress popup and sends a refund through either the GetNet
 * or the Geocom task chain, then hands the result to the matching Consultar method. That method
 * checks the final state, marks the voucher voided and recolors the row. The popup, its status
 * text view and the query tasks are adapter fields shared by all rows, so a new void replaces the
 * ones left by an earlier void.
 */
package com.renrafen.app.altocontrolmovil.Tarjetas;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.app.altocontrolmovil.Entregas.EntregaDocumentoTarjeta;
import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.Registros.ManejadorRegistros;
import com.renrafen.app.altocontrolmovil.Tarjetas.Clases.POSTransaccion;
import com.renrafen.app.altocontrolmovil.Tarjetas.Clases.POSTransaccionGeocom;
import com.renrafen.app.altocontrolmovil.Tarjetas.Clases.POSTransaccionGetNet;
import com.renrafen.app.altocontrolmovil.Tarjetas.Geocom.GeocomConfiguracionGeneral;
import com.renrafen.app.altocontrolmovil.Tarjetas.Geocom.GeocomMetodosRemotos;
import com.renrafen.app.altocontrolmovil.Tarjetas.Geocom.Tasks.GeocomConsultarTransaccion_Task;
import com.renrafen.app.altocontrolmovil.Tarjetas.Geocom.Tasks.GeocomDevolucionPostearTranasccion_Task;
import com.renrafen.app.altocontrolmovil.Tarjetas.Geocom.Tasks.GeocomPostearTransaccion_Task;
import com.renrafen.app.altocontrolmovil.Tarjetas.Transact.Tasks.TransCancelarTransaccion_Task;
import com.renrafen.app.altocontrolmovil.Tarjetas.Transact.Tasks.TransConsultarTransaccion_Task;
import com.renrafen.app.altocontrolmovil.Tarjetas.Transact.Tasks.TransPostearTransaccion_Task;
import com.renrafen.app.altocontrolmovil.Tarjetas.Transact.TransConfiguracionGeneral;
import com.renrafen.app.altocontrolmovil.Tarjetas.Transact.TransConfiguracionPOS;
import com.renrafen.app.altocontrolmovil.Tarjetas.Transact.TransMetodosRemotos;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ExploradorTarjetasRecyclerViewAdapter extends RecyclerView.Adapter<ExploradorTarjetasRecyclerViewAdapter.ViewHolder> {

	/**
	 * Row data, one map per row. Each map needs "Entrega" (an EntregaDocumentoTarjeta),
	 * "cliente_codigo" and "cliente_nombre", and may hold "transaccion_pos" (a POSTransaccion).
	 */
	private List<HashMap<String, Object>> items;
	/**
	 * Latest GetNet status query. The popup's cancel button acts only on this task, and the button
	 * does nothing while it is null.
	 */
	TransConsultarTransaccion_Task tareaConsulta = null;
	GeocomConsultarTransaccion_Task tareaConsultaGeocom = null;

	/**
	 * Progress popup of the void in progress. It is set to null once a result has been shown.
	 */
	AlertDialog alertDialog;
	/**
	 * Status label inside the popup, handed to each task through its tvStatusProceso so the task
	 * can report progress there.
	 */
	TextView statusProceso2;
	TransCancelarTransaccion_Task tareaCancelar;

	public ExploradorTarjetasRecyclerViewAdapter(List<HashMap<String, Object>> modulos) {
		items = modulos;
	}

	/**
	 * Ids and view types are both the row position, so each row gets its own view type.
	 * RecyclerView only reuses a holder for the same view type, which means a holder that was
	 * painted red is bound again only to its own row.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}

	@Override
	 public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	    final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_explorador_tarjetas, parent, false);
	    return new ViewHolder(view);
	}

	@Override
	 public void onBindViewHolder(final ViewHolder holder, final int position) {
		// The index comes from the holder rather than from the position argument.
		int posicion = holder.getAdapterPosition();
		holder.item = items.get(posicion);

		// A map without "Entrega" makes the cast yield null, and the next line then throws.
		EntregaDocumentoTarjeta entregaActual = (EntregaDocumentoTarjeta)holder.item.get("Entrega");
		holder.documento.setText(entregaActual.Empresa + "-" + entregaActual.Correlativo + "-" + entregaActual.Serie + "-" + entregaActual.Numero);

		String datosCliente = holder.item.get("cliente_codigo") + " " + holder.item.get("cliente_nombre");
		holder.cliente.setText(datosCliente);


		POSTransaccion transaccion = (POSTransaccion)holder.item.get("transaccion_pos");
		// Card number and name come from the POS transaction when there is one. Otherwise they
		// fall back to the values stored on the voucher.
		String numeroAgreger = transaccion != null ? transaccion.NumeroTarjeta : entregaActual.numeroTarjeta;

		String nombreAgregar = transaccion != null ? transaccion.get_DatosTarjeta().Nombre : entregaActual.tarjetaCodigo;
		holder.nombreTarjeta.setText(nombreAgregar);

		holder.numeroTarjeta.setText(numeroAgreger);

		holder.fecha.setText(entregaActual.fechaString());
		holder.monto.setText(entregaActual.Total.toString());
		holder.ticket.setText(entregaActual.codigoTransaccionPOS);

		// Text colors are only ever set to red here, never reset. This works because of the
		// per-position view types, which keep these holders on their own rows.
		if (entregaActual.anulado == 1)
		{
			holder.documento.setTextColor(Color.rgb(255, 0, 0));
			holder.cliente.setTextColor(Color.rgb(255, 0, 0));
			holder.fecha.setTextColor(Color.rgb(255, 0, 0));
			holder.monto.setTextColor(Color.rgb(255, 0, 0));
			holder.nombreTarjeta.setTextColor(Color.rgb(255,0,0));
			holder.numeroTarjeta.setTextColor(Color.rgb(255,0,0));
			holder.ticket.setTextColor(Color.rgb(255,0,0));
			holder.signoPesos.setTextColor(Color.rgb(255,0,0));
		}

		holder.mView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			 public boolean onLongClick(View v) {
	            // Presenta las opciones solo con click largo

				AlertDialog.Builder builder = new AlertDialog.Builder(MainScreen.ventanaActual);
				// A second builder is kept for the error and notice messages shown from inside the
				// options dialog.
				final AlertDialog.Builder builder2 = new AlertDialog.Builder(MainScreen.ventanaActual);

				builder2.setTitle("Anulación");
				builder2.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				builder.setTitle("Opciones");


				builder.setItems(new CharSequence[]
						{"Anular voucher"}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// The voucher and transaction are read again from the holder when the
						// option is clicked, so the current state of the row is used.
						EntregaDocumentoTarjeta entregaActual = (EntregaDocumentoTarjeta)holder.item.get("Entrega");
						POSTransaccion transaccion = (POSTransaccion)holder.item.get("transaccion_pos");

						// An already voided voucher is rejected before connectivity is checked,
						// and neither case starts a request.
						if (entregaActual.anulado == 1)
						{
							builder2.setMessage("No se puede anular el voucher seleccionado porque ya se encuentra anulado");
							builder2.show();
							return;
						}

						boolean TengoInternet = MainScreen.estoyConectado();
						if( ! TengoInternet ) {
							builder2.setMessage("Ocurrió un error al conectarse a internet, revise su conexión y vuelva a intentarlo");
							builder2.show();
							return;
						}

						// Index 0 is "Anular voucher", the only item in the list.
						switch( which ) {
							case 0:
								dialog.dismiss();
								AnularEntrega(entregaActual, transaccion, holder);
								break;
						}


					}
				});
				builder.show();
	            return true;
	        }
	    });
	}

	/**
	 * The branch is chosen by the transaction's type: a POSTransaccionGetNet goes the GetNet way
	 * and any other transaction goes the Geocom way. The popup cannot be cancelled by the user, so
	 * it closes only when a Consultar callback dismisses it.
	 */
	public void AnularEntrega(EntregaDocumentoTarjeta voucherAnular, POSTransaccion transaccion, final ViewHolder viewH) {

		final View view = viewH.itemView;
		final Context ctx = view.getContext();

		alertDialog = new AlertDialog.Builder(MainScreen.ventanaActual).create();
		LayoutInflater inflater = LayoutInflater.from(MainScreen.ventanaActual.getApplicationContext());
		View dialoglayout = inflater.inflate(R.layout.lay_alert_dialog_leer_tarjeta_pos, null);
		alertDialog.setView(dialoglayout);
		alertDialog.setCancelable(false);
		alertDialog.show();
		// This must run after show(), because the dialog's content views can only be looked up
		// once the dialog has been created.
		cargarDatosEnMensajePopUp();

		if( transaccion  instanceof POSTransaccionGetNet) {
			// This task posts the refund, and its callback passes the returned transaction on to
			// the status query.
			final TransPostearTransaccion_Task cancelar = new TransPostearTransaccion_Task(new TransPostearTransaccion_Task.RespuestaAsyncTrans() {
				@Override
				public void processFinish(POSTransaccionGetNet res) {

					ConsultarTransaccion(voucherAnular, res, viewH, ctx);
				}
			});

			TransConfiguracionGeneral conf = TransConfiguracionGeneral.ObtenerConfiguracion();
			String empresaCodigo = conf.get_IDEmpresa();
			String empresaHash = conf.get_Hash();

			String operacion = "DEV";

			TransConfiguracionPOS posUsar = conf.ObtenerPOSUsar(ctx);
			// ModoProductivo picks the production URL or the testing URL.
			String urlUsar = (TransConfiguracionGeneral.ModoProductivo) ? conf.get_URLTrans() : conf.get_URLTransTesting();
			String monedaEnviar = "0858";
			// The request is sent with operation "DEV", the original IDUnico in two argument
			// positions, and every amount multiplied by 100. For example, a MontoCobrado of 125.5
			// is sent as 12550.0.
			TransMetodosRemotos.Request_Transaccion enviar = new TransMetodosRemotos.Request_Transaccion(empresaCodigo, empresaHash, operacion, posUsar.get_CodigoHASH(), transaccion.MontoCobrado * 100.0, transaccion.MontoFactura * 100.0, transaccion.MontoNeto * 100.0, transaccion.MontoIVA * 100.0, transaccion.IDUnico, monedaEnviar, transaccion.ConsumidorFinal, transaccion.IDUnico, urlUsar);

			// A new ID is generated for this request, separate from the original IDUnico. The same
			// ID is written to the activity log below.
			String IDUsar = POSTransaccion.GenerarID();

			HashMap<String, Object> mapaEnviar = new HashMap<>();
			mapaEnviar.put("Transaccion", enviar);
			mapaEnviar.put("IDUnico", IDUsar);
			mapaEnviar.put("CodigoEmpresa", empresaCodigo);
			mapaEnviar.put("HashEmpresa", empresaHash);
			cancelar.tvStatusProceso = statusProceso2;
			cancelar.execute(mapaEnviar);
			// The log entry is written right after the task is started, not after it finishes.
			ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, 0, "Envia devolución de cobro " + IDUsar + " al POS " + posUsar.get_CodigoHASH());
		}
		else
		{
			// In the Geocom branch the amounts are passed unscaled, unlike the ×100 scaling in the
			// GetNet branch.
			GeocomConfiguracionGeneral conf = GeocomConfiguracionGeneral.ObtenerConfiguracion();
			final GeocomDevolucionPostearTranasccion_Task cancelar = new GeocomDevolucionPostearTranasccion_Task(new GeocomPostearTransaccion_Task.RespuestaAsyncTrans() {
				@Override
				public void processFinish(POSTransaccionGeocom res) {

					ConsultarTransaccionGeocom(voucherAnular, res, viewH, ctx);
				}
			});

			// The refund request carries the original POS code, IDUnico and ticket number, the
			// current date, and the seller in two places.
			GeocomMetodosRemotos.RequestTransaccionDevolucion devolucion = new GeocomMetodosRemotos.RequestTransaccionDevolucion("1", MainScreen.vendedor, transaccion.CodigoPOS, conf.get_systemID(), MainScreen.vendedor, new Date(), transaccion.ConsumidorFinal,
					transaccion.MontoFactura, transaccion.MontoCobrado, transaccion.MontoIVA,

					transaccion.MontoNeto, transaccion.IDUnico, transaccion.NumeroTicket, GeocomConfiguracionGeneral.ModoProductivo ? conf.get_urlProductivo() : conf.get_urlTesting());

					String IDUsar = POSTransaccion.GenerarID();

					HashMap<String, Object> mapaEnviar = new HashMap<>();
					mapaEnviar.put("requestData", devolucion);
					mapaEnviar.put("IDUnico", IDUsar);
					cancelar.tvStatusProceso = statusProceso2;
					cancelar.execute(mapaEnviar);

		}
	}

	/**
	 * Queries the GetNet state of the refund. If the state is A_CANCELAR, a cancel task runs and
	 * its callback calls this method again, so the loop repeats until some other state comes back.
	 * FINALIZADA voids the voucher and turns the row red. Any other state, or an exception such as
	 * one from a null result, shows the failure toast, and both outcomes close the popup.
	 */
	private void ConsultarTransaccion(final EntregaDocumentoTarjeta voucherAnular, POSTransaccionGetNet res, final ViewHolder viewH, final Context ctx)
	{
		tareaConsulta = new TransConsultarTransaccion_Task( new TransPostearTransaccion_Task.RespuestaAsyncTrans(){
			@Override
			public void processFinish(POSTransaccionGetNet res) {

				try
				{
					// States are compared by enum name against the string that get_Estado returns.
					if( POSTransaccionGetNet.CodigoRespuesta.A_CANCELAR.name().equals(res.get_Estado())) {
						tareaCancelar = new TransCancelarTransaccion_Task(new TransPostearTransaccion_Task.RespuestaAsyncTrans(){
							@Override
							public void processFinish(POSTransaccionGetNet res) {

								ConsultarTransaccion(voucherAnular, res, viewH, ctx);
							}
						});
						tareaCancelar.execute( res );
					}
					else if( POSTransaccionGetNet.CodigoRespuesta.FINALIZADA.name().equals(res.get_Estado()))
					{
						voucherAnular.AnularEntrega();
						// The red coloring matches the anulado branch in onBindViewHolder, so the
						// row changes at once without waiting for a rebind.
						viewH.documento.setTextColor(Color.rgb(255, 0, 0));
						viewH.cliente.setTextColor(Color.rgb(255, 0, 0));
						viewH.fecha.setTextColor(Color.rgb(255, 0, 0));
						viewH.monto.setTextColor(Color.rgb(255, 0, 0));
						viewH.nombreTarjeta.setTextColor(Color.rgb(255,0,0));
						viewH.numeroTarjeta.setTextColor(Color.rgb(255,0,0));
						viewH.ticket.setTextColor(Color.rgb(255,0,0));
						viewH.signoPesos.setTextColor(Color.rgb(255,0,0));
						Toast.makeText(ctx, "Cancelación correcta", Toast.LENGTH_SHORT).show();
						alertDialog.dismiss();
						alertDialog = null;
					}
					else
					{
						Toast.makeText(ctx, "No se pudo completar la cancelación", Toast.LENGTH_SHORT).show();
						alertDialog.dismiss();
						alertDialog = null;
					}
				}
				catch (Exception ex)
				{
					Toast.makeText(ctx, "No se pudo completar la cancelación", Toast.LENGTH_SHORT).show();
					// This null check is needed because the exception may have come from the
					// dialog itself, or be thrown after the dialog was already cleared.
					if (alertDialog != null) {
						alertDialog.dismiss();
						alertDialog = null;
					}
				}
			}
		});


		tareaConsulta.tvStatusProceso = statusProceso2;
		tareaConsulta.execute(res);
	}

	/**
	 * Geocom version of the status check, run once with no A_CANCELAR loop. The envioCancelacion
	 * flag the task reports is ignored.
	 */
	private void ConsultarTransaccionGeocom(final EntregaDocumentoTarjeta voucherAnular, POSTransaccionGeocom resOriginal, final ViewHolder viewH, final Context ctx)
	{
		tareaConsultaGeocom = new GeocomConsultarTransaccion_Task( new GeocomConsultarTransaccion_Task.RespuestaAsyncTrans(){
			@Override
			public void processFinish(POSTransaccionGeocom res,  boolean envioCancelacion) {
				try
				{
					// Only FINALIZADA counts as success. Every other state is reported as a failed
					// cancellation.
					if( POSTransaccionGeocom.CodigoRespuesta.FINALIZADA.name().equals(res.get_Estado()))
					{
						voucherAnular.AnularEntrega();
						viewH.documento.setTextColor(Color.rgb(255, 0, 0));
						viewH.cliente.setTextColor(Color.rgb(255, 0, 0));
						viewH.fecha.setTextColor(Color.rgb(255, 0, 0));
						viewH.monto.setTextColor(Color.rgb(255, 0, 0));
						viewH.nombreTarjeta.setTextColor(Color.rgb(255,0,0));
						viewH.numeroTarjeta.setTextColor(Color.rgb(255,0,0));
						viewH.ticket.setTextColor(Color.rgb(255,0,0));
						viewH.signoPesos.setTextColor(Color.rgb(255,0,0));
						Toast.makeText(ctx, "Cancelación correcta", Toast.LENGTH_SHORT).show();
						alertDialog.dismiss();
						alertDialog = null;
					}
					else
					{
						Toast.makeText(ctx, "No se pudo completar la cancelación", Toast.LENGTH_SHORT).show();
						alertDialog.dismiss();
						alertDialog = null;
					}
				}
				catch (Exception ex)
				{
					Toast.makeText(ctx, "No se pudo completar la cancelación", Toast.LENGTH_SHORT).show();
					if (alertDialog != null) {
						alertDialog.dismiss();
						alertDialog = null;
					}
				}
			}
		});


		tareaConsultaGeocom.tvStatusProceso = statusProceso2;
		tareaConsultaGeocom.execute(resOriginal);
	}

	/**
	 * Wires up the popup that was just shown: it makes the status label visible and enables the
	 * cancel button.
	 */
	private void cargarDatosEnMensajePopUp()
	{
		statusProceso2 = (TextView)alertDialog.findViewById(R.id.textEstado);
		statusProceso2.setVisibility(View.VISIBLE);
		final Button eliminarTarjeta2 =  (Button)alertDialog.findViewById(R.id.btnCancelar);
		eliminarTarjeta2.setEnabled(true);
		eliminarTarjeta2.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button affects only tareaConsulta, the GetNet query. It asks that task to
				// stop with cancel(false) and then disables itself, so it can be used once per
				// popup.
				if( tareaConsulta == null )
					return;
				tareaConsulta.cancel(false);
				eliminarTarjeta2.setEnabled(false);
			}
		});
	}

	/**
	 * One row per map in items.
	 */
	@Override
	 public int getItemCount() { return items.size(); }

	/**
	 * Holds the row's text views, found once in the constructor. The item field is set in
	 * onBindViewHolder and read again by the long-press handlers.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
	    public HashMap<String, Object> item;
	    public final TextView documento;
	    public final TextView cliente;
	    public final TextView fecha;
	    public final TextView monto;
		public final TextView nombreTarjeta;
		public final TextView numeroTarjeta;

		public final TextView ticket;

		public final TextView signoPesos;
	    public final View mView;

	    public ViewHolder(View view) {
	        super(view);
	        mView = view;
	        documento = (TextView) view.findViewById(R.id.documento);
	        cliente = (TextView) view.findViewById(R.id.cliente);
	        fecha = (TextView) view.findViewById(R.id.fecha);
	        monto = (TextView) view.findViewById(R.id.et_monto);
			nombreTarjeta = (TextView) view.findViewById(R.id.nombreTarjeta);
			numeroTarjeta = (TextView) view.findViewById(R.id.numeroTarjeta);
			ticket = (TextView) view.findViewById(R.id.ticket);
			signoPesos = (TextView) view.findViewById(R.id.et_signo_pesos);

	        view.setOnCreateContextMenuListener(this);
	    }

	    @Override
	     public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    }

	}
}
