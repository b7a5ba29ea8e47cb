/*
 * Settings screen for the mobile app, kept in the "RenraFenMovil" shared preferences as
 * "true"/"false" and plain strings. onCreate binds the widgets, and cargarConfiguracion fills them
 * from preferences and records a snapshot of the sync values. The Guardar button and the menu item
 * both end in guardarConfiguracion, which writes the preferences back and copies several values
 * into MainScreen statics. It then either finishes or, when a change needs a restart, offers to
 * relaunch the app. Other buttons create, send, restore or upload a database backup, download
 * certificates, audit unsent data against the Azure web service, and load data from a file behind
 * a numeric password.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renrafen.app.altocontrolmovil.AlmacenamientoDirigido.ControladorProcesoAsincronos.ControladorColaProcesos;
import com.renrafen.app.altocontrolmovil.CFE.DescargaCertificado;
import com.renrafen.app.altocontrolmovil.CFE.FacturaElectronica;
import com.renrafen.app.altocontrolmovil.Registros.ManejadorRegistros;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS.MensajeWS;
import com.renrafen.app.altocontrolmovil.WebServiceAZ.MetodosRemotos;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the values loaded from preferences, the widgets that edit them, and a restart flag that
 * guardarConfiguracion accumulates before it shows the restart prompt.
 */
public class ParametrosGeneralBase extends Activity {

	TextView sinc_user, sinc_pass, sinc_vend;
	/**
	 * Snapshot taken at the end of cargarConfiguracion. ParametrosModificados compares the widgets
	 * against it to describe what the user changed.
	 */
	String usuarioActual, passActual, vendedorActual;
    boolean checkWSAzureActual;

	CheckBox sinc_envio,productoimg, cfemodotesting, cantidadAlPickear, mostrarSincroEnVentanaPrincipal;
	private CheckBox mantieneOrdenImpresion, ingresarWsManual;

    RadioButton rbUsaWSAzure, rbUsaWSTradicional, rbTamañoListasPequeño;
    /**
     * Set to true by any save that changes a setting MainScreen only reads at startup. Nothing in
     * this class sets it back to false, so once set it stays true for this activity instance.
     */
    boolean deboReiniciar = false;

    boolean envioAutomaticoActual, mostrarSincroVentanaPrincipalActual;



	Spinner ordenarticulo, tamanofuente;
	Button guardar, respaldo, respaldoRestaura, respaldoServidor;

    Button btnRecibirCargaArchivo;
    Button wsBoton;
    /**
     * This initial URL is always replaced in cargarConfiguracion. The dialog behind wsBoton edits
     * it, and it only reaches preferences when guardarConfiguracion runs.
     */
    String WsRemoto="http://www.vendor.example/ACGateway/";
	
