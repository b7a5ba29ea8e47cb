/*
 * Shows a four-column grid of articles that are enabled for sale, read from the local SQLite table
 * and narrowed by four spinners for line, family, brand and size. A tapped article is passed to
 * the cash-sale fragment. View creation, every spinner change and the clear button all lead into
 * cargoLista. cargoLista counts the matching rows, then either fills the shared list in one query,
 * possibly capped, or loads the first 200 rows at once and hands the rest to a
 * CargarRestoArticulos background task. Filter ids are kept in fields that both the UI-thread
 * query and the background task read, and 0 means that filter is off.
 */
package com.renrafen.app.altocontrolmovil;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.app.altocontrolmovil.Articulos.AdaptadorFavoritos;
import com.renrafen.app.altocontrolmovil.Articulos.ArticulosFavoritosListener;
import com.renrafen.app.altocontrolmovil.Articulos.ItemArticuloFavorito;
import com.renrafen.app.altocontrolmovil.Imagenes.ImagenArticulo.ImagenArticulo;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.ArrayList;
import java.util.List;

public class FragmentoLineas extends Fragment {
    public RecyclerView listaArticulos;
    /**
     * Static, so it holds the listener built by the latest onCreateView; it is handed to the
     * adapter and forwards taps on grid items.
     */
    private static ArticulosFavoritosListener interfase;
    AdaptadorFavoritos adaptador;
    private Spinner spinnerLinea;
    private Spinner spinnerFamilia;
    private Spinner spinnerMarca;
    private Spinner spinnerSize;
    private ImageButton btnBorrar;
    private ProgressBar circuloProgreso2;
    /**
     * Replaced by a new instance for every background load; cargoLista checks its status to cancel
     * a load still running.
     */
    private CargarRestoArticulos resto;
    private DocumentoVentaCaja_Fragment ventaCaja_fragment;
    /**
     * Each primer flag starts false, so the first onItemSelected of its spinner only sets the flag
     * and does not reload; later selections parse the value and reload.
     */
    private boolean primerLinea;
    private boolean primerFamilia;
    private boolean primerMarca;
    private boolean primerTamano;
    /**
     * Filter ids parsed from the spinners. A value of 0 leaves that column out of the WHERE
     * clause, and the background task reads these fields when it starts.
     */
    private int linea = 0;
    private int familia = 0;
    private int marca = 0;
    private int tamano = 0;
    /**
     * Row count up to which cargoLista loads everything in one query; set in onCreateView from
     * cantidadMaxima.
     */
    private int cantidadACargar;
    /**
     * SystemClock.elapsedRealtime of the last tap that was accepted, used for the 400 ms debounce.
     */
    private long ultimoClick = 0;
    /**
     * The clear button sets a recargo flag to false just before resetting that spinner, so the
     * callback caused by setSelection skips its own reload and only sets the flag back to true;
     * the button then reloads once.
     */
    private boolean recargoLinea = true;
    private boolean recargoFamilia = true;
    private boolean recargoMarca = true;
    private boolean recargoTamano = true;
    /**
     * Rows loaded on the UI thread before paging; it is also the offset where the background load
     * starts.
     */
    private final int cantidadInicial = 200;
    /**
     * Cap taken from MainScreen; -1 means no cap and turns on background loading past the first
     * 200 rows.
     */
    private final int cantidadMaxima = MainScreen.cantidadArticulosFiltrosRapidos;
    /**
     * Backing list of the adapter; loads clear and refill it in place rather than replacing it, so
     * the adapter keeps showing the same list.
     */
    public List<com.renrafen.app.altocontrolmovil.Articulos.ItemArticuloFavorito> listaArticulosFiltros = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragmento_lineas, container, false);

        listaArticulos = (RecyclerView) view.findViewById(R.id.listaArticulosLinea);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);
        listaArticulos.setLayoutManager(layoutManager);

        spinnerLinea = (Spinner) view.findViewById(R.id.spinnerLinea);
        spinnerFamilia = (Spinner) view.findViewById(R.id.spinnerFamilia);
        spinnerMarca = (Spinner) view.findViewById(R.id.spinnerMarca);
        spinnerSize = (Spinner) view.findViewById(R.id.spinnerSize);
        cargarSpinners();

        circuloProgreso2 = (ProgressBar) view.findViewById(R.id.circuloProgreso2);

        spinnerLinea.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int posicion, long l) {
                if (primerLinea) {

                    String data = spinnerLinea.getSelectedItem().toString();
                    // Position 0 holds the placeholder text added by cargarSpinners and maps to 0,
                    // which drops the filter.
                    if (data.equalsIgnoreCase("Lineas")) {
                        linea = 0;
                    } else {
                        // Other entries are read as the id before the first dash, e.g. "12-ABC"
                        // gives 12; text without a leading number makes parseInt throw.
                        String[] values = data.split("-");
                        linea = Integer.parseInt(values[0]);
                    }
                    // Only the clear button sets this to false, and it then reloads once itself.
                    if (recargoLinea) {
                        cargoLista();
                    } else {
                        recargoLinea = true;
                    }

                } else {
                    primerLinea = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Same pattern as the line spinner, with "Familias" as the placeholder and familia as the
        // target field.
        spinnerFamilia.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int posicion, long l) {
                if (primerFamilia) {
                    String data = spinnerFamilia.getSelectedItem().toString();
                    if (data.equalsIgnoreCase("Familias")) {
                        familia = 0;

                    } else {
                        String[] values = data.split("-");
                        familia = Integer.parseInt(values[0]);

                    }
                    if (recargoFamilia) {
                        cargoLista();
                    } else {
                        recargoFamilia = true;
                    }

                } else {
                    primerFamilia = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Same pattern again, for brand with the "Marcas" placeholder.
        spinnerMarca.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int posicion, long l) {

                if (primerMarca) {
                    String data = spinnerMarca.getSelectedItem().toString();
                    if (data.equalsIgnoreCase("Marcas")) {
                        marca = 0;
                    } else {
                        String[] values = data.split("-");
                        marca = Integer.parseInt(values[0]);

                    }
                    if (recargoMarca) {
                        cargoLista();
                    } else {
                        recargoMarca = true;
                    }

                } else {
                    primerMarca = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Same pattern again, for size with the "Tamaños" placeholder.
        spinnerSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int posicion, long l) {

                if (primerTamano) {
                    String data = spinnerSize.getSelectedItem().toString();
                    if (data.equalsIgnoreCase("Tamaños")) {
                        tamano = 0;
                    } else {
                        String[] values = data.split("-");
                        tamano = Integer.parseInt(values[0]);

                    }
                    if (recargoTamano) {
                        cargoLista();
                    } else {
                        recargoTamano = true;
                    }

                } else {
                    primerTamano = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        btnBorrar = (ImageButton) view.findViewById(R.id.btnLimpiar);

        btnBorrar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    // Acts only when at least one filter is set, so a tap with all filters already
                    // off does nothing.
                    if ((linea != 0) || (familia != 0 || marca != 0 || tamano != 0)) {
                        if (linea != 0) {
                            spinnerLinea.setSelection(0);
                            linea = 0;
                            recargoLinea = false;
                        }
                        if (familia != 0) {
                            spinnerFamilia.setSelection(0);
                            familia = 0;
                            recargoFamilia = false;
                        }
                        if (marca != 0) {
                            spinnerMarca.setSelection(0);
                            marca = 0;
                            recargoMarca = false;
                        }
                        if (tamano != 0) {
                            spinnerSize.setSelection(0);
                            tamano = 0;
                            recargoTamano = false;
                        }
                        // One reload covers all the spinners that were reset, because their own
                        // callbacks were told to skip theirs.
                        cargoLista();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

        // Found by the tag "VentaCaja" in the host activity; the tap handler below dereferences
        // it, so that fragment must be added before an article is tapped.
        ventaCaja_fragment = (DocumentoVentaCaja_Fragment) getActivity().getSupportFragmentManager().findFragmentByTag("VentaCaja");

        interfase = new ArticulosFavoritosListener() {
            @Override
            public void SeleccionoFavorito(com.renrafen.app.altocontrolmovil.Articulos.ItemArticuloFavorito articulo) {

                // Taps within 400 ms of the last accepted one are ignored; e.g. a second tap 250
                // ms later is dropped and does not move ultimoClick.
                if ((SystemClock.elapsedRealtime() - ultimoClick) < 400)
                    return;
                ultimoClick = SystemClock.elapsedRealtime();
                // A blank quantity field means 1. Any other text goes through Double.parseDouble,
                // which throws NumberFormatException on non-numeric text and is not caught here.
                ventaCaja_fragment.cantidad = ventaCaja_fragment.eTxtCantidad.getText().toString().trim().equals("") ? 1 : Double.parseDouble(String.valueOf(ventaCaja_fragment.eTxtCantidad.getText()).trim());
                ventaCaja_fragment.cargarCantidadArticulo(articulo.obtenerCodigo(), false);
            }
        };


        adaptador = new AdaptadorFavoritos(listaArticulosFiltros, interfase);

        // Sets the single-query limit: cantidadMaxima 50 gives 50, while 500 or -1 gives 200.
        if (cantidadMaxima > 200 || cantidadMaxima == -1) {
            cantidadACargar = cantidadInicial;
        } else {
            cantidadACargar = cantidadMaxima;
        }

        // A task that has never been executed stays PENDING, so the first cargoLista below finds
        // nothing running to cancel.
        resto = new CargarRestoArticulos();

        // Fills the list before the adapter is attached to the RecyclerView.
        cargoLista();
        listaArticulos.setAdapter(adaptador);

        return view;
    }

    /**
     * Each spinner gets its placeholder at position 0, followed by the entries from the matching
     * helper; the listeners rely on position 0 being that placeholder.
     */
    public void cargarSpinners() {
        ArrayList<String> filtroLineas = new ArrayList<>();
        filtroLineas.add("Lineas");
        filtroLineas.addAll(LineaClass.lineasParaSpinner());
        ArrayAdapter<String> adapterLinea = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, filtroLineas);
        adapterLinea.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLinea.setAdapter(adapterLinea);
        ArrayList<String> filtroFamilias = new ArrayList<>();
        filtroFamilias.add("Familias");
        filtroFamilias.addAll(FamiliaClass.familiasParaSpinner());
        ArrayAdapter<String> adapterFamilia = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, filtroFamilias);
        adapterFamilia.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFamilia.setAdapter(adapterFamilia);
        ArrayList<String> filtroMarcas = new ArrayList<>();
        filtroMarcas.add("Marcas");
        filtroMarcas.addAll(MarcaClass.marcasParaSpinner());
        ArrayAdapter<String> adapterMarca = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, filtroMarcas);
        adapterMarca.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMarca.setAdapter(adapterMarca);
        ArrayList<String> filtroTamano = new ArrayList<>();
        filtroTamano.add("Tamaños");
        filtroTamano.addAll(TamanoClass.tamanoParaSpinner());
        ArrayAdapter<String> adapterTamano = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, filtroTamano);
        adapterTamano.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSize.setAdapter(adapterTamano);
    }

    /**
     * Reloads the grid for the current filters. With cantidadMaxima -1, 350 matches are more than
     * 200, so 200 rows load now and a new task fetches the other 150. With cantidadMaxima 500, the
     * 350 rows load in one query limited to 500. With cantidadMaxima 50, 80 matches load only 50.
     */
    public void cargoLista() {
        // Halts any scroll in progress before the list under the RecyclerView is cleared and
        // refilled.
        listaArticulos.stopScroll();
        // A running load is cancelled so its rows, gathered for the old filters, are never
        // appended; its progress bar is hidden here because onPostExecute will not run for it.
        if (resto.getStatus() == AsyncTask.Status.RUNNING) {
            circuloProgreso2.setVisibility(View.GONE);
            resto.cancel(true);
        }

        // SQLite treats LIMIT -1 as no limit and OFFSET -1 as zero. Offset -1 also tells the
        // loader to clear the list first.
        if (contarArticulosPorFiltros(linea, familia, marca, tamano) <= cantidadACargar) {
            cargarArticulosPorFiltros(linea, familia, marca, tamano, -1, -1);
        } else {
            if (cantidadMaxima != -1) { //no se debe cargar por paginado de 200
                cargarArticulosPorFiltros(linea, familia, marca, tamano, cantidadMaxima, -1);
            } else {
                cargarArticulosPorFiltros(linea, familia, marca, tamano, cantidadInicial, -1);
                // An AsyncTask can be executed only once, so each background load needs a fresh
                // instance.
                resto = new CargarRestoArticulos();
                resto.execute();
            }

        }

        // Shows the rows loaded on the UI thread; background rows are added later in
        // onPostExecute.
        adaptador.notifyDataSetChanged();
    }

    /**
     * Writes into the shared list and uses the current task as the source of cancellation;
     * cargoLista always calls it with offset -1, so it clears first and ignores cancellation.
     */
    public boolean cargarArticulosPorFiltros(int linea, int familia, int marca, int tamano, int limite, int offset) {
        return cargarArticulosPorFiltros(linea, familia, marca, tamano, limite, offset, resto, listaArticulosFiltros);
    }

    /**
     * Builds the query from the filters, runs it, and adds one item with a thumbnail per row to
     * destino. Offset -1 marks a fresh load, so destino is cleared before any rows are added.
     */
    private boolean cargarArticulosPorFiltros(int linea, int familia, int marca, int tamano, int limite, int offset, CargarRestoArticulos tarea, List<ItemArticuloFavorito> destino) {
        if (offset == -1) {
            destino.clear();
        }
        // WHERE 1=1 lets each filter be appended with AND, whether or not an earlier filter was
        // added.
        String comandoPro = "SELECT codigo, descripcion FROM articulos WHERE 1=1";
        if (linea != 0) {
            comandoPro += " AND linea = " + linea;
        }
        if (familia != 0) {
            comandoPro += " AND familia = " + familia;
        }
        if (marca != 0) {
            comandoPro += " AND marca = " + marca;
        }
        if (tamano != 0) {
            comandoPro += " AND tamano = " + tamano;
        }
        // The foreground and background queries share this ordering by description, ignoring case,
        // so rows from offset 200 continue exactly where the first 200 stopped.
        comandoPro += " AND HabilitadoVenta = 1 ORDER BY descripcion COLLATE NOCASE LIMIT " + limite + " OFFSET " + offset;
        Cursor cursor = getDB.getInstance().getAndroidApp().rawQuery(comandoPro, null);
        while (cursor.moveToNext()) {
            // Only the background call, which passes a real offset, stops on cancel. It returns
            // false, and rows added before the cancel stay in the given list.
            if (tarea.isCancelled() && offset != -1) {
                cursor.close();
                return false;
            }
            String codigo = cursor.getString(cursor.getColumnIndex("codigo"));
            String descripcion = cursor.getString(cursor.getColumnIndex("descripcion"));
            // Each row triggers an image read and a 150 by 150 bitmap build before its item is
            // added.
            byte[] imgBlob = ImagenArticulo.ObtenerImagen(codigo, 1, getDB.getInstance().getAndroidApp());
            Bitmap imgBitmap = ImagenArticulo.ObtenerBitmap(imgBlob, true, 150, 150);

            com.renrafen.app.altocontrolmovil.Articulos.ItemArticuloFavorito itemFavorito = new com.renrafen.app.altocontrolmovil.Articulos.ItemArticuloFavorito(imgBitmap, descripcion, codigo);
            destino.add(itemFavorito);
        }
        cursor.close();
        return true;
    }

    /**
     * Counts rows with the same filters and HabilitadoVenta condition as the loader, so cargoLista
     * can compare the count with cantidadACargar.
     */
    public Integer contarArticulosPorFiltros(int linea, int familia, int marca, int tamano) {
        String comandoPro = "SELECT COUNT(*) FROM articulos WHERE 1=1";
        if (linea != 0) {
            comandoPro += " AND linea = " + linea;
        }
        if (familia != 0) {
            comandoPro += " AND familia = " + familia;
        }
        if (marca != 0) {
            comandoPro += " AND marca = " + marca;
        }
        if (tamano != 0) {
            comandoPro += " AND tamano = " + tamano;
        }
        // The ORDER BY does not change the single COUNT row.
        comandoPro += " AND HabilitadoVenta = 1 ORDER BY descripcion COLLATE NOCASE";
        SQLiteStatement resultadoSqlSimple = getDB.getInstance().getAndroidApp().compileStatement(comandoPro);
        try {
            // simpleQueryForLong returns the first column of the first row, here the count; the
            // finally block closes the statement even if the query throws.
            return (int) resultadoSqlSimple.simpleQueryForLong();
        } finally {
            resultadoSqlSimple.close();
        }
    }

    /**
     * Loads every match after the first 200 off the UI thread into its own list, and appends that
     * list to the shared one only on completion. A cancelled run therefore leaves the shown list
     * unchanged.
     */
    public class CargarRestoArticulos extends AsyncTask<Void, Integer, Boolean> {
        private final List<ItemArticuloFavorito> nuevos = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work starts; cargoLista or onPostExecute
            // hides the progress bar again.
            circuloProgreso2.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            // Limit -1 with offset 200 fetches every row past the first page. The filters are read
            // from the fragment fields when the work runs, and passing this lets the row loop stop
            // on cancel.
            return cargarArticulosPorFiltros(linea, familia, marca, tamano, -1, cantidadInicial, this, nuevos);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread after a load that was not cancelled. It shows the rows the
            // background work loaded.
            circuloProgreso2.setVisibility(View.GONE);
            listaArticulosFiltros.addAll(nuevos);
            adaptador.notifyDataSetChanged();
        }

        /**
         * Runs instead of onPostExecute after a cancel, so the rows in nuevos are discarded;
         * cargoLista has already hidden the progress bar.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

}
