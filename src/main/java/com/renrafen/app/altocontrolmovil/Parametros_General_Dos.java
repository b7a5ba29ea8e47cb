/*
 * Android fragment for general parameters that loads settings from the "RenraFenMovil" shared
 * preferences into its controls and wires buttons for local backup, restore, FTP upload,
 * certificate download and editing the remote web service address. onCreateView binds every view
 * field, installs all listeners and only then calls cargarConfiguracion, which writes into those
 * same fields and relies on the listeners already being in place. The card POS section has two
 * configuration layouts, and the radio group shows at most one of them at a time. Backups are .db
 * files in the "renrafen" folder of external storage, and a restore copies one of them over the
 * app database file.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.renrafen.app.altocontrolmovil.CFE.DescargaCertificado;
import com.renrafen.app.altocontrolmovil.CFE.FacturaElectronica;
import com.renrafen.app.altocontrolmovil.Tarjetas.Geocom.GeocomConfiguracionGeneral;
import com.renrafen.app.altocontrolmovil.Tarjetas.Geocom.GeocomConfiguracionPOS;
import com.renrafen.app.altocontrolmovil.Tarjetas.Transact.TransConfiguracionGeneral;
import com.renrafen.app.altocontrolmovil.Tarjetas.Transact.TransConfiguracionPOS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Map;

/**
 * Fragment whose public view fields are assigned in onCreateView; none of them is usable before
 * that call returns.
 */
public class Parametros_General_Dos extends Fragment {

    public Button btnRespaldo;
    public Button btnRespaldoServidor;
    public Button btnVersionesLogico;
    public Button btnEnviarRespaldo;
    public Button btnRestauraRespaldo;

    public LinearLayout layoutGEOCOM;
    public LinearLayout layoutGETNET;

    public RadioButton radioPOSManual;
    public RadioButton radioGeocom;
    public RadioButton radioGetnet;

    public Button btnWebService;
    public CheckBox chkIngresoManual;
    public RadioButton radioGeocomV0;
    public RadioButton radioGeocomV2;

    public TextView edPOSGetnetCodigoCliente;
    public TextView edPOSGeocomCodigoCliente;

    public RadioButton rdGetnetTest;
    public RadioButton rdGetnetProd;

    public RadioButton rdGeocomTest;
    public RadioButton rdGeocomProd;

    public Spinner spPOSGetnet;
    public Spinner spPOSGeocom;

    public Button btnObtenerCertificado;

    public RadioGroup grupoPOS;