	LocalDataBaseHelper myDbHelper;
	/**
	 * Written only by restaurarDatabase. It is true only when the backup file was fully copied
	 * over the live database.
	 */
	private boolean restauracionCorrecta;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_parametros_movil);

		sinc_user = (TextView) findViewById(R.id.p_sincuser);
		sinc_pass = (TextView) findViewById(R.id.p_sincpas);
		sinc_vend = (TextView) findViewById(R.id.p_sincvend);
		sinc_envio = (CheckBox) findViewById(R.id.checkenvioauto);
		mostrarSincroEnVentanaPrincipal = (CheckBox) findViewById(R.id.checkMostrarPestanaSincro);
		productoimg = (CheckBox) findViewById(R.id.p_checkimagenes);
        cfemodotesting = (CheckBox) findViewById(R.id.p_checkcfetest);
		ordenarticulo = (Spinner) findViewById(R.id.p_ordenarticulos);
		tamanofuente = (Spinner) findViewById(R.id.p_tamanofuente);
		cantidadAlPickear = (CheckBox) findViewById(R.id.p_checkpickeomanualcantidad);
		rbTamañoListasPequeño = (RadioButton) findViewById(R.id.rbTamañoListasPequeño);
		mantieneOrdenImpresion = (CheckBox) findViewById(R.id.chk_mantenerOrdenImpresion);
		ingresarWsManual = (CheckBox) findViewById(R.id.checkIngresarWsManual);

        // Web Service
        rbUsaWSAzure = (RadioButton) findViewById(R.id.rbModoWSAzure);
        rbUsaWSTradicional = (RadioButton) findViewById(R.id.rbModoWSTradicional);

		wsBoton=(Button) findViewById(R.id.p_btnws);
		// The OK button only changes the in-memory WsRemoto. Cancelling or leaving without saving
		// discards the edit.
		wsBoton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 AlertDialog.Builder alert = new AlertDialog.Builder(
						 ParametrosGeneralBase.this);

				  alert.setTitle("WebService remoto");
		
				  // Set an EditText view to get user input 
				  final EditText input = new EditText(ParametrosGeneralBase.this);
				  alert.setView(input);
				  input.setText(WsRemoto);
					
					
		
				  alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
				  	WsRemoto=input.getText().toString();
				  	
				  	
			       
				  }
				  });

				  alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
				    
				  }
				});

				alert.show();
				
			}
		});
		
		// Must run after wsBoton is assigned, because loading the ingresarWsManual flag enables or
		// disables that button.
		cargarConfiguracion();
	
		
		myDbHelper = new LocalDataBaseHelper(this);


        // Registered after cargarConfiguracion, so the initial setChecked made during loading does
        // not call this listener. The loader sets the button state itself.
        ingresarWsManual.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked==true) {
                    wsBoton.setEnabled(true);
                }
                else
                {
                    wsBoton.setEnabled(false);
                }

            }});
			
		guardar = (Button) findViewById(R.id.p_btnguardar);
		guardar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Turning on CFE testing mode needs confirmation. Without confirmation nothing is
				// saved and CFE_ModoTest is left unchanged.
				if(cfemodotesting.isChecked())
				{
					
					AlertDialog.Builder alertguarda = new AlertDialog.Builder(
							ParametrosGeneralBase.this);
					alertguarda.setTitle("Cfe Modo testing, ¿Está seguro?");
					
					alertguarda.setPositiveButton("Si, seguro.",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									
									// The static flag is set before saving so that it matches the
									// "cfe_test" value guardarConfiguracion is about to write.
									MainScreen.CFE_ModoTest=true;
									guardarConfiguracion();
									// ParametrosModificados runs after the save, but it compares
									// the widgets with the snapshot from loading, so the log still
									// shows old -> new values.
									ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, MainScreen.numeroliquidacion, "Guarda parametros " + ParametrosModificados());
								}
							});

					alertguarda.show();
				}
				else
				{
					
					MainScreen.CFE_ModoTest=false;
					guardarConfiguracion();
					ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, MainScreen.numeroliquidacion, "Guarda parametros " + ParametrosModificados());
				}
				
			}
		});

		
		respaldo = (Button) findViewById(R.id.p_btnrespaldo);
		respaldo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseClass respaldo = new BaseClass();
				respaldo.respaldarBase("LogicoBak", false);
				ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, MainScreen.numeroliquidacion, "Crea respaldo");
			}
		});

        Button enviarRespaldo = (Button) findViewById(R.id.btnEnviarRespaldo);
        enviarRespaldo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    BaseClass respaldo = new BaseClass();
                    // Passing true makes respaldarBase also send the backup. A false return stops
                    // here, before the success toast and the log entry.
                    if (!respaldo.respaldarBase("LogicoBak", true)) {
                        Toast.makeText(ParametrosGeneralBase.this, "No se pudo enviar el respaldo", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(ParametrosGeneralBase.this, "Respaldo enviado", Toast.LENGTH_SHORT).show();
                    ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, MainScreen.numeroliquidacion, "Envia respaldo");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
		
		respaldoRestaura = (Button) findViewById(R.id.p_btnrestaura);
		respaldoRestaura.setOnClickListener(v-> {
        		// existeRespaldo only checks for the fixed file renrafen/LogicoBak.db, the same
        		// name that restaurarDatabase("LogicoBak") reads.
        		if(!existeRespaldo()) {
			            	Toast.makeText(this, "No existe respaldo para restaurar", Toast.LENGTH_SHORT).show();
			            }
			            else
				    {	
                                        final androidx.appcompat.app.AlertDialog.Builder dialogo = new androidx.appcompat.app.AlertDialog.Builder(this);
				        dialogo.setMessage("Al restaurar el respaldo se perderá la información actual ¿Seguro desea continuar?");
				        dialogo.setCancelable(false);
				        dialogo.setPositiveButton("Si", (dialog, which) ->{
				                                    // restaurarDatabase reports through the
				                                    // restauracionCorrecta field rather than a return
				                                    // value, so the field is read right after the call.
				                                    restaurarDatabase("LogicoBak");
				                                    if (!restauracionCorrecta) {
				                                        Toast.makeText(this, "No se pudo restaurar el respaldo", Toast.LENGTH_SHORT).show();
				                                        return;
				                                    }
				        	                    // The activity closes only after a successful copy.
				        	                    // The log entry is written after finish() is
				        	                    // requested.
				        	                    finish();
							ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, MainScreen.numeroliquidacion, "Restaura respaldo");
						});
					dialogo.setNegativeButton("No", (dialog, which)->{});
					dialogo.show();
				    }
        	});


		Button versionesLogico = (Button)findViewById(R.id.btn_VersionesLogico);
		versionesLogico.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.vendor.example/logico/movil/")));
			}
		});
		
		
		respaldoServidor = (Button) findViewById(R.id.p_btnrespserver);
		respaldoServidor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseClass respaldo = new BaseClass();
				// Writes a backup named "_LogicoBak". The upload below expects it at
				// renrafen/<vendedor>_LogicoBak.db under external storage.
				respaldo.respaldarBase("_LogicoBak", false);

				try {
					// Short pause between writing the backup and reading it for the upload.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				FtpFunciones ftpcliente = new FtpFunciones();
				
				SharedPreferences prefsFtp = getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE);
				// Server, user, password and port come from preferences, with built-in defaults.
				// The port is stored as a string, so a non-numeric value makes parseInt throw
				// here.
				ftpcliente.ftpConnect(prefsFtp.getString("FtpServidor", "ftp://ftp.vendor.example"), prefsFtp.getString("FtpUsuario", "ftpandroid@vendor.example"), prefsFtp.getString("FtpClave", "FTP_PASSWORD"), Integer.parseInt(prefsFtp.getString("FtpPuerto", "21")));
				
				// Each sync user gets their own remote directory, named after the trimmed
				// MainScreen.s_user. The upload is then placed in that directory.
				ftpcliente.ftpMakeDirectory(MainScreen.s_user.trim());
				
			    String backupDBPath = Environment.getExternalStorageDirectory().getAbsolutePath().trim()
			            + "/renrafen/" + MainScreen.vendedor.trim()
			            + "_LogicoBak.db";
				
				// The remote file name is the vendedor code plus "_LogicoBak", without the ".db"
				// extension of the local path.
				ftpcliente.ftpUpload(backupDBPath, MainScreen.vendedor.trim()+"_LogicoBak",MainScreen.s_user.trim());
				ftpcliente.ftpDisconnect();

				
				
			}
		});

		Button btnObtenerCertificado = (Button)findViewById(R.id.btnCertificadoDGI);
		btnObtenerCertificado.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, MainScreen.numeroliquidacion, "Descarga certificados");
				DescargaCertificado descarga = new DescargaCertificado(new DescargaCertificado.RespuestaAsync() {
					@Override
					public void processFinish(Boolean resultado, String mensaje) {
						// On success, and only when CFE is in use, each company's certificate is
						// also checked. Otherwise success is reported directly and a failure shows
						// the download's own message.
						if (resultado) {
							if(MainScreen.UtilizaCFE) {
								FacturaElectronica facturaElectronica = new FacturaElectronica();
								// Maps a company number to an error text. An empty map means every
								// certificate checked out.
								Map<Integer,String> certificadosConError = facturaElectronica.verificarCertificados();
								if(!certificadosConError.isEmpty()) {

									StringBuilder mensajeError = new StringBuilder("Ocurrió un error en las siguientes empresas: \n");
									for(Map.Entry<Integer, String> entry : certificadosConError.entrySet()) {
										mensajeError.append(" Empresa ")
												.append(entry.getKey())
												.append(": ")
												.append(entry.getValue())
												.append("\n");
									}

									new AlertDialog.Builder(ParametrosGeneralBase.this)
											.setMessage(mensajeError.toString())
											.setPositiveButton(android.R.string.ok,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) { }
													}).show();

								}
								else {
									Toast.makeText(ParametrosGeneralBase.this, "Certificados obtenidos correctamente", Toast.LENGTH_SHORT).show();
								}
							}
							else {
								Toast.makeText(ParametrosGeneralBase.this, "Certificados obtenidos correctamente", Toast.LENGTH_SHORT).show();
							}
						}
						else {
							Toast.makeText(ParametrosGeneralBase.this, mensaje, Toast.LENGTH_SHORT).show();
						}
					}
				}, ParametrosGeneralBase.this);
				descarga.execute();
			}
		});

        Button btnControlarEnviosWSAzure = (Button) findViewById(R.id.btnControlWSAzure);
        btnControlarEnviosWSAzure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The audit only runs in Azure mode, and the radio button is read here, so an
                // unsaved switch to Azure already allows it.
                if (!rbUsaWSAzure.isChecked()) {
                    Toast.makeText(getApplicationContext(), "El control de documentos se encuentra habilitado solamente para el modo Azure", Toast.LENGTH_SHORT).show();
                    return;
                }

                MensajeWS resultadoPing = MetodosRemotos.getInstancia().Ping();

                // A result of 0 from Ping means the service could not be reached, and its message
                // is shown as is.
                if (resultadoPing.resultado == 0) {
                    Toast.makeText(getApplicationContext(), resultadoPing.mensaje, Toast.LENGTH_SHORT).show();
                    return;
                }

                MensajeWS resultado = MetodosRemotos.getInstancia().ControlarEnviosAWebService();
                // Only a result of 1 is handled. Any other result returns without showing
                // anything.
                if (resultado.resultado == 1) {
                    try {
                        JSONObject jsonContenido = new JSONObject(resultado.contenido);
                        // The "Cantidad" field comes as a string, and "0" means nothing is
                        // pending. The four arrays below are read only when it is not "0".
                        if (jsonContenido.getString("Cantidad").equalsIgnoreCase("0")) {
                            new AlertDialog.Builder(ParametrosGeneralBase.this)
                                    .setMessage("Los documentos se sincronizaron correctamente")
                                    .setPositiveButton("OK", null)
                                    .show();
                            return;
                        }

                        JSONArray arrayDocumentos = jsonContenido.getJSONArray("Documentos");
                        JSONArray arrayVisitas = jsonContenido.getJSONArray("Visitas");
                        JSONArray arrayCheques = jsonContenido.getJSONArray("Cheques");
                        JSONArray arrayClientes = jsonContenido.getJSONArray("Clientes");

                        String mensajeMostrar = "Los siguientes elementos no se sincronizaron: \n";
                        if (arrayDocumentos.length() > 0) {
                            mensajeMostrar += "Documentos (nro doc): ";
                            for (int i = 0; i < arrayDocumentos.length(); i++) {
                                JSONObject documentoActual = arrayDocumentos.getJSONObject(i);
                                // Numbers are joined with " - " only between entries, so numbers
                                // 10 and 11 give "10 - 11" with no trailing separator.
                                mensajeMostrar += documentoActual.getString("Numero") + (i + 1 < arrayDocumentos.length() ? " - " : "");
                            }
                            mensajeMostrar += "\n";
                        }
                        if (arrayVisitas.length() > 0) {
                            mensajeMostrar += "Visitas (cliente): ";
                            // Each client is shown once however many visits it has. Trimmed names
                            // are used as keys, so names differing only in surrounding spaces
                            // count as one.
                            HashSet<String> hashVisitas = new HashSet<>();
                            for (int i = 0; i < arrayVisitas.length(); i++) {
                                JSONObject documentoActual = arrayVisitas.getJSONObject(i);
                                String clienteMostrar = documentoActual.getString("Cliente");
                                if (!hashVisitas.contains(clienteMostrar.trim())) {
                                    hashVisitas.add(clienteMostrar.trim());
                                    // Names over 12 characters are cut to their first 9 plus "..".
                                    // For example "DISTRIBUIDORA SUR" (17 characters) becomes
                                    // "[DISTRIBUI..]".
                                    mensajeMostrar += "[" + (clienteMostrar.length() > 12 ? clienteMostrar.substring(0, 9) + ".." : clienteMostrar) + "] ";
                                }
                            }
                            mensajeMostrar += "\n";
                        }
                        if (arrayCheques.length() > 0) {
                            mensajeMostrar += "Cheques (nro cheque): ";
                            for (int i = 0; i < arrayCheques.length(); i++) {
                                JSONObject documentoActual = arrayCheques.getJSONObject(i);
                                mensajeMostrar += documentoActual.getString("Numero") + (i + 1 < arrayCheques.length() ? " - " : "");
                            }
                            mensajeMostrar += "\n";
                        }
                        if (arrayClientes.length() > 0) {
                            mensajeMostrar += "Clientes (nombre): ";
                            for (int i = 0; i < arrayClientes.length(); i++) {
                                JSONObject documentoActual = arrayClientes.getJSONObject(i);
                                // Each client code is followed by a space. This last section adds
                                // no line break.
                                mensajeMostrar += documentoActual.getString("Codigo") + " ";
                            }
                        }
                        new AlertDialog.Builder(ParametrosGeneralBase.this)
                                .setMessage(mensajeMostrar)
                                .setPositiveButton("OK", null)
                                .show();
                    } catch (Exception e) {
                        // Covers both JSON parsing errors and a missing field, such as an absent
                        // array.
                        Toast.makeText(getApplicationContext(), "Error al controlar los documentos", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
        });

        btnRecibirCargaArchivo = (Button)findViewById(R.id.btnCargaDesdeArchivo);
        btnRecibirCargaArchivo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Loading from a file is blocked while any document is still unsynced. In that
                // case the log entry is written and nothing is loaded.
                if (DocumentoClass.cuentoDocumentosSinSincronizar() > 0) {
                    ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, MainScreen.vendedor, MainScreen.numeroliquidacion, "Recibe carga desde archivo");
                    new AlertDialog.Builder(ParametrosGeneralBase.this)
                            .setMessage("Tiene documentos sin sincronizar, sincronice antes de continuar")
                            .setPositiveButton("OK", null)
                            .show();

                    return;
                }

                AlertDialog.Builder dialogo = new AlertDialog.Builder(ParametrosGeneralBase.this);
                dialogo.setMessage("¿Desea recibir carga desde archivo?");
                dialogo.setCancelable(false);
                dialogo.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        final EditText ingreso = new EditText(ParametrosGeneralBase.this);
                        ingreso.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        // Input is limited to 15 characters.
                        ingreso.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) });
                        ingreso.setGravity(Gravity.CENTER);

                        final AlertDialog ingresoPass = new AlertDialog.Builder(ParametrosGeneralBase.this)
                                .setTitle("Ingrese contraseña")
                                .setView(ingreso)
                                .setPositiveButton("Continuar", null)
                                .setNegativeButton("Cancelar", null)
                                .setCancelable(false)
                                .create();

                        // The button handlers are replaced once the dialog is shown, because
                        // getButton returns the buttons only then. This also keeps the dialog open
                        // after a wrong password, since the default handler would close it.
                        ingresoPass.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                ingreso.requestFocus();
                                Button botonContinuar = ingresoPass.getButton(AlertDialog.BUTTON_POSITIVE);
                                botonContinuar.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        String numeroInput = ingreso.getText().toString();

                                        // Blank or whitespace-only input is rejected without being
                                        // compared.
                                        if (numeroInput.trim().length() == 0) {
                                            Toast.makeText(ParametrosGeneralBase.this, "Constraseña incorrecta", Toast.LENGTH_LONG).show();
                                            return;
                                        }

                                        if (numeroInput.equalsIgnoreCase("1234")) {
                                            ingresoPass.dismiss();

                                            MiDescargaAsincrona miDescarga = MiDescargaAsincrona.getInstance(new MiDescargaAsincrona.RespuestaAsync() {
                                                @Override
                                                public void processFinish(Boolean resultado) {
                                                }
                                            });
                                            // The current window is stored in MainScreen before
                                            // the download starts, and the callback below ignores
                                            // the download's result.
                                            MainScreen.ventanaActual = ParametrosGeneralBase.this;
                                            miDescarga.execute();
                                        }
                                        else {
                                            Toast.makeText(ParametrosGeneralBase.this, "Constraseña incorrecta", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });

                                Button botonCancelar = ingresoPass.getButton(AlertDialog.BUTTON_NEGATIVE);
                                botonCancelar.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ingresoPass.dismiss();
                                    }
                                });
                            }
                        });

                        ingresoPass.show();
                    }
                });
                dialogo.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //ignora
                    }
                });
                dialogo.show();
            }
        });

        // Clears the remote service token when the screen opens, so the next remote call starts
        // without the previous token.
        MetodosRemotos.getInstancia().limpiarToken();
	}
	

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.parametromenu, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

    /**
     * Builds a log suffix that covers only the sync user, password, vendedor, automatic sending,
     * the sync tab and the web service mode. Text comparisons ignore case and surrounding spaces.
     * A changed password is logged only as modified. For example, changing vendedor from 1 to 5
     * gives " vendedor [1 -> 5]". It relies on the snapshot fields set by cargarConfiguracion.
     */
    private String ParametrosModificados()
    {
        String respuesta = "";

        if (!usuarioActual.trim().equalsIgnoreCase(sinc_user.getText().toString().trim())) respuesta += " usuario [" + usuarioActual + " -> " + sinc_user.getText().toString() + "]";
        if (!passActual.trim().equalsIgnoreCase(sinc_pass.getText().toString().trim())) respuesta += " pass [modificado]";
        if (!vendedorActual.trim().equalsIgnoreCase(sinc_vend.getText().toString().trim())) respuesta += " vendedor [" + vendedorActual + " -> " + sinc_vend.getText().toString() + "]";
        if (envioAutomaticoActual != sinc_envio.isChecked()) respuesta += " envioAutomatico [" + envioAutomaticoActual + " -> " + sinc_envio.isChecked() + "]";
        if (mostrarSincroVentanaPrincipalActual != mostrarSincroEnVentanaPrincipal.isChecked())
            respuesta += " mostrarSincro [" + mostrarSincroVentanaPrincipalActual + " -> " + mostrarSincroEnVentanaPrincipal.isChecked() + "]";
        if (checkWSAzureActual != rbUsaWSAzure.isChecked()) respuesta += " usaWSAzure [" + checkWSAzureActual + " -> " + rbUsaWSAzure.isChecked() + "]";

        return respuesta;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.Par_MnuGuardar:

			// Same confirm-then-save flow as the Guardar button, without the activity log entry.
			if(cfemodotesting.isChecked())
			{
				
				AlertDialog.Builder alertguarda = new AlertDialog.Builder(
						this);
				alertguarda.setTitle("Cfe modo testing, ¿Está seguro?");
				
				alertguarda.setPositiveButton("Si, seguro.",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								
								MainScreen.CFE_ModoTest=true;
								guardarConfiguracion();
							}
						});

				alertguarda.show();
			}
			else
			{
				
				MainScreen.CFE_ModoTest=false;
				guardarConfiguracion();

			}

			break;



		default:
			break;
		}
		// Returns false even after handling the save item.
		return false;
	}

	/**
	 * Flags are stored as strings, and only a case-insensitive "true" checks a box. Any other
	 * stored value leaves it unchecked, even for sinc_envio, whose default is "true".
	 */
	public void cargarConfiguracion() {
		// /Datos de configuracion

		SharedPreferences prefs = getSharedPreferences("RenraFenMovil",
				Context.MODE_PRIVATE);

		String n = prefs.getString("sinc_user", "_Movil");
		sinc_user.setText(n);

		n = prefs.getString("sinc_pass", "");
		sinc_pass.setText(n);

		n = prefs.getString("sinc_vend", "1");
		sinc_vend.setText(n);
		
		 // The default here differs from the field's initial value. Whichever one is loaded
		 // becomes what guardarConfiguracion saves.
		 n = prefs.getString("WsRemoto", "http://www.vendor-uy.example/ACGateway/");
			WsRemoto = n;
		

		n = prefs.getString("sinc_envio", "true");
		if (n.equalsIgnoreCase("true")) {
			sinc_envio.setChecked(true);
		} else {
			sinc_envio.setChecked(false);
		}

		n = prefs.getString("mostrar_sincro", "false");
		if (n.equalsIgnoreCase("true")) {
			mostrarSincroEnVentanaPrincipal.setChecked(true);
		} else {
			mostrarSincroEnVentanaPrincipal.setChecked(false);
		}

		n = prefs.getString("mantieneOrdenImpresion", "false");
		if (n.equalsIgnoreCase("true")) {
			mantieneOrdenImpresion.setChecked(true);
		} else {
			mantieneOrdenImpresion.setChecked(false);
		}

		n = prefs.getString("cantidadAlPickear", "false");
		if (n.equalsIgnoreCase("true")) {
			cantidadAlPickear.setChecked(true);
		} else {
			cantidadAlPickear.setChecked(false);
		}
		
		n = prefs.getString("ingresarWsManual", "false");
		if (n.equalsIgnoreCase("true")) {
			ingresarWsManual.setChecked(true);
			wsBoton.setEnabled(true);
		} else {
			ingresarWsManual.setChecked(false);
			wsBoton.setEnabled(false);
		}
		
		n = prefs.getString("productoimg", "false");
		if (n.equalsIgnoreCase("true")) {
			productoimg.setChecked(true);
		} else {
			productoimg.setChecked(false);
		}
		
		n = prefs.getString("cfe_test", "false");
		if (n.equalsIgnoreCase("true")) {
			cfemodotesting.setChecked(true);
		} else {
			cfemodotesting.setChecked(false);
		}




        // Web Service
        n = prefs.getString("UsaWSDeAzure", "false");
        // The comparison between the two literals is constant, so the stored flag decides. "false"
        // selects the traditional service and any other value selects Azure.
        if (n.equalsIgnoreCase("false") && !"Caja".equalsIgnoreCase("movilSGA")) {
            rbUsaWSAzure.setChecked(false);
            rbUsaWSTradicional.setChecked(true);
        } else {
            rbUsaWSAzure.setChecked(true);
            rbUsaWSTradicional.setChecked(false);
            if ("Caja".equalsIgnoreCase("movilSGA")) {
                rbUsaWSTradicional.setEnabled(false);
            }
        }

        // recoger los datos actuales de sincronización
        usuarioActual = sinc_user.getText().toString();
        passActual = sinc_pass.getText().toString();
        vendedorActual = sinc_vend.getText().toString();
        envioAutomaticoActual = sinc_envio.isChecked();
        mostrarSincroVentanaPrincipalActual = mostrarSincroEnVentanaPrincipal.isChecked();
        checkWSAzureActual = rbUsaWSAzure.isChecked();

		// Position 3 is labelled "personalizado" but is stored as "ordenrenglon".
		// guardarConfiguracion writes the same mapping, so the round trip stays consistent.
		String[] ordenspinner = new String[] { "descripcion", "codigo", "linea", "personalizado" };
		ArrayAdapter<String> ordenadapter = new ArrayAdapter<String>(this, R.layout.item_spinner, ordenspinner);
		ordenadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ordenarticulo.setAdapter(ordenadapter);

		// A stored value that matches none of the four leaves the spinner at its first position.
		n = prefs.getString("ordenarticulos", "descripcion");
		if (n.equalsIgnoreCase("descripcion")) {
			ordenarticulo.setSelection(0);
		} else if (n.equalsIgnoreCase("codigo")) {
			ordenarticulo.setSelection(1);
		} else if (n.equalsIgnoreCase("linea")) {
			ordenarticulo.setSelection(2);
		} else if (n.equalsIgnoreCase("ordenrenglon")) {
			ordenarticulo.setSelection(3);
		}

		String[] tamanofuentead = new String[] { "fuente tamaño 1", "fuente tamaño 2",
				"fuente tamaño 3" };
		ArrayAdapter<String> tamanoadapter = new ArrayAdapter<String>(this, R.layout.item_spinner, tamanofuentead);
		tamanoadapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		tamanofuente.setAdapter(tamanoadapter);

		// "0" and "1" select the first two sizes. Any other stored value selects the third.
		n = prefs.getString("tamanofuente", "0");
		if (n.equalsIgnoreCase("0")) {
			tamanofuente.setSelection(0);
		} else if (n.equalsIgnoreCase("1")) {
			tamanofuente.setSelection(1);
		} else {
			tamanofuente.setSelection(2);
		}

		rbTamañoListasPequeño.setChecked(prefs.getString("reducirTamañoListas", "false").equalsIgnoreCase("true"));
	}

	/**
	 * Writes every widget to preferences and mirrors some of them into MainScreen statics. It sets
	 * deboReiniciar when a value read at startup changes. It ends the screen or asks to restart,
	 * so callers must not expect the activity to stay open.
	 */
	public void guardarConfiguracion() {
		SharedPreferences prefs = getSharedPreferences("RenraFenMovil",
				Context.MODE_PRIVATE);

		Editor editor = prefs.edit();

		// /Datos de configuracion
		// datos de conexion.
		String n = sinc_user.getText().toString();
		// Known alias names typed in the user field are replaced with full user names. The
		// replaced value is both stored and copied into MainScreen.s_user.
		if (n.equalsIgnoreCase("Alias1")) {
			n = "usuario1_Movil";
		} else if (n.equalsIgnoreCase("Alias2")) {
			n = "usuario2_Movil";
		} else if (n.equalsIgnoreCase("Alias3")) {
			n = "usuario3_Movil";
		} else if (n.equalsIgnoreCase("Alias4")) {
			n = "usuario4_Movil";
		} else if (n.equalsIgnoreCase("Alias5")) {
			n = "usuario5_Movil";
		} else if (n.equalsIgnoreCase("Alias6")) {
			n = "usuario6_Movil";
		} else if (n.equalsIgnoreCase("Alias7")) {
			n = "usuario7_Movil";
		} else if (n.equalsIgnoreCase("Alias8")) {
			n = "usuario8_Movil";
		}
		editor.putString("sinc_user", n);
		editor.putString("sinc_pass", sinc_pass.getText().toString());
		editor.putString("sinc_vend", sinc_vend.getText().toString());
		// Spinner positions 0-3 map to the same strings cargarConfiguracion recognises. Position 3
		// is stored as "ordenrenglon".
		if (ordenarticulo.getSelectedItemPosition() == 0) {
			editor.putString("ordenarticulos", "descripcion");
		} else if (ordenarticulo.getSelectedItemPosition() == 1) {
			editor.putString("ordenarticulos", "codigo");
		} else if (ordenarticulo.getSelectedItemPosition() == 2) {
			editor.putString("ordenarticulos", "linea");
		} else if (ordenarticulo.getSelectedItemPosition() == 3) {
			editor.putString("ordenarticulos", "ordenrenglon");
		}


		// si estaba cambiado el modo de trabajo de WebService
        if (rbUsaWSAzure.isChecked()) {
            editor.putString("UsaWSDeAzure", "true");
        } else {
            editor.putString("UsaWSDeAzure", "false");
        }
        // A restart is needed only when the selected mode differs from the mode MainScreen is
        // currently running with, not from the stored preference.
        if ((MainScreen.usaWSAzure && rbUsaWSTradicional.isChecked()) || (!MainScreen.usaWSAzure && rbUsaWSAzure.isChecked())) {
            deboReiniciar = true;
        }

		if (tamanofuente.getSelectedItemPosition() == 0) {
			editor.putString("tamanofuente", "0");
		} else if (tamanofuente.getSelectedItemPosition() == 1) {
			editor.putString("tamanofuente", "1");
		} else {
			editor.putString("tamanofuente", "2");
		}

		if (cantidadAlPickear.isChecked()) {
			editor.putString("cantidadAlPickear", "true");
		} else {
			editor.putString("cantidadAlPickear", "false");
		}

		if (sinc_envio.isChecked()) {
			editor.putString("sinc_envio", "true");
		} else {
			editor.putString("sinc_envio", "false");
		}


		if (mostrarSincroEnVentanaPrincipal.isChecked()) {
			editor.putString("mostrar_sincro", "true");
		} else {
			editor.putString("mostrar_sincro", "false");
		}

		// Both values are compared with the MainScreen statics that are active right now, so
		// saving the same settings twice does not ask for a restart.
		if(MainScreen.doc_envioautomatico != sinc_envio.isChecked()) {
		    deboReiniciar = true;
        }

		if(MainScreen.mostrarVentanSincro != mostrarSincroEnVentanaPrincipal.isChecked()) {
		    deboReiniciar = true;
        }

		if (productoimg.isChecked()) {
			editor.putString("productoimg", "true");
		} else {
			editor.putString("productoimg", "false");
		}

		if (mantieneOrdenImpresion.isChecked()) {
			editor.putString("mantieneOrdenImpresion", "true");
			MainScreen.mantenerOrdenImpresion = true;
		} else {
			editor.putString("mantieneOrdenImpresion", "false");
			MainScreen.mantenerOrdenImpresion = false;
		}

		if (ingresarWsManual.isChecked()) {
			editor.putString("ingresarWsManual", "true");
			MainScreen.ingresarWsManual = true;
		} else {
			editor.putString("ingresarWsManual", "false");
			MainScreen.ingresarWsManual = false;
		}

		// Editor changes are not visible in prefs until commit, so this still reads the value
		// saved before this call. For example, stored "false" with the box now checked sets
		// deboReiniciar.
		Boolean prefsAnterior = (prefs.getString("ingresarWsManual", "false").equalsIgnoreCase("true")) ? true: false;

        if (MainScreen.ingresarWsManual!=prefsAnterior) {
            deboReiniciar = true;
        }
		
		
		if (cfemodotesting.isChecked()) {
			editor.putString("cfe_test", "true");
		} else {
			editor.putString("cfe_test", "false");
		}

		editor.putString("WsRemoto", WsRemoto);

		editor.putString("reducirTamañoListas", rbTamañoListasPequeño.isChecked()? "true":"false");
		// The comparison must come before the static is overwritten on the next line, or the
		// change would never be detected.
		if (MainScreen.reducirTamañoListas != rbTamañoListasPequeño.isChecked()) {
            deboReiniciar = true;
        }
		MainScreen.reducirTamañoListas = rbTamañoListasPequeño.isChecked();

		// The write is synchronous, so the values are on disk before a restart relaunches the app.
		editor.commit();

		// / Actualiza las variables.
		MainScreen.s_user = n;
		MainScreen.s_pass = sinc_pass.getText().toString();
		MainScreen.s_vend = sinc_vend.getText().toString();

		if (ordenarticulo.getSelectedItemPosition() == 0) {
			MainScreen.ordenArticulosDocumento = "descripcion";
		} else if (ordenarticulo.getSelectedItemPosition() == 1) {
			MainScreen.ordenArticulosDocumento = "codigo";
		} else if (ordenarticulo.getSelectedItemPosition() == 2) {
			MainScreen.ordenArticulosDocumento = "linea";
		} else if (ordenarticulo.getSelectedItemPosition() == 3) {
			MainScreen.ordenArticulosDocumento = "ordenrenglon";
		}

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    // Stops the background process queue before relaunching. Any error while
                    // stopping it is ignored so the relaunch still happens.
                    case DialogInterface.BUTTON_POSITIVE:
                        try {
                            ControladorColaProcesos.getInstance().shutdown();
                        } catch (Exception ex) {}
                        Intent i = getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage(getBaseContext().getPackageName());
                        if (i != null) {
                            // CLEAR_TOP relaunches the app's launch activity and clears the
                            // activities above it, so the new settings are read again.
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Choosing "Más tarde" only closes this screen. The saved values take
                        // effect on the next start.
                        finish();
                        break;
                }
            }
        };

        // Without a needed restart the screen simply closes after saving.
        if (deboReiniciar) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Para aplicar cambios es necesario reiniciar el sistema").setPositiveButton("Reiniciar",
                    dialogClickListener).setNegativeButton("Más tarde", dialogClickListener).show();
        }
        else {
            finish();
        }
	}
	/**
	 * Checks only that the fixed file exists. It does not check whether the file is readable or
	 * valid.
	 */
	private boolean existeRespaldo() {
	    String backupDBPath = Environment.getExternalStorageDirectory().getAbsolutePath().trim()
			+ "/renrafen/" + "LogicoBak"
			+ ".db";
		File archivo = new File(backupDBPath);

		if(archivo.exists()) {
			return true;
		}

		return false;
	}
    /**
     * Overwrites the app database "DbRenraFen10" with renrafen/<nombre>.db from external storage.
     * It does nothing when that storage cannot be written, and errors are only logged. Callers
     * must read restauracionCorrecta afterwards to learn the outcome.
     */
    public void restaurarDatabase(String nombre){
        // Reset first so a previous success cannot be mistaken for the result of this call.
        restauracionCorrecta = false;
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            if (sd.canWrite()) {
                String currentDBPath = Logico.getAppContext().getDatabasePath("DbRenraFen10").getPath();
                String backupDBPath = Environment.getExternalStorageDirectory().getAbsolutePath().trim()
                        + "/renrafen/" + nombre.trim()
                        + ".db";
                File currentDB = new File(currentDBPath);
                File backupDB = new File(backupDBPath);


                Log.i("backup","backupDB=" + currentDB.getAbsolutePath());
                Log.i("backup","sourceDB=" + backupDB.getAbsolutePath());

                // Both channels are closed automatically, even when the copy fails. Opening the
                // output stream truncates the live database before any bytes are copied.
                try (FileChannel src = new FileInputStream(backupDB).getChannel();
                     FileChannel dst = new FileOutputStream(currentDB).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                }
                // Reached only after a full copy. Any exception above skips this line and leaves
                // the flag false.
                restauracionCorrecta = true;


            }
        } catch (Exception e) {
            Log.i("Backup",e.toString());

        }
    }

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Key handling is passed unchanged to the default activity behaviour.
        return super.onKeyDown(keyCode, event);
    }

}
