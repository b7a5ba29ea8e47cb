/*
 * Runs the counter-sales screen. On creation it loads configuration and general parameters into
 * static fields of MainScreen, adds the home fragment, builds a drawer menu and connects the
 * receipt printer. Navigation adds one tagged fragment per screen to a single container, then
 * shows that tag and hides the rest. Back press shows the fragments whose tags are listed in
 * fragmentosEnElSistema and removes all others. Cash-register viewing and closing check user
 * permissions and, when needed, go through a supervisor-password activity whose result returns to
 * onActivityResult by request code. Automatic sync is armed as an exact alarm to a service, and
 * each status message from that service updates two labels and re-arms the alarm.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.SQLException;
import android.graphics.Typeface;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renrafen.app.altocontrolmovil.Articulos.ArticuloContenido;
import com.renrafen.app.altocontrolmovil.Articulos.ExploradorArticulosFragment;
import com.renrafen.app.altocontrolmovil.CFE.FacturaElectronica;
import com.renrafen.app.altocontrolmovil.Clientes.ClienteFragment;
import com.renrafen.app.altocontrolmovil.Documentos.ExploradorDocumentosFragment;
import com.renrafen.app.altocontrolmovil.Documentos.ExploradorPendientes;
import com.renrafen.app.altocontrolmovil.Imagenes.ImagenArticulo.WorkerImagenes;
import com.renrafen.app.altocontrolmovil.Impresion.ConexionImpresora;
import com.renrafen.app.altocontrolmovil.Informes.ExploradorInformesFragment;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.Impresion.CashDrawerFunctions;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.Impresion.Communication;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.Impresion.PrinterSetting;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.mi_imprimir;
import com.renrafen.app.altocontrolmovil.PopUps.IngresoPasswordSupervisor;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.Tarjetas.ExploradorTarjetasFragment;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.MetodosRemotos;
import com.renrafen.app.altocontrolmovil.objetoslista.DocumentoContenido;
import com.google.android.material.snackbar.Snackbar;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;
import com.starmicronics.starioextension.StarIoExtManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so the sync service's static observable can push status text into update(),
 * which also re-schedules the next sync alarm.
 */
public class MainActivityMostrador extends AppCompatActivity implements Observer{

    /**
     * Static, so it outlives this activity. mostrarFragmentosPrincipales keeps and shows the
     * fragments whose tag is in this list and removes all others. A new screen whose fragment must
     * survive back navigation has to add its tag here.
     */
    public static ArrayList<String> fragmentosEnElSistema=new ArrayList<>();
    /**
     * Replaced only on a fresh start in onCreate. On recreation from saved state the previous
     * static value is kept.
     */
    public static MonedasClass.Moneda monedaBase;
    /**
     * Register helper used by the menu, the snackbars and the closing flow to check for, and open,
     * the active cash register.
     */
    private Cajas caja=new Cajas();
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private String[] tagTitles;
    private Button botonDrawer;
    /**
     * Shared transaction field reused by every navigation path. Each path calls beginTransaction
     * before using it, so no transaction is carried over between calls.
     */
    private FragmentTransaction ft;
    private FragmentManager fm;
    private FragmentoInicial fragmentoInicial;
    private FragmentoFavoritos fragmentoFavoritos;
    private TextView toolbarFecha;
    private ImageView imgCalendario;
    /**
     * Time of the last cash-drawer tap, from SystemClock.elapsedRealtime. It drives the 3000 ms
     * debounce in the drawer button listener.
     */
    private long mLastClickTime = 0;
    private TextView textoSincro;
    private TextView textoHaceMinutosSincro;
    /**
     * Passed as the callback to both connect in onCreate and disconnect in onDestroy, so the same
     * instance must be kept for the activity's lifetime.
     */
    public  EstadoEquipos estadoEquipos;
    private StarIoExtManager mStarIoExtManager;
    /**
     * A fresh receiver is created and registered in every onResume and unregistered in onPause, so
     * the two calls always come in pairs.
     */
    private BroadcastReceiver brImpresoraConexion;

    private  Button btnAbreCajon;