    /**
     * Current remote web service address. cargarConfiguracion replaces this initial value with the
     * "WsRemoto" preference, and the Ok button of the btnWebService dialog replaces it with
     * whatever text the user typed.
     */
    String WsRemoto = "http://www.gateway.example/ACGateway/";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.parametros_general_dos, container, false);

        layoutGEOCOM = (LinearLayout) view.findViewById(R.id.layoutPOSGeocom);
        layoutGETNET = (LinearLayout) view.findViewById(R.id.layoutPOSGetnet);

        radioGeocom = (RadioButton) view.findViewById(R.id.radioPOSGeocom);
        radioGetnet = (RadioButton) view.findViewById(R.id.radioPOSGetnet);
        radioPOSManual = (RadioButton) view.findViewById(R.id.radioPOSManual);

        radioGeocomV0 = (RadioButton) view.findViewById(R.id.rdGeocomModoV0);
        radioGeocomV2 = (RadioButton) view.findViewById(R.id.rdGeocomoModoV2);

        edPOSGetnetCodigoCliente = (TextView) view.findViewById(R.id.textPOSCodigoCliente);
        edPOSGeocomCodigoCliente = (TextView) view.findViewById(R.id.textPOSCodigoClienteGeocom);

        spPOSGetnet = (Spinner) view.findViewById(R.id.comboPOSGetnet);
        spPOSGeocom = (Spinner) view.findViewById(R.id.comboPOSGeocom);

        rdGetnetProd = (RadioButton) view.findViewById(R.id.rdGetnetProductivo);
        rdGetnetTest = (RadioButton) view.findViewById(R.id.rdGetnetTesting);
        rdGeocomProd = (RadioButton) view.findViewById(R.id.rdGeocomProductivo);
        rdGeocomTest = (RadioButton) view.findViewById(R.id.rdGeocomTesting);

        btnRespaldo = (Button) view.findViewById(R.id.p_btnrespaldo2);
        btnEnviarRespaldo = (Button) view.findViewById(R.id.btnEnviarRespaldo2);
        btnRestauraRespaldo = (Button) view.findViewById(R.id.p_btnrestaura2);
        btnRespaldoServidor = (Button) view.findViewById(R.id.p_btnrespserver2);
        btnWebService = (Button) view.findViewById(R.id.p_btnws2);
        chkIngresoManual = (CheckBox) view.findViewById(R.id.checkIngresarWsManual2);
        btnVersionesLogico = (Button) view.findViewById(R.id.btn_VersionesLogico2);
        btnObtenerCertificado = (Button) view.findViewById(R.id.btnDescargarCertificado);

        grupoPOS = (RadioGroup) view.findViewById(R.id.radioGroupTipoPOS);

        // Opens an input dialog prefilled with the current WsRemoto. Ok copies the edited text
        // into the field, and Cancel leaves it as it was.
        btnWebService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setTitle("WebService remoto");
                final EditText input = new EditText(getContext());
                alert.setView(input);
                input.setText(WsRemoto);

                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        WsRemoto = input.getText().toString();
                    }
                });

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alert.show();
            }
        });

        // Keeps the web service button enabled only while manual entry is checked.
        chkIngresoManual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton paramCompoundButton, boolean paramBoolean) {
                btnWebService.setEnabled(paramBoolean);
            }
        });

        // Makes a local backup named "LogicoBak" with the flag false. The returned result is not
        // used here.
        btnRespaldo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseClass respaldo = new BaseClass();
                respaldo.respaldarBase("LogicoBak", false);
            }
        });

        // Same backup name as btnRespaldo but with the flag true. The boolean result chooses which
        // toast is shown, and any exception is only printed, so in that case no toast appears.
        btnEnviarRespaldo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainScreen mainActivity = new MainScreen();

                try {
                    BaseClass respaldo = new BaseClass();
                    if (respaldo.respaldarBase("LogicoBak", true))
                        Toast.makeText(getContext(), "Respaldo enviado", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(getContext(), "No se pudo enviar el respaldo", Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // A restore first requires the backup file to exist, then asks for confirmation in a
        // dialog that cannot be dismissed by cancelling. existeRespaldo checks
        // ".../renrafen/LogicoBak.db", and restaurarDatabase("LogicoBak") builds that same path,
        // so the check and the copy refer to the same file.
        btnRestauraRespaldo.setOnClickListener(v -> {
            // Confirma en cuadro
            if (!existeRespaldo()) {
                Toast.makeText(getContext(), "No existe respaldo para restaurar", Toast.LENGTH_SHORT).show();
                return;
            }

            androidx.appcompat.app.AlertDialog.Builder dialogo = new androidx.appcompat.app.AlertDialog.Builder(getContext());
            dialogo.setMessage("Al restaurar el respaldo se perderá la información actual ¿Seguro desea continuar?");
            dialogo.setCancelable(false);
            dialogo.setPositiveButton("Si", (dialog, which) -> {
                restaurarDatabase("LogicoBak");
            });
            dialogo.setNegativeButton("No", (dialog, which) -> {
            });
            dialogo.show();

        });

        btnVersionesLogico.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                // Opens the page through an implicit VIEW intent, so whichever app handles web
                // links shows it.
                Parametros_General_Dos.this.startActivity(new Intent("android.intent.action.VIEW").setData(Uri.parse("http://www.vendor.example/logico/caja")));
            }
        });

        // Server backup in three steps on the calling thread: a local backup named after the
        // trimmed vendor, a 200 ms pause, then an FTP upload. For example, vendedor " 12 " gives
        // the name "12_LogicoBak" and the upload path ".../renrafen/12_LogicoBak.db".
        btnRespaldoServidor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Respaldamos local
                BaseClass respaldo = new BaseClass();
                respaldo.respaldarBase(MainScreen.vendedor.trim() + "_LogicoBak", false);

                //Espero unos milisegundos
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                //enviamos a servidor ftp
                FtpFunciones ftpcliente = new FtpFunciones();

                // FTP settings come from the same preferences file as the rest of the screen. The
                // listed defaults apply only when a key has never been stored.
                SharedPreferences prefsFtp = getActivity().getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE);
                String urlFTP = prefsFtp.getString("FtpServidor", "ftp://ftp.backup.example");
                String usuarioFTP = prefsFtp.getString("FtpUsuario", "FTP_USER");
                String claveFTP = prefsFtp.getString("FtpClave", "FTP_PASSWORD");
                String NombreArchivo = MainScreen.vendedor.trim() + "_LogicoBak";

                // The port is stored as text and parsed to int here; the default is "21".
                int puerto = Integer.parseInt(prefsFtp.getString("FtpPuerto", "21"));

                ftpcliente.ftpConnect(urlFTP, usuarioFTP, claveFTP, puerto);
                // Creates a directory named after the trimmed s_user and passes that same name to
                // ftpUpload, so each user's backup is uploaded under that user's own directory.
                ftpcliente.ftpMakeDirectory(MainScreen.s_user.trim()); //creamos directorio

                String backupDBPath = Environment.getExternalStorageDirectory().getAbsolutePath().trim() + "/renrafen/" + MainScreen.vendedor.trim() + "_LogicoBak.db";
                ftpcliente.ftpUpload(backupDBPath, NombreArchivo, MainScreen.s_user.trim());
                ftpcliente.ftpDisconnect();

            }
        });

        // Starts an asynchronous certificate download. processFinish receives its outcome together
        // with a message, which is shown as a toast on failure.
        btnObtenerCertificado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Descarga los certificados y, si usa CFE, verifica los de cada empresa
                DescargaCertificado descarga = new DescargaCertificado(new DescargaCertificado.RespuestaAsync() {
                    @Override
                    public void processFinish(Boolean resultado, String mensaje) {
                        // Muestra en pantalla los errores
                        if (resultado) {
                            // Verifica si usa CFE y avisa errores de certificados
                            if (MainScreen.UtilizaCFE) {
                                // When CFE is in use, the certificates are also checked per
                                // company. The map key is the company number and the value is its
                                // error text, so an entry {3: msg} adds the line " Empresa 3: msg"
                                // to the alert. An empty map counts as success.
                                FacturaElectronica facturaElectronica = new FacturaElectronica();

                                Map<Integer, String> certificadosConError = facturaElectronica.verificarCertificados();

                                if (!certificadosConError.isEmpty()) {
                                    StringBuilder mensajeError = new StringBuilder("Ocurrió un error en las siguientes empresas: \n");
                                    for (Map.Entry<Integer, String> entry : certificadosConError.entrySet()) {
                                        mensajeError.append(" Empresa ").append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
                                    }

                                    new AlertDialog.Builder(getContext())
                                            .setMessage(mensajeError.toString())
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Cerrar el diálogo
                                                }
                                            })
                                            .show();
                                } else {
                                    Toast.makeText(getContext(), "Certificados obtenidos correctamente", Toast.LENGTH_SHORT).show();
                                }
                            } else
                                Toast.makeText(getContext(), "Certificados obtenidos correctamente", Toast.LENGTH_SHORT).show();
                        } else {
                            // Solo muestra un mensaje de error
                            Toast.makeText(getContext(), mensaje, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, getContext());

                descarga.execute();
            }
        });

        // Shows the Geocom or the Getnet layout depending on the checked radio, and hides both for
        // manual entry or any other id. Because RadioButton.setChecked inside the group also fires
        // this listener, the radios that cargarConfiguracion checks set the initial layout
        // visibility.
        grupoPOS.setOnCheckedChangeListener((grupo, idChequeado) -> {
            if (idChequeado == R.id.radioPOSGeocom) {
                layoutGETNET.setVisibility(View.GONE);
                layoutGEOCOM.setVisibility(View.VISIBLE);
            } else if (idChequeado == R.id.radioPOSGetnet) {
                layoutGETNET.setVisibility(View.VISIBLE);
                layoutGEOCOM.setVisibility(View.GONE);
            } else {
                layoutGETNET.setVisibility(View.GONE);
                layoutGEOCOM.setVisibility(View.GONE);
            }
        });

        // Must run after the listeners above are installed, or the loaded POS choice would not
        // update layout visibility.
        cargarConfiguracion();

        return view;
    }

    /**
     * Fills every control from preferences and from the Geocom and Getnet configuration objects,
     * in this order: web service, POS type, Geocom version, Geocom POS list and status, Geocom
     * server mode, Getnet POS list and status, and Getnet server mode. A legacy Geocom setup is
     * converted and saved on the way.
     */
    public void cargarConfiguracion() {

        SharedPreferences prefs = getActivity().getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE);

        WsRemoto = prefs.getString("WsRemoto", "http://www.gateway.example/ACGateway/");

        // Enabled state is set explicitly as well as the checkbox, because setChecked triggers the
        // listener only when the state actually changes. Loading false onto an already unchecked
        // box would otherwise leave the button state untouched.
        if (prefs.getString("ingresarWsManual", "false").equalsIgnoreCase("true")) {
            chkIngresoManual.setChecked(true);
            btnWebService.setEnabled(true);
        } else {
            chkIngresoManual.setChecked(false);
            btnWebService.setEnabled(false);
        }

        // The legacy key wins: "manual" there checks manual entry regardless of modoPOS. Otherwise
        // modoPOS "0" selects Geocom, "1" selects Getnet, and any other value selects manual. With
        // neither key stored, the "0" default selects Geocom.
        String modoViejoIngreso = prefs.getString("modoIngresoTarjetas", "");
        String modoIngreso = prefs.getString("modoPOS", "0");

        if (modoViejoIngreso.equalsIgnoreCase("manual")) {
            radioPOSManual.setChecked(true);
        } else {

            if (modoIngreso.equalsIgnoreCase("0")) {
                radioGeocom.setChecked(true);
            } else if (modoIngreso.equalsIgnoreCase("1")) {
                radioGetnet.setChecked(true);
            } else {
                radioPOSManual.setChecked(true);
            }

        }

        // Only "0" selects V0; any other value, including the default "2", selects V2.
        String versionGeocom = prefs.getString("versionGeocom", "2");
        if ("0".equalsIgnoreCase(versionGeocom)) {
            radioGeocomV0.setChecked(true);
        } else {
            radioGeocomV2.setChecked(true);
        }

        // Cargar lo de GEOCOM
        GeocomConfiguracionGeneral confGeo = GeocomConfiguracionGeneral.ObtenerConfiguracion();
        // Uses the stored Geocom configuration when it exists and reports itself valid; otherwise
        // it falls back to the legacy posID/systemID keys below.
        if (confGeo != null && confGeo.ConfiguracionValida()) {

            ArrayList<GeocomConfiguracionPOS> listaPOS = confGeo.get_listaPOS();

            if (listaPOS.size() > 0) {

                // Cargar el spinner desde la configuracion de pos
                ArrayAdapter<GeocomConfiguracionPOS> dataAdapter = new ArrayAdapter<GeocomConfiguracionPOS>(getActivity(), android.R.layout.simple_spinner_item, listaPOS);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spPOSGeocom.setAdapter(dataAdapter);

                // Lee el seleccionado
                String hashSeleccionado = prefs.getString("posGeocomSeleccionado", "");
                // Defaults to the first POS, then searches for the saved hash, ignoring case. For
                // example, saved "ab12" with hashes ["x","AB12"] selects index 1, and if no hash
                // matches, index 0 stays selected.
                spPOSGeocom.setSelection(0); //Por defecto selecciona el primero

                // Buscar el POS
                for (int i = 0; i < listaPOS.size(); i++) {

                    GeocomConfiguracionPOS elementoS = listaPOS.get(i);
                    if (hashSeleccionado.equalsIgnoreCase(elementoS.get_codigoHash())) {
                        // Marca esa posición
                        spPOSGeocom.setSelection(i);
                        break;
                    }

                }

            } else {
                edPOSGeocomCodigoCliente.setText("No se cargó ningún POS");
                edPOSGeocomCodigoCliente.setTextColor(Color.RED);
                spPOSGeocom.setEnabled(false);
            }

            // Verifica un codigo valido
            boolean tieneConfValida = true;
            // Status is invalid when systemID or the production URL is an empty string or the POS
            // list is empty. A null value compares false with equalsIgnoreCase, so only an exact
            // empty string counts as missing here.
            if ("".equalsIgnoreCase(confGeo.get_systemID())) {
                tieneConfValida = false;
            } else if ("".equalsIgnoreCase(confGeo.get_urlProductivo())) {
                tieneConfValida = false;
            } else if (confGeo.get_listaPOS().size() == 0) {
                tieneConfValida = false;
            }

            if (!tieneConfValida) {
                edPOSGeocomCodigoCliente.setText("Configuracion invalida");
                edPOSGeocomCodigoCliente.setTextColor(Color.RED);
            } else {
                edPOSGeocomCodigoCliente.setText("Configuracion correcta");
                edPOSGeocomCodigoCliente.setTextColor(Color.GREEN);
            }
        } else {

            // Revisa la configuración vieja y la actualiza
            String codigoPOSViejoGeocom = prefs.getString("posID", "");
            String codigoClienteViejoGeocom = prefs.getString("systemID", "");

            if ("".equalsIgnoreCase(codigoPOSViejoGeocom) || "".equalsIgnoreCase(codigoClienteViejoGeocom)) {
                edPOSGeocomCodigoCliente.setText("Configuracion invalida");
                edPOSGeocomCodigoCliente.setTextColor(Color.RED);

                // Actualiza el spinner
                edPOSGeocomCodigoCliente.setText("No se cargó ningún POS");
                edPOSGeocomCodigoCliente.setTextColor(Color.RED);
                spPOSGeocom.setEnabled(false);

            } else {

                // Hay algo cargado, reutiliza
                try {

                    GeocomConfiguracionGeneral configuracionTemp = new GeocomConfiguracionGeneral();
                    configuracionTemp.set_systemID(codigoClienteViejoGeocom);

                    // URLs not stored under the legacy keys take these defaults.
                    configuracionTemp.set_urlProductivo(prefs.getString("urlGeocomProductivo", "http://203.0.113.214:8554/ITDService"));
                    configuracionTemp.set_urlTesting(prefs.getString("urlGeocomTesting", "http://203.0.113.213:8554/ITDService"));

                    ArrayList<GeocomConfiguracionPOS> listaPos = new ArrayList<GeocomConfiguracionPOS>();

                    GeocomConfiguracionPOS posTemp = new GeocomConfiguracionPOS();

                    posTemp.set_descripcion("POS temporal");
                    posTemp.set_codigoHash(codigoPOSViejoGeocom);

                    listaPos.add(posTemp);

                    configuracionTemp.set_listaPOS(listaPos);

                    configuracionTemp.Guardar();

                    edPOSGeocomCodigoCliente.setText("Configuracion previa cargada de forma temporal, debe configurarla en Logico PC");
                    edPOSGeocomCodigoCliente.setTextColor(Color.RED);

                    // El POS quedo cargado de forma temporal
                    edPOSGeocomCodigoCliente.setText("POS cargado de forma temporal");
                    edPOSGeocomCodigoCliente.setTextColor(Color.RED);

                    spPOSGeocom.setEnabled(false);

                    // Forzamos geocom
                    radioGeocom.setChecked(true);

                } catch (Exception e) {
                    edPOSGeocomCodigoCliente.setText("Configuracion invalida");
                    edPOSGeocomCodigoCliente.setTextColor(Color.RED);

                    // Actualiza el spinner
                    edPOSGeocomCodigoCliente.setText("No se cargó ningún POS");
                    edPOSGeocomCodigoCliente.setTextColor(Color.RED);
                    spPOSGeocom.setEnabled(false);
                }

            }
        }

        // Marca el modo
        String seleccionServerGeocom = prefs.getString("modoServidorGeocom", "1");
        if (seleccionServerGeocom.equalsIgnoreCase("0")) {
            rdGeocomTest.setChecked(true);
        } else {
            rdGeocomProd.setChecked(true);
        }

        // Cargar los datos del pos Getnet

        TransConfiguracionGeneral conf = TransConfiguracionGeneral.ObtenerConfiguracion();

        // Getnet data is loaded only on a non-null result; unlike Geocom, there is no
        // ConfiguracionValida check before use.
        if (conf != null) {

            ArrayList<TransConfiguracionPOS> listaPOS = conf.get_listaPOS();

            // Cargar el spinner desde la configuracion de pos
            if (listaPOS.size() > 0) {

                // Cargar el spinner desde la configuracion de pos
                ArrayAdapter<TransConfiguracionPOS> dataAdapter = new ArrayAdapter<TransConfiguracionPOS>(getActivity(), android.R.layout.simple_spinner_item, listaPOS);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spPOSGetnet.setAdapter(dataAdapter);

                // Lee el seleccionado
                String hashSeleccionado = prefs.getString("posGetnetSeleccionado", "");
                // Same selection rule as for Geocom: the first POS by default, replaced by the
                // first entry whose hash matches the saved "posGetnetSeleccionado" value, ignoring
                // case.
                spPOSGetnet.setSelection(0); //Por defecto selecciona el primero

                // Buscar el POS
                for (int i = 0; i < listaPOS.size(); i++) {

                    TransConfiguracionPOS elementoS = listaPOS.get(i);
                    if (hashSeleccionado.equalsIgnoreCase(elementoS.get_CodigoHASH())) {
                        // Marca esa posición
                        spPOSGetnet.setSelection(i);
                        break;
                    }

                }

            } else {
                edPOSGetnetCodigoCliente.setText("No se cargó ningún POS");
                edPOSGetnetCodigoCliente.setTextColor(Color.RED);
                spPOSGetnet.setEnabled(false);
            }

            // Verifica un codigo valido
            boolean tieneConfValida = true;
            // Getnet status is invalid when the company ID, the hash or the transaction URL is an
            // empty string, or when the POS list is empty. Only the first failing check is needed
            // to mark it invalid.
            if ("".equalsIgnoreCase(conf.get_IDEmpresa())) {
                tieneConfValida = false;
            } else if ("".equalsIgnoreCase(conf.get_Hash())) {
                tieneConfValida = false;
            } else if ("".equalsIgnoreCase(conf.get_URLTrans())) {
                tieneConfValida = false;
            } else if (conf.get_listaPOS().size() <= 0) {
                tieneConfValida = false;
            }

            if (!tieneConfValida) {
                edPOSGetnetCodigoCliente.setText("Configuracion invalida");
                edPOSGetnetCodigoCliente.setTextColor(Color.RED);
            } else {
                edPOSGetnetCodigoCliente.setText("Configuracion correcta");
                edPOSGetnetCodigoCliente.setTextColor(Color.GREEN);
            }

        } else {
            edPOSGetnetCodigoCliente.setText("No se cargó la configuracion Getnet");
            spPOSGetnet.setEnabled(false);
        }

        // Marca el modo del POS Getnet
        String servidorGetnet = prefs.getString("posGetnetModoServer", "testing");

        // Any value other than "testing", ignoring case, means production. Both radios are set
        // explicitly so each one reflects the stored value.
        boolean modoTestingGETNET = servidorGetnet.equalsIgnoreCase("testing");

        rdGetnetTest.setChecked(modoTestingGETNET);
        rdGetnetProd.setChecked(!modoTestingGETNET);

    }

    /**
     * Only checks the fixed name "LogicoBak.db", not the vendor-prefixed backups made for the
     * server.
     */
    private boolean existeRespaldo() {
        String backupDBPath = Environment.getExternalStorageDirectory().getAbsolutePath().trim() + "/renrafen/LogicoBak.db";
        File archivo = new File(backupDBPath);
        return archivo.exists();
    }

    /**
     * Overwrites the app database "DbRenraFen10" with the bytes of "<external
     * storage>/renrafen/<nombre trimmed>.db". It runs only when external storage reports it can be
     * written; otherwise it shows a failure toast.
     */
    public void restaurarDatabase(String nombre) {
        try {
            File sd = Environment.getExternalStorageDirectory();
            if (sd.canWrite()) {

                String currentDBPath = Logico.getAppContext().getDatabasePath("DbRenraFen10").getPath();
                String backupDBPath = Environment.getExternalStorageDirectory().getAbsolutePath().trim() + "/renrafen/" + nombre.trim() + ".db";

                File currentDB = new File(currentDBPath);
                File backupDB = new File(backupDBPath);

                Log.i("backup", "backupDB=" + currentDB.getAbsolutePath());
                Log.i("backup", "sourceDB=" + backupDB.getAbsolutePath());

                // FileOutputStream truncates the current database before the copy, and
                // try-with-resources closes both channels even if the transfer fails. A missing
                // backup file throws FileNotFoundException, which the outer catch turns into the
                // failure toast.
                try (FileChannel src = new FileInputStream(backupDB).getChannel();
                     FileChannel dst = new FileOutputStream(currentDB).getChannel()) {
                    // Copies src.size() bytes starting at position 0 of the destination channel.
                    dst.transferFrom(src, 0, src.size());
                }
            } else {
                Toast.makeText(Logico.getAppContext(), "No se pudo restaurar el respaldo", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Every failure, including opening either file, is logged and reported with the same
            // toast, so the database may already be truncated when this runs.
            Log.i("Backup", e.toString());
            Toast.makeText(Logico.getAppContext(), "No se pudo restaurar el respaldo", Toast.LENGTH_SHORT).show();
        }
    }
}
