/*
 * Shows the counter's login screen, where a numeric password is built from on-screen buttons,
 * matched to a user and, on success, opens MainActivityMostrador. A popup menu leads to the
 * parameters screen or to receiving a load (carga). A load can come through a legacy path or a
 * web-service path. The legacy path logs in with LineaComandosCargaDescarga, may first sync
 * pending data through MiSincronizacion, writes the decompressed package to PaqueteCargaCOMP.xml
 * and runs MiDescargaAsincrona. The web-service path runs TareaDescargaAsync, which reports back
 * through ActualizarMensajeProgreso and TareasPostEjecucionCarga; those then check the background
 * upload result and call procesarCargaAzure. Most state is shared through static MainScreen
 * fields, and the TareaAsyncRecepcionCarga field keeps a second reception task from starting while
 * one is pending or running.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.renrafen.app.altocontrolmovil.Conecciones.LineaComandosCargaDescarga;
import com.renrafen.app.altocontrolmovil.Conecciones.Resultado;
import com.renrafen.app.altocontrolmovil.GestionRecepcionCargaAzure.ListenerProgresoRecepcionCarga;
import com.renrafen.app.altocontrolmovil.GestionRecepcionCargaAzure.RecepcionCargaAzure;
import com.renrafen.app.altocontrolmovil.GestionRecepcionCargaAzure.TareaDescargaAsync;
import com.renrafen.app.altocontrolmovil.Imagenes.ImagenArticulo.WorkerImagenes;
import com.renrafen.app.altocontrolmovil.ModelosImpresion.mi_imprimir;
import com.renrafen.app.altocontrolmovil.Registros.ManejadorRegistros;
import com.renrafen.app.altocontrolmovil.Respaldo.GeneracionRespaldoYEnvioAsincrono;
import com.renrafen.app.altocontrolmovil.Singletons.MetodosCompartidos;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.AzureRESTApi;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.BackgroundSincroDocumentos;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.CargaWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.MensajeWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.VersionWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.MetodosRemotos;
import com.zj.usbsdk.UsbController;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself to every TareaDescargaAsync it creates, so progress text and the
 * final MensajeWS come back to ActualizarMensajeProgreso and TareasPostEjecucionCarga below.
 */