    /**
     * The whole setup runs inside one try. Any exception stops the remaining steps and is only
     * logged, so the screen can come up partly initialised, for example without the drawer or the
     * printer connection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main_mostrador);

            // Keeps the soft keyboard hidden when the screen opens.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            // The home fragment is added only on a fresh start. When the activity is recreated
            // from saved state, the fragment manager restores its own fragments.
            fm = getSupportFragmentManager();
            if (savedInstanceState == null) {
                // A new base currency is built only on a fresh start. A recreated activity keeps
                // the one already held in the static field.
                monedaBase=new MonedasClass().new Moneda();
                fragmentoInicial=new FragmentoInicial();
                ft = fm.beginTransaction();
                // The tag "Home" is how the recreation path below, and every later lookup, finds
                // this fragment again.
                ft = ft.add(R.id.contenedorFragmento, fragmentoInicial, "Home");
                ft.addToBackStack("Home");
                ft.commit();
                // Clears the static image held by FragmentoInicial, but only when a new home
                // fragment is created.
                FragmentoInicial.imagen=null;
            } else {
                // Relies on the "Home" tag used when the fragment was first added. menuclick later
                // reads fields of this fragment, such as modoPagoActivo.
                fragmentoInicial=(FragmentoInicial) fm.findFragmentByTag("Home");
            }
                //define la ventana principal
                MainScreen.ventanaActual =this;
                // MainScreen.ventanaActual is assigned just before this call. It has to be set
                // before anything that uses it as a context, such as crearMensaje, the printer
                // tasks, the certificate dialog and ejecutarActualizacion.
                setToolbar();
                MainScreen.ConfiguraciondelSistema=new Configuraciones();
                // Each configuration object gets its database handle before its loading calls run,
                // and the same order is repeated for the general parameters below.
                MainScreen.ConfiguraciondelSistema.BasedeDatos= getDB.getInstance().getAndroidApp();
                MainScreen.ConfiguraciondelSistema.documentosListado.cargarDocumentos();
                MainScreen.ConfiguraciondelSistema.impuestosListado.cargarImpuestos();
                MainScreen.ParametrosGeneralesSistema=new ParametrosGenerales();
                MainScreen.ParametrosGeneralesSistema.BasedeDatos=getDB.getInstance().getAndroidApp();
                MainScreen.ParametrosGeneralesSistema.InicializarParametros();
                ParametrosGenerales.ParametroItem ParametroCFE= MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CFEActivo");
                // CFE counts as active only when the trimmed value equals "1", ignoring case. For
                // example, " 1 " gives true, while "0" or an empty value gives false.
                MainScreen.UtilizaCFE=ParametroCFE.Valor.trim().equalsIgnoreCase("1");
                ParametrosGenerales.ParametroItem ParametroFechaCarga= MainScreen.ParametrosGeneralesSistema.ObtengoParametro("FechaCarga");
                // The load date is optional. When it is present it must match yyyy-MM-dd HH:mm:ss
                // exactly. A value in any other form throws a ParseException, which the outer
                // catch takes, and that skips the rest of onCreate.
                if (ParametroFechaCarga != null) {
                    SimpleDateFormat formateador = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    MainScreen.fechaCarga = formateador.parse(ParametroFechaCarga.Valor);
                }

                // The same variable is reused for the CFETipo parameter. A null value means false,
                // and otherwise the trimmed value must equal "1", ignoring case.
                ParametroCFE = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CFETipo");
                if (ParametroCFE.Valor == null) {
                    MainScreen.CFE_Logico = false;
                } else {
                    MainScreen.CFE_Logico = ParametroCFE.Valor.trim().equalsIgnoreCase("1");
                }
                // The list is static and only ever appended to, so each later start in the same
                // process adds duplicates. Duplicates do not change the membership check in
                // mostrarFragmentosPrincipales.
                fragmentosEnElSistema.add("VentaCaja");
                fragmentosEnElSistema.add("Home");
                fragmentosEnElSistema.add("ArticuloYCliente");
                fragmentosEnElSistema.add("ModoPago");
                fragmentosEnElSistema.add("ModoDePagoFragment");
                fragmentosEnElSistema.add("ModoPagoTarjeta");
                fragmentosEnElSistema.add("ImagenArticuloYCliente");
                fragmentosEnElSistema.add("DevolucionConsulta");
                fragmentosEnElSistema.add("FragmentoTabs");

                //fecha en toolbar
                toolbarFecha = (TextView) findViewById(R.id.toolbar_fecha);
                // May be absent from some layouts. mostrarFragmentosPrincipales checks it for null
                // before showing it.
                imgCalendario=(ImageView)findViewById(R.id.imgCalendario);

                //vendedor en toolbar
                TextView toolbarVendedor = (TextView) findViewById(R.id.toolbar_vendedor);
                //fecha del dia
                String currentDateTimeString = DateFormat.getDateInstance().format(new Date());
                // The date uses the device's default locale date format and is set once, at
                // creation.
                toolbarFecha.setText(currentDateTimeString);
                //nombre de usuario en cabecera
                if (toolbarVendedor != null)
                    toolbarVendedor.setText(InicioProgramaMostrador.usuario.nombre);
                // Run after the toolbar texts are set. It walks the whole content view tree and
                // applies the bundled font to every TextView.
                overrideFonts(getApplicationContext(), findViewById(android.R.id.content));

                // These two labels are written by update() with the status text sent by the sync
                // service.
                textoSincro = findViewById(R.id.tvFechaUltimaSincro);
                textoHaceMinutosSincro = findViewById(R.id.tvHoraUltimaSincro);
                btnAbreCajon=findViewById(R.id.btnabrecajon);
                btnAbreCajon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap within 3000 ms of the previous one is dropped, and it also
                        // restarts the window. With taps at 0, 2000, 4000 and 7500 ms, only the
                        // first and the last run. The taps at 2000 and 4000 fall inside the
                        // window, and 7500 − 4000 = 3500 is over the limit.
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 3000){
                            btnAbreCajon.cancelPendingInputEvents();
                            mLastClickTime = SystemClock.elapsedRealtime();
                        }
                        else {
                            mLastClickTime = SystemClock.elapsedRealtime();
                            // Talking to the printer can block, so it runs in a background task.
                            // THREAD_POOL_EXECUTOR lets it run alongside other AsyncTasks instead
                            // of queuing behind them on the serial executor.
                            AsyncTask<Void,String,Void> tarea = new AsyncTask<Void, String, Void>() {
                                @Override
                                protected Void doInBackground(Void... voids) {
                                    // The command path depends on the print mode. Any mode not
                                    // matched below leaves the task doing nothing.
                                    if (MainScreen.modoimpresion == MainScreen.modoimpresiondef.Usb) {
                                        // Always targets drawer channel 1, using the emulation
                                        // read from the saved printer settings.
                                        ICommandBuilder.PeripheralChannel channel = ICommandBuilder.PeripheralChannel.No1;
                                        PrinterSetting mPrinterSetting;
                                        mPrinterSetting = new PrinterSetting(MainScreen.ventanaActual);
                                        StarIoExt.Emulation emulation = mPrinterSetting.getEmulation();
                                        byte[] commands = CashDrawerFunctions.createData(emulation, channel);
                                        try {
                                            // Waits up to 10000 ms. Any exception is swallowed, so
                                            // a failed send shows nothing to the user.
                                            Communication.sendCommands(commands, PrinterSetting.puertoUsb, PrinterSetting.puertoUsbSetting, 10000, MainScreen.ventanaActual);
                                        } catch (Exception e) {
                                        }

                                    } else if (MainScreen.modoimpresion == MainScreen.modoimpresiondef.Nativo ||
                                            MainScreen.modoimpresion == MainScreen.modoimpresiondef.Apex) {
                                        mi_imprimir imprnuevo = mi_imprimir.getInstancia();
                                        // Skipped while the shared estoyImprimiendo flag is set,
                                        // so the drawer command does not interleave with a print
                                        // in progress.
                                        if (!mi_imprimir.estoyImprimiendo)
                                            imprnuevo.abrirCajonGenerico();
                                    } else if (MainScreen.modoimpresion == MainScreen.modoimpresiondef.UsbGral) {
                                        mi_imprimir imprnuevo = mi_imprimir.getInstancia();
                                        if (!mi_imprimir.estoyImprimiendo)
                                            imprnuevo.AbreCajonDirectaUSBGral(MainScreen.ventanaActual);
                                    }
                                    return null;
                                }
                            };
                            tarea.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                });
                //define los titulos del menu
                tagTitles = getResources().getStringArray(R.array.Menu);
                //toma el objeto del layout y lo asigna al layout del drawer
                drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                //bloquea el panel para abrir el menu, no se podrá abrir con un toque o gesto, solo con el comando DrawerLayout.openDrawer(Drawerlayout v)
                if (drawerLayout != null)
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                //toma el objeto de lista de menu
                drawerList = (ListView) findViewById(R.id.left_drawer);
                //coleccion de objetos que tendrán los Item del Drawer
                ArrayList<ItemDrawer> items = new ArrayList<>();
                // Fourteen entries are read in sequence. If the array has fewer titles, the index
                // goes out of bounds, the outer catch takes it, and the rest of setup is skipped.
                int Cont=0;
                items.add(new ItemDrawer(tagTitles[Cont++], R.drawable.home_negro3));
                items.add(new ItemDrawer(tagTitles[Cont++], R.drawable.explorador_clientes));
                items.add(new ItemDrawer(tagTitles[Cont++], R.drawable.explorador_articulos1));
                items.add(new ItemDrawer(tagTitles[Cont++], R.drawable.explorador_documentos));
                items.add(new ItemDrawer(tagTitles[Cont++], R.drawable.explorador_pendientes));
                items.add(new ItemDrawer(tagTitles[Cont++], R.drawable.credit_card));
                items.add(new ItemDrawer(tagTitles[Cont++], R.drawable.informes_negro));
                items.add(new ItemDrawer(tagTitles[Cont++], R.drawable.cash_negro1));
                items.add(new ItemDrawer(tagTitles[Cont++], R.drawable.x_negro1));
                items.add(new ItemDrawer(tagTitles[Cont++], R.drawable.plus_negro1));
                items.add(new ItemDrawer(tagTitles[Cont++], R.drawable.minus_negro1));
                items.add(new ItemDrawer(tagTitles[Cont++], R.drawable.sincronizar_negro1));
                items.add(new ItemDrawer(tagTitles[Cont++], R.drawable.sincronizar_negro1));
                items.add(new ItemDrawer(tagTitles[Cont++], R.drawable.logout_negro1));
                //asigna el adaptador con los items creados anteriormente
                drawerList.setAdapter(new AdaptadorDrawer(this, items));

                //cada vez que se hace clic en un item ejecuta el método menuClick(ListView ..)
                drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The clicked position picks the title, and menuclick then switches on
                        // that string, not on the position.
                        menuclick(tagTitles[position]);
                    }
                });
                // Port name, port settings and cash-drawer polarity for the printer manager below
                // come from these saved settings.
                PrinterSetting settings=new PrinterSetting(this);
                switch (MainScreen.modoimpresion){
                    case Usb:{
                        MainScreen.modoimpresion=MainScreen.modoimpresiondef.Usb;
                        break;
                    }
                    case Apex:{
                        MainScreen.modoimpresion=MainScreen.modoimpresiondef.Apex;
                        break;
                    } case UsbGral:{
                        MainScreen.modoimpresion=MainScreen.modoimpresiondef.UsbGral;
                        break;
                    }
                }


                estadoEquipos=new EstadoEquipos();
                // Standard-type manager with a 10000 ms timeout. The listener is attached before
                // connect, so connection events from the first attempt already reach it.
                mStarIoExtManager =
                        new StarIoExtManager(
                                StarIoExtManager.Type.Standard,
                                settings.getPortName(),
                                settings.getPortSettings(),
                                10000,
                                this);
                mStarIoExtManager.setCashDrawerOpenActiveHigh(settings.getCashDrawerOpenActiveHigh());

                mStarIoExtManager.setListener(EstadoEquipos.mStarIoExtManagerListener);

                mStarIoExtManager.connect(estadoEquipos);


                // INICIO SOLO SI ESTA HABILITADO EL USO DE EMITIDOS
                if (MainScreen.UtilizaCFE && Permisos.Companion.getPermiteEmitido()){
                    // Certificates are checked only when CFE is active and the user may issue
                    // documents. The result maps each company number to its error text.
                    FacturaElectronica facturaElectronica = new FacturaElectronica();
                    Map<Integer,String> certificadosConError = facturaElectronica.verificarCertificados();
                    if (!certificadosConError.isEmpty()){
                        // Builds one line per failing company. An entry with key 2 and value X
                        // adds " Empresa 2: X" followed by a new line. An empty map shows no
                        // dialog.
                        StringBuilder mensajeError = new StringBuilder("Ocurrió un error en las siguientes empresas: ").append("\n");
                        for (Map.Entry<Integer, String> entry: certificadosConError.entrySet()){
                            mensajeError.append(" Empresa ").append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
                        }
                        new android.app.AlertDialog.Builder(MainScreen.ventanaActual)
                                .setMessage(mensajeError.toString())
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    //se acepto
                                }
                            })
                            .show();
                    }
                }
                // FIN SOLO SI ESTA HABILITADO EL USO DE EMITIDOS
                if (MainScreen.modoimpresion== MainScreen.modoimpresiondef.Usb){
                    ConexionImpresora conexionImp = new ConexionImpresora();
                    conexionImp.conectarImpresoraUsb();
                }
            } catch(Resources.NotFoundException e){
                e.printStackTrace();
            } catch(Exception e){
                e.printStackTrace();
                Log.i("onCreate",e.toString());
            }
        }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens for USB devices being attached and detached while the screen is in the
        // foreground. Registration happens here and removal happens in onPause.
        brImpresoraConexion = new ConexionImpresora();
        IntentFilter filtroBrImpresora = new IntentFilter();
        filtroBrImpresora.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filtroBrImpresora.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filtroBrImpresora.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(brImpresoraConexion,filtroBrImpresora);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuMenu: {
                // The drawer is locked closed in onCreate, so this toolbar item opening it from
                // the END side is the way the menu is shown.
                drawerLayout.openDrawer(Gravity.END);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Arms the automatic sync each time the activity becomes visible.
        ejecutarActualizacion();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Schedules one exact wake-up alarm 25000 ms from now that starts the sync service. A
     * frequency of 0 disables it. The PendingIntent is built from the same intent and request code
     * each time, so AlarmManager replaces any earlier alarm instead of stacking a second one. Any
     * failure is swallowed.
     */
    protected void ejecutarActualizacion() {
        try {
            if(MainScreen.milisegundosSincroAutomatica == 0){
                return;
            }
            //PendingIntent is used to perform a registered action when the program is in background
            Intent intentServicio = new Intent(MainScreen.ventanaActual, ServicioSincronizacionAutomatica.class);
            PendingIntent pIntent = PendingIntent.getService(MainScreen.ventanaActual, 0, intentServicio, 0);
            AlarmManager alarma = (AlarmManager) MainScreen.ventanaActual.getSystemService(Context.ALARM_SERVICE);
            Calendar calendario = Calendar.getInstance();
            calendario.setTimeInMillis(System.currentTimeMillis());
            // Hands the configured interval to the service through its static field before the
            // alarm fires.
            ServicioSincronizacionAutomatica.frecuencia = MainScreen.milisegundosSincroAutomatica;
            alarma.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+25000L, pIntent);
            // Removing before adding leaves this activity registered once as an observer, however
            // many times this method runs, including the re-arming from update().
            ServicioSincronizacionAutomatica.mensajesSincro.deleteObserver(this);
            ServicioSincronizacionAutomatica.mensajesSincro.addObserver(this);
        }catch (Exception e){
        }

    }
    /**
     * Dispatches on the drawer title text. Explorer entries follow one pattern: look the fragment
     * up by tag, create and add it if absent, then show that tag and hide everything else. The
     * "Opciones de caja" path, and the paths that return early, leave the drawer as it is. Only
     * SQLException is caught here, so other exceptions reach the click listener.
     */
    private void menuclick(String opcion) {
        try {
            switch (opcion) {
                case "Inicio":
                    mostrarFragmentosPrincipales();
                    drawerLayout.closeDrawer(Gravity.END);
                    break;
                case "Explorador de clientes":
                    Fragment fragmentoClientes = null;
                    Fragment fragmento = fm.findFragmentByTag("ExploradorClientes");
                    // No fragment with this tag exists, either because it was never opened or
                    // because mostrarFragmentosPrincipales removed it, so a new one is created.
                    if (fragmento == null) {
                        fragmentoClientes = new ClienteFragment();
                        ft = fm.beginTransaction();
                        ft.add(R.id.contenedorFragmento, fragmentoClientes, "ExploradorClientes");
                        ft.commit();
                        // commit() is asynchronous, so the new fragment may not be in the
                        // manager's list yet when ocultarFragmentos runs. It still appears,
                        // because an added fragment starts visible, while every other fragment is
                        // hidden.
                        ocultarFragmentos(fragmentoClientes.getTag());
                    } else {
                        if (fragmento.isAdded()) {
                            ocultarFragmentos(fragmento.getTag());
                        }
                    }
                    drawerLayout.closeDrawer(Gravity.END);
                    break;
                case "Explorador de articulos":
                    Fragment fragmentoExploradorArticulo = null;
                    fragmentoExploradorArticulo =  fm.findFragmentByTag("ExploradorArticulos");
                    if (fragmentoExploradorArticulo == null) {
                        Fragment fragmentoDocumentos = ExploradorArticulosFragment.newInstance();
                        ft = fm.beginTransaction();
                        ft.add(R.id.contenedorFragmento, fragmentoDocumentos, "ExploradorArticulos");
                        ft.commit();
                        ocultarFragmentos(fragmentoDocumentos.getTag());
                    } else {
                        if (fragmentoExploradorArticulo.isAdded()) {
                            ocultarFragmentos(fragmentoExploradorArticulo.getTag());
                        }
                    }
                    drawerLayout.closeDrawer(Gravity.END);
                    break;
                case "Explorador de documentos":
                    Fragment fragmentoExploradorDocumentos = null;
                    fragmentoExploradorDocumentos =  fm.findFragmentByTag("ExploradorDocumentos");
                    if (fragmentoExploradorDocumentos == null) {
                        Fragment fragmentoDocumentos = ExploradorDocumentosFragment.newInstance();
                        ft = fm.beginTransaction();
                        ft.add(R.id.contenedorFragmento, fragmentoDocumentos, "ExploradorDocumentos");
                        ft.commit();
                        ocultarFragmentos(fragmentoDocumentos.getTag());
                    } else {
                        if (fragmentoExploradorDocumentos.isAdded()) {
                            ocultarFragmentos(fragmentoExploradorDocumentos.getTag());
                        }
                    }
                    // Static mode flag read by the shared document content. "Emitidos" selects
                    // issued documents, and the pending explorer below sets "Pendientes".
                    DocumentoContenido.tipoExplorador= "Emitidos";
                    drawerLayout.closeDrawer(Gravity.END);
                    break;
                case "Explorador de pendientes":
                    // Pending documents cannot be opened while the home fragment is collecting
                    // payment modes. In that case only a toast is shown.
                    if (!fragmentoInicial.modoPagoActivo) {
                        Fragment fragmentoExploradorPendientes = null;
                        fragmentoExploradorPendientes = fm.findFragmentByTag("ExploradorPendientes");
                        if (fragmentoExploradorPendientes == null) {
                            Fragment fragmentoPendientes = new ExploradorPendientes();
                            ft = fm.beginTransaction();
                            ft.add(R.id.contenedorFragmento, fragmentoPendientes, "ExploradorPendientes");
                            ft.commit();
                            ocultarFragmentos(fragmentoPendientes.getTag());
                        } else {
                            if (fragmentoExploradorPendientes.isAdded()) {
                                ocultarFragmentos(fragmentoExploradorPendientes.getTag());
                            }
                        }
                        DocumentoContenido.tipoExplorador= "Pendientes";
                    } else
                        crearMensaje("No es posible acceder a pendientes desde el ingreso de modos de pagos");
                    drawerLayout.closeDrawer(Gravity.END);
                    break;
                case "Explorador de vouchers":
                    Fragment fragmentoExploradorTarjetas = null;
                    fragmentoExploradorTarjetas =  fm.findFragmentByTag("ExploradorTarjetas");
                    if (fragmentoExploradorTarjetas == null) {
                        Fragment fragmentoDocumentos = ExploradorTarjetasFragment.newInstance();
                        ft = fm.beginTransaction();
                        ft.add(R.id.contenedorFragmento, fragmentoDocumentos, "ExploradorTarjetas");
                        ft.commit();
                        ocultarFragmentos(fragmentoDocumentos.getTag());
                    } else {
                        if (fragmentoExploradorTarjetas.isAdded()) {
                            ocultarFragmentos(fragmentoExploradorTarjetas.getTag());
                        }
                    }
                    drawerLayout.closeDrawer(Gravity.END);
                    break;
                case "Informes":
                    Fragment fragmentoinforme = null;
                    fragmentoinforme =  fm.findFragmentByTag("Explorador_Informes");
                    if (fragmentoinforme == null) {
                        Fragment fragmentoinfnew = ExploradorInformesFragment.newInstance();
                        ft = fm.beginTransaction();
                        ft.add(R.id.contenedorFragmento, fragmentoinfnew, "Explorador_Informes");
                        ft.commit();
                        ocultarFragmentos(fragmentoinfnew.getTag());
                    } else {
                        if (fragmentoinforme.isAdded()) {
                            ocultarFragmentos(fragmentoinforme.getTag());
                        }
                    }
                    drawerLayout.closeDrawer(Gravity.END);
                    break;
                case "Respaldar":
                    Toast.makeText(getApplicationContext(), "A seleccionado respaldar", Toast.LENGTH_SHORT).show();
                    drawerLayout.closeDrawer(Gravity.END);
                    break;
                case "Restaurar":
                    Toast.makeText(getApplicationContext(), "A seleccionado restaurar", Toast.LENGTH_SHORT).show();
                    drawerLayout.closeDrawer(Gravity.END);
                    break;
                case "Abrir caja":
                    // abroCaja returns false when a register is already open for use, and the
                    // second message is shown in that case.
                    if (caja.abroCaja(InicioProgramaMostrador.usuario.codigo ))
                        crearMensaje("Caja abierta");
                    else
                        crearMensaje("Ya existe una caja activa, debe cerrarla para abrir una nueva");
                    drawerLayout.closeDrawer(Gravity.END);
                    break;
                case "Opciones de caja":
                    // With no open register, a snackbar offers to open one. Otherwise an options
                    // dialog offers current view, previous view and closing.
                    if(!caja.existeCajaAbierta()) {
                        Snackbar snackbar=Snackbar.make(findViewById(R.id.contenedorFragmento),"No existen cajas activas para cerrar",Snackbar.LENGTH_LONG).setAction(
                                "Abrir caja", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(caja.abroCaja(InicioProgramaMostrador.usuario.codigo)) {
                                            crearMensaje("Caja abierta");
                                        }
                                    }
                                });
                        snackbar.show();
                    }else {
                        LayoutInflater inflater = (LayoutInflater) getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View dialogView = inflater.inflate(R.layout.activity_cierre_caja_opciones, null);
                        Button btnVerCierreActual = (Button) dialogView.findViewById(R.id.btnVerCierreActual);
                        Button btnVerCierreAnterior = (Button) dialogView.findViewById(R.id.btnVerCierreAnterior);
                        Button btnCerrarCaja=(Button) dialogView.findViewById(R.id.btnCerrarCaja);
                        btnCerrarCaja.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                cierreDeCaja();
                                // The button listeners refer to the unAlertDialog field rather
                                // than a local, because the dialog is created only after the
                                // listeners. It is assigned further down before any tap can
                                // happen.
                                unAlertDialog.dismiss();
                            }
                        });
                        btnVerCierreActual.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                verCajaActual(false);
                                unAlertDialog.dismiss();
                            }
                        });
                        btnVerCierreAnterior.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The previous closing can be viewed only when Cajas reports a
                                // closed register. Otherwise a toast is shown and the dialog still
                                // closes.
                                if (Cajas.tengoCajaCerrada()) {
                                    verCajaActual(true);
                                } else {
                                    crearMensaje("No se encontraron cajas anteriores.");
                                }
                                unAlertDialog.dismiss();
                            }
                        });
                        unAlertDialog = new AlertDialog.Builder(this).setView(dialogView).setTitle("Opciones de caja")
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                }).show();
                    }
                    break;
                case "Cotizacion":
                    Intent intent = new Intent(this, CotizacionPop.class);
                    startActivity(intent);
                    drawerLayout.closeDrawer(Gravity.END);
                    break;
                case "Impresion":
                    break;
                case "Ingreso de caja":
                    // An empty document code for register income blocks the action. The method
                    // returns before closing the drawer.
                    if (MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoIngresoCaja").Valor.equalsIgnoreCase("")){
                        Toast.makeText(getApplicationContext(), "No existe ningun documento configurado para este tipo de acción", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The device date is checked against the load date before any register
                    // movement is created. On failure, the home fragment supplies the explanation
                    // shown.
                    if (!fragmentoInicial.controlaFechaCarga()){
                        new android.app.AlertDialog.Builder(this)
                                .setTitle("Fecha del dispositivo incorrecta")
                                .setMessage(fragmentoInicial.mensajeErrorFechaCarga())
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        //se acepto
                                    }
                                })
                                .show();
                        return;
                    }

                    // Needs at least one preloaded category. The menu title is passed as
                    // TipoDocumento, so the same popup serves both "Ingreso de caja" and "Salida
                    // de caja".
                    if (MovCajaClass.cantidadRubros()>0) {
                        Intent icaja = new Intent(this, MovimientoCajaPop.class);
                        icaja.putExtra("TipoDocumento", opcion);
                        startActivity(icaja);
                        // startActivity returns at once, so when the seller must control register
                        // closing and none is open, a register is opened here while the popup is
                        // still launching.
                        if(MainScreen.miVendedor.controlaCierreCaja && !caja.existeCajaAbierta()) {
                            caja.abroCaja(InicioProgramaMostrador.usuario.codigo);
                            Toast.makeText(getApplicationContext(), "Al no encontrar cajas abiertas se ha creado una automaticamente", Toast.LENGTH_LONG).show();
                        }
                    }else
                        new AlertDialog.Builder(this)
                                .setMessage("No hay rubros precargados, no es posible la acción")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        //se acepto
                                    }
                                })
                                .show();
                    drawerLayout.closeDrawer(Gravity.END);
                    break;
                case "Salida de caja":
                    // Same flow as register income, but it checks the register-outflow document
                    // code.
                    if (MainScreen.ParametrosGeneralesSistema.ObtengoParametro("CodigoSalidaCaja").Valor.equalsIgnoreCase("")){
                        Toast.makeText(getApplicationContext(), "No existe ningun documento configurado para este tipo de acción", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!fragmentoInicial.controlaFechaCarga()){
                        new android.app.AlertDialog.Builder(this)
                                .setTitle("Fecha del dispositivo incorrecta")
                                .setMessage(fragmentoInicial.mensajeErrorFechaCarga())
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        //se acepto
                                    }
                                })
                                .show();
                        return;
                    }

                    if (MovCajaClass.cantidadRubros()>0) {
                        Intent icaja = new Intent(this, MovimientoCajaPop.class);
                        icaja.putExtra("TipoDocumento", opcion);
                        startActivity(icaja);
                        if(MainScreen.miVendedor.controlaCierreCaja && !caja.existeCajaAbierta()) {
                            caja.abroCaja(InicioProgramaMostrador.usuario.codigo);
                            Toast.makeText(getApplicationContext(), "Al no encontrar cajas abiertas se ha creado una automaticamente", Toast.LENGTH_LONG).show();
                        }
                    }else
                        new AlertDialog.Builder(this)
                                .setMessage("No hay rubros precargados, no es posible la acción")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        //se acepto
                                    }
                                })
                                .show();
                    drawerLayout.closeDrawer(Gravity.END);
                    break;
                case "Usuarios":
                    Toast.makeText(getApplicationContext(), "A seleccionado usuarios", Toast.LENGTH_SHORT).show();
                    drawerLayout.closeDrawer(Gravity.END);
                    break;
                case "Sincronizar datos":
                    // Looks up the sale fragment by the "VentaCaja" tag. The confirmation text
                    // changes when the sale already has lines, meaning an item count other than 0.
                    DocumentoVentaCaja_Fragment documentoVentaCajaFragment=((DocumentoVentaCaja_Fragment)getSupportFragmentManager().findFragmentByTag("VentaCaja"));
                    AlertDialog.Builder dialogoSincro = new AlertDialog.Builder(this);
                    if (documentoVentaCajaFragment.lista.getAdapter().getItemCount() == 0) {
                        dialogoSincro.setMessage(R.string.Seguro_Sincronizar);
                    } else {
                        dialogoSincro.setMessage(R.string.Seguro_Sincronizar_ConRenglones);
                    }
                    // Not cancelable, so the user has to answer Si or No. The network check runs
                    // only after Si is pressed.
                    dialogoSincro.setCancelable(false);
                    dialogoSincro.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (!isNetworkAvailable()) {
                                Toast.makeText(MainActivityMostrador.this, R.string.sin_conexion, Toast.LENGTH_SHORT).show();
                            } else {
                                lanzarSincro();
                                dialog.dismiss();
                            }
                        }
                    });

                    dialogoSincro.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

                    dialogoSincro.show();
                    drawerLayout.closeDrawer(Gravity.END);
                    break;
                case "Sincronización forzada":
                    DocumentoVentaCaja_Fragment documentoVentaCajaFragmentF=((DocumentoVentaCaja_Fragment)getSupportFragmentManager().findFragmentByTag("VentaCaja"));
                    AlertDialog.Builder dialogoSincroF = new AlertDialog.Builder(this);
                    if (documentoVentaCajaFragmentF.lista.getAdapter().getItemCount() == 0) {
                        dialogoSincroF.setMessage(R.string.Seguro_Sincronizar_Forzada);
                    } else {
                        dialogoSincroF.setMessage(R.string.Seguro_Sincronizar_Forzada_ConRenglones);
                    }
                    dialogoSincroF.setCancelable(false);
                    dialogoSincroF.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (!isNetworkAvailable()) {
                                Toast.makeText(MainActivityMostrador.this, R.string.sin_conexion, Toast.LENGTH_SHORT).show();
                            } else {
                                // Forced sync first clears the remote synced states, then runs the
                                // same sync as the normal option.
                                MetodosRemotos.getInstancia().LimpiarEstadosSincronizados();
                                lanzarSincro();
                                dialog.dismiss();
                            }
                        }
                    });

                    dialogoSincroF.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

                    dialogoSincroF.show();
                    drawerLayout.closeDrawer(Gravity.END);
                    break;
                    case "Cerrar sesion":
                        // Logout is refused while the shared printing flag is set, so a print job
                        // is not cut off by finish().
                        if (mi_imprimir.estoyImprimiendo){
                            crearMensaje("Impresión en proceso, espere a que termine para cerrar la sesion");
                            return;
                        }
                        AlertDialog.Builder dialogoCierre = new AlertDialog.Builder(this);
                        dialogoCierre.setMessage(R.string.Seguro_sesion);
                        dialogoCierre.setCancelable(false);
                        dialogoCierre.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                //finaliza la ejecucion
                                DocumentoVentaCaja_Fragment documentoVentaCajaFragment=((DocumentoVentaCaja_Fragment)getSupportFragmentManager().findFragmentByTag("VentaCaja"));
                                // Before finishing, the home document and the sale fragment are
                                // reset, and the static keyboard popup is cleared, so the next
                                // session does not see this session's data.
                                fragmentoInicial.iniciarMiDocumento();
                                documentoVentaCajaFragment.reiniciarValores();
                                KeyboardCustom.mPopup=null;
                                finish();
                            }
                        });

                        dialogoCierre.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                        dialogoCierre.show();
                        drawerLayout.closeDrawer(Gravity.END);
                        break;
                    default: break;
                }
        }catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the sync. When it completes, the callback refreshes what depends on synced data: it
     * starts the image worker, resets the return fragment, reloads favorites, the client list and
     * the lines tab. The last constructor argument is true exactly when the seller's
     * pendientesEnvia is not 0.
     */
    private void lanzarSincro() {
        MiSincronizacion miSincronizacion = new MiSincronizacion(resultado -> {
            WorkerImagenes.IniciarWorker(MainActivityMostrador.this);
            DevolucionConsultaFragmento devolucionConsultaFragmento = (DevolucionConsultaFragmento) getSupportFragmentManager().findFragmentByTag("DevolucionConsulta");
            devolucionConsultaFragmento.reiniciarValores();
            ArticuloContenido.cargarFavoritos();
            FragmentoTabsCaja tabsCaja = (FragmentoTabsCaja) getSupportFragmentManager().findFragmentByTag("FragmentoTabs");
            // The tabs adapter is read by index: page 1 is cast to the favorites fragment and page
            // 2 to the lines fragment, so the page order must stay in line with these casts.
            fragmentoFavoritos = (FragmentoFavoritos) tabsCaja.adapter.getItem(1);
            fragmentoFavoritos.adaptador.notifyDataSetChanged();
            ImagenArticuloClienteFragmento.cargarListaClientes();
            FragmentoLineas fragmentoLineas = (FragmentoLineas) tabsCaja.adapter.getItem(2);
            fragmentoLineas.cargoLista();
        }, false, false, (MainScreen.miVendedor.pendientesEnvia != 0));
        miSincronizacion.execute();
    }

    /**
     * Shows the current closing, or with verAnterior the previous one. Permission "1" opens it
     * directly. Permission "0" asks for a supervisor password with request code 3. Any other value
     * does nothing.
     */
    private void verCajaActual(boolean verAnterior) {
        //SE SETEA VER CIERRE ANTERIOR PARA UTILIZAR EN EL ONACTIVITYFOR RESULT
        verCierreAnterior=verAnterior;
       //VERIFICA LOS PERMISOS PARA VER CIERRE ACTUAL O ANTERIOR
        if (InicioProgramaMostrador.usuario.verficoPermiso((!verAnterior)?"VerInformeCaja":"VerCierreCAnterior").equalsIgnoreCase("1")) {

            String tagCaja=((!verAnterior)?"CajaCierreActual":"CajaCierreAnterior");
            Fragment fragmentoCaja = fm.findFragmentByTag(tagCaja);
            // Any existing fragment for this tag is detached first, so the report is built again
            // with fresh arguments instead of showing old data.
            if (fragmentoCaja!=null) {
                FragmentTransaction tr = this.fm.beginTransaction();
                tr.detach(fragmentoCaja);
                tr.commit();
            }
            fragmentoCaja = CajasFragmento.newInstance();
            Bundle args = new Bundle();
            // Cash amount 0 with esVisualizacion true builds the report as a read-only view, not
            // as a closing.
            args.putDouble("CantidadEfectivo", 0);
            args.putBoolean("esVisualizacion", true);
            args.putBoolean("verAnterior", verAnterior);
            fragmentoCaja.setArguments(args);
            ft = fm.beginTransaction();
            ft.add(R.id.contenedorFragmento, fragmentoCaja, (!verAnterior)?"CajaCierreActual":"CajaCierreAnterior");
            ft.commit();
            ocultarFragmentos(fragmentoCaja.getTag());

            drawerLayout.closeDrawers();
        } else {
            //NO TIENE PERMISO PARA VISUALIZAR, SE SOLICITA AUTORIZACION
            if (InicioProgramaMostrador.usuario.verficoPermiso((!verAnterior)?"VerInformeCaja":"VerCierreCAnterior").equalsIgnoreCase("0")) {
                Intent intent = new Intent(this, IngresoPasswordSupervisor.class);
                intent.putExtra("mensajeRegistro","visualizar cierre de caja.");
                intent.putExtra("actividad", IngresoPasswordSupervisor.ActividadHabilitar.VerCierreCaja);
                startActivityForResult(intent, 3);
            }
        }
    }

    /**
     * Supervisors, or users with CerrarCaja equal to "1", are asked to confirm. Si then opens the
     * cash count with request code 1. Permission "0" asks for a supervisor password with request
     * code 4, and onActivityResult repeats the confirmation from there.
     */
    private void cierreDeCaja() {
        UsuarioClass unUsuario=InicioProgramaMostrador.usuario;
        if (InicioProgramaMostrador.usuario.esSupervisor || unUsuario.verficoPermiso("CerrarCaja").equalsIgnoreCase("1")) {
            if (caja.existeCajaAbierta()) {
                //CONSULTA SI SE CIERRA LA CAJA O NO
                AlertDialog.Builder dialogoCaja = new AlertDialog.Builder(this);
                dialogoCaja.setMessage(R.string.cerrar_caja);
                dialogoCaja.setCancelable(false);
                dialogoCaja.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(MainActivityMostrador.this, IngresoEfectivo.class);
                        startActivityForResult(intent, 1);
                    }
                });

                dialogoCaja.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

                dialogoCaja.show();
            } else {
                Snackbar snackbar=Snackbar.make(findViewById(R.id.contenedorFragmento),"No existen cajas activas para cerrar",Snackbar.LENGTH_LONG).setAction(
                        "Abrir caja", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(caja.abroCaja(InicioProgramaMostrador.usuario.codigo)) {
                                    crearMensaje("Caja abierta");
                                }
                            }
                        });
                snackbar.show();
            }
            drawerLayout.closeDrawer(Gravity.END);
        } else {
            if (unUsuario.verficoPermiso("CerrarCaja").equalsIgnoreCase("0")) {
                Intent intent = new Intent(this, IngresoPasswordSupervisor.class);
                intent.putExtra("actividad", IngresoPasswordSupervisor.ActividadHabilitar.CerrarCaja);
                startActivityForResult(intent, 4);
            }
        }
    }

    public void setToolbar() {
        Toolbar myToolbar = (Toolbar) findViewById(R.id.mibarrita);
        if (myToolbar != null)
            myToolbar.setTitle("Mostrador");
        setSupportActionBar(myToolbar);
    }

    /**
     * super is not called, so back never pops the back stack or finishes the activity. It always
     * returns to the main fragments.
     */
    @Override
    public void onBackPressed() {
        mostrarFragmentosPrincipales();
    }

    /**
     * Keeps every fragment whose tag is in fragmentosEnElSistema and removes the rest. For
     * example, with Home, VentaCaja and ExploradorClientes present, the first two are shown and
     * the explorer is destroyed, so menuclick will create it again next time. A fragment with a
     * null tag makes equals throw, and the catch then leaves the transaction uncommitted.
     */
    public void mostrarFragmentosPrincipales(){
        try {
            FragmentTransaction frtra = fm.beginTransaction();
            List<Fragment> listaFragmentos= fm.getFragments();
            boolean bandera=false;

            for (Fragment fragmento : listaFragmentos) {
                if (fragmento!=null) {
                    for (String fragmentoEnLista : fragmentosEnElSistema) {
                        if (fragmento.getTag().equals(fragmentoEnLista))
                            bandera=true;
                    }
                    if (bandera) {
                        // The flag is reset for each fragment, so a match on one fragment does not
                        // carry over to the next.
                        bandera = false;
                        frtra.show(fragmento);
                    }
                    else
                        frtra.remove(fragmento);
                }
            }
            frtra.commit();
            // Restores the toolbar date and calendar icon when returning to the main screen.
            toolbarFecha.setVisibility(View.VISIBLE);
            if(imgCalendario!=null) {
                imgCalendario.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public void ConfirmarAvanceaMododePago(){
        // Forwards the payment-mode confirmation to the fragment tagged "DevolucionConsulta". The
        // cancel method below does the same for cancellation.
        DevolucionConsultaFragmento devolucionConsultaFragmento=(DevolucionConsultaFragmento)getSupportFragmentManager().findFragmentByTag("DevolucionConsulta");
        devolucionConsultaFragmento.confirmarAvanceMododePago();
    }
    public void CancelarAvanceaMododePago(){
        DevolucionConsultaFragmento devolucionConsultaFragmento=(DevolucionConsultaFragmento)getSupportFragmentManager().findFragmentByTag("DevolucionConsulta");
        devolucionConsultaFragmento.cancelarAvanceMododePago();
    }
    /**
     * Shows the fragment whose tag equals the argument and hides every other one in a single
     * transaction. Unlike mostrarFragmentosPrincipales, it removes nothing, so hidden fragments
     * keep their state.
     */
    public void ocultarFragmentos(String tagFragmentoAMostrar){
        try{
            FragmentTransaction frtra = fm.beginTransaction();
            List<Fragment> listaFragmentos= fm.getFragments();

            for (Fragment fragmento : listaFragmentos) {
                if (fragmento!=null) {
                    if(fragmento.getTag().equals(tagFragmentoAMostrar))
                        frtra.show(fragmento);
                    else
                        frtra.hide(fragmento);
                }
            }
            frtra.commit();
            // los exploradores de documentos y pendientes conservan los paneles de sincronizacion
            if (!tagFragmentoAMostrar.equalsIgnoreCase("ExploradorDocumentos") && !tagFragmentoAMostrar.equalsIgnoreCase("ExploradorPendientes") ){
                // For any other screen both sync panels are set to GONE, and nothing in this
                // method shows them again.
                LinearLayout panelCarga=(LinearLayout)findViewById(R.id.panelCarga);
                if (panelCarga!=null)
                    panelCarga.setVisibility(View.GONE);
                LinearLayout panelDatosSincro=(LinearLayout)findViewById(R.id.linearDatosSincro);
                if (panelDatosSincro!=null)
                    panelDatosSincro.setVisibility(View.GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Static so other classes can show a short toast. It uses MainScreen.ventanaActual as the
     * context, so that field must already be set.
     */
    public static void crearMensaje(String mensaje){
        Toast tostada = Toast.makeText(MainScreen.ventanaActual, mensaje, Toast.LENGTH_SHORT);
        tostada.show();
    }
    String barcode = "";

    private boolean diferenciaHabilitarInput(long tiempoImput, int codigoTecla) {
        boolean respuesta = true;
        if (tiempoImput - tiempoLecturaCodigoBarras < 20 && !((codigoTecla >= KeyEvent.KEYCODE_NUMPAD_0) && (codigoTecla <= KeyEvent.KEYCODE_NUMPAD_9))) {
            respuesta = false;
        }
        tiempoLecturaCodigoBarras = tiempoImput;
        return respuesta;
    }

    long tiempoLecturaCodigoBarras = 0;

    /**
     * Holds the register-options dialog so its own buttons can dismiss it.
     */
    AlertDialog unAlertDialog = null;
    /**
     * Set by verCajaActual and read in onActivityResult for request code 3.
     */
    private boolean verCierreAnterior=false;

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected.
        return netInfo != null && netInfo.isConnected();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        //si la actividad anterior devuelve un codigo existoso
        if(requestCode == 1 && resultCode==RESULT_OK){
           Fragment fragmentoCaja=null;
            // If a "CajaCierre" fragment already exists, it is just shown again and the amounts in
            // this result are not used. mostrarFragmentosPrincipales removes it on back, so a
            // later closing builds a new one.
            fragmentoCaja = fm.findFragmentByTag("CajaCierre");
            if (fragmentoCaja == null) {
                fragmentoCaja = CajasFragmento.newInstance();
                Bundle args = new Bundle();
                // Each amount extra must be present. A missing one yields null, and unboxing it
                // for putDouble throws, which is not caught here.
                args.putDouble("CantidadEfectivo",(Double) data.getSerializableExtra("CantidadEfectivo"));
                args.putBoolean("esVisualizacion", false);
                args.putBoolean("verAnterior", false);
                args.putDouble("montoDos",(Double)data.getSerializableExtra("CantidadDos"));
                args.putDouble("montoTres",(Double)data.getSerializableExtra("CantidadTres"));
                args.putDouble("montoCuatro",(Double)data.getSerializableExtra("CantidadCuatro"));
                args.putDouble("montoCinco",(Double)data.getSerializableExtra("CantidadCinco"));
                fragmentoCaja.setArguments(args);
                ft = fm.beginTransaction();
                ft.add(R.id.contenedorFragmento, fragmentoCaja, "CajaCierre");
                ft.commit();
                ocultarFragmentos(fragmentoCaja.getTag());
            } else {
                if (fragmentoCaja.isAdded()) {
                    ocultarFragmentos(fragmentoCaja.getTag());
                }
            }
        }
        if(requestCode == 2 && resultCode==RESULT_OK){
            try{
                DocumentoVentaCaja_Fragment documentoVentaCajaFragment=((DocumentoVentaCaja_Fragment)getSupportFragmentManager().findFragmentByTag("VentaCaja"));
                HashMap<String, Object> feedItem = (HashMap<String, Object>) data.getSerializableExtra("feedItem");
                // Logs the approval with the item code and description before removing the line.
                // The position extra defaults to 0, and any failure is only printed.
                IngresoPasswordSupervisor.RegistrarHabilitacion(IngresoPasswordSupervisor.ActividadHabilitar.QuitarRenglon,feedItem.get("codigo").toString() +  " " + feedItem.get("description"),MainScreen.vendedor);
                int position = data.getIntExtra("position",0);
                documentoVentaCajaFragment.adaptador_nuevo.eliminarRenglon(feedItem,position);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        if(requestCode ==3 && resultCode==RESULT_OK){
            Fragment fragmentoCaja=null;
            // The tag comes from the verCierreAnterior flag saved before the password activity
            // started. The approval is logged only when a new report is built.
            fragmentoCaja = fm.findFragmentByTag((verCierreAnterior)?"CajaCierreAnterior":"CajaCierreActual");
            if (fragmentoCaja == null) {
                IngresoPasswordSupervisor.RegistrarHabilitacion(IngresoPasswordSupervisor.ActividadHabilitar.VerCierreCaja,"ver cierre de caja",MainScreen.vendedor);

                fragmentoCaja = CajasFragmento.newInstance();
                Bundle args = new Bundle();
                args.putDouble("CantidadEfectivo", 0);
                args.putBoolean("esVisualizacion", true);
                args.putBoolean("verAnterior", verCierreAnterior);
                fragmentoCaja.setArguments(args);
                ft = fm.beginTransaction();
                ft.add(R.id.contenedorFragmento, fragmentoCaja, (!verCierreAnterior)?"CajaCierreActual":"CajaCierreAnterior");
                ft.commit();
                ocultarFragmentos(fragmentoCaja.getTag());
            } else {
                if (fragmentoCaja.isAdded()) {
                    ocultarFragmentos(fragmentoCaja.getTag());
                }
            }
            drawerLayout.closeDrawers();
        }
        if(requestCode == 4 && resultCode==RESULT_OK) {
            // Continues the closing after supervisor approval. Si logs the approval and opens the
            // cash count with request code 1, so the flow ends in the first branch above. With no
            // open register, a snackbar offers to open one.
            if (caja.existeCajaAbierta()) {
                //CONSULTA SI SE CIERRA LA CAJA O NO
                AlertDialog.Builder dialogoCaja = new AlertDialog.Builder(this);
                dialogoCaja.setMessage(R.string.cerrar_caja);
                dialogoCaja.setCancelable(false);
                dialogoCaja.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        IngresoPasswordSupervisor.RegistrarHabilitacion(IngresoPasswordSupervisor.ActividadHabilitar.CerrarCaja, "envia cierre de caja", MainScreen.vendedor);
                        Intent intent = new Intent(MainActivityMostrador.this, IngresoEfectivo.class);
                        startActivityForResult(intent, 1);
                    }
                });

                dialogoCaja.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

                dialogoCaja.show();
            } else {
                Snackbar snackbar = Snackbar.make(findViewById(R.id.contenedorFragmento), "No existen cajas activas para cerrar", Snackbar.LENGTH_LONG).setAction(
                        "Abrir caja", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (caja.abroCaja(InicioProgramaMostrador.usuario.codigo)) {
                                    crearMensaje("Caja abierta");
                                }
                            }
                        });
                snackbar.show();

            }
            drawerLayout.closeDrawer(Gravity.END);
        }
    }


    //para configurar manualmente el texto
    private void overrideFonts(final Context context, final View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(context, child);
                }
            } else if (v instanceof TextView ) {
                ((TextView) v).setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

      @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }
    @Override
    public void update(Observable observable, Object o) {
        final ArrayList<String> lista=(ArrayList<String>)o;
        // The observable may notify from a non-UI thread, so the labels are updated on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    textoSincro.setText(lista.get(0));
                    textoHaceMinutosSincro.setText(lista.get(1));
                } catch (Exception e) {
                    textoSincro.setText("");
                    textoHaceMinutosSincro.setText("");
                } finally {
                    ejecutarActualizacion();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the receiver created in onResume, keeping the two calls paired.
        unregisterReceiver(brImpresoraConexion);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The observable is static and keeps references to its observers, so this activity is
        // removed from it. The printer manager is then disconnected with the same callback used in
        // connect.
        ServicioSincronizacionAutomatica.mensajesSincro.deleteObserver(this);
        if (mStarIoExtManager != null) {
            mStarIoExtManager.disconnect(estadoEquipos);
        }
    }
}
