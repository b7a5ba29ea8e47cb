/*
 * Point-of-sale screen that builds a sale, return or voucher-return document one line at a time. A
 * code typed or scanned into the article field (Enter), or an article picked from the suggestions
 * or the search screen (add button), goes to cargarCantidadArticulo. That method resolves the
 * article, prices it through fragmentoInicial.miDocumento, and then opens a stock dialog, a
 * manual-price popup or a price-query popup, or adds the line directly. agregarArticulos puts the
 * line into the document and into the static FragmentoInicial.renglones maps that back the
 * RecyclerView, then recalcularTotal refreshes the totals. The static mode flags, the static
 * articuloSeleccionado map and the cantidad field are shared state; cantidad must be set before
 * each cargarCantidadArticulo call, and popup results come back through onActivityResult under
 * request codes 1 to 3.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.app.altocontrolmovil.Imagenes.ImagenArticulo.ImagenArticulo;
import com.renrafen.app.altocontrolmovil.ModosDePago.ModoDePagoFragment;
import com.renrafen.app.altocontrolmovil.PopUps.ConsultaPrecioPop;
import com.renrafen.app.altocontrolmovil.PopUps.IngresaPrecioPop;
import com.renrafen.app.altocontrolmovil.PopUps.IngresoPasswordSupervisor;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DocumentoVentaCaja_Fragment<T extends Fragment> extends Fragment implements DocumentoVentaCaja_Interface, UpdateVisuals_Interface {

	/**
	 * Also the key actualizarVisual checks, so it only handles stock updates tagged for this
	 * fragment.
	 */
	public static final String TAG = "DocumentoVentaCaja_Frag";
	ImageView laImagenW;
	/**
	 * Index of the last suggestion picked in the article dropdown; set in onItemClick.
	 */
	int posicion;
	/**
	 * Static, so every instance shares it, and each onCreateView reassigns it to the newly
	 * inflated view.
	 */
	public static AutoCompleteTextView txtArticulos;
	EditText eTxtCantidad;
	RecyclerView lista;
	ImageButton agregar;
	ImageButton buscarArticulo;
	BuscadorArticulosCustomAdapter adapter22;
	DocumentoVentaCajaAdaptadorRecyclerView adaptador_nuevo;
	/**
	 * True while the input widgets are enabled; bloquearComponentes and desbloquearComponentes
	 * flip it and Bloqueado returns it.
	 */
	boolean habilitado = true;
	public final DocumentoVentaCaja_Interface interfaceDocumento = this;
	/**
	 * Map describing the article being entered. It is set by a dropdown pick, by the search result
	 * or by popup results, filled in by cargarCantidadArticulo, and set back to null once its line
	 * is added.
	 */
	static HashMap<String, Object> articuloSeleccionado;
	/**
	 * Quantity for the next line; every caller assigns it before calling cargarCantidadArticulo,
	 * which negates it for returns and negates it back at the end.
	 */
	double cantidad;
	TextView txtTotal;
	TextView txtSubTotal;
	TextView txtImpuestos;
	TextView tvDescuentos;
	TextView tvDescuentosDescripcion;
	/**
	 * Working values of the last cargarCantidadArticulo call: pl is the list price, pu the unit
	 * price, and productCount times pu gives productTotal.
	 */
	BigDecimal productTotal;
	double pl;
	double pu;
	int count;
	BigDecimal productCount;
	private ImagenArticuloClienteFragmento imagenArticuloClienteFragmento;
	private FragmentoInicial fragmentoInicial;
	private TextView tvMoneda3;
	BigDecimal total;
	private RecyclerView rvListaDepositosSaldoStock;
	private List<ContentValues> listaDepositosSaldoStock;
	private TextView fechaActualizacionSaldoStock;
	private ConsultaStockDetalleCustomAdapter adaptadorConsultaSaldoStock;
	private ProgressBar progressBarSaldoStock;
	/**
	 * Line built by the last cargarCantidadArticulo call. onActivityResult (request 2) reuses it
	 * after the price popup closes, so it must still hold that line when the popup returns.
	 */
	private DocumentoRenglonClass renglon;
	private UpdateVisuals_Interface updateVisualsInterface = this;
	private TextView textoNoHayDatosSaldoStock;
	/**
	 * Mode flags read while a line is built; devolucion takes precedence over devolucionVoucher,
	 * and reiniciarValores resets all four to false.
	 */
	static Boolean devolucion = false;
	static Boolean consultaStock = false;
	static Boolean consultaPrecio = false;
	static Boolean devolucionVoucher = false;
	/**
	 * When not null, these take precedence over the system parameters in cargarDocumento.
	 */
	private String codigoDocumentoDevolucion = null;
	private String codigoDocumentoDevolucionVoucher = null;
	private String codigoDocumentoVenta = null;
	private OnFragmentInteractionListener mListener;
	/**
	 * Created lazily on the first quantity edit; cleared before popups open so the delayed focus
	 * jump cannot fire while a popup is up.
	 */
	private Handler handlerSecuenciaCantidad;

	public DocumentoVentaCaja_Fragment() {
	}

	public static DocumentoVentaCaja_Fragment newInstance() {
		DocumentoVentaCaja_Fragment fragment = new DocumentoVentaCaja_Fragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every price, the document and the suggestion list come from the "Home" fragment, so it
		// must already be in the fragment manager when this fragment is created.
		fragmentoInicial = (FragmentoInicial) getActivity().getSupportFragmentManager().findFragmentByTag("Home");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_documento_venta_caja, container, false);
		lista = (RecyclerView) view.findViewById(R.id.documentoVentaCajaListView);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		lista.setLayoutManager(linearLayoutManager);
		agregar = (ImageButton) view.findViewById(R.id.documentoVentaCajaAgregar);
		buscarArticulo = view.findViewById(R.id.documentoVentaCajaConsultar);
		eTxtCantidad = (EditText) view.findViewById(R.id.documentoVentaCajaCantidad);
		txtTotal = (TextView) view.findViewById(R.id.documentoVentaCajaTxtTotal);
		txtSubTotal = (TextView) view.findViewById(R.id.documentoVentaCajaTxtSubTotal);
		laImagenW = (ImageView) view.findViewById(R.id.documentoVentaCajaListViewImagen);
		// Suggestions come from the Home fragment's originalValues list of article maps.
		adapter22 = new BuscadorArticulosCustomAdapter(getActivity(), R.layout.dropdown_test, fragmentoInicial.originalValues);

		txtArticulos = (AutoCompleteTextView) view.findViewById(R.id.autoCompleteTextView1);
		txtImpuestos = (TextView) view.findViewById(R.id.documentoVentaCajaTxtImpuestos);
		tvDescuentos = (TextView) view.findViewById(R.id.tvDescuentos);
		tvDescuentosDescripcion = view.findViewById(R.id.tvDescuentosDescripcion);
		txtArticulos.setAdapter(adapter22);
		TextView simboloMoneda1 = (TextView) view.findViewById(R.id.tvMoneda1);
		TextView simboloMoneda2 = (TextView) view.findViewById(R.id.tvMoneda2);
		tvMoneda3 = (TextView) view.findViewById(R.id.tvMoneda3);
		TextView simboloMoneda4 = (TextView) view.findViewById(R.id.tvMoneda4);
		// All four currency labels show the base currency symbol.
		simboloMoneda1.setText(MainActivityMostrador.monedaBase.simbolo);
		simboloMoneda2.setText(MainActivityMostrador.monedaBase.simbolo);
		tvMoneda3.setText(MainActivityMostrador.monedaBase.simbolo);
		simboloMoneda4.setText(MainActivityMostrador.monedaBase.simbolo);

		// Captured so the key handlers can reach MainActivityMostrador's payment-step methods.
		final Activity main = getActivity();

		txtArticulos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Keeps the picked suggestion map so the add button can load it by code instead of
			// reading the text as a barcode, then moves focus to the quantity field.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				posicion = position;
				articuloSeleccionado = (HashMap<String, Object>) parent.getItemAtPosition(position);
				eTxtCantidad.requestFocus();
			}
		});

		// Opens the article search screen with request code 1; onActivityResult puts the chosen
		// article into the fields.
		buscarArticulo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent buscarArticulo = new Intent(getActivity(), ArticuloDetalle.class);
					startActivityForResult(buscarArticulo, 1);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		});

		final Runnable secuenciaCantidadRunnable = new Runnable() {
			@Override
			public void run() {
				txtArticulos.requestFocus();
			}
		};

		// Hides the system keyboard and shows the custom one instead, then puts the cursor at the
		// end of the text. Returning true consumes the touch, so the default touch handling of the
		// field does not run.
		eTxtCantidad.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent arg1) {
				if (v != null) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					v.requestFocus();
				}
				KeyboardCustom.MostrarTecladoPersonalizado(v);
				int pos = eTxtCantidad.getText().length();
				eTxtCantidad.setSelection(pos);
				return true;
			}
		});

		// tras ingresar una cantidad, el foco vuelve al artículo a los 2 segundos
		eTxtCantidad.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// Debounce: each edit cancels the pending focus jump and schedules a new one 2000 ms
			// later, so focus only moves after typing stops. Clearing the field cancels the jump
			// without scheduling another.
			@Override
			public void afterTextChanged(Editable s) {
				if (handlerSecuenciaCantidad == null) {
					handlerSecuenciaCantidad = new Handler();
				}
				handlerSecuenciaCantidad.removeCallbacks(secuenciaCantidadRunnable);
				if (!eTxtCantidad.getText().toString().equalsIgnoreCase("")) {
					handlerSecuenciaCantidad.postDelayed(secuenciaCantidadRunnable, 2000);
				}
			}
		});

		eTxtCantidad.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter jumps to the article field. Numpad minus cancels the move to the payment
				// step when the host is MainActivityMostrador.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER:
						case KeyEvent.KEYCODE_NUMPAD_ENTER:
							try {
								txtArticulos.requestFocus();
							} catch (NumberFormatException nf) {
								nf.printStackTrace();
							}
							return true;
						case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
							if (main instanceof MainActivityMostrador) {
								((MainActivityMostrador) main).CancelarAvanceaMododePago();
							}
							return true;
					}
				}
				return false;
			}
		});

		// Same custom-keyboard handling as the quantity field.
		txtArticulos.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent arg1) {
				if (v != null) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					v.requestFocus();
				}
				KeyboardCustom.MostrarTecladoPersonalizado(v);
				int pos = txtArticulos.getText().length();
				txtArticulos.setSelection(pos);
				return true;
			}
		});
		txtArticulos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		// Focus gained by code (for example the delayed jump from the quantity field) also swaps
		// in the custom keyboard.
		txtArticulos.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (v != null) {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						KeyboardCustom.MostrarTecladoPersonalizado(v);
					}
				}
			}
		});

		txtArticulos.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter with a non-empty code defaults the quantity to 1 when the quantity field
				// is blank, treats the text as a barcode, and then clears both fields. A quantity
				// that does not parse is only logged; the switch then breaks and false is
				// returned, so the key is not consumed. Numpad plus moves to the quantity field,
				// numpad multiply confirms the payment step and numpad minus cancels it.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER:
						case KeyEvent.KEYCODE_NUMPAD_ENTER:
							try {
								if (!txtArticulos.getText().toString().equalsIgnoreCase("")) {

									if (eTxtCantidad.getText().toString().equalsIgnoreCase("")) {
										cantidad = 1;
									} else {
										cantidad = Double.parseDouble(eTxtCantidad.getText().toString().trim());
									}

									cargarCantidadArticulo(txtArticulos.getText().toString(), true);
									txtArticulos.getText().clear();
									eTxtCantidad.getText().clear();
									txtArticulos.requestFocus();
								}
								return true;
							} catch (NumberFormatException nf) {
								nf.printStackTrace();
							}
							break;
						case KeyEvent.KEYCODE_NUMPAD_ADD:
							eTxtCantidad.requestFocus();
							return true;
						case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
							if (main instanceof MainActivityMostrador) {
								((MainActivityMostrador) main).ConfirmarAvanceaMododePago();
							}
							return true;
						case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
							if (main instanceof MainActivityMostrador) {
								((MainActivityMostrador) main).CancelarAvanceaMododePago();
							}
							return true;
					}
				}
				return false;
			}
		});

		// The adapter is given the static FragmentoInicial.renglones list, the same list that
		// agregarArticulos appends to.
		adaptador_nuevo = new DocumentoVentaCajaAdaptadorRecyclerView(getActivity(), FragmentoInicial.renglones, this, MainScreen.ventanaActual);
		lista.setAdapter(adaptador_nuevo);
		agregar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Blank quantity means 1. A picked suggestion is loaded by its "codigo"; otherwise
				// the typed text goes through barcode and mask parsing.
				try {
					if (txtArticulos.getText().length() != 0) {
						if (eTxtCantidad.getText().toString().trim().equals("")) {
							cantidad = 1;

						} else {
							cantidad = Double.parseDouble(eTxtCantidad.getText().toString().trim());
						}
						if (articuloSeleccionado != null) {
							// If the picked map is equal to an entry already in the list, it is
							// replaced with a shallow copy, so the put calls in
							// cargarCantidadArticulo change the copy and not the list entry.
							for (HashMap<String, Object> unArticulo : FragmentoInicial.renglones) {
								if (articuloSeleccionado.equals(unArticulo)) {
									articuloSeleccionado = new HashMap<>(unArticulo);
								}
							}
							cargarCantidadArticulo(articuloSeleccionado.get("codigo").toString(), false);
						} else {
							cargarCantidadArticulo(txtArticulos.getText().toString(), true);
						}

						txtArticulos.requestFocus();
					}

				} catch (NumberFormatException nf) {
					nf.printStackTrace();
				}

			}
		});

		return view;
	}

	private void scrollMyListViewToBottom() {
		// Posted to the list's message queue, so the scroll runs after the current adapter change
		// has been handled; the target is the last index.
		lista.post(new Runnable() {
			@Override
			public void run() {
				lista.smoothScrollToPosition(adaptador_nuevo.getItemCount() - 1);
			}
		});
	}

	/**
	 * Forwards to the listener only while one is attached; onDetach sets it to null.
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

	@Override
	public void actualizarVisual(String tag, List<ContentValues> listaObjetos) {
		if (tag.equalsIgnoreCase(DocumentoVentaCaja_Fragment.TAG)) {
			String fecha = "";
			ArrayList<ContentValues> unaLista = new ArrayList<>();
			for (ContentValues unDeposito : listaObjetos) {
				if (unDeposito.get("articulo") != null && articuloSeleccionado != null) {
					if (unDeposito.getAsString("articulo").equalsIgnoreCase(articuloSeleccionado.get("codigo").toString())) {
						unaLista.add(unDeposito);
					}
				}
				if (unDeposito.get("FechaDescarga") != null) {
					fecha = unDeposito.getAsString("FechaDescarga");
				}
			}
			// With no matching rows only the empty-state text changes; the list's visibility is
			// left as it was.
			if (unaLista.size() > 0) {
				textoNoHayDatosSaldoStock.setVisibility(View.GONE);
				rvListaDepositosSaldoStock.setVisibility(View.VISIBLE);
				adaptadorConsultaSaldoStock.listaDepositos = unaLista;
				adaptadorConsultaSaldoStock.notifyDataSetChanged();
			} else {
				textoNoHayDatosSaldoStock.setText("No hay saldos disponibles.");
			}
			fechaActualizacionSaldoStock.setVisibility(View.VISIBLE);
			fechaActualizacionSaldoStock.setText(fecha);
		}
	}

	@Override
	public void onError(String error) {
		Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onLoad(Boolean loading) {
		progressBarSaldoStock.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	/**
	 * Builds one line for the code, using the quantity in cantidad. With esLecturaBarra true the
	 * code is free text that is tried as a barcode and then through the document's mask; with
	 * false it is loaded directly as an article code. If the article is not found, the method ends
	 * without adding anything.
	 */
	void cargarCantidadArticulo(String codigoComodinArticulo, boolean esLecturaBarra) {
		renglon = new DocumentoRenglonClass();
		// Line type follows the mode flags; devolucion wins if both return flags are set.
		renglon.tipoDocumentoRenglon = devolucion ? DocumentoRenglonClass.TipoDocumentoRenglon.Devolucion :
				devolucionVoucher ? DocumentoRenglonClass.TipoDocumentoRenglon.DevolucionVoucher : DocumentoRenglonClass.TipoDocumentoRenglon.Venta;
		renglon.Articulo = new ArticuloClass();
		renglon.Articulo.BasedeDatos = getDB.getInstance().getAndroidApp();
		boolean pickeoMascara = false;
		MascaraClass unaMascara = null;
		// Checked before any lookup; negative quantities are allowed through.
		if (cantidad == 0) {
			Toast.makeText(getContext(), "Debe ingresar una cantidad distinta de 0.", Toast.LENGTH_SHORT).show();
			return;
		}
		if (esLecturaBarra) {
			// Mode 1 is sale, 2 is return and 3 is voucher return. cargarDocumento only handles 1
			// and 2, so mode 3 gets an empty document code.
			String codigoDocumentoActual = "";
			int modoDoc;
			if (devolucion) {
				modoDoc = 2;
			} else if (devolucionVoucher) {
				modoDoc = 3;
			} else {
				modoDoc = 1;
			}
			codigoDocumentoActual = cargarDocumento(modoDoc);
			// si no es un código de barras, se interpreta con la máscara del documento
			if (!renglon.Articulo.LoadCodigoBarras(codigoComodinArticulo, this)) {
				try {
					unaMascara = new MascaraClass(codigoComodinArticulo, codigoDocumentoActual);
					renglon.Articulo.Load(unaMascara.get_articuloCodigo());
					if (renglon.Articulo.codigo == null) {
						if (unaMascara.get_articuloCodigo() != unaMascara.get_articuloCodigoConvertido()) {
							renglon.Articulo.Load(unaMascara.get_articuloCodigoConvertido());
						}
					}
					if (renglon.Articulo.codigo != null) {
						pickeoMascara = true;
					} else {
						// Neither the barcode nor either mask code matched an article, so a toast
						// is shown and nothing is added.
						Toast.makeText(getContext(), "El código de barras ingresado no pertenece a ningún articulo", Toast.LENGTH_SHORT).show();
						return;
					}
				} catch (Exception ex) {
					Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
					return;
				}
			}
		} else {
			renglon.Articulo.Load(codigoComodinArticulo);
		}
		if (renglon.Articulo.codigo != null) {
			// Thumbnail of 150x150 kept in the static FragmentoInicial.imagen; agregarArticulos
			// later shows or clears it.
			Bitmap imagen = ImagenArticulo.ObtenerBitmap(ImagenArticulo.ObtenerImagen(renglon.Articulo.codigo, 1, getDB.getInstance().getAndroidApp()), true, 150, 150);
			FragmentoInicial.imagen = imagen;

			// A mask read overrides the typed quantity and says whether the price is manual.
			if (pickeoMascara) {
				cantidad = unaMascara.get_cantidad();
				renglon.esPrecioManual = unaMascara.get_indicaPrecio();
			}

			// Returns carry negative quantities, e.g. 2 becomes -2; the return blocks at the end
			// of the method negate cantidad back.
			if (devolucion || devolucionVoucher) {
				cantidad = -cantidad;
			}
			renglon.Cantidad = cantidad;
			renglon.Cantidad2 = 0;
			renglon.CantidadStock = cantidad;
			pl = 0;
			// The client's price list is used unless the logged-in user has a price list of their
			// own.
			int listaCargar = fragmentoInicial.miCliente.lista;
			if (InicioProgramaMostrador.usuario.UsaListaPrecio()) {
				listaCargar = InicioProgramaMostrador.usuario.ListaPrecio;
			}

			double precioCalculado;

			// A mask price includes tax and is converted to a net price: 122 with
			// impuestoporcentaje 22 gives 122*100/122 = 100.
			if (pickeoMascara && unaMascara.get_precio() > 0) {
				precioCalculado = unaMascara.get_precio() * 100 / (renglon.Articulo.impuestoporcentaje + 100);
			} else {
				precioCalculado = renglon.Articulo.Precio(listaCargar);

			}
			pl = precioCalculado;
			renglon.PrecioLista = pl;
			renglon.SubTotal = 0;

			fragmentoInicial.miDocumento.BasedeDatos = getDB.getInstance().getAndroidApp();

			// PlRef carries the list price into the pricing call, and its value is read back into
			// pl after pricing.
			PrecioPorReferencia PlRef = new PrecioPorReferencia();
			PlRef.setPrecio(pl);
			try {

				// An open combo (escombo 1, comboCerrado 0) is priced as a combo. An article with
				// a container, on a document that bills containers for a client who is billed for
				// them, is priced with its container, and that call's per-unit taxes times the
				// quantity go into TotalImpuestos. Every other article is priced normally.
				if (renglon.Articulo.escombo == 1 && renglon.Articulo.comboCerrado == 0) {
					pu = fragmentoInicial.miDocumento.CalcularCombosPU(renglon.Articulo.codigo, 0, 0, false, 0, this, Integer.toString(listaCargar));
				} else {
					if (renglon.Articulo.tieneEnvase == 1 && (fragmentoInicial.miDocumento.Cliente.facturaEnvases == 1 && fragmentoInicial.miDocumento.documentoEnvase)) {
						PrecioPorReferencia PlRef2 = new PrecioPorReferencia();
						pu = fragmentoInicial.miDocumento.CalcularArticuloconEnvasePU(renglon.Articulo.codigo, renglon.Dto, renglon.Rec, false, renglon.Cantidad, this, Integer.toString(listaCargar), PlRef2);
						renglon.TotalImpuestos = PlRef2.getTotalImpuestos() * renglon.Cantidad;

					} else {
						pu = fragmentoInicial.miDocumento.CalcularArticuloPU(renglon.Articulo.codigo, pl, renglon.Dto, renglon.Rec, false, renglon.Cantidad, PlRef, this, 0, false);
					}
				}
			} catch (Exception ex) {
				new AlertDialog.Builder(getActivity())
						.setMessage(ex.getMessage())
						.setPositiveButton("Doc", null)
						.show();
				return;
			}
			// Line total = quantity times unit price through BigDecimal, then read back as a
			// double: quantity 2 at pu 50 gives 100.
			productCount = new BigDecimal(renglon.Cantidad);
			productTotal = productCount.multiply(new BigDecimal(pu));
			pl = PlRef.getPrecio();
			renglon.PrecioLista = pl;
			// SubTotal uses the list price, while precioTotalSinDescuentos uses the unit price,
			// both times the quantity.
			renglon.SubTotal = pl * renglon.Cantidad;


			renglon.PrecioUnitario = pu;
			renglon.precioTotalSinDescuentos = pu * renglon.Cantidad;
			renglon.Total = Double.parseDouble(productTotal.toString());
			renglon.PolItemValue = fragmentoInicial.miDocumento.politemtmp;
			renglon.Impuestos = new ArrayList<>();
			renglon.PoliticasdelRenglon = new ArrayList<>();
			renglon.CalculosDelRenglon = new ArrayList<>();
			// The map mirrors the line for the list adapter and the popups. "quantity" is a
			// placeholder string here; agregarArticulos and the popup launchers overwrite it with
			// a double. precioUnitarioSinDescuento works out to pu again (pu times quantity
			// divided by quantity).
			if (articuloSeleccionado == null) {
				articuloSeleccionado = new HashMap<>();
			}
			articuloSeleccionado.put("codigo", renglon.Articulo.codigo);
			articuloSeleccionado.put("id", "-1");
			articuloSeleccionado.put("linea", "1");
			articuloSeleccionado.put("quantity", "0.0");
			articuloSeleccionado.put("description", renglon.Articulo.descripcion);
			articuloSeleccionado.put("precio", renglon.PrecioUnitario);
			articuloSeleccionado.put("total", renglon.Total);
			articuloSeleccionado.put("posicion", renglon.PosicionLista);
			articuloSeleccionado.put("totalSinDescuento", renglon.precioTotalSinDescuentos);
			articuloSeleccionado.put("precioUnitarioSinDescuento", renglon.precioTotalSinDescuentos / renglon.Cantidad);

			articuloSeleccionado.put("descuento", renglon.Dto);
			articuloSeleccionado.put("recargo", renglon.Rec);
			articuloSeleccionado.put("tieneEnvase", renglon.Articulo.tieneEnvase);
			articuloSeleccionado.put("esDevolucion", devolucion);
			articuloSeleccionado.put("esDevolucionVoucher", devolucionVoucher);
			// Only in grouped mode is this set, when the code already has a document line. In
			// lista mode it stays false, so every zero-price article asks for a price.
			boolean yaEstaEnLaLista = false;
			if (MainScreen.modoListadoArticulos != MainScreen.modoListado.lista) {
				for (DocumentoRenglonClass reng : fragmentoInicial.miDocumento.Renglones) {
					if (renglon.Articulo.codigo.trim().equalsIgnoreCase(reng.Articulo.codigo.trim())) {
						yaEstaEnLaLista = true;
						break;
					}
				}
			}

			// Stock query mode opens a dialog with an empty adapter and starts a background
			// refresh that reports back through actualizarVisual, onLoad and onError. It returns
			// without adding a line, so the sign restore below is skipped.
			if (consultaStock) {
				View dialogView = getActivity().getLayoutInflater().inflate(R.layout.activity_detalle_consulta_stock, null);
				listaDepositosSaldoStock = new ArrayList<>();
				rvListaDepositosSaldoStock = (RecyclerView) dialogView.findViewById(R.id.rvListaDepositos);
				progressBarSaldoStock = (ProgressBar) dialogView.findViewById(R.id.pbLoading);
				fechaActualizacionSaldoStock = (TextView) dialogView.findViewById(R.id.txtFechaSaldoStock);
				textoNoHayDatosSaldoStock = (TextView) dialogView.findViewById(R.id.txtTituloEmptySaldoStock);
				LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
				rvListaDepositosSaldoStock.setLayoutManager(linearLayoutManager);
				ArrayList<ContentValues> listaDepositos = new ArrayList<>();
				adaptadorConsultaSaldoStock = new ConsultaStockDetalleCustomAdapter(listaDepositos);
				rvListaDepositosSaldoStock.setAdapter(adaptadorConsultaSaldoStock);

				new AlertDialog.Builder(getActivity())
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView(dialogView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

							}
						})
						.show();

				FuncionalidadesSegundoPlano funcionalidadesSegundoPlano = new FuncionalidadesSegundoPlano();
				funcionalidadesSegundoPlano.actualizarSaldosStock(this.updateVisualsInterface);
				return;

			} else if (renglon.PrecioLista == 0 && !yaEstaEnLaLista) {
				try {
					if (renglon.Articulo.tieneEnvase != 0) {
						Toast.makeText(getContext(), "No se puede cargar artículos con envase y sin precio.", Toast.LENGTH_SHORT).show();
						return;
					}
					ingresoNuevoRenglon(articuloSeleccionado, cantidad, devolucion, false);
				} catch (Exception e) {
					e.printStackTrace();
					Log.i("Cambio precio", "Error ventana cambio precio");
				}
			} else {
				// Price-query mode opens ConsultaPrecioPop. After a mask read, the launch is
				// posted to a Handler with zero delay instead of running inline.
				if (consultaPrecio) {
					try {
						if(pickeoMascara){
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									cargarConsultaPrecio();
								}
							},0);

						}else{
							cargarConsultaPrecio();

						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.i("Consulta precio", "Error ventana consulta precio");

					}
				} else {
					try {
						// Normal path: the line is added at once and the selection is cleared.
						agregarArticulos(articuloSeleccionado, cantidad, renglon);
						articuloSeleccionado = null;
						scrollMyListViewToBottom();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// For returns cantidad gets its sign back (-2 becomes 2 again), and return mode is
			// switched off in the DevolucionConsulta fragment. A missing fragment is only logged.
			if (devolucion) {
				try {
					cantidad = -cantidad;
					DevolucionConsultaFragmento devolucionConsultaFragmento = (DevolucionConsultaFragmento) getActivity().getSupportFragmentManager().findFragmentByTag("DevolucionConsulta");
					devolucionConsultaFragmento.desactivarDevolucion();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (devolucionVoucher) {
				try {
					cantidad = -cantidad;
					DevolucionConsultaFragmento devolucionConsultaFragmento = (DevolucionConsultaFragmento) getActivity().getSupportFragmentManager().findFragmentByTag("DevolucionConsulta");
					devolucionConsultaFragmento.desactivarDevolucionVoucher();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Switches off query mode in DevolucionConsulta, stores the quantity as a double in the map,
	 * and cancels any pending focus jump before opening the popup with request code 3.
	 */
	private void cargarConsultaPrecio() {
		DevolucionConsultaFragmento devolucionConsultaFragmento = (DevolucionConsultaFragmento) getActivity().getSupportFragmentManager().findFragmentByTag("DevolucionConsulta");
		devolucionConsultaFragmento.desactivarConsultar();
		articuloSeleccionado.put("quantity", cantidad);
		Intent intent = new Intent(getActivity(), ConsultaPrecioPop.class);
		intent.putExtra("ArticuloSeleccionado", articuloSeleccionado);
		if (handlerSecuenciaCantidad != null) {
			handlerSecuenciaCantidad.removeCallbacksAndMessages(null);
		}
		startActivityForResult(intent, 3);
	}

	/**
	 * Returns the cached code for the mode if there is one, otherwise the system parameter
	 * (CodigoDevolucion for 2, CodigoContado for 1). An empty parameter shows a toast and gives
	 * "". Any other mode, or any exception, also gives "".
	 */
	private String cargarDocumento(int modoDocumento) {
		try {
			if (modoDocumento == 2) {
				if (this.codigoDocumentoDevolucion != null) {
					return this.codigoDocumentoDevolucion;
				}
				if (!MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoDevolucion").Valor.equalsIgnoreCase("")) {
					return MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoDevolucion").Valor;
				} else {
					Toast.makeText(MainScreen.ventanaActual, "No tiene configurado ningun tipo de documento para realizar devoluciones", Toast.LENGTH_LONG).show();
				}
			} else if (modoDocumento == 1) {
				if (this.codigoDocumentoVenta != null) {
					return this.codigoDocumentoVenta;
				}
				if (!MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoContado").Valor.equalsIgnoreCase("")) {
					return MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoContado").Valor;
				} else {
					Toast.makeText(MainScreen.ventanaActual, "No tiene configurado ningun tipo de documento para facturar", Toast.LENGTH_LONG).show();

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}

	// agrega los articulos a la lista
	void agregarArticulos(HashMap<String, Object> unArticulo, double cantidadArticulo, DocumentoRenglonClass renglon) {

		try {
			FragmentoTabsCaja tabsCaja = (FragmentoTabsCaja) getActivity().getSupportFragmentManager().findFragmentByTag("FragmentoTabs");
			imagenArticuloClienteFragmento = (ImagenArticuloClienteFragmento) tabsCaja.adapter.getItem(0);
			renglon.Cantidad = cantidadArticulo;
			renglon.CantidadStock = cantidadArticulo;
			renglon.PrecioUnitario = (double) unArticulo.get("precio");
			renglon.precioTotalSinDescuentos = (double) unArticulo.get("totalSinDescuento");
			boolean recalculasinprecio = false;
			if (renglon.PrecioLista == 0) {
				renglon.PrecioLista = renglon.PrecioUnitario * 100 / (renglon.Articulo.impuestoporcentaje + 100);
				recalculasinprecio = true;
			}
			BigDecimal productCount = new BigDecimal(cantidadArticulo);
			BigDecimal productTotal = productCount.multiply(new BigDecimal(renglon.PrecioUnitario));
			renglon.SubTotal = renglon.PrecioLista * renglon.Cantidad;
			renglon.Total = Double.parseDouble(productTotal.toString());
			double cantidad2 = renglon.Cantidad;
			// Each return line is recorded as a supervisor-authorised action, with the article
			// code, description and quantity and the current vendor.
			if (devolucion) {
				cantidad2 = -cantidad2;
				IngresoPasswordSupervisor.RegistrarHabilitacion(IngresoPasswordSupervisor.ActividadHabilitar.AgregarDevolucion, renglon.Articulo.codigo + " " + renglon.Articulo.descripcion + " " + renglon.Cantidad, MainScreen.vendedor);
			}

			// The line is added to the document and its detail computed; after a derived price,
			// all lines are recalculated against the document's container setting.
			fragmentoInicial.miDocumento.AgregarRenglon(renglon, this, false, false, false);
			fragmentoInicial.miDocumento.CalcularDetalleRenglon(renglon, null, false, false, 0);
			if (recalculasinprecio) {
				fragmentoInicial.miDocumento.recalcularRenglones(getContext(), false, false, fragmentoInicial.miDocumento.documentoEnvase);
			}

			// Runs before "posicion" is written at 734, so the map gets the index the line has in
			// the document.
			ReOrdenarPosiciones();
			if (FragmentoInicial.imagen == null) {
				imagenArticuloClienteFragmento.limpiarImagen();
			} else {
				imagenArticuloClienteFragmento.cargarImagen();
			}
			scrollMyListViewToBottom();
			// Return mode is switched off in DevolucionConsulta after every line, sales included.
			DevolucionConsultaFragmento devolucionConsultaFragmento = (DevolucionConsultaFragmento) getActivity().getSupportFragmentManager().findFragmentByTag("DevolucionConsulta");
			devolucionConsultaFragmento.desactivarDevolucion();
			txtArticulos.setText("");
			eTxtCantidad.setText("");
			// In all shown callers unArticulo is articuloSeleccionado, so both maps here are the
			// same object. "quantity" is now a double, which the casts below need.
			unArticulo.put("quantity", cantidadArticulo);
			articuloSeleccionado.put("total", renglon.Total);
			articuloSeleccionado.put("posicion", renglon.PosicionLista);
			// si el modo es con agrupamiento por articulo antes de agregar edito si corresponde, si el articulo ya estaba en la lista
			if (MainScreen.modoListadoArticulos != MainScreen.modoListado.lista) {
				// Grouped mode looks for a list entry with the same code and the same quantity
				// sign, so sales and returns of one article stay separate. On a match it copies
				// quantity, total and price from the first document line with that code and sign,
				// and the labeled break stops the search. A quantity of 0 matches neither sign and
				// is appended. Example: list entry A with 3, new A with 2, and the map takes its
				// values from the document line instead of a new entry being appended.
				boolean seEncontroRenglon = false;
				rePaso:
				for (HashMap<String, Object> renglonTmp : FragmentoInicial.renglones) {
					if (renglonTmp.get("codigo").toString().equalsIgnoreCase(unArticulo.get("codigo").toString())) {
						if (((double) renglonTmp.get("quantity") < 0 && (double) unArticulo.get("quantity") < 0) || ((double) renglonTmp.get("quantity") > 0 && (double) unArticulo.get("quantity") > 0)) {
							seEncontroRenglon = true;
							for (DocumentoRenglonClass renglonDelDocumento : fragmentoInicial.miDocumento.Renglones) {
								if (renglonTmp.get("codigo").toString().equalsIgnoreCase(renglonDelDocumento.Articulo.codigo)) {
									if (((double) renglonTmp.get("quantity") < 0 && renglonDelDocumento.Cantidad < 0) || ((double) renglonTmp.get("quantity") > 0 && renglonDelDocumento.Cantidad > 0)) {
										renglonTmp.put("quantity", renglonDelDocumento.Cantidad);
										renglonTmp.put("total", renglonDelDocumento.Total);
										renglonTmp.put("precio", renglonDelDocumento.PrecioUnitario);
										break;
									}
								}
							}
							break rePaso;
						}
					}
				}
				if (!seEncontroRenglon) {
					FragmentoInicial.renglones.add(unArticulo);
				}
			} else {
				// List mode gives each entry its own row.
				FragmentoInicial.renglones.add(unArticulo);
			}
			// Totals are refreshed before the list is redrawn.
			recalcularTotal();
			adaptador_nuevo.notifyDataSetChanged();

		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		// Registers this context as MainScreen.ventanaActual, which cargarDocumento uses for its
		// toasts, and refreshes the totals.
		try {
			super.onResume();
			MainScreen.ventanaActual = getContext();
			recalcularTotal();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean Bloqueado() {
		return habilitado;
	}

	/**
	 * Disables the four input widgets and sets habilitado to false; desbloquearComponentes undoes
	 * both.
	 */
	public void bloquearComponentes() {
		try {
			txtArticulos.setEnabled(false);
			eTxtCantidad.setEnabled(false);
			agregar.setEnabled(false);
			buscarArticulo.setEnabled(false);
			habilitado = false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void desbloquearComponentes() {
		try {
			txtArticulos.setEnabled(true);
			eTxtCantidad.setEnabled(true);
			agregar.setEnabled(true);
			buscarArticulo.setEnabled(true);
			habilitado = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Starts a new document and empties the shared list, the selection, the fields, the totals and
	 * all four mode flags.
	 */
	public void reiniciarValores() {
		try {
			fragmentoInicial.iniciarMiDocumento();
			FragmentoInicial.renglones.clear();
			articuloSeleccionado = null;
			txtArticulos.getText().clear();
			eTxtCantidad.getText().clear();
			recalcularTotal();
			adaptador_nuevo.notifyDataSetChanged();
			consultaStock = false;
			consultaPrecio = false;
			devolucion = false;
			devolucionVoucher = false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Shows the result of emitting the document. A non-empty mensajeError gives an error dialog;
	 * otherwise a summary of the amounts, each rounded HALF_UP to 2 places, is shown. Both OK
	 * buttons dismiss ModoDePagoFragment.ventanaEmitir, clear FLAG_NOT_TOUCHABLE from the window
	 * and return focus to the article field. On any exception only the flag is cleared, so the
	 * screen does not stay untouchable.
	 */
	public void mostrarDetalleDocumento(double cambio, double entrega, double total, double entregaTarjeta, double entregaMonedaExtranjera, double entregaCheque, double entregaTicket, double entregaVoucherDescuento, double montoSaldar, String mensajeError) {
		try {
			Log.i("tiemposGR", "carga ventana");
			KeyboardCustom.CerrarTecladoPersonalizado();
			LayoutInflater inflater = getActivity().getLayoutInflater();
			if (!"".equalsIgnoreCase(mensajeError)) {
				new AlertDialog.Builder(getActivity())
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("Error")
						.setMessage(mensajeError)
						.setCancelable(false)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Log.i("tiemposGR", "click aceptar");
								ModoDePagoFragment.ventanaEmitir.dismiss();
								getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
								txtArticulos.requestFocus();
								Log.i("tiemposGR", "fin aceptar");

							}
						})
						.show();
			} else {
				View dialogView = inflater.inflate(R.layout.activity_detalle_venta, null);
				TextView txtDetalleTotal = (TextView) dialogView.findViewById(R.id.detalleVentaTotal);
				TextView txtDetalleEntrega = (TextView) dialogView.findViewById(R.id.detalleVentaEntrega);
				TextView txtDetalleCambio = (TextView) dialogView.findViewById(R.id.detalleVentaCambio);
				TextView txtDetalleEntregaTarjeta = (TextView) dialogView.findViewById(R.id.detalleVentaTarjeta);
				TextView txtDetalleMontoSaldar = (TextView) dialogView.findViewById(R.id.detalleVentaMontoSaldar);
				TextView txtDetalleMonedaExtranjera = (TextView) dialogView.findViewById(R.id.detalleMonedaExtranjera);
				TextView tvDetalleCheques = (TextView) dialogView.findViewById(R.id.tvDetalleCheques);
				TextView tvDetalleTickets = (TextView) dialogView.findViewById(R.id.detalleTicket);
				TextView tvDetalleVouchersDescuento = (TextView) dialogView.findViewById(R.id.tvDetalleVouchersDescuento);
				txtTotal.setText(String.valueOf(BigDecimal.valueOf(fragmentoInicial.miDocumento.Total).setScale(2, RoundingMode.HALF_UP)));
				// Here the subtotal is the document's Subtotal, while recalcularTotal shows Total
				// minus impuestos.
				txtSubTotal.setText(String.valueOf(BigDecimal.valueOf(fragmentoInicial.miDocumento.Subtotal).setScale(2, RoundingMode.HALF_UP)));
				txtImpuestos.setText(String.valueOf(BigDecimal.valueOf(fragmentoInicial.miDocumento.impuestos).setScale(2, RoundingMode.HALF_UP)));
				manejoDescuentosRecargos();
				txtDetalleTotal.setText(String.valueOf(BigDecimal.valueOf(total).setScale(2, RoundingMode.HALF_UP)));
				txtDetalleEntrega.setText(String.valueOf(BigDecimal.valueOf(entrega).setScale(2, RoundingMode.HALF_UP)));
				// The change is rounded by NumerosClass first, and then again HALF_UP to 2 places.
				txtDetalleCambio.setText(String.valueOf(BigDecimal.valueOf(NumerosClass.redondearDouble(cambio)).setScale(2, RoundingMode.HALF_UP)));
				txtDetalleEntregaTarjeta.setText(String.valueOf(BigDecimal.valueOf(entregaTarjeta).setScale(2, RoundingMode.HALF_UP)));
				txtDetalleMontoSaldar.setText(String.valueOf(BigDecimal.valueOf(montoSaldar).setScale(2, RoundingMode.HALF_UP)));
				txtDetalleMonedaExtranjera.setText(String.valueOf(BigDecimal.valueOf(entregaMonedaExtranjera).setScale(2, RoundingMode.HALF_UP)));
				tvDetalleCheques.setText(String.valueOf(BigDecimal.valueOf(entregaCheque).setScale(2, RoundingMode.HALF_UP)));
				tvDetalleTickets.setText(String.valueOf(BigDecimal.valueOf(entregaTicket).setScale(2, RoundingMode.HALF_UP)));
				tvDetalleVouchersDescuento.setText(String.valueOf(BigDecimal.valueOf(entregaVoucherDescuento).setScale(2, RoundingMode.HALF_UP)));
				AlertDialog.Builder bu = new AlertDialog.Builder(getActivity())
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle("Facturación finalizada")
						.setView(dialogView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Log.i("tiemposGR", "click aceptar");
								ModoDePagoFragment.ventanaEmitir.dismiss();
								getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
								txtArticulos.requestFocus();
								Log.i("tiemposGR", "fin aceptar");

							}
						})
						.setCancelable(false);

				// Cancelable false plus no outside-touch cancel means only OK closes it, which is
				// what clears the untouchable flag.
				Dialog di = bu.create();
				di.setCanceledOnTouchOutside(false);
				di.show();
			}
			Log.i("tiemposGR", "ventana cargada");

		} catch (Exception ex) {
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

		}
	}

	@Override
	public void recalcularTotal() {
		try {
			fragmentoInicial.miDocumento.recalcularDocumento(false);
			txtTotal.setText(String.valueOf(BigDecimal.valueOf(fragmentoInicial.miDocumento.Total).setScale(2, RoundingMode.HALF_UP)));
			double subTotalNeto = fragmentoInicial.miDocumento.Total - fragmentoInicial.miDocumento.impuestos;
			txtSubTotal.setText(String.valueOf(BigDecimal.valueOf(subTotalNeto).setScale(2, RoundingMode.HALF_UP)));
			txtImpuestos.setText(String.valueOf(BigDecimal.valueOf(fragmentoInicial.miDocumento.impuestos).setScale(2, RoundingMode.HALF_UP)));
			manejoDescuentosRecargos();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The sign of Totaldesc picks the row: 0 hides it, a positive value shows it as "Descuentos",
	 * and a negative value shows it as "Recargos" with its sign flipped, e.g. -5 shows 5.00.
	 */
	private void manejoDescuentosRecargos() {
		if (fragmentoInicial.miDocumento.Totaldesc == 0) {
			tvDescuentosDescripcion.setVisibility(View.GONE);
			tvMoneda3.setVisibility(View.GONE);
			tvDescuentos.setVisibility(View.GONE);
		} else if (fragmentoInicial.miDocumento.Totaldesc > 0) {
			tvDescuentosDescripcion.setVisibility(View.VISIBLE);
			tvMoneda3.setVisibility(View.VISIBLE);
			tvDescuentos.setVisibility(View.VISIBLE);
			tvDescuentosDescripcion.setText("Descuentos:");
			tvDescuentos.setText(String.valueOf(BigDecimal.valueOf(fragmentoInicial.miDocumento.Totaldesc).setScale(2, RoundingMode.HALF_UP)));
		} else if (fragmentoInicial.miDocumento.Totaldesc < 0) {
			tvDescuentosDescripcion.setVisibility(View.VISIBLE);
			tvMoneda3.setVisibility(View.VISIBLE);
			tvDescuentos.setVisibility(View.VISIBLE);
			tvDescuentosDescripcion.setText("Recargos:");
			tvDescuentos.setText(String.valueOf(BigDecimal.valueOf(-fragmentoInicial.miDocumento.Totaldesc).setScale(2, RoundingMode.HALF_UP)));
		}
	}

	@Override
	public void ReOrdenarPosiciones() {
		try {
			int i = 0;
			for (HashMap<String, Object> renglon : FragmentoInicial.renglones) {
				renglon.put("posicion", i);
				i++;
			}
			i = 0;
			for (DocumentoRenglonClass articuloEnDocumento : fragmentoInicial.miDocumento.Renglones) {
				articuloEnDocumento.PosicionLista = i;
				i++;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void QuitarRenglon(int posicion) {
		try {
			fragmentoInicial.miDocumento.QuitarRenglonPosicion(posicion);
			recalcularTotal();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Opens IngresaPrecioPop with request code 2. startActivityForResult returns at once, so the
	 * renumbering and redraw below run before the price is entered, and the line is added later in
	 * onActivityResult.
	 */
	public void ingresoNuevoRenglon(HashMap<String, Object> articulo, double cantidadArticulo, boolean devolucion, boolean desdeCambioCliente) {
		articulo.put("quantity", cantidadArticulo);
		Intent intent = new Intent(getActivity(), IngresaPrecioPop.class);
		intent.putExtra("ArticuloSeleccionado", articulo);
		intent.putExtra("ArticuloSeleccionadoEsDevolucion", devolucion);
		intent.putExtra("DesdeCambioCliente", desdeCambioCliente);
		if (handlerSecuenciaCantidad != null) {
			handlerSecuenciaCantidad.removeCallbacksAndMessages(null);
		}
		startActivityForResult(intent, 2);

		ReOrdenarPosiciones();
		adaptador_nuevo.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			try {
				articuloSeleccionado = (HashMap<String, Object>) data.getSerializableExtra("unArticuloSeleccionado");
				txtArticulos.setText(articuloSeleccionado.get("description").toString());
				KeyboardCustom.MostrarTecladoPersonalizado(eTxtCantidad);
				eTxtCantidad.requestFocus();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					articuloSeleccionado = (HashMap<String, Object>) data.getSerializableExtra("ArticuloSeleccionado");
					double cantidadRenglon = (double) data.getSerializableExtra("CantidadArticulo");
					boolean cambioCliente = (boolean) data.getSerializableExtra("CambioCliente");
					if (cambioCliente) {
						procesarNuevoPrecio(cantidadRenglon);
					} else {
						// Marks as manual the line that the last cargarCantidadArticulo call left
						// in the renglon field, then adds it.
						renglon.esPrecioManual = true;
						agregarArticulos(articuloSeleccionado, cantidadRenglon, renglon);
						articuloSeleccionado = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (resultCode == 2) {
				try {
					articuloSeleccionado = (HashMap<String, Object>) data.getSerializableExtra("ArticuloSeleccionado");
					double cantidadRenglon = (double) data.getSerializableExtra("CantidadArticulo");
					boolean cambioCliente = (boolean) data.getSerializableExtra("CambioCliente");
					if (cambioCliente) {
						procesarNuevoPrecio(cantidadRenglon);
					} else {
						renglon.esPrecioManual = true;
						agregarArticulos(articuloSeleccionado, cantidadRenglon, renglon);
						articuloSeleccionado = null;
					}
					DevolucionConsultaFragmento devolucionConsultaFragmento = (DevolucionConsultaFragmento) getActivity().getSupportFragmentManager().findFragmentByTag("DevolucionConsulta");
					devolucionConsultaFragmento.confirmarAvanceMododePago();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
			try {
				articuloSeleccionado = (HashMap<String, Object>) data.getSerializableExtra("ArticuloSeleccionado");
				String codArt = (String) articuloSeleccionado.get("codigo");
				cantidad = (double) data.getSerializableExtra("CantidadArticulo");
				cargarCantidadArticulo(codArt, false);
				articuloSeleccionado = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reprices an existing line found by the map's "posicion". If no line has that position, the
	 * fresh DocumentoRenglonClass stays selected. Discounts and surcharges are cleared, and the
	 * list price becomes net of tax: 61 at 22% gives 50, with precioTotalSinDescuentos = quantity
	 * times 61. The document and the Home fragment's view and map are then refreshed.
	 */
	private void procesarNuevoPrecio(double cantidadRenglon) {
		int posicionRenglon = (int) articuloSeleccionado.get("posicion");
		double precioNuevo = (double) articuloSeleccionado.get("precioUnitarioSinDescuento");
		DocumentoRenglonClass renglonSeleccionado = new DocumentoRenglonClass();
		for (DocumentoRenglonClass renglon : fragmentoInicial.miDocumento.Renglones) {
			if (renglon.PosicionLista == posicionRenglon) {
				renglonSeleccionado = renglon;
				break;
			}
		}
		renglonSeleccionado.esPrecioManual = true;
		renglonSeleccionado.Cantidad = cantidadRenglon;
		renglonSeleccionado.Dto = 0;
		renglonSeleccionado.Rec = 0;
		renglonSeleccionado.PrecioLista = precioNuevo * 100 / (renglonSeleccionado.Articulo.impuestoporcentaje + 100);
		renglonSeleccionado.precioTotalSinDescuentos = renglonSeleccionado.Cantidad * precioNuevo;
		fragmentoInicial.miDocumento.RecalcularRenglon(renglonSeleccionado, getContext(), fragmentoInicial.miDocumento.documentoEnvase, false, false);
		fragmentoInicial.miDocumento.CalcularDetalleRenglon(renglonSeleccionado, null, false, false, 0);
		fragmentoInicial.actualizoVisualSegunDocumento();
		fragmentoInicial.nuevoMapa();
		articuloSeleccionado = null;
	}

	@Override
	public void limpiarImagen() {
		FragmentoTabsCaja tabsCaja = (FragmentoTabsCaja) getActivity().getSupportFragmentManager().findFragmentByTag("FragmentoTabs");
		imagenArticuloClienteFragmento = (ImagenArticuloClienteFragmento) tabsCaja.adapter.getItem(0);
		imagenArticuloClienteFragmento.limpiarImagen();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	// Implementada por la actividad que contiene el fragmento para recibir sus interacciones.
	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}
}