public class InicioProgramaMostrador extends Activity
        implements ListenerProgresoRecepcionCarga {

    /**
     * Keypad digit buttons. Each press appends that button's own label to password, not a fixed
     * digit.
     */
    private Button boton0, boton1, boton2, boton3, boton4, boton5, boton6,
            boton7, boton8, boton9;
    private EditText textoPassword;
    /**
     * The digits typed so far. The field on screen only shows mask characters, so this string is
     * the value matched against users. It is emptied by the delete button and before opening the
     * main activity.
     */
    private String password = "";
    /**
     * Static so other screens can read the user who logged in here. It is replaced by a new
     * instance on every successful password match.
     */
    public static UsuarioClass usuario;
    private ImageButton botonOpciones;
    private Resultado resultadoLogueoMovil;
    /**
     * The download started by recibirCargaAzure or IniciarProcesoCarga. onResume checks its status
     * so MainScreen is not reloaded while it runs. procesarCargaAzure uses its own local instance
     * and does not set this field.
     */
    private MiDescargaAsincrona miDescarga;
    /**
     * Created by conexionAlServidor and reused by controlesAntesDeProcesarCarga to fetch the
     * package, and later to confirm it. The login call must therefore run first in the same flow.
     */
    private LineaComandosCargaDescarga lineaCargaDescarga;
    /**
     * The single web-service reception task. A null or FINISHED task means a new one may start
     * (see TareaAsyncCargaCompletada).
     */
    private AsyncTask<TareaDescargaAsync.TareaRecepcionCargaEjecutar, String, MensajeWS> TareaAsyncRecepcionCarga;
    /**
     * Built lazily on the first progress message and set back to null when dismissed.
     */
    private ProgressDialog VentanaProgresoTareas;
    /**
     * Both flags are written by PaseControlResultadoSincronizacionSubida. TareasPostEjecucionCarga
     * reads DeboSubirRespaldo right after that call to decide whether a backup upload must come
     * before processing.
     */
    private boolean ResultadoSincroSubida;
    private boolean DeboSubirRespaldo;

    MainScreen main = new MainScreen();
    /**
     * Set when the device holds pending documents from other PDVs at the moment the reception
     * dialog is built. recibirCarga passes it to MiSincronizacion as its last argument.
     */
    private boolean tengoPendientesOtrosPDV = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // This activity is registered as MainScreen.ventanaActual before loading. A failure in
        // main.load() is only printed, so the screen still opens; onResume loads again and shows a
        // dialog if that fails.
        super.onCreate(savedInstanceState);
        MainScreen.ventanaActual = this;
        try {
            main.load();

        } catch (Exception e) {
            e.printStackTrace();
        }
        switch (MainScreen.modoimpresion) {
            case Usb:
                MainScreen.modoimpresion = MainScreen.modoimpresiondef.Usb;
                break;
            case Apex:
                MainScreen.modoimpresion = MainScreen.modoimpresiondef.Apex;
                break;
            case UsbGral:
                MainScreen.modoimpresion = MainScreen.modoimpresiondef.UsbGral;
                break;
            default:
                break;
        }
        // A Handler created here is bound to the main thread's looper. A new controller is built
        // on every onCreate and kept in the static MainScreen.usbCtrl, which
        // controlarYAvanzarInicio uses later to look up the USB device.
        Handler mHandler = new Handler();
        MainScreen.usbCtrl = new UsbController(this, mHandler);


        // Window features must be requested before setContentView, so the no-title and fullscreen
        // settings come before the layout is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.ingreso_pass);
        boton0 = (Button) findViewById(R.id.boton0);
        boton1 = (Button) findViewById(R.id.boton1);
        boton2 = (Button) findViewById(R.id.boton2);
        boton3 = (Button) findViewById(R.id.boton3);
        boton4 = (Button) findViewById(R.id.boton4);
        boton5 = (Button) findViewById(R.id.boton5);
        boton6 = (Button) findViewById(R.id.boton6);
        boton7 = (Button) findViewById(R.id.boton7);
        boton8 = (Button) findViewById(R.id.boton8);
        boton9 = (Button) findViewById(R.id.boton9);
        Button botonBorrar = (Button) findViewById(R.id.botonBorrar);
        Button botonIngresar = (Button) findViewById(R.id.botonIngreso);
        textoPassword = (EditText) findViewById(R.id.textoPass);
        // TYPE_NULL keeps the soft keyboard closed, so the password can only be typed through the
        // digit buttons below.
        textoPassword.setInputType(InputType.TYPE_NULL);
        botonOpciones = (ImageButton) findViewById(R.id.botonOpciones);

        TextView textoVersion = (TextView) findViewById(R.id.textVersion);
        // The same literal is parsed in cargarVersionMovil and reported to the server, so the two
        // must change together.
        textoVersion.setText("Versión: 3.10.31.3");

        try {
            // MainScreen.versionName takes the installed package's versionName, separate from the
            // fixed text shown in the label above.
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            MainScreen.versionName =  pinfo.versionName;
            // Only the first row's codigo is used, trimmed. With an empty vendedor table,
            // moveToFirst fails and MainScreen.vendedor keeps its previous value.
            String vendedor="SELECT codigo,stocklinea FROM vendedor ";
            Cursor cursor=getDB.getInstance().getAndroidApp().rawQuery(vendedor,null);

            if(cursor.moveToFirst()){
                MainScreen.vendedor=cursor.getString(0).trim();
            }
            cursor.close();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }




        // Worked example: pressing the buttons labelled 4 and then 7 gives password "47", while
        // the field shows two copies of R.string.ItemPassword. The nine listeners below work the
        // same way for their own buttons.
        boton0.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                password += boton0.getText().toString();
                textoPassword.setText(textoPassword.getText()
                        + getString(R.string.ItemPassword));
            }
        });
        boton1.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                password += boton1.getText().toString();
                textoPassword.setText(textoPassword.getText()
                        + getString(R.string.ItemPassword));
            }
        });
        boton2.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                password += boton2.getText().toString();
                textoPassword.setText(textoPassword.getText()
                        + getString(R.string.ItemPassword));
            }
        });
        boton3.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                password += boton3.getText().toString();
                textoPassword.setText(textoPassword.getText()
                        + getString(R.string.ItemPassword));
            }
        });
        boton4.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                password += boton4.getText().toString();
                textoPassword.setText(textoPassword.getText()
                        + getString(R.string.ItemPassword));
            }
        });
        boton5.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                password += boton5.getText().toString();
                textoPassword.setText(textoPassword.getText()
                        + getString(R.string.ItemPassword));
            }
        });
        boton6.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                password += boton6.getText().toString();
                textoPassword.setText(textoPassword.getText()
                        + getString(R.string.ItemPassword));
            }
        });
        boton7.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                password += boton7.getText().toString();
                textoPassword.setText(textoPassword.getText()
                        + getString(R.string.ItemPassword));
            }
        });
        boton8.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                password += boton8.getText().toString();
                textoPassword.setText(textoPassword.getText()
                        + getString(R.string.ItemPassword));
            }
        });
        boton9.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                password += boton9.getText().toString();
                textoPassword.setText(textoPassword.getText()
                        + getString(R.string.ItemPassword));
            }
        });

        // The stored digits and the mask are cleared together, so they keep the same length.
        botonBorrar.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                password = "";
                textoPassword.setText("");
            }
        });

        // MainScreen.miVendedor stays null until a vendor is loaded. Until then login is refused
        // and a toast asks the user to receive a load first.
        botonIngresar.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                if (MainScreen.miVendedor != null) {
                    controlarYAvanzarInicio();
                } else {
                    Toast.makeText(
                            InicioProgramaMostrador.this,
                            "Realize una carga antes de ingresar al sistema",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Each tap inflates a fresh popup from R.menu.menupopup and sends the chosen item to
        // menuClick.
        botonOpciones.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(InicioProgramaMostrador.this,
                        botonOpciones);
                popup.getMenuInflater().inflate(R.menu.menupopup,
                        popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        menuClick(item);
                        return true;
                    }
                });
                popup.show();
            }
        });
        // Configuration is loaded before the recibirCarga parameter is read. When the parameter is
        // "1", it is set to "0" and saved before the task starts, so the automatic reception runs
        // once for each time the flag is set. respaldarBase("LogicoOld", false) runs before the
        // task, as in the manual path.
        MainScreen.CargarConfiguracionesIniciales(this);
        ParametrosGenerales.ParametroItem parametroRecibirCarga = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("recibirCarga");
        if (parametroRecibirCarga.Valor.equalsIgnoreCase("1")) {
            parametroRecibirCarga.Valor = "0";
            MainScreen.ParametrosGeneralesSistema.ModificarParametroItem(parametroRecibirCarga);
            //Inicio carga azure
            BaseClass respaldo = new BaseClass();
            respaldo.respaldarBase("LogicoOld", false);

            // Any earlier task's listener is detached before the field is replaced with the new
            // task, which starts in CargaAzurePDVPrimeraVez mode.
            LiberarReferenciasTarea();
            TareaAsyncRecepcionCarga = new TareaDescargaAsync(this);
            TareaAsyncRecepcionCarga.execute(TareaDescargaAsync.TareaRecepcionCargaEjecutar.CargaAzurePDVPrimeraVez);

        }
    }

    private void controlarYAvanzarInicio() {
        // A stored vendor password of "-1" is turned into an empty string before the user lookup
        // runs.
        if (MainScreen.miVendedor.pass.equalsIgnoreCase("-1")) MainScreen.miVendedor.pass = "";
        // An empty code means no user matched. A code of "0" loads the system user through
        // loadUsuarioSistema, and any other code loads that specific user.
        String codigoUsuario = UsuarioClass.regresaUsuarioSegunPassword(password);
        if (!codigoUsuario.equalsIgnoreCase("")) { // Se encontro un usuario con ese password
            usuario = new UsuarioClass();
            if (codigoUsuario.equalsIgnoreCase("0"))
                usuario.loadUsuarioSistema();
            else
                usuario.load(codigoUsuario);

            AlertDialog.Builder dialogoCaja = new AlertDialog.Builder(this);

            dialogoCaja.setMessage(R.string.impresora_desconectada);

            dialogoCaja.setCancelable(false);

            dialogoCaja.setPositiveButton("Si",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(InicioProgramaMostrador.this,
                                    Parametros.class);
                            startActivity(intent);

                        }
                    });

            dialogoCaja.setNegativeButton("No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            avanzarActividadPrincipal();

                        }
                    });

            // Only UsbGral mode checks the USB device. The controller is closed and the device
            // looked up by mi_imprimir's VID and PID. If the device is found but lacks permission,
            // permission is requested and the user must press enter again. In every other case
            // (device allowed, no device, or another mode) the main activity opens.
            if (MainScreen.modoimpresion == MainScreen.modoimpresiondef.UsbGral) {
                MainScreen.usbCtrl.close();
                MainScreen.dev = MainScreen.usbCtrl.getDev(mi_imprimir.VID_USB_GRAL, mi_imprimir.PID_USB_GRAL);
                if (MainScreen.dev != null) {
                    if (!MainScreen.usbCtrl.isHasPermission(MainScreen.dev)) {
                        try {
                            MainScreen.usbCtrl.getPermission(MainScreen.dev);
                            Toast.makeText(
                                    getApplicationContext(),
                                    "Luego de obtener el permiso, intente ingresar nuevamente por favor",
                                    Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        avanzarActividadPrincipal();
                    }
                } else {
                    avanzarActividadPrincipal();
                }
            } else {
                avanzarActividadPrincipal();
            }
        } else { // No se encontro un usuario con ese password
            // On a wrong password the typed digits are kept, so the delete button empties both the
            // field and the stored string.
            Toast.makeText(this, R.string.pass_incorrecto, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * The MainScreen reload is skipped while miDescarga is running, so coming back to this screen
     * does not reload state in the middle of a download. Any exception, from the load or from the
     * version report, shows the database-error dialog instead of ending the activity.
     */
    protected void onResume() {
        try {
            super.onResume();
            if (miDescarga != null) {
                if (miDescarga.getStatus() != AsyncTask.Status.RUNNING) {
                    main.load();
                    MainScreen.ventanaActual = this;
                }
            } else {
                main.load();
                MainScreen.ventanaActual = this;
            }
            cargarVersionMovil();
        } catch (Exception e1) {
            AlertDialog.Builder dialogo = new AlertDialog.Builder(this);

            dialogo.setMessage("Ocurrió un error durante la creación de la base de datos, esto puede deberse a un error durante la carga, se recomienda reinciar el sistema y volver a recibir una carga");
            dialogo.setCancelable(false);

            // The dialog cannot be cancelled, and Ok only closes it.
            dialogo.setPositiveButton("Ok", (dialog, which) -> {

            });
            dialogo.show();
        }
    }


    private void cargarVersionMovil() {
        int[] datosMandar = new int[]{0, 0, 0, 0};
        try {
            String[] partesMovil = "3.10.31.3".split("\\.");
            for (int i = 0; i < partesMovil.length; i++) {
                if (i < datosMandar.length) {
                    datosMandar[i] = Integer.parseInt(partesMovil[i]);
                }
            }
        } catch (Exception ex) {
        }
        // Runs on every onResume, so the version is reported each time this screen comes back to
        // the front.
        AzureRESTApi.actualizarVersion(datosMandar[0], datosMandar[1], datosMandar[2], datosMandar[3]);
    }

    /**
     * The typed password and its mask are cleared before MainActivityMostrador starts, so
     * returning here shows an empty entry.
     */
    private void avanzarActividadPrincipal() {
        Intent ventanaInicial = new Intent();

        ventanaInicial.setClass(InicioProgramaMostrador.this,
                MainActivityMostrador.class);

        password = "";
        textoPassword.setText("");
        startActivity(ventanaInicial);
    }


    /**
     * menuClick returns early after asking for write permission. Granting it here goes straight
     * into RecepcionCargaAzure, without the cash-box check and confirmation dialog that menuClick
     * shows and whatever the value of usaWSAzure.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case MetodosCompartidos.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // A denied or cancelled request, whose arrays are empty, does nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    RecepcionCargaAzure();
                }
            }
        }
    }

    private void menuClick(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menuparametros:
                // Opens the parameters screen. It is the same Parametros activity that the printer
                // dialog's Si button opens.
                Intent ventanaParametros = new Intent();

                ventanaParametros.setClass(InicioProgramaMostrador.this,
                        Parametros.class);
                startActivity(ventanaParametros);
                break;
            case R.id.menurecibircarga:
                // Receiving a load needs file-write permission first, because the package is
                // written under external storage. The request's answer arrives in
                // onRequestPermissionsResult.
                if (MetodosCompartidos.getInstance().necesitoPermisosEscrituraArchivos(this)) {
                    MetodosCompartidos.getInstance().solicitarPermisoEscrituraCarpeta(this, this);
                    return;
                }
                String mensaje = "¿Recibir carga?";
                if (MainScreen.miVendedor != null) {
                    // With controlaCierreCaja set, an open cash box stops the reception. The break
                    // leaves the switch without building the confirmation dialog.
                    if (MainScreen.miVendedor.controlaCierreCaja) {
                        Cajas caja = new Cajas();
                        if (caja.existeCajaAbierta()) {
                            AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
                            dialogo.setMessage("Aun no realizó el cierre de caja, debe hacerlo antes de recibir la carga");
                            dialogo.setCancelable(false);

                            dialogo.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            dialogo.show();
                            break;
                        }
                    }
                    // When pendientesEnvia is 2 and unsent documents exist, the default question
                    // becomes a warning. The other-PDV check below can still replace it, because
                    // it assigns later.
                    if (MainScreen.miVendedor.pendientesEnvia == 2) {
                        if (DocumentoClass.tengoPendientesSinEnviar()) {
                            mensaje = "Tiene pendientes que aun no han sido sincronizados a ningun PDV, si recibe carga estos pendientes se sincronizarán con central ¿Desea continuar?";
                        }
                    }
                }
                //Control si tengo documentos pendientes de otros PDVs
                if (DocumentoClass.tengoPendientesDeOtrosPDV()) {
                    // This warning replaces any earlier message. It also sets
                    // tengoPendientesOtrosPDV, which recibirCarga later passes on to
                    // MiSincronizacion.
                    mensaje = "Tiene pendientes de otros PDVs que se sincronizarán a central pero se borrarán de este PDV ¿Desea continuar?";
                    tengoPendientesOtrosPDV = true;
                }
                AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
                dialogo.setMessage(mensaje);
                dialogo.setCancelable(false);

                dialogo.setPositiveButton("Si",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Without the web service, the legacy path needs an active network
                                // and then calls controlesAntesDeProcesarCarga. With the web
                                // service, RecepcionCargaAzure runs and pings the server itself.
                                if (!MainScreen.usaWSAzure) {
                                    if (!isNetworkAvailable()) {
                                        Toast.makeText(
                                                InicioProgramaMostrador.this,
                                                "No hay conexión a internet, verifique que tenga encendido los datos moviles o el wifi.",
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        controlesAntesDeProcesarCarga();
                                        dialog.dismiss();
                                    }
                                } else {
                                    dialog.dismiss();
                                    RecepcionCargaAzure();
                                }
                            }
                        });

                // No just closes the non-cancelable dialog, leaving nothing changed.
                dialogo.setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                dialogo.show();
                break;
            default:
                break;
        }
    }

    private void RecepcionCargaAzure() {
        // Refuses to start while the automatic sync service reports it is sending, so a reception
        // and that upload never overlap from here.
        if (ServicioSincronizacionAutomatica.estoySincronizando) {
            Toast.makeText(this, "El servicio de sincronización automática se encuentra enviando documentos, espere a que termine.", Toast.LENGTH_SHORT).show();
            return;
        }

        // A reception starts only when there is no task or the last one has finished. Otherwise
        // the user is asked to wait.
        if (TareaAsyncCargaCompletada()) {
            MetodosRemotos metodosRemotos = MetodosRemotos.getInstancia();
            MensajeWS resultadoPing = metodosRemotos.Ping();
            // A Ping result of 0 counts as failure. An empty server message is replaced with a
            // generic connection text so the toast is never blank.
            if (resultadoPing.resultado == 0) {
                String mensajeError;
                if ("".equalsIgnoreCase(resultadoPing.mensaje)) {
                    mensajeError = "No se pudo conectar al servidor";
                } else {
                    mensajeError = resultadoPing.mensaje;
                }
                Toast.makeText(this,
                        mensajeError,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // The action is logged and respaldarBase runs before the old task reference is
            // released and a new task starts in CargaAzurePDVPrimeraVez mode.
            ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, 0, "Recibe carga");
            //Respaldo la base antes de recibir la carga
            BaseClass respaldo = new BaseClass();
            respaldo.respaldarBase("LogicoOld", false);

            LiberarReferenciasTarea();
            TareaAsyncRecepcionCarga = new TareaDescargaAsync(this);
            TareaAsyncRecepcionCarga.execute(TareaDescargaAsync.TareaRecepcionCargaEjecutar.CargaAzurePDVPrimeraVez);

        } else {
            new android.app.AlertDialog.Builder(this)
                    .setMessage("En este momento se está ejecutando una carga, aguarde a que finalice")
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    private boolean conexionAlServidor() {
        // A fresh Resultado is assigned first. If IniciarSesion throws, its message is shown and
        // the returned value comes from that new object's StatusBoolean, so resultadoLogueoMovil
        // is never null when tested.
        resultadoLogueoMovil = new Resultado();

        lineaCargaDescarga = new LineaComandosCargaDescarga();
        try {
            resultadoLogueoMovil = lineaCargaDescarga.IniciarSesion(MainScreen.s_user, MainScreen.s_pass, MainScreen.ingresarWsManual, MainScreen.WsDesdePc, MainScreen.WsFijo, this);

        } catch (Exception e) {

            new AlertDialog.Builder(this).setMessage(e.getMessage()).setPositiveButton("OK", null).show();
        }

        if (resultadoLogueoMovil.StatusBoolean) {
            return true;
        } else {
            return false;
        }
    }

    private void controlesAntesDeProcesarCarga() {
        // After a successful login, the vendor's package (MainScreen.s_vend) is requested and the
        // code branches on its Estado attribute.
        if (conexionAlServidor()) {
            try {
                final Resultado resultadoDescarga;
                resultadoDescarga = lineaCargaDescarga.ObtenerPaqueteCarga(
                        MainScreen.s_vend, InicioProgramaMostrador.this);

                String estadoPaquete = resultadoDescarga
                        .ObtenerAtributo("Estado");
                // Descargado means an earlier package was downloaded but not processed. Si retries
                // it with the same Resultado and the same command line.
                if (estadoPaquete.equalsIgnoreCase("Descargado")) {
                    // si la carga existe pero su estado es Descargado
                    AlertDialog.Builder dialogo = new AlertDialog.Builder(this);
                    dialogo.setMessage("La ultima carga no fue procesada con exito. ¿Desea volver a intentar procesarla?");
                    dialogo.setCancelable(false);

                    dialogo.setPositiveButton("Si",
                            new DialogInterface.OnClickListener() {

                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    recibirCarga(lineaCargaDescarga,
                                            resultadoDescarga);

                                }
                            });

                    dialogo.setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }
                            });
                    dialogo.show();
                } else if (estadoPaquete.equalsIgnoreCase("Finalizado")) {
                    // Finalizado means there is no package left that has not been downloaded and
                    // finished.
                    new AlertDialog.Builder(InicioProgramaMostrador.this)
                            .setMessage(
                                    "No hay cargas para obtener que no hayan sido descargadas y finalizadas.")
                            .setPositiveButton("OK", null).show();
                } else {
                    // Any other state goes straight to recibirCarga, which still checks whether
                    // the package content is empty.
                    recibirCarga(lineaCargaDescarga, resultadoDescarga);
                }
            } catch (Exception e) {
                // Exceptions from fetching the package or reading its state are shown in a dialog
                // with their own message.
                new AlertDialog.Builder(this).setMessage(e.getMessage()).setPositiveButton("OK", null).show();
            }
        } else {
            new AlertDialog.Builder(this)
                    .setMessage("Ocurrió un error al intentar conectarse con el servidor, intente en unos minutos por favor.")
                    .setPositiveButton("OK", null).show();

        }

    }

    /**
     * Follows the same steps as IniciarProcesoCarga, but the package comes from a CargaWS and the
     * server is confirmed through MetodosRemotos instead of the command line.
     */
    private void recibirCargaAzure(CargaWS resultado) {
        try {

            BaseClass respaldo = new BaseClass();
            respaldo.respaldarBase("LogicoOld", false);

            String Ruta_PaqueteComprimido = Environment
                    .getExternalStorageDirectory().getAbsolutePath().trim()
                    + "/renrafen";

            File Ffichero = new File(Ruta_PaqueteComprimido
                    + "/PaqueteCargaCOMP.xml");
            // The old file is deleted first so the existence check below only reflects this
            // package. If decompressing or writing throws IOException, no file exists and no
            // download starts.
            if (Ffichero.exists()) {
                Ffichero.delete();

            }

            ManejoXml generador;
            try {

                generador = new ManejoXml();

                WizardXML Wiz = new WizardXML();
                // CargaComprimida is decompressed by WizardXML and written as PaqueteCargaCOMP.xml
                // in the renrafen folder of external storage.
                String ContenidoDescomprimido = Wiz.DescomprimirXML(resultado.CargaComprimida());
                generador.writeToFile(Ruta_PaqueteComprimido,
                        ContenidoDescomprimido, "PaqueteCargaCOMP.xml");
            } catch (IOException e) {
                e.printStackTrace();
            }

            Ffichero = new File(Ruta_PaqueteComprimido
                    + "/PaqueteCargaCOMP.xml");
            if (Ffichero.exists()) {
                miDescarga = MiDescargaAsincrona
                        .getInstance(new MiDescargaAsincrona.RespuestaAsync() {
                            public void processFinish(Boolean resultado) {
                                // The message starts as the unconfirmed text. It becomes the
                                // success text only when the ping succeeds and
                                // MarcarCargaComoFinalizada returns 1. Exceptions are swallowed,
                                // so the dialog still appears.
                                String mensajeCarga = "La descarga se realizó con éxito pero no se pudo confirmar al servidor";
                                try {
                                    MetodosRemotos metodosRemotos = MetodosRemotos.getInstancia();
                                    MensajeWS resultadoPing = metodosRemotos.Ping();
                                    if (resultadoPing.resultado == 0) {
                                        mensajeCarga = "La descarga se realizó con éxito pero no se pudo confirmar al servidor";
                                    } else {
                                        MensajeWS confirmacionCarga = metodosRemotos.MarcarCargaComoFinalizada(
                                                MainScreen.s_vend, MainScreen.numeroliquidacion, MetodosRemotos.TipoCarga.CargaVendedor);
                                        if (confirmacionCarga.resultado == 1) {
                                            mensajeCarga = "La descarga se realizó con éxito";
                                        } else {
                                            mensajeCarga = "La descarga se realizó con éxito pero no se pudo confirmar al servidor";
                                        }
                                    }
                                } catch (Exception ex) {
                                }
                                new AlertDialog.Builder(
                                        InicioProgramaMostrador.this)
                                        .setMessage(mensajeCarga)
                                        .setPositiveButton("OK", null).show();

                                // The Boolean result is not checked, so ServicioDescargaImagenes
                                // is started after every finished download.
                                Intent descargaImagenes = new Intent(
                                        InicioProgramaMostrador.this,
                                        ServicioDescargaImagenes.class);
                                InicioProgramaMostrador.this
                                        .startService(descargaImagenes);

                            }
                        });
                MainScreen.ventanaActual = this;
                miDescarga.execute();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void recibirCarga(final LineaComandosCargaDescarga linea,
                              final Resultado resultadoDescarga) {
        // An empty CargaXML attribute means there is nothing to receive, so no sync or download
        // starts.
        final String PaqueteXMLComprimido = resultadoDescarga
                .ObtenerAtributo("CargaXML");

        if (PaqueteXMLComprimido.length() == 0) {
            new AlertDialog.Builder(this)
                    .setMessage("No hay cargas para obtener.")
                    .setPositiveButton("OK", null).show();
        } else {
            // With a vendor already loaded, pending data is first synced through MiSincronizacion.
            // Errors are signalled through the static MainScreen.ErrorCarga, which is reset after
            // the failure dialog so the next attempt starts clean. Without a vendor, as on a first
            // load, processing starts at once.
            if (MainScreen.miVendedor != null) {
                MiSincronizacion miSincronizacion = new MiSincronizacion(new MiSincronizacion.RespuestaAsync() {
                    @Override
                    public void processFinish(Boolean resultado) {
                        if (!MainScreen.ErrorCarga.equalsIgnoreCase("")) {
                            new AlertDialog.Builder(InicioProgramaMostrador.this)
                                    .setMessage("Falla al recibir carga, intente nuevamente.")
                                    .setPositiveButton("OK", null).show();
                            MainScreen.ErrorCarga = "";
                        } else {
                            IniciarProcesoCarga(linea, resultadoDescarga, PaqueteXMLComprimido);
                        }
                    }
                }, true, false, tengoPendientesOtrosPDV);
                miSincronizacion.execute();
            } else {
                IniciarProcesoCarga(linea, resultadoDescarga, PaqueteXMLComprimido);
            }
        }

    }

    private void IniciarProcesoCarga(final LineaComandosCargaDescarga linea,
                                     final Resultado resultadoDescarga, final String PaqueteXMLComprimido) {
        try {
            // Backs up the database, decompresses PaqueteXMLComprimido into PaqueteCargaCOMP.xml
            // and runs MiDescargaAsincrona. It then confirms the package through the same
            // LineaComandosCargaDescarga that fetched it.
            BaseClass respaldo = new BaseClass();
            respaldo.respaldarBase("LogicoOld", false);

            String Ruta_PaqueteComprimido = Environment
                    .getExternalStorageDirectory().getAbsolutePath().trim()
                    + "/renrafen";

            File Ffichero = new File(Ruta_PaqueteComprimido
                    + "/PaqueteCargaCOMP.xml");
            // The old file is removed first, so a failed write below leaves no file and the
            // download is skipped instead of processing an earlier package.
            if (Ffichero.exists()) {
                Ffichero.delete();

            }

            ManejoXml generador;
            try {

                generador = new ManejoXml();

                WizardXML Wiz = new WizardXML();
                String ContenidoDescomprimido = Wiz
                        .DescomprimirXML(PaqueteXMLComprimido);
                generador.writeToFile(Ruta_PaqueteComprimido,
                        ContenidoDescomprimido, "PaqueteCargaCOMP.xml");
            } catch (IOException e) {
                e.printStackTrace();
            }

            Ffichero = new File(Ruta_PaqueteComprimido
                    + "/PaqueteCargaCOMP.xml");
            if (Ffichero.exists()) {
                miDescarga = MiDescargaAsincrona
                        .getInstance(new MiDescargaAsincrona.RespuestaAsync() {
                            public void processFinish(Boolean resultado) {
                                // The success text needs ConfirmarDescargaPaquete to report
                                // StatusBoolean true. A false status or a thrown exception leaves
                                // the unconfirmed text.
                                String mensajeCarga = "La descarga se realizó con éxito pero no se pudo confirmar al servidor";
                                try {
                                    Resultado resultadoConfirmacionDescarga = linea
                                            .ConfirmarDescargaPaquete(
                                                    MainScreen.s_vend,
                                                    InicioProgramaMostrador.this);
                                    if (!resultadoConfirmacionDescarga.StatusBoolean) {
                                        mensajeCarga = "La descarga se realizó con éxito pero no se pudo confirmar al servidor";
                                    } else {
                                        mensajeCarga = "La descarga se realizó con éxito";
                                    }
                                } catch (Exception ex) {
                                }
                                new AlertDialog.Builder(
                                        InicioProgramaMostrador.this)
                                        .setMessage(mensajeCarga)
                                        .setPositiveButton("OK", null).show();

                                // As in recibirCargaAzure, the image download service starts after
                                // every finish, whatever the Boolean result.
                                Intent descargaImagenes = new Intent(
                                        InicioProgramaMostrador.this,
                                        ServicioDescargaImagenes.class);
                                InicioProgramaMostrador.this
                                        .startService(descargaImagenes);

                            }
                        });
                MainScreen.ventanaActual = this;
                miDescarga.execute();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private boolean isNetworkAvailable() {
        // Only checks that an active network is connected. Reaching the server is tested later by
        // the login or the ping.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private boolean TareaAsyncCargaCompletada() {
        // PENDING and RUNNING both count as busy; only null or FINISHED allows a new task.
        return (TareaAsyncRecepcionCarga == null || TareaAsyncRecepcionCarga
                .getStatus() == AsyncTask.Status.FINISHED);
    }

    private void LiberarReferenciasTarea() {
        // The listener is cleared before the reference is dropped, so an old task can no longer
        // call back into this activity. Any exception is ignored, and the field then keeps its
        // previous task.
        try {
            if (TareaAsyncRecepcionCarga != null) {
                ((TareaDescargaAsync) TareaAsyncRecepcionCarga).setListenerMensajesUsuario(null);
                TareaAsyncRecepcionCarga = null;
            }
        } catch (Exception ex) {
        }
    }

    private void ActualizarMensajeProcesoAsincrono(String mensaje) {

        // The first message builds an indeterminate, non-cancelable dialog. Later messages only
        // change its text, and show runs only when the dialog is hidden, so repeated updates reuse
        // one window.
        if (VentanaProgresoTareas == null) {
            VentanaProgresoTareas = new ProgressDialog(this);
            VentanaProgresoTareas.setTitle("Espere");
            VentanaProgresoTareas.setIndeterminate(true);
            VentanaProgresoTareas.setCancelable(false);
        }
        VentanaProgresoTareas.setMessage(mensaje);
        if (!VentanaProgresoTareas.isShowing()) {
            VentanaProgresoTareas.show();
        }
    }

    private void EliminarVentanaProgreso() {
        try {
            // Setting the field to null makes the next progress message build a new dialog instead
            // of reusing a dismissed one.
            if (VentanaProgresoTareas != null) {
                if (VentanaProgresoTareas.isShowing()) {
                    VentanaProgresoTareas.dismiss();
                }
                VentanaProgresoTareas = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void ActualizarMensajeProgreso(String mensaje) {
        // Listener callback from TareaDescargaAsync. Exceptions while updating the dialog are
        // printed and do not reach the task.
        try {
            ActualizarMensajeProcesoAsincrono(mensaje);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void TareasPostEjecucionCarga(MensajeWS resultadoasync) {
        // Final callback of the task. The progress window is closed and the task reference
        // released first, so the dialogs below can start a follow-up task. The result type picks
        // the branch: CargaWS, VersionWS or any other MensajeWS, whose message is shown.
        try {
            EliminarVentanaProgreso();
            LiberarReferenciasTarea();
            MainScreen.LogActividad("Proceso recepción carga", "Iniciando función TareasPostEjecucionCarga");
            if (resultadoasync instanceof CargaWS) {
                CargaWS mensajeCarga = (CargaWS) resultadoasync;
                // A successful CargaWS only goes on when getRespuestaBajadaCarga is empty.
                // Otherwise this branch ends without a dialog.
                if (mensajeCarga.resultado == 1) {
                    if ("".equals(RecepcionCargaAzure.getInstancia().getRespuestaBajadaCarga())) {
                        // This local has the same name as the field and hides it.
                        // PaseControlResultadoSincronizacionSubida also stores its result in the
                        // field and sets DeboSubirRespaldo, which is read next.
                        boolean ResultadoSincroSubida = PaseControlResultadoSincronizacionSubida();
                        if (ResultadoSincroSubida) {
                            //Tengo pendientes que no puede subir a la nube
                            if (DeboSubirRespaldo) {
                                // Documents that do not exist on the server need an accepted
                                // backup upload. Si marks them as backed up, logs it and runs
                                // generarRespaldoYRecibirCarga. No reports the load as SinProcesar
                                // on the server and logs the rejection.
                                android.app.AlertDialog.Builder dialogo = new android.app.AlertDialog.Builder(
                                        this);
                                dialogo.setMessage("Existen documentos sin confirmar la descarga y se subirá un respaldo a la nube. \nEsto puede demorar varios minutos. \n¿Desea recibir carga de todas maneras?");
                                dialogo.setCancelable(false);
                                dialogo.setPositiveButton("Si",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                MetodosRemotos.getInstancia().MarcarNoExistenComoRespaldados();
                                                ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, MainScreen.numeroliquidacion, "Crea respaldo al recibir carga");
                                                generarRespaldoYRecibirCarga();
                                            }

                                        });
                                dialogo.setNegativeButton("No",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    MetodosRemotos.getInstancia().ActualizarEstadoCarga(MainScreen.s_vend, "SinProcesar",
                                                            MetodosRemotos.TipoCarga.CargaVendedor, "Recepcion rechazada de forma manual");
                                                    ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, MainScreen.numeroliquidacion, "Rechaza recepcion de carga");
                                                } catch (Exception ex) {

                                                }
                                            }
                                        });
                                dialogo.show();
                            } else {
                                // With no backup needed, the load is processed directly.
                                procesarCargaAzure();
                            }
                        }
                    }
                } else {
                    // A failed CargaWS may offer to generate a load. Si starts a new task in
                    // CargaAzureMovilGenerarCarga mode, which is allowed because the reference was
                    // released above.
                    if (mensajeCarga.GeneraCarga()) {
                        android.app.AlertDialog.Builder dialogo = new android.app.AlertDialog.Builder(
                                this);
                        dialogo.setMessage(mensajeCarga.mensaje + "\n¿Desea generar una carga?");
                        dialogo.setCancelable(false);
                        dialogo.setPositiveButton("Si",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        IniciarTareaAsyncCarga(TareaDescargaAsync.TareaRecepcionCargaEjecutar.CargaAzureMovilGenerarCarga);
                                    }

                                });
                        dialogo.setNegativeButton("No",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        return;
                                    }
                                });
                        dialogo.show();
                    } else {
                        new android.app.AlertDialog.Builder(this)
                                .setMessage(resultadoasync.mensaje)
                                .setPositiveButton("OK", null)
                                .show();
                    }
                }
            } else if (resultadoasync instanceof VersionWS) {
                // A VersionWS result of 1 means an update is required. The version from
                // VersionActualizar and the APK URL are passed to Actualizador, and Cancelar
                // leaves the user on this screen.
                if (resultadoasync.resultado == 1) {
                    MetodosRemotos instancia = MetodosRemotos.getInstancia();

                    final String ultVersionActualizaMovil = instancia.VersionActualizar(resultadoasync);

                    android.app.AlertDialog.Builder dialogo = new android.app.AlertDialog.Builder(this);
                    dialogo.setMessage("La versión que está utilizando debe ser actualizada");
                    dialogo.setCancelable(false);
                    dialogo.setPositiveButton("Continuar",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    Intent intent = new Intent();
                                    intent.setClass(MainScreen.ventanaActual,
                                            Actualizador.class);
                                    intent.putExtra("version", ultVersionActualizaMovil);
                                    intent.putExtra("url", ((VersionWS) resultadoasync).URLApk);
                                    startActivity(intent);

                                }
                            });
                    dialogo.setNegativeButton("Cancelar",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    dialogo.show();
                } else {
                    // Any other VersionWS result means an update is required but could not be
                    // obtained, so only a notice is shown.
                    android.app.AlertDialog.Builder dialogo = new android.app.AlertDialog.Builder(this);
                    dialogo.setMessage("La versión que está utilizando debe ser actualizada pero la misma no pudo ser descargada.\nComuniquese con soporte.");
                    dialogo.setCancelable(false);
                    dialogo.setPositiveButton("Continuar",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    dialogo.show();
                }
            } else {
                new android.app.AlertDialog.Builder(this)
                        .setMessage(resultadoasync.mensaje)
                        .setPositiveButton("OK", null)
                        .show();
            }
        } catch (Exception ex) {
            // Any exception during this handling is reduced to one generic message asking the user
            // to contact support.
            new android.app.AlertDialog.Builder(this)
                    .setMessage("Ocurrió un problema relacionado a la recepción de la carga, comuníquese con soporte.")
                    .setPositiveButton(
                            "OK", null).show();
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }

    private boolean PaseControlResultadoSincronizacionSubida() {
        // Reads the last upload result published by BackgroundSincroDocumentos. With no result it
        // returns true and needs no backup. The branch order sets priority: unsynced documents or
        // signatures come first, then documents that do not exist on the server, then clients or
        // documents with errors.
        ResultadoSincroSubida = true;
        DeboSubirRespaldo = false;
        try {
            BackgroundSincroDocumentos.ResultadoSincroSubida RespuestaPaquetesSubida = BackgroundSincroDocumentos.getInstance().ResultadoPaquetesSincroSubida;
            if (RespuestaPaquetesSubida != null) {
                // Unsynced documents or signatures block the load outright, with no option to
                // continue.
                if (RespuestaPaquetesSubida.TengoDocumentosSinSincronizarAzure || RespuestaPaquetesSubida.TengoFirmasSinSincronizarAzure) {
                    ResultadoSincroSubida = false;
                    DeboSubirRespaldo = false;
                    new android.app.AlertDialog.Builder(this)
                            .setMessage("No es posible recibir la carga, hay documentos sin sincronizar con la central")
                            .setPositiveButton("OK", null).show();

                } else if (RespuestaPaquetesSubida.TengoDocumentosNoExisten) {
                    //Se sube un respaldo a la nube y los documentos quedan marcados como respaldados
                    DeboSubirRespaldo = true;
                    // Missing documents allow the load but require the backup upload that
                    // TareasPostEjecucionCarga then offers.
                    ResultadoSincroSubida = true;
                } else if (RespuestaPaquetesSubida.TengoClientesSinSincronizarAzure ||
                        RespuestaPaquetesSubida.TengoDocumentosConErrorAzure) {
                    // Unsynced clients or documents with errors make the method return false. The
                    // dialog's Si starts procesarCargaAzure itself, so processing can go ahead
                    // even though the caller sees false.
                    DeboSubirRespaldo = false;
                    ResultadoSincroSubida = false;
                    // The warning is built from whichever flags are set. With both set it holds
                    // both lines followed by the question.
                    String mensajeError = "";
                    if (RespuestaPaquetesSubida.TengoClientesSinSincronizarAzure) {
                        mensajeError = "Tiene clientes que no fueron sincronizados con la central, si confirma la carga los mismos se perderán. \n";
                    }
                    if (RespuestaPaquetesSubida.TengoDocumentosConErrorAzure) {
                        mensajeError += "Existen documentos sin confirmar descarga, avisar a administración. \n";
                    }
                    mensajeError += "¿Desea continuar?";
                    android.app.AlertDialog.Builder dialogo = new android.app.AlertDialog.Builder(this);
                    dialogo.setMessage(mensajeError);
                    dialogo.setCancelable(false);
                    dialogo.setPositiveButton("Si",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    procesarCargaAzure();
                                }
                            });
                    dialogo.setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    MetodosRemotos.getInstancia().
                                            ActualizarEstadoCarga(
                                                    MainScreen.s_vend, "SinProcesar",
                                                    MetodosRemotos.TipoCarga.CargaVendedor, "Recepcion rechazada de forma manual");
                                    ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, MainScreen.numeroliquidacion, "Rechaza recepcion de carga");
                                    // By the time No runs, the method has already returned false.
                                    // This assignment only affects later reads of the field.
                                    ResultadoSincroSubida = false;
                                }
                            });
                    dialogo.show();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The published result is cleared in every case. Each reception therefore needs a new
            // upload result, and calling again without one returns true.
            BackgroundSincroDocumentos.getInstance().ResultadoPaquetesSincroSubida = null;
        }
        return ResultadoSincroSubida;
    }

    private void procesarCargaAzure() {
        MainScreen.LogActividad("Proceso recepción carga", "Iniciando función procesarCargaAzure");
        final MetodosRemotos instancia = MetodosRemotos.getInstancia();
        // Posted with runOnUiThread, so the dialogs and execute run on the main thread whichever
        // thread calls this method, including the backup callback.
        InicioProgramaMostrador.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A local download instance, separate from the miDescarga field checked in
                // onResume. On true it logs, starts WorkerImagenes and marks the load finished,
                // showing the success text only when the server returns 1. On false no dialog is
                // shown.
                MiDescargaAsincrona miDescarga = MiDescargaAsincrona
                        .getInstance(new MiDescargaAsincrona.RespuestaAsync() {
                            public void processFinish(Boolean resultado) {
                                if (resultado) {
                                    ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, 0, "Recibe carga");
                                    WorkerImagenes.IniciarWorker(InicioProgramaMostrador.this);
                                    String mensajeCarga = "La descarga se realizó con éxito pero no se pudo confirmar al servidor";
                                    try {
                                        MensajeWS respuestaConfirmacion = instancia.MarcarCargaComoFinalizada(
                                                MainScreen.s_vend, MainScreen.numeroliquidacion, MetodosRemotos.TipoCarga.CargaVendedor);
                                        if (respuestaConfirmacion.resultado == 1) {
                                            mensajeCarga = "La descarga se realizó con éxito";
                                        } else {
                                            mensajeCarga = "La descarga se realizó con éxito pero no se pudo confirmar al servidor";
                                        }
                                    } catch (Exception ex) {
                                    }
                                    new android.app.AlertDialog.Builder(InicioProgramaMostrador.this)
                                            .setMessage(mensajeCarga)
                                            .setPositiveButton("OK", null).show();
                                }
                            }
                        });
                // The current liquidation number is handed to the download as liquidacionAnterior
                // before any check can return.
                miDescarga.liquidacionAnterior = MainScreen.numeroliquidacion;
                //Con el permiso 'mandocm' se mantienen los documentos
                if (Integer.parseInt(getDB.getInstance().doScalar("SELECT COUNT(*) FROM permisos WHERE accion = 'mandocm'")) > 0 &&
                        Integer.parseInt(getDB.getInstance().doScalar("SELECT permiso FROM permisos WHERE accion = 'mandocm'")) == 1) {
                    // Reached only when a mandocm row exists and its permiso is 1; the && means
                    // the permiso query runs only after COUNT finds a row. Documents are then
                    // kept, and any unsynced document makes the method return before the parameter
                    // is reset or the download starts.
                    miDescarga.mantenerDocumentos = true;
                    if (tengoDocumentosSinSincronizar()) {
                        new android.app.AlertDialog.Builder(InicioProgramaMostrador.this)
                                .setMessage("Todos los documentos deben estar sincronizados para recibir carga.")
                                .setPositiveButton("OK", null).show();
                        return;
                    }
                }
                // The recibirCarga flag is cleared just before the download starts, so the
                // automatic start in onCreate does not repeat this load. The progress window is
                // removed first.
                ParametrosGenerales.ParametroItem parametroRecibirCarga = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("recibirCarga");
                parametroRecibirCarga.Valor = "0";
                MainScreen.ParametrosGeneralesSistema.ModificarParametroItem(parametroRecibirCarga);
                EliminarVentanaProgreso();
                miDescarga.execute();
            }
        });
    }

    private boolean tengoDocumentosSinSincronizar() {
        // Checks six tables in order and returns true at the first one with a row missing from
        // documentossincronizados. It returns false only when every count is 0. For facturas, the
        // match also compares emitido.
        String comandoPro = "SELECT COUNT(*) FROM facturas fa WHERE NOT exists\n" +
                "(SELECT * FROM documentossincronizados ds \n" +
                "WHERE ds.empresa = fa.empresa AND ds.correlativo = fa.correlativo AND ds.serie = fa.serie AND ds.numero = fa.numero AND ds.emitido = fa.emitido)";
        SQLiteStatement instruccion;
        long resultado;
        instruccion = getDB.getInstance().getAndroidApp().compileStatement(comandoPro);
        resultado = instruccion.simpleQueryForLong();
        instruccion.close();
        if (resultado > 0) {
            return true;
        }

        // Only movstock rows with emitido = 1 are counted, and the match does not compare emitido.
        comandoPro = "SELECT COUNT(*) FROM movstock mc WHERE mc.emitido = 1 AND NOT exists\n" +
                "(SELECT * FROM documentossincronizados ds \n" +
                "WHERE ds.empresa = mc.empresa AND ds.correlativo = mc.correlativo AND ds.serie = mc.serie AND ds.numero = mc.numero)";
        instruccion = getDB.getInstance().getAndroidApp().compileStatement(comandoPro);
        resultado = instruccion.simpleQueryForLong();
        instruccion.close();
        if (resultado > 0) {
            return true;
        }

        comandoPro = "SELECT COUNT(*) FROM pagos fa WHERE NOT exists\n" +
                "(SELECT * FROM documentossincronizados ds \n" +
                "WHERE ds.empresa = fa.empresa AND ds.correlativo = fa.correlativo AND ds.serie = fa.serie AND ds.numero = fa.numero)";
        instruccion = getDB.getInstance().getAndroidApp().compileStatement(comandoPro);
        resultado = instruccion.simpleQueryForLong();
        instruccion.close();
        if (resultado > 0) {
            return true;
        }

        comandoPro = "SELECT COUNT(*) FROM movcaja mc WHERE NOT exists\n" +
                "(SELECT * FROM documentossincronizados ds \n" +
                "WHERE ds.empresa = mc.empresa AND ds.correlativo = mc.correlativo AND ds.serie = mc.serie AND ds.numero = mc.numero)";
        instruccion = getDB.getInstance().getAndroidApp().compileStatement(comandoPro);
        resultado = instruccion.simpleQueryForLong();
        instruccion.close();
        if (resultado > 0) {
            return true;
        }

        // Cheques match on their own columns: movi against correlativo, seriemov against serie and
        // numeromov against numero.
        comandoPro = "SELECT COUNT(*) FROM cheques c WHERE NOT exists\n" +
                "(SELECT * FROM documentossincronizados ds \n" +
                "WHERE ds.empresa = c.empresa AND ds.correlativo = c.movi AND ds.serie = c.seriemov AND ds.numero = c.numeromov)";
        instruccion = getDB.getInstance().getAndroidApp().compileStatement(comandoPro);
        resultado = instruccion.simpleQueryForLong();
        instruccion.close();
        if (resultado > 0) {
            return true;
        }

        // Visits match only by numero = id, without empresa, serie or correlativo.
        comandoPro = "SELECT COUNT(*) FROM visitas vi WHERE NOT EXISTS\n" +
                "(SELECT * FROM documentossincronizados ds WHERE ds.numero = vi.id)";
        instruccion = getDB.getInstance().getAndroidApp().compileStatement(comandoPro);
        resultado = instruccion.simpleQueryForLong();
        instruccion.close();
        if (resultado > 0) {
            return true;
        }
        return false;
    }

    private void generarRespaldoYRecibirCarga() {
        // Both backup outcomes go on to procesarCargaAzure, so a failed backup upload does not
        // stop the load.
        GeneracionRespaldoYEnvioAsincrono.RespuestaCarga delegadoGeneracion = resultado -> {
            if (resultado) {
                procesarCargaAzure();
            } else {
                procesarCargaAzure();
            }
        };
        // Empty strings are passed as the first two arguments, and the delegate above receives the
        // Boolean outcome.
        GeneracionRespaldoYEnvioAsincrono generacion = GeneracionRespaldoYEnvioAsincrono.getInstancia("", "", delegadoGeneracion);
        generacion.execute();
    }

    private void IniciarTareaAsyncCarga(TareaDescargaAsync.TareaRecepcionCargaEjecutar ModoInicio) {
        // Uses the same busy check as RecepcionCargaAzure, but without the ping, log entry or
        // backup. It restarts the task in another mode from the result dialogs.
        if (TareaAsyncCargaCompletada()) {
            LiberarReferenciasTarea();
            TareaAsyncRecepcionCarga = new TareaDescargaAsync(this);
            TareaAsyncRecepcionCarga.execute(ModoInicio);

        } else {
            new android.app.AlertDialog.Builder(this)
                    .setMessage("En este momento se está ejecutando una carga, aguarde a que finalice")
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

}
