/*
 * Runs a stock-movement entry screen. On creation it loads stock-enabled articles from the local
 * SQLite database into row maps and shows them in a list that can be filtered by search text and
 * by line. The user picks a stock document type and, for double-stock types, an origin and a
 * destination deposit. Quantities reach a MovimientoStockClass document in three ways: the preset
 * amount buttons through totalCalculation, a reset button, or barcode reader keystrokes gathered
 * in onKeyDown and handled by CargarTotaldesdebarras, which also checks lot and pallet balances.
 * originalValues holds every article map and searchResults backs the adapter; both hold the same
 * map objects, so a quantity written through one list shows through the other. Saving from the
 * options or context menu asks for confirmation, validates stock, attaches the chosen pallets to
 * each line, stores the document and, when editing, deletes the document it replaces.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.constraintlayout.widget.ConstraintLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renrafen.app.altocontrolmovil.Lotes.LoteClass;
import com.renrafen.app.altocontrolmovil.Lotes.PalletClass;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

public class MovimientoStock extends Activity  implements
        ListView.OnItemClickListener , View.OnClickListener {
    /**
     * Static and shared across instances; the image adapter's click handler sets it just before it
     * starts ImagenZoom.
     */
    public static Bitmap imagenseleccionada;
    /**
     * Writable database from myDbHelper. Handlers call getWritableDatabase again after
     * myDbHelper.close(), so this reference can be replaced during the screen's life.
     */
    private SQLiteDatabase AndroidApp;
    LayoutInflater inflater;
    TextView code_value, um_value,stock_value, txtUser;
    ListView listView;
    Spinner doclista,spinnerFilter;
    EditText searchBox;
    ImageButton imgBtnLimpiarBuscador;
    LocalDataBaseHelper myDbHelper;
    /**
     * Parallel per-article arrays filled from the articulos query; index i in each one refers to
     * the same cursor row.
     */
    int[] id;
    /**
     * code holds the article code of the last tapped row, as read from the database.
     * totalCalculation and the reset button use it. codigodocumento is the text before the first
     * '-' of the selected document spinner entry.
     */
    String code, stock, umin, codigodocumento = "",lineaarticulo[],exigeLote[],articulodescripcion,codigoarticulo[];
    String filtrodocspinner[],filterProductSpinner[],description[];

    /**
     * Number of distinct lines among priced articles; it sizes filterProductSpinner after the two
     * fixed entries.
     */
    int count;
    /**
     * Index into searchResults, meaning the rows now visible, not into originalValues; set to -1
     * whenever the search text changes.
     */
    int selectedPosition = 0;
    /**
     * 0 means all lines, -1 means only rows with a quantity above zero, and any other value is a
     * line code parsed from the filter spinner.
     */
    int lineaseleccionada = 0;
    Bitmap[] imagen;
    String IdDocModificar = "";
    Button Btn1,Btn2,Btn3,Btn4,Btn5,Btn6,Btn7;
    double text;
    /**
     * Starts from the intent extra and is then overwritten with the esDobleStock value of the
     * selected document configuration.
     */
    int esDobleStock = 0;
    MovimientoStockClass MiDocumento;
    CustomListViewAdapterProduct adapter_sinimagen;
    ArrayList<HashMap<String, Object>> searchResults;
    ArrayList<HashMap<String, Object>> originalValues ;
    /**
     * onCreate raises the minimum fraction digits to 2, so 2.5 is shown as "2.50".
     */
    DecimalFormat formatoNumeros = new DecimalFormat("#####.##");
    /**
     * Running quantity of the selected row. onItemClick seeds it from the row's text, and each
     * preset button press adds to it.
     */
    BigDecimal productCount;
    View selectedView;
    /**
     * Quantity TextView of the selected row. While it is null, the amount buttons and the reset
     * button do nothing.
     */
    TextView codeView;
    /**
     * primercarga lets the filter spinner's first selection callback pass without rebuilding the
     * list. UsaCodigoBarras turns key buffering for the barcode reader on.
     */
    Boolean primercarga,UsaCodigoBarras;
    ConstraintLayout contenedorVentana;
    ImageView Icono;
    /**
     * True when the selected document has the ControlaEnvases property set to "1"; copied onto
     * MiDocumento.
     */
    private boolean documentoEnvase = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // primercarga must be true before the filter spinner is given its adapter, because Android
        // fires the initial selection callback after layout.
        primercarga = true; UsaCodigoBarras = true;
        MainScreen.estadoenvio = -1;
        formatoNumeros.setMinimumFractionDigits(2);
        productCount = new BigDecimal("0.00");
        // The line list has to exist before any AgregarRenglon, RecuperarRenglon or save call on
        // the document.
        MiDocumento = new MovimientoStockClass();
        MiDocumento.Renglones = new ArrayList<MovimientoStockRenglonClass>();
        // Android requires window features to be requested before content is added, so this runs
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movimientostock);
        // The launching intent must carry extras. An empty idmodifica starts a new document; any
        // other value is the id of a document to load and replace when saving.
        Bundle extras = getIntent().getExtras();
        IdDocModificar = extras.getString("idmodifica");
        esDobleStock = extras.getInt("esDobleStock");
        Icono = (ImageView) findViewById(R.id.imageLogo);
        registerForContextMenu(Icono);
        Icono.setOnClickListener(this);
        txtUser = (TextView) findViewById(R.id.headerText);
        searchBox = (EditText) findViewById(R.id.searchBox);
        code_value = (TextView) findViewById(R.id.code_movst_value);
        um_value = (TextView) findViewById(R.id.um_movst_value);
        stock_value = (TextView) findViewById(R.id.stock_value_1);
        originalValues = new ArrayList<HashMap<String, Object>>();
        searchResults  = new ArrayList<HashMap<String, Object>>();
        imgBtnLimpiarBuscador = (ImageButton) findViewById(R.id.limpiabusquedaarticulo);
        contenedorVentana = (ConstraintLayout) findViewById(R.id.movimientoStockContenedor);
        Btn1 = (Button) findViewById(R.id.list_first);
        Btn2 = (Button) findViewById(R.id.list_second);
        Btn3 = (Button) findViewById(R.id.list_third);
        Btn4 = (Button) findViewById(R.id.list_fourth);
        Btn5 = (Button) findViewById(R.id.list_fifth);
        Btn6 = (Button) findViewById(R.id.list_sixth);
        Btn7 = (Button) findViewById(R.id.list_seventh);
        // Integral preset values are shown without decimals and others through formatoNumeros, so
        // 5.0 is labelled "5" and 2.5 is labelled "2.50". The same test repeats for all seven
        // buttons.
        int Entero=(int)MainScreen.VBtn1;
        double Decimal=MainScreen.VBtn1;
        if (Decimal - Entero == 0) {
            Btn1.setText(Integer.toString(Entero));
        } else {
            Btn1.setText(formatoNumeros.format(MainScreen.VBtn1));
        }
        Entero=(int)MainScreen.VBtn2;
        Decimal=MainScreen.VBtn2;
        if (Decimal - Entero == 0) {
            Btn2.setText(Integer.toString(Entero));
        } else {
            Btn2.setText(formatoNumeros.format(MainScreen.VBtn2));
        }
        Entero=(int)MainScreen.VBtn3;
        Decimal=MainScreen.VBtn3;
        if (Decimal - Entero == 0) {
            Btn3.setText(Integer.toString(Entero));
        } else {
            Btn3.setText(formatoNumeros.format(MainScreen.VBtn3));
        }
        Entero=(int)MainScreen.VBtn4;
        Decimal=MainScreen.VBtn4;
        if (Decimal - Entero == 0) {
            Btn4.setText(Integer.toString(Entero));
        } else {
            Btn4.setText(formatoNumeros.format(MainScreen.VBtn4));
        }
        Entero=(int)MainScreen.VBtn5;
        Decimal=MainScreen.VBtn5;
        if (Decimal - Entero == 0) {
            Btn5.setText(Integer.toString(Entero));
        } else {
            Btn5.setText(formatoNumeros.format(MainScreen.VBtn5));
        }
        Entero=(int)MainScreen.VBtn6;
        Decimal=MainScreen.VBtn6;
        if (Decimal - Entero == 0) {
            Btn6.setText(Integer.toString(Entero));
        } else {
            Btn6.setText(formatoNumeros.format(MainScreen.VBtn6));
        }
        Entero=(int)MainScreen.VBtn7;
        Decimal=MainScreen.VBtn7;
        if (Decimal - Entero == 0) {
            Btn7.setText(Integer.toString(Entero));
        } else {
            Btn7.setText(formatoNumeros.format(MainScreen.VBtn7));
        }
        myDbHelper = new LocalDataBaseHelper(MovimientoStock.this);
        try {
            // A failure to create the database is rethrown as an Error, which stops the activity
            // instead of running on without data.
            myDbHelper.createDataBase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }
        try {
            myDbHelper.openDataBase();
        } catch (SQLException sqle) {
            throw sqle;
        }
        AndroidApp = myDbHelper.getWritableDatabase();
        // The document shares this connection; later code checks isOpen() and reopens it before
        // each document operation.
        MiDocumento.BasedeDatos = AndroidApp;

        // The sort column comes from MainScreen.ordenArticulosDocumento and is concatenated into
        // the SQL. Only articles with HabilitadoStock = 1 are listed, and codes are right-trimmed.
        String q = "SELECT a.descripcion,a._id,rtrim(a.codigo)codigo,a.linea,exigelote FROM articulos a WHERE HabilitadoStock = 1 ORDER BY a."+MainScreen.ordenArticulosDocumento.trim()+" ";
        // The join with precios means only lines that have priced articles are counted. This is
        // the same set that filterProductItems lists below.
        String filterProduct  = "SELECT COUNT(DISTINCT ar.linea) AS countValue FROM articulos ar " +
                "JOIN precios pr ON pr.articulo = ar.codigo " +
                "ORDER BY ar.linea";
        Cursor cursor = AndroidApp.rawQuery(q, null);
        cursor.moveToFirst();
        
        Cursor filterCursor = AndroidApp.rawQuery(filterProduct, null);
        // COUNT always returns one row, so count is set from it. The cursor is closed only inside
        // this branch.
        if (filterCursor.moveToFirst()) {
            count = filterCursor.getInt(filterCursor.getColumnIndex("countValue"));
            filterCursor.close();
        }

        // The two fixed entries take positions 0 and 1, and the filter listener maps them to
        // lineaseleccionada 0 and -1. For example, count 3 gives an array of 5.
        filterProductSpinner = new String[count + 2];
        filterProductSpinner[0] = "todas";
        filterProductSpinner[1] = "facturado";

        String filterProductItems = "SELECT DISTINCT trim(a.linea) || '-' || trim(l.descripcion)linea FROM articulos a " +
                "JOIN lineas l ON l.codigo = a.linea " +
                "JOIN precios pr ON pr.articulo = a.codigo " +
                "ORDER BY a.linea ";
        Cursor cursorFilterProductItems = AndroidApp.rawQuery(filterProductItems, null);
        if(cursorFilterProductItems.moveToFirst()){
            // Entries are written from index 2 up, one per cursor row, so the array has room only
            // when the distinct pairs number at most count.
            for(int i=0; i < cursorFilterProductItems.getCount(); i++) {
                filterProductSpinner[i + 2] = cursorFilterProductItems.getString(cursorFilterProductItems.getColumnIndex("linea"));
                cursorFilterProductItems.moveToNext();
            }
        }
        cursorFilterProductItems.close();

        // Only Stock-type document configurations are offered, each labelled "code-description".
        ArrayList<Configuraciones.DocumentoConfiguracion> listatmp = MainScreen.ConfiguraciondelSistema.documentosListado.obtenerDocumentoPorTipo(Configuraciones.tipodocumento.Stock);
        filtrodocspinner =new String[listatmp.size()];
        if (listatmp.size() > 0) {
            for(int i =0;i<listatmp.size();i++) {
                filtrodocspinner[i] = listatmp.get(i).codigo.trim() + "-" + listatmp.get(i).descripcion.trim();
            }
        }
        doclista=(Spinner)findViewById(R.id.movstock_listadoc);
        ArrayAdapter<String> doclistaadapter=new ArrayAdapter<String>(MovimientoStock.this, android.R.layout.simple_spinner_item, filtrodocspinner);
        doclistaadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        doclista.setAdapter(doclistaadapter);
        // Android also calls this once when the spinner is first laid out, so the first document's
        // settings and deposit dialog apply at startup.
        doclista.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0,
                                       View arg1, int position, long arg3) {
                ((TextView) arg1).setTextColor(getResources().getColor(R.color.Negro));
                // Clearing codeView drops the row selection, so the amount buttons stay idle until
                // a row is tapped again.
                codeView = null;
                String Separa = "-";
                String Text = doclista.getSelectedItem().toString();
                // The code is the text before the first '-', or the whole text when there is none;
                // for example, "ST1-Transfer" gives "ST1".
                int SeparaPos = Text.indexOf(Separa);
                if (SeparaPos == -1) {
                    SeparaPos = Text.length();
                }
                codigodocumento = Text.substring(0, SeparaPos);

                if(codigodocumento.equalsIgnoreCase("") == false){
                    // Every stock document whose code matches, ignoring case, sets esDobleStock,
                    // so the last match wins. If none matches, the earlier value stays.
                    ArrayList<Configuraciones.DocumentoConfiguracion> ObtenerDocumentoxTipo = MainScreen.ConfiguraciondelSistema.documentosListado.obtenerDocumentoPorTipo(Configuraciones.tipodocumento.Stock);
                    if (ObtenerDocumentoxTipo.size() > 0) {
                        for(Configuraciones.DocumentoConfiguracion unDocumentoConfiguracion : ObtenerDocumentoxTipo){
                            if(unDocumentoConfiguracion.codigo.equalsIgnoreCase(codigodocumento)){
                                esDobleStock = unDocumentoConfiguracion.esDobleStock;
                            }
                        }
                    }

                    // Whether the selected document controls containers
                    String qEnvase = "SELECT valor FROM compxdocumento WHERE documento = ? AND propiedad = 'ControlaEnvases'";
                    // This query runs on the getDB singleton's connection rather than AndroidApp.
                    // Any stored value other than "1" after trimming counts as false.
                    Cursor permiso = getDB.getInstance().getAndroidApp().rawQuery(qEnvase, new String[]{codigodocumento.trim()});
                    if (permiso.getCount() > 0) {
                        permiso.moveToFirst();
                        documentoEnvase = permiso.getString(0).trim().equalsIgnoreCase("1");
                    } else {
                        documentoEnvase = false;
                    }
                    MiDocumento.documentoEnvase = documentoEnvase;
                    permiso.close();

                    // A double-stock document opens a deposit dialog that cannot be dismissed by
                    // touch or back, so one of its two buttons must be pressed.
                    if(esDobleStock == 1){
                        final Dialog dialogOrigenDestino = new Dialog(MovimientoStock.this);
                        dialogOrigenDestino.setCanceledOnTouchOutside(false);
                        dialogOrigenDestino.setCancelable(false);
                        dialogOrigenDestino.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialogOrigenDestino.setContentView(R.layout.traspaso_stock_dialog);

                        Button btnAceptar = (Button) dialogOrigenDestino.findViewById(R.id.btnAceptar);
                        Button btnCancelar = (Button) dialogOrigenDestino.findViewById(R.id.btnCancelarTraspaso);
                        final Spinner spOrigen = (Spinner) dialogOrigenDestino.findViewById(R.id.spOrigen);
                        final Spinner spDestino = (Spinner) dialogOrigenDestino.findViewById(R.id.spDestino);
                        // Both spinners are built from the same deposit list, so a selected
                        // position in either one indexes unaListaDepositos directly.
                        final ArrayList<DepositoClass> unaListaDepositos = DepositoClass.ListarDepositos();

                        ArrayAdapter<String> origenDepositosAdaptador = new ArrayAdapter<String>(MovimientoStock.this, R.layout.item_spinner, DepositoClass.ListarDepositosString(unaListaDepositos));
                        origenDepositosAdaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spOrigen.setAdapter(origenDepositosAdaptador);
                        ArrayAdapter<String> destinoDepositosAdaptador = new ArrayAdapter<String>(MovimientoStock.this, R.layout.item_spinner, DepositoClass.ListarDepositosString(unaListaDepositos));
                        destinoDepositosAdaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spDestino.setAdapter(destinoDepositosAdaptador);

                        btnAceptar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick (View v){
                                // Deposit codes are compared as integers, so "01" and "1" count as
                                // equal; each code must parse as an int. A matching pair leaves
                                // the dialog open with a toast.
                                if (Integer.valueOf(unaListaDepositos.get(spOrigen.getSelectedItemPosition()).get_codigo()).equals(Integer.valueOf(unaListaDepositos.get(spDestino.getSelectedItemPosition()).get_codigo()))) {
                                    Toast.makeText(MovimientoStock.this, "El origen no puede ser igual al destino.", Toast.LENGTH_SHORT).show();
                                } else {
                                    // Origin, destination and dobleStock are set only on accept.
                                    // Cancel leaves MiDocumento.dobleStock unchanged, so
                                    // despliegaMenuGuardar asks for the deposits again before
                                    // saving.
                                    MiDocumento.Origen = Integer.valueOf(unaListaDepositos.get(spOrigen.getSelectedItemPosition()).get_codigo());
                                    MiDocumento.Destino = Integer.valueOf(unaListaDepositos.get(spDestino.getSelectedItemPosition()).get_codigo());
                                    MiDocumento.dobleStock = esDobleStock;
                                    dialogOrigenDestino.dismiss();
                                }
                            }
                        });

                        btnCancelar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogOrigenDestino.dismiss();
                            }
                        });

                        dialogOrigenDestino.show();
                    } else {
                        // For single-stock documents only dobleStock is cleared; Origen and
                        // Destino keep whatever an earlier selection stored.
                        MiDocumento.dobleStock = 0;
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Arrays are sized from the article cursor, so entry i in each one belongs to cursor row
        // i.
        description = new String[cursor.getCount()];
        codigoarticulo = new String[cursor.getCount()];
        lineaarticulo = new String[cursor.getCount()];
        id = new int[cursor.getCount()];
        exigeLote = new String[cursor.getCount()];

        imagen = new Bitmap[cursor.getCount()];

        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                description[i] = cursor.getString(cursor.getColumnIndex("descripcion"));
                codigoarticulo[i]=cursor.getString(cursor.getColumnIndex("codigo"));
                lineaarticulo[i]=cursor.getString(cursor.getColumnIndex("linea"));
                id[i] = cursor.getInt(cursor.getColumnIndex("_id"));
                exigeLote[i] = cursor.getString(cursor.getColumnIndex("exigelote"));
                cursor.moveToNext();
            }
        }
        cursor.close();
        // The helper's connection is closed here. Later handlers call getWritableDatabase again
        // before touching the database.
        myDbHelper.close();
        int desLength = description.length;

        // Each article becomes one map that is added to both lists, so originalValues and
        // searchResults start as the same maps in the same order. quantity starts as the Double
        // 0.0.
        for (int i = 0; i < desLength; i++) {
            HashMap<String, Object> temp = new HashMap<String, Object>();

            temp.put("description", description[i]);
            temp.put("quantity", 0.00);
            temp.put("id", id[i]);
            temp.put("codigo", codigoarticulo[i]);
            temp.put("linea", lineaarticulo[i]);
            // The lot list holds maps with "lote" and "pallet" entries, which totalCalculation,
            // the reset button, guardodocumento and the barcode handler read.
            temp.put("lotes", LoteClass.ListarPalletDeArticulo(codigoarticulo[i],-1));
            temp.put("exigelote", exigeLote[i]);


            originalValues.add(temp);
            searchResults.add(temp);
        }
        adapter_sinimagen = new CustomListViewAdapterProduct(MovimientoStock.this,
                R.layout.list_item_detail, searchResults);


        spinnerFilter= (Spinner) findViewById(R.id.filterProduct);
        ArrayAdapter<String> adapter2=new ArrayAdapter<String>(MovimientoStock.this,android.R.layout.simple_spinner_item,filterProductSpinner);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFilter.setAdapter(adapter2);
        spinnerFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0,
                                       View arg1, int position, long arg3) {
            ((TextView) arg1).setTextColor(getResources().getColor(R.color.Negro));
            // Skips only the first callback, which comes from the initial layout; onItemClick also
            // clears primercarga.
            if (primercarga == false) {
                codeView = null;
                String Separa = "-";
                AndroidApp = myDbHelper.getWritableDatabase();
                String Text = spinnerFilter.getSelectedItem().toString();
                int SeparaPos = Text.indexOf(Separa);
                // Clearing the search box runs the search listener first; the list is then rebuilt
                // below for the chosen filter with no text.
                searchBox.setText("");
                if (SeparaPos == -1) {
                    SeparaPos = Text.length();
                }

                // Position 0 selects all lines, 1 selects rows with a quantity, and any other
                // position parses the line code; "12-X" gives 12.
                if (position == 0) {
                    lineaseleccionada = 0;
                } else if (position == 1) {
                    lineaseleccionada = -1;
                } else {
                    lineaseleccionada = Integer.parseInt(Text.substring(0, SeparaPos));
                }
                String cantidadtmp = "";
                if (position == 1) {
                    // clear() and add() act on searchResults, the adapter's backing list, while
                    // originalValues keeps every article.
                    adapter_sinimagen.clear();

                    for (int i = 0; i < originalValues.size(); i++) {
                        cantidadtmp = originalValues.get(i).get("quantity").toString();
                        // quantity may hold a Double or a BigDecimal; both print as plain numbers,
                        // so parsing their toString() works for either.
                        if (Double.parseDouble(cantidadtmp) > 0) {
                            adapter_sinimagen.add(originalValues.get(i));
                        }
                    }
                } else {
                    adapter_sinimagen.clear();
                    if (lineaseleccionada == 0) {
                        for (int i = 0; i < originalValues.size(); i++) {
                            adapter_sinimagen.add(originalValues.get(i));
                        }
                    } else {
                            for (int i = 0; i < originalValues.size(); i++) {
                                // Each row's linea must parse as an int, or this rebuild throws.
                                if (Integer.parseInt(originalValues.get(i).get("linea").toString()) == lineaseleccionada) {
                                    adapter_sinimagen.add(originalValues.get(i));
                                }
                            }
                    }
                }
                listView.invalidate();
                // Closes the helper connection that getWritableDatabase opened at the start of
                // this handler.
                myDbHelper.close();
            }else{
                    primercarga = false;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The filter listener above refers to listView only when it runs, which is after this
        // assignment.
        listView = (ListView) findViewById(R.id.movst_list);
        // This adapter, built over searchResults, is the one attached to the list and used by
        // every handler.
        adapter_sinimagen = new CustomListViewAdapterProduct(MovimientoStock.this,
                R.layout.list_item_detail, searchResults);

        listView.setAdapter(adapter_sinimagen);
        listView.setOnItemClickListener(this);
        listView.setTextFilterEnabled(true);
        imgBtnLimpiarBuscador.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchBox.setText("");
                contenedorVentana.requestFocus();
            }
        });
        // Each text change rebuilds the visible rows from originalValues, combining the text with
        // lineaseleccionada. A row matches when its description or its code contains the text,
        // ignoring case.
        searchBox.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                String searchString = searchBox.getText().toString();
                int textLength = searchString.length();
                adapter_sinimagen.clear();
                String cantidadtmp = "", descriptiontmp = "", codigotmp = "";
                int lineatmp = 0;
                for (int i = 0; i < originalValues.size(); i++) {
                    descriptiontmp = originalValues.get(i).get("description").toString();
                    codigotmp = originalValues.get(i).get("codigo").toString();
                    lineatmp = Integer.parseInt(originalValues.get(i).get("linea").toString());
                    // Values of 0 or below are treated as the fixed filters. 0 keeps every row, and
                    // any other value in this branch keeps only rows with a quantity above zero.
                    if (lineaseleccionada <= 0) {
                        // A search text longer than the description skips the row even when the
                        // code would match; for example, 10 typed characters never match a
                        // 6-character description.
                        if (textLength <= descriptiontmp.length()) {
                            if (lineaseleccionada == 0) {
                                if (descriptiontmp.toUpperCase().contains(
                                        searchString.toUpperCase())) {
                                    adapter_sinimagen.add(originalValues.get(i));
                                } else {
                                    if (textLength <= codigotmp.length()) {
                                        if (codigotmp.toUpperCase().contains(
                                                searchString.toUpperCase())) {
                                            adapter_sinimagen.add(originalValues.get(i));
                                        }
                                    }
                                }
                            } else {
                                cantidadtmp = originalValues.get(i).get("quantity").toString();
                                if (Double.parseDouble(cantidadtmp) > 0) {
                                    if (descriptiontmp.toUpperCase().contains(
                                            searchString.toUpperCase())) {
                                        adapter_sinimagen.add(originalValues.get(i));
                                    } else {
                                        if (textLength <= codigotmp.length()) {
                                            if (codigotmp.toUpperCase().contains(
                                                    searchString.toUpperCase())) {
                                                adapter_sinimagen.add(originalValues.get(i));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }else{
                        // With a line selected, the row must also belong to that line; the same
                        // description-then-code match applies.
                        if (textLength <= descriptiontmp.length() && lineatmp == lineaseleccionada) {
                            if (descriptiontmp.toUpperCase().contains(
                                    searchString.toUpperCase())) {
                                adapter_sinimagen.add(originalValues.get(i));
                            } else {
                                if (textLength <= codigotmp.length()) {
                                    if (codigotmp.toUpperCase().contains(
                                            searchString.toUpperCase())) {
                                        adapter_sinimagen.add(originalValues.get(i));
                                    }
                                }
                            }
                        }
                    }

                }
                listView.invalidate();
                adapter_sinimagen.notifyDataSetChanged();
                // Positions change after a rebuild, so the selection is dropped and the amount
                // buttons stay idle until a new tap.
                selectedPosition = -1;
                selectedView = null;
                codeView = null;
            }
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            public void afterTextChanged(Editable s) {
            }
        });

        Button btn_FirstAmout = (Button) findViewById(R.id.list_first);
        btn_FirstAmout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (codeView != null) {
                    // new BigDecimal(double) keeps the exact binary value, for example 0.1 becomes
                    // 0.1000000000000000055...; totalCalculation rounds the sum to two places.
                    totalCalculation(new BigDecimal(MainScreen.VBtn1));
                }
            }
        });

        Button btn_SecondAmout = (Button) findViewById(R.id.list_second);
        btn_SecondAmout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (codeView != null) {
                    totalCalculation(new BigDecimal(MainScreen.VBtn2));
                }
            }
        });
        Button btn_ThirdAmout = (Button) findViewById(R.id.list_third);
        btn_ThirdAmout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (codeView != null) {
                    totalCalculation(new BigDecimal(MainScreen.VBtn3));

                }
            }
        });
        Button btn_FourthAmout = (Button) findViewById(R.id.list_fourth);
        btn_FourthAmout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (codeView != null) {
                    totalCalculation(new BigDecimal(MainScreen.VBtn4));

                }
            }
        });
        Button btn_FifthAmout = (Button) findViewById(R.id.list_fifth);
        btn_FifthAmout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (codeView != null) {
                    totalCalculation(new BigDecimal(MainScreen.VBtn5));

                }
            }
        });
        Button btn_SixthAmout = (Button) findViewById(R.id.list_sixth);
        btn_SixthAmout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (codeView != null) {
                    totalCalculation(new BigDecimal(MainScreen.VBtn6));

                }
            }
        });
        Button btn_SeventhAmout = (Button) findViewById(R.id.list_seventh);
        btn_SeventhAmout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (codeView != null) {
                    totalCalculation(new BigDecimal(MainScreen.VBtn7));

                }
            }
        });
        // Resets the selected row to zero. The row's text must parse as a BigDecimal, or this
        // throws before totalSubtract runs.
        Button btn_EighthAmout = (Button) findViewById(R.id.list_eight);
        btn_EighthAmout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (codeView != null) {
                    BigDecimal quantity = new BigDecimal(codeView.getText()
                            .toString());
                    totalSubtract(quantity);
                }
            }
            private void totalSubtract(BigDecimal quantity) {
                // totalSubtract sets the row to 0.0 regardless of its argument, removes the
                // article's line from the document and resets every lot's pallet amounts for that
                // row.
                productCount = new BigDecimal("0.0");
                codeView.setText(productCount.toString());
                // Writes through searchResults at selectedPosition, then looks up the
                // originalValues entry by id, which is normally the same map.
                searchResults.get(selectedPosition).put("quantity",productCount);
                for (int i = 0; i < originalValues.size(); i++) {
                    if (originalValues
                            .get(i)
                            .get("id")
                            .toString()
                            .equalsIgnoreCase(
                                    searchResults.get(selectedPosition)
                                            .get("id").toString())) {
                        originalValues.get(i).put("quantity",productCount);
                        break;
                    }
                }
                MiDocumento.QuitarRenglonArticulo(code,this);
                ArrayList<HashMap<String, Object>> listaSeleccionada = (ArrayList<HashMap<String, Object>>) searchResults.get(selectedPosition).get("lotes");
                for(HashMap<String, Object> map : listaSeleccionada){
                    LoteClass unLote = (LoteClass) map.get("lote");
                    unLote.ReiniciarPalletCantidadAVender();
                }
            }
        });

        // Editing path: loads the full stored document, then copies its line quantities onto the
        // rows by description.
        if(IdDocModificar.trim().equalsIgnoreCase("") == false){
            if (MiDocumento.BasedeDatos.isOpen() == false) {
                MiDocumento.BasedeDatos = myDbHelper.getWritableDatabase();
            }
            MiDocumento.LoadDocumentoCompleto(IdDocModificar,this);
            cargararticulosallistado();
        }
    }
    /**
     * Copies each document line's quantity onto the row whose description matches, ignoring case
     * and surrounding spaces; the first match wins. The loop stops only on a match, so every
     * line's article has to be present in originalValues when this runs.
     */
    void cargararticulosallistado() {
        Boolean encontro;
        for (MovimientoStockRenglonClass reng : MiDocumento.Renglones) {
            int posicion = 0;
            encontro = false;
            while (encontro == false) {
                Log.i("modif", originalValues.get(posicion).get("description").toString().trim());
                if (originalValues.get(posicion).get("description").toString().trim().equalsIgnoreCase(reng.Articulo.descripcion.trim()) ) {
                    encontro = true;
                }else {
                    posicion++;
                }
            }
            // The quantity is stored as the line's double. Rows in searchResults are the same
            // maps, so visible rows show it when they are next drawn.
            originalValues.get(posicion).put("quantity",reng.Cantidad);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.visitamenu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returns false after handling the item, leaving the event unconsumed.
        menuclick(item);
        return false;
    }

    /**
     * Only the save item is handled; a document with no lines shows an alert and is not saved.
     */
    private void menuclick(MenuItem item){
        if (item.getItemId() == R.id.Vis_MnuGuarda) {
            if (MiDocumento.Renglones.size() > 0) {
                despliegaMenuGuardar();
            } else {
                new AlertDialog.Builder(MovimientoStock.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Documento vacío")
                        .setMessage("El documento no tiene renglones.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        // The context menu is registered only on the logo, and the logo's click opens it, so a tap
        // shows the same save menu as the options menu.
        if (v.getId() == R.id.imageLogo) {
            menu.setHeaderTitle("Menu:");
            inflater.inflate(R.menu.visitamenu, menu);
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        menuclick(item);
        return true;
    }

    /**
     * Builds the confirmation dialog. For a double-stock document whose deposits have not been
     * accepted yet, it shows the deposit dialog instead, and the user must choose save again
     * afterwards.
     */
    private void despliegaMenuGuardar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("¿Confirma emitir?");
        builder.setPositiveButton("Si",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        String Separa = "-";
                        // The document code is read again from the spinner, so the save uses the
                        // current selection.
                        String Text = doclista.getSelectedItem().toString();
                        int SeparaPos = Text.indexOf(Separa);
                        if (SeparaPos == -1) {
                            SeparaPos = Text.length();
                        }
                        codigodocumento = Text.substring(0, SeparaPos);
                        if (MiDocumento.BasedeDatos.isOpen() == false) {
                            MiDocumento.BasedeDatos = myDbHelper.getWritableDatabase();
                        }
                        // Stock is validated before anything is written; on failure
                        // MiDocumento.Respuesta holds the message shown.
                        if(MiDocumento.ControlStockenLinea(this,codigodocumento) == true){
                            if (guardodocumento() == true) {
                                // The replaced document is loaded and deleted only after
                                // guardodocumento returns true, so the new one is stored first.
                                if (IdDocModificar.trim().equalsIgnoreCase("") == false) {
                                    DocumentoClass docaborrar = new DocumentoClass();
                                    // guardodocumento closes the helper, so AndroidApp may be
                                    // closed here; the isOpen check reopens it before loading.
                                    docaborrar.BasedeDatos = AndroidApp;
                                    if (docaborrar.BasedeDatos.isOpen() == false) {
                                        docaborrar.BasedeDatos = myDbHelper.getWritableDatabase();
                                    }
                                    docaborrar.LoadDocumento(IdDocModificar.trim(), this);
                                    docaborrar.BorraDocumento(this);
                                }
                                // With automatic sending on, these MainScreen flags are set before
                                // finishing this screen.
                                if (MainScreen.doc_envioautomatico==true){
                                    MainScreen.regresodeventa = false;
                                    MainScreen.ejecutosincro = true;
                                }
                                finish();
                            }
                        }else{
                            new AlertDialog.Builder(MovimientoStock.this)
                                    .setMessage(MiDocumento.Respuesta)
                                    .setPositiveButton("OK", null)
                                    .show();
                        }
                    }
                });
        builder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
        // dobleStock is 1 only after a deposit dialog was accepted, so a cancelled startup dialog
        // leads here.
        if(esDobleStock == 1 && MiDocumento.dobleStock != 1){
            final Dialog dialogOrigenDestino = new Dialog(this);
            dialogOrigenDestino.setCanceledOnTouchOutside(false);
            dialogOrigenDestino.setCancelable(false);
            dialogOrigenDestino.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogOrigenDestino.setContentView(R.layout.traspaso_stock_dialog);

            Button btnAceptar = (Button) dialogOrigenDestino.findViewById(R.id.btnAceptar);
            Button btnCancelar = (Button) dialogOrigenDestino.findViewById(R.id.btnCancelarTraspaso);
            final Spinner spOrigen = (Spinner) dialogOrigenDestino.findViewById(R.id.spOrigen);
            final Spinner spDestino = (Spinner) dialogOrigenDestino.findViewById(R.id.spDestino);

            final ArrayList<DepositoClass> unaListaDepositos = DepositoClass.ListarDepositos();

            ArrayAdapter<String> origenDepositosAdaptador = new ArrayAdapter<String>(this, R.layout.item_spinner,DepositoClass.ListarDepositosString(unaListaDepositos));
            origenDepositosAdaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spOrigen.setAdapter(origenDepositosAdaptador);
            ArrayAdapter<String> destinoDepositosAdaptador = new ArrayAdapter<String>(this, R.layout.item_spinner, DepositoClass.ListarDepositosString(unaListaDepositos));
            destinoDepositosAdaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spDestino.setAdapter(destinoDepositosAdaptador);

            btnAceptar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Integer.valueOf(unaListaDepositos.get(spOrigen.getSelectedItemPosition()).get_codigo()).equals(Integer.valueOf(unaListaDepositos.get(spDestino.getSelectedItemPosition()).get_codigo()))) {
                        Toast.makeText(MovimientoStock.this, "El origen no puede ser igual al destino.", Toast.LENGTH_SHORT).show();
                    }else {
                        MiDocumento.Origen = Integer.valueOf(unaListaDepositos.get(spOrigen.getSelectedItemPosition()).get_codigo());
                        MiDocumento.Destino = Integer.valueOf(unaListaDepositos.get(spDestino.getSelectedItemPosition()).get_codigo());
                        MiDocumento.dobleStock = esDobleStock;
                        dialogOrigenDestino.dismiss();
                    }
                }
            });

            btnCancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogOrigenDestino.dismiss();
                }
            });
            dialogOrigenDestino.show();
        } else {
            builder.show();
        }
    }

    public void onItemClick(AdapterView<?> parent, final View view,
                            int position, long id) {
        // Only views now on screen are repainted; recycled rows are repainted light by the adapter
        // on their next bind.
        for (int i = 0; i < parent.getChildCount(); i++) {
            parent.getChildAt(i).setBackgroundResource(R.color.light);
        }
        // A tap also clears primercarga, so the next filter callback rebuilds the list even if the
        // startup callback had not run yet.
        primercarga = false;

        if (selectedView != null) {
            selectedView.setSelected(false);
        }
        contenedorVentana.requestFocus();
        selectedView = view;
        selectedPosition = position;
        view.setBackgroundResource(R.color.selectedvalues);
        selectedView.setSelected(true);

        // The tag must be a ViewHolder as set by CustomListViewAdapterProduct.
        ViewHolder viewhold = (ViewHolder) view.getTag();
        codeView = viewhold.txtCode;

        if (codeView != null) {
            Cursor cursor = null;
            AndroidApp = myDbHelper.getWritableDatabase();
            // position indexes searchResults, the visible rows, which matches the adapter's
            // positions.
            String IdArticulo = searchResults.get(position).get("codigo").toString();
            // Reads the code, saldo as stock, and minimum unit. When no row is found, code, stock
            // and umin keep the previous article's values.
            String q1 = "SELECT codigo,saldo stock,unidadmin,variacion FROM articulos WHERE codigo = ?";
            cursor = AndroidApp.rawQuery(q1, new String[]{IdArticulo.trim()});

            cursor.getCount();
            cursor.moveToFirst();
            try {
                // Refreshes the document's connection. A failure falls back to reopening only when
                // the current one is closed.
                MiDocumento.BasedeDatos = myDbHelper.getWritableDatabase();
            }catch (SQLException e) {
                if (MiDocumento.BasedeDatos.isOpen() == false) {
                    MiDocumento.BasedeDatos = myDbHelper.getWritableDatabase();
                }
            }
            if (cursor.moveToFirst()) {
                code = cursor.getString(cursor.getColumnIndex("codigo"));
                articulodescripcion = searchResults.get(position).get("description").toString();
                stock = cursor.getString(cursor.getColumnIndex("stock"));
                umin = cursor.getString(cursor.getColumnIndex("unidadmin"));
                cursor.close();
            }
            code_value.setText(code);
            stock_value.setText(stock);
            um_value.setText(umin);

            // In both branches productCount is seeded from the row's displayed text, for example
            // "2.50" gives 2.5. With the combined unit permission and an existing line, the unit
            // label shows the line quantity, such as "250.0", or "..." from 1000 up.
            MovimientoStockRenglonClass rengtmp = MiDocumento.RecuperarRenglon(code.trim(), this);
            if (rengtmp == null) {
                double cantidadDouble = Double.valueOf((String) codeView.getText());
                productCount = new BigDecimal(cantidadDouble);
            } else {
                if (Permisos.Companion.getUnidadCombinada()) {
                    if (rengtmp.Cantidad < 1000) {
                        um_value.setText(Double.toString(rengtmp.Cantidad));
                    } else {
                        um_value.setText("...");
                    }
                }
                double cantidadDouble = Double.valueOf((String) codeView.getText());
                productCount = new BigDecimal(cantidadDouble);
            }
        }
    }

    /**
     * Adds a preset amount to the selected row. Rows with any lots are refused, so their
     * quantities come only from barcode scans.
     */
    void totalCalculation(BigDecimal qu) {
        ArrayList<HashMap<String, Object>> listaSeleccionada = (ArrayList<HashMap<String, Object>>) searchResults.get(selectedPosition).get("lotes");
        if(listaSeleccionada.size() > 0){
            Toast.makeText(MovimientoStock.this, "El renglón contiene lotes no se puede editar.", Toast.LENGTH_SHORT).show();
        } else {
            // The sum is rounded half-up to two places; for example, 1.50 plus 0.333 gives 1.833,
            // which becomes 1.83.
            productCount = productCount.add(qu).setScale(2, RoundingMode.HALF_UP);
            codeView.setText(productCount.toString());
            searchResults.get(selectedPosition).put("quantity", productCount);
            for (int i = 0; i < originalValues.size(); i++) {
                if (originalValues
                        .get(i)
                        .get("id")
                        .toString()
                        .equalsIgnoreCase(
                                searchResults.get(selectedPosition)
                                        .get("id").toString())) {
                    originalValues.get(i).put("quantity", productCount);
                    // A fresh line is built with the article last read in onItemClick and the new
                    // running total, not the increment, and is then passed to AgregarRenglon.
                    MovimientoStockRenglonClass renglon = new MovimientoStockRenglonClass();
                    renglon.Articulo = new ArticuloClass();
                    renglon.Articulo.BasedeDatos = AndroidApp;
                    if (renglon.Articulo.BasedeDatos.isOpen() == false) {
                        renglon.Articulo.BasedeDatos = myDbHelper.getWritableDatabase();
                    }
                    renglon.Articulo.Load(code);
                    renglon.Cantidad = Double.valueOf(productCount.toString());
                    if (MiDocumento.BasedeDatos.isOpen() == false) {
                        MiDocumento.BasedeDatos = myDbHelper.getWritableDatabase();
                    }
                    MiDocumento.AgregarRenglon(renglon, this);
                    break;
                }
            }
        }
    }

    /**
     * Attaches pallets to each line and stores the document. The toast only announces the save; it
     * does not report the result.
     */
    Boolean guardodocumento() {
        Boolean resultado = true;
        Toast.makeText(MovimientoStock.this, "Guardando documento...", Toast.LENGTH_SHORT).show();
        // Always takes a fresh writable connection, because earlier handlers may have closed the
        // helper.
        MiDocumento.BasedeDatos = myDbHelper.getWritableDatabase();
        MiDocumento.Empresa = MainScreen.miVendedor.empresa;

        for (int k = 0; k < originalValues.size(); k++) {

            // Every article is read from originalValues, so rows hidden by a filter are included.
            if((originalValues.size() > k)){
                // Rows whose quantity is zero are skipped, and so are rows without a matching
                // document line.
                if (Double.parseDouble(originalValues.get(k).get("quantity").toString()) > 0) {
                    MovimientoStockRenglonClass renglon;
                    String codigoArticulo = originalValues.get(k).get("codigo").toString();
                    renglon = MiDocumento.RecuperarRenglon(codigoArticulo.trim(), this);

                    if (renglon != null) {
                        if(renglon.Cantidad > 0) {
                            ArrayList<HashMap<String, Object>> listaAGuardar = new ArrayList<HashMap<String, Object>>();
                            ArrayList<HashMap<String, Object>> listaSeleccionada = (ArrayList<HashMap<String, Object>>) originalValues.get(k).get("lotes");

                            // Only pallets with a positive amount to move are kept, and they
                            // replace the line's lot list.
                            for (HashMap<String, Object> unItem : listaSeleccionada) {
                                LoteClass lc = (LoteClass) unItem.get("lote");
                                PalletClass unPallet = (PalletClass) unItem.get("pallet");
                                if (unPallet.get_cantidadAVender() > 0) {
                                    listaAGuardar.add(unItem);
                                }
                            }
                            renglon.listaLotes = listaAGuardar;
                        }
                    }
                }
            }
        }

        // Saves under the document code read from the spinner just before this call.
        MiDocumento.GuardoDocumento(codigodocumento,this);
        if(MiDocumento.BasedeDatos.isOpen() == true ){
            myDbHelper.close();
        }
        // resultado is never changed here, so the caller's delete-and-finish branch runs once
        // GuardoDocumento returns without throwing.
        return resultado;
    }

    @Override
    public void onClick(View v) {
        this.openContextMenu(v);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for confirmation before finishing and always consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Cerrar documento").setMessage("Estás seguro?")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            MovimientoStock.this.finish();
                        }
                    }).show();
            return true;
        } else {
            if(UsaCodigoBarras == true){

                // The barcode reader types the code and ends it with ENTER
                if (keyCode ==  KeyEvent.KEYCODE_ENTER){
                    // ENTER with an empty buffer is consumed and does nothing; otherwise the
                    // buffered code is processed and the buffer is emptied.
                    if(ba_CodigoRecibido.equalsIgnoreCase("") == false) {
                        CargarTotaldesdebarras(ba_CodigoRecibido);
                        Toast.makeText(MovimientoStock.this,"Lectura..." + ba_CodigoRecibido,Toast.LENGTH_SHORT).show();
                        ba_CodigoRecibido="";
                    }
                    return true;
                }

                // getUnicodeChar() is 0 for keys with no character, such as shift, so those are
                // not added to the buffer.
                String newC = Character.toString((char) event.getUnicodeChar());
                // Every other key with a character is buffered and still passed on to the default
                // handling.
                ba_CodigoRecibido = ba_CodigoRecibido + (event.getUnicodeChar() != 0 ? newC : "");
            }
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Characters typed since the last ENTER; it is emptied after each processed read.
     */
    String ba_CodigoRecibido = "";

    /**
     * Builds a string from Unicode code points; for example, fromCharCode(72, 105) returns "Hi".
     */
    public static String fromCharCode(int... codePoints) {
        return new String(codePoints, 0, codePoints.length);
    }

    /**
     * Adds one barcode read to the document. It resolves the article, checks lot balances for
     * lot-controlled articles, updates the line and the row quantities, and assigns mask
     * quantities to pallets. Every failure ends in a toast without changing the document.
     */
    void CargarTotaldesdebarras(String codigobarras) {
        try{
            codigobarras = codigobarras.trim();

            MascaraClassLotes unaMascara = null;

            MovimientoStockRenglonClass renglon = new MovimientoStockRenglonClass();
            renglon.BasedeDatos = AndroidApp;
            if (renglon.BasedeDatos.isOpen() == false) {
                renglon.BasedeDatos = myDbHelper.getWritableDatabase();
            }
            renglon.Articulo = new ArticuloClass();
            renglon.Articulo.BasedeDatos = AndroidApp;
            if (renglon.Articulo.BasedeDatos.isOpen() == false) {
                renglon.Articulo.BasedeDatos = myDbHelper.getWritableDatabase();
            }

            try{
                // A code that fits a lot mask yields the article and quantity from the mask; any
                // other code is looked up as a barcode and counts as one unit.
                if(MascaraClassLotes.VerificarMascara(codigobarras)){
                    unaMascara = new MascaraClassLotes(codigobarras,codigodocumento);
                    renglon.Articulo.Load(unaMascara.get_articuloCodigo());
                    renglon.Cantidad += unaMascara.get_cantidad();
                } else {
                    renglon.Articulo.LoadCodigoBarras(codigobarras,this);
                    renglon.Cantidad += 1;
                }

                // An unknown article leaves the code null; the exception is caught just below,
                // shown as a toast, and ends the method.
                if (renglon.Articulo.codigo == null ) {
                    throw new Exception("No existe ningún artículo con ese código de barras");
                }
            } catch (Exception e) {
                Toast.makeText(MovimientoStock.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }

            int posicionDelArticulo = 0;

            // Finds the first row whose code matches the article, ignoring case; its lot list and
            // exigelote flag are used below.
            for (int i = 0; i < originalValues.size(); i++) {
                if (originalValues.get(i).get("codigo").toString().equalsIgnoreCase(renglon.Articulo.codigo)) {
                    posicionDelArticulo = i;
                    break;
                }
            }

            Double cantidadActual = 0.0;
            // cantidadActual holds the existing line's quantity, or the scanned amount when there
            // is no line, and renglon.Cantidad becomes the new total. For example, a line with 3
            // and a mask of 2 give cantidadActual 3 and a total of 5.
            MovimientoStockRenglonClass renglontemp = MiDocumento.RecuperarRenglon(renglon.Articulo.codigo,this);
            if(renglontemp != null) {
                cantidadActual = renglontemp.Cantidad;
                renglon.Cantidad += renglontemp.Cantidad;
            } else {
                cantidadActual = renglon.Cantidad;
            }

            // exigelote must parse as an int; only 1 turns on the lot checks.
            if(Integer.valueOf(originalValues.get(posicionDelArticulo).get("exigelote").toString()) == 1){
                Boolean encontrePallet = false;
                Double cantidadAVender = renglon.Cantidad;
                ArrayList<HashMap<String, Object>> listaSeleccionada = (ArrayList<HashMap<String, Object>>) originalValues.get(posicionDelArticulo).get("lotes");
                double saldoTotalDisponible = 0;
                // For a pallet mask, the named pallet must exist and its saldo must cover
                // cantidadActual. For other masks and plain barcodes, the summed saldo of all the
                // article's pallets must cover the new total. For example, pallets with 4 and 3
                // refuse a total of 8.
                for(HashMap<String, Object> loteTemp : listaSeleccionada){
                    PalletClass unPallet = (PalletClass) loteTemp.get("pallet");
                    if(unaMascara != null && unaMascara.get_tipoMascara() == MascaraClassLotes.tipoMascaraDef.Pallet){
                        if(unaMascara.get_palletCodigo().equalsIgnoreCase(unPallet.get_codigo())){
                            encontrePallet = true;
                            if(cantidadActual > unPallet.get_saldo()){
                                Toast.makeText(MovimientoStock.this, "El saldo del pallet es menor a la cantidad ingresada", Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else {
                            saldoTotalDisponible += unPallet.get_saldo();
                        }
                    } else {
                        saldoTotalDisponible += unPallet.get_saldo();
                    }

                }

                // A pallet mask must name a pallet in the article's lot list, or the read is
                // refused.
                if (unaMascara != null && unaMascara.get_tipoMascara() == MascaraClassLotes.tipoMascaraDef.Pallet){
                    if (encontrePallet == false){
                        Toast.makeText(MovimientoStock.this, "No se encuentra el pallet: " + unaMascara.get_palletCodigo(), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // The summed-saldo check is skipped once the named pallet was found and passed its
                // own check.
                if(saldoTotalDisponible < cantidadAVender && encontrePallet == false) {
                    Toast.makeText(MovimientoStock.this, "El saldo del lote es menor a la cantidad ingresada", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            int postmp = 0;
            // Finds the row by article _id. If no row matches, postmp equals the size and the get
            // below throws, which the outer catch reports.
            while((postmp < originalValues.size() && originalValues
                    .get(postmp)
                    .get("id")
                    .toString()
                    .equalsIgnoreCase(renglon.Articulo._id) == false)){
                postmp++;
            }

            MiDocumento.BasedeDatos = AndroidApp;
            if (MiDocumento.BasedeDatos.isOpen() == false) {
                MiDocumento.BasedeDatos = myDbHelper.getWritableDatabase();
            }

            // The row shows the new total. Clearing codeView drops the selection, so preset
            // buttons cannot add on top of a scan until a row is tapped.
            productCount = new BigDecimal(renglon.Cantidad);
            codeView = null;

            MiDocumento.AgregarRenglon(renglon, this);
            originalValues.get(postmp).put("quantity", productCount);
            // The matching searchResults entry is found by id and updated as well.
            for (int k = 0; k < searchResults.size(); k++) {
                if (searchResults
                        .get(k)
                        .get("id")
                        .toString()
                        .equalsIgnoreCase(
                                originalValues.get(postmp)
                                        .get("id").toString())) {
                    searchResults.get(k).put("quantity", productCount);
                    break;
                }
            }
            // With the quantity filter active, the list is rebuilt so that a newly scanned row
            // appears.
            if(spinnerFilter.getSelectedItemPosition() == 1){
                adapter_sinimagen.clear();
                String cantidadtmp = "";
                for (int i = 0; i < originalValues.size(); i++) {
                    cantidadtmp = originalValues.get(i).get("quantity").toString();
                    if (Double.valueOf(cantidadtmp) > 0) {
                        adapter_sinimagen.add(originalValues.get(i));
                    }
                }
            }

            // Copies every document line's quantity onto the rows by description, as doubles,
            // replacing the BigDecimal written above.
            cargararticulosallistado();
            listView.invalidate();


            ArrayList<HashMap<String, Object>> listaSeleccionada = (ArrayList<HashMap<String, Object>>) originalValues.get(posicionDelArticulo).get("lotes");
            for(HashMap<String, Object> unItem : listaSeleccionada){
                LoteClass unLote = (LoteClass) unItem.get("lote");
                PalletClass unPallet = (PalletClass) unItem.get("pallet");
                // Only lots whose code equals the mask's lot code are touched. A pallet mask adds
                // its quantity to the named pallet. A box mask adds to the first pallet in the
                // origin deposit with room and then stops; for example, a pallet with saldo 10 and
                // 8 set aside cannot take a box of 3, so a later pallet gets it.
                if(unaMascara != null && unLote.get_codigo().equalsIgnoreCase(unaMascara.get_loteCodigo())){
                    if (unaMascara.get_tipoMascara() == MascaraClassLotes.tipoMascaraDef.Pallet){
                        if(unPallet.get_codigo().equalsIgnoreCase(unaMascara.get_palletCodigo())){
                            unPallet.set_cantidadAVender(unPallet.get_cantidadAVender() + unaMascara.get_cantidad());
                        }
                    } else {
                        if(unaMascara.get_tipoMascara() == MascaraClassLotes.tipoMascaraDef.Caja){
                            if(unPallet.get_deposito() == MiDocumento.Origen){
                                if(unPallet.get_saldo() >= unPallet.get_cantidadAVender() + unaMascara.get_cantidad()){
                                    unPallet.set_cantidadAVender(unPallet.get_cantidadAVender() + unaMascara.get_cantidad());
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            adapter_sinimagen.notifyDataSetChanged();

        } catch (Exception e) {
            // Any unexpected failure is reported as a toast naming the code; changes made before
            // the failure stay in place.
            e.printStackTrace();
            Toast.makeText(MovimientoStock.this, "E:" + codigobarras + " : No existe.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Decodes Base64 text and inflates it as gzip in 8 KB chunks, returning the inflated bytes. A
     * read failure is logged, and the bytes inflated up to that point are returned.
     */
    public byte[] DescomprimirImagen(String TextoBase64){
        byte[] gzipBuff;
        byte[] buffer;

        gzipBuff = Base64.decode(TextoBase64,Base64.DEFAULT);
        ByteArrayInputStream memstream = new ByteArrayInputStream(gzipBuff);
        GZIPInputStream gzin = null;

        try {
            gzin = new GZIPInputStream(memstream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] tempBuffer = new byte[8192];
        int size = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            while( ( size = gzin.read(tempBuffer,0,tempBuffer.length) ) != -1 )
            {
                baos.write(tempBuffer, 0, size);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        buffer = baos.toByteArray();
        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return buffer;
    }

    /**
     * List adapter for rows with an image taken from the row's "imagen" entry, or a placeholder
     * when the entry is missing. It highlights the row at selectedPosition, and a tap on the image
     * opens ImagenZoom with that bitmap.
     */
    public class CustomListViewAdapterProduct_Image extends ArrayAdapter<HashMap<String, Object>> {

        Context context;

        public CustomListViewAdapterProduct_Image(Context context,int resourceId,
                                                  ArrayList<HashMap<String, Object>> Strings) {

            super(context, resourceId, Strings);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder_Imagen holder;
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_detail_imagen, null);

                holder = new ViewHolder_Imagen();
                holder.imgProduct = (ImageView) convertView
                        .findViewById(R.id.imagenarticulo);
                holder.txtProduct = (TextView) convertView
                        .findViewById(R.id.product);
                holder.txtCode = (TextView) convertView.findViewById(R.id.code);
                convertView.setTag(holder);
                convertView.setBackgroundResource(R.color.light);
            } else {
                convertView.setBackgroundResource(R.color.light);
                holder = (ViewHolder_Imagen) convertView.getTag();
            }

            if(((HashMap<?, ?>) getItem(position)).get("imagen") == null ){
                holder.imgProduct.setImageResource(R.drawable.sinimagen);
            } else {
                holder.imgProduct
                        .setImageBitmap((Bitmap) ((HashMap<?, ?>) getItem(position))
                                .get("imagen"));
            }

            // The highlight follows selectedPosition, so after a search resets it to -1 every row
            // is painted light.
            if (position == selectedPosition) {
                convertView.setBackgroundResource(R.color.selectedvalues);
            } else {
                convertView.setBackgroundResource(R.color.light);
            }

            holder.txtProduct.setTextSize(16);
            holder.txtCode.setTextSize(16);
            holder.txtProduct.setText(((HashMap<?, ?>) getItem(position)).get(
                    "description").toString());
            holder.txtCode.setText(((HashMap<?, ?>) getItem(position)).get(
                    "quantity").toString());

            ImageView ImagenTouch = (ImageView) convertView.findViewById(R.id.imagenarticulo);

            final int posiciontmp = position;
            ImagenTouch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the bitmap from searchResults at the bound position, which is the same
                    // list the adapter shows.
                    imagenseleccionada = (Bitmap) searchResults.get(posiciontmp).get(
                            "imagen");
                    Intent intentZoom = new Intent();
                    intentZoom.setClass(MovimientoStock.this,ImagenZoom.class);
                    intentZoom.putExtra("Origen","ProductList");
                    startActivity(intentZoom);
                }
            });

            // tamanofuente 1 gives 15, any other positive value gives 18, and 0 or less keeps the
            // 16 set above.
            if (MainScreen.tamanofuente > 0) {
                if (MainScreen.tamanofuente == 1) {
                    holder.txtCode.setTextSize(15);
                    holder.txtProduct.setTextSize(15);
                } else {
                    holder.txtCode.setTextSize(18);
                    holder.txtProduct.setTextSize(18);
                }
            }
            return convertView;
        }

    }

    /**
     * Adapter that binds each row map's description and quantity to the list_item_detail layout. A
     * ViewHolder cached in the row's tag lets onItemClick reach the quantity view.
     */
    public class CustomListViewAdapterProduct extends ArrayAdapter<HashMap<String, Object>> {

        Context context;

        public CustomListViewAdapterProduct(Context context,int resourceId,ArrayList<HashMap<String, Object>> Strings) {

            super(context, resourceId, Strings);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_detail, null);

                holder = new ViewHolder();
                holder.txtProduct = (TextView) convertView
                        .findViewById(R.id.product);
                holder.txtCode = (TextView) convertView.findViewById(R.id.code);
                convertView.setTag(holder);
                // Rows are painted light on every bind, so the highlight comes only from
                // onItemClick on the tapped view and is lost when that view is bound again.
                convertView.setBackgroundResource(R.color.light);
            } else {
                convertView.setBackgroundResource(R.color.light);
                holder = (ViewHolder) convertView.getTag();

            }

            holder.txtProduct.setText(((HashMap<?, ?>) getItem(position)).get(
                    "description").toString());
            holder.txtCode.setText(((HashMap<?, ?>) getItem(position)).get(
                    "quantity").toString());

            // tamanofuente 1 gives 15, any other positive value gives 18, and 0 or less keeps the
            // layout's size.
            if (MainScreen.tamanofuente > 0) {
                if (MainScreen.tamanofuente == 1) {
                    holder.txtCode.setTextSize(15);
                    holder.txtProduct.setTextSize(15);
                } else {
                    holder.txtCode.setTextSize(18);
                    holder.txtProduct.setTextSize(18);
                }
            }

            return convertView;
        }

    }

    /**
     * Cached row views for CustomListViewAdapterProduct; onItemClick takes txtCode from it as the
     * selected quantity view.
     */
    static class ViewHolder {
        TextView txtProduct;
        TextView txtCode;
    }

    /**
     * Cached row views for the image adapter, which also holds the image view.
     */
    static class ViewHolder_Imagen {
        TextView txtProduct;
        TextView txtCode;
        ImageView imgProduct;
    }
}
