/*
 * Downloads a new APK build and hands it to the system package installer, showing progress while
 * it runs. onCreate reads the version and download URL from the launching Intent, works out a
 * storage folder and file name, and starts OkHttpDownloader with a callback. The callback's
 * onStart and onUpdate hooks update the progress bar and labels on the UI thread. onSuccess opens
 * the installer for the saved file, sets the "recibirCarga" general parameter to "1" and closes
 * the screen. onError shows a toast and closes it.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.renrafen.app.altocontrolmovil.DescargaArchivos.OkHttpDownloader;
import com.renrafen.app.altocontrolmovil.DescargaArchivos.OnArchivoDescargado;

import java.io.File;

public class Actualizador extends Activity {
    ProgressBar barraAvance;
    TextView txtGeneral, txtAvance, txtPortenajeAvance;
    String version, urlDescargar, rutaDestino;
    String nombreArchivo;
    String extension;
    File archivo;
    byte[] archivoByte;
    /**
     * Reposts itself on the main-thread handler every 1000 ms for as long as mantenerViva is true,
     * so it keeps running from the end of onCreate until onDestroy clears the flag.
     */
    private Runnable mantenerActivityViva = new Runnable() {
        @Override
        public void run() {
            if (mantenerViva) {
                manejador.postDelayed(this, 1000);
            }
        }
    };
    private Handler manejador = new Handler(Looper.getMainLooper());
    private boolean mantenerViva = true;

    /**
     * Left empty so the back key does nothing while this screen is showing.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        // Clearing the flag makes the next run of mantenerActivityViva return without reposting,
        // which ends the one-second loop.
        mantenerViva = false;
        super.onDestroy();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_actualizador);

        barraAvance = (ProgressBar) findViewById(R.id.progressBar);
        txtGeneral = (TextView) findViewById(R.id.textViewTotal);
        txtAvance = (TextView) findViewById(R.id.textViewAvance);
        txtPortenajeAvance = (TextView) findViewById(R.id.txtPortenajeAvance);

        Bundle bundle = this.getIntent().getExtras();
        // With no extras, no download starts, but the keep-alive loop below is still posted.
        if (bundle != null) {
            version = bundle.getString("version");
            urlDescargar = bundle.getString("url");

            // From Android 10 (Q) the file goes to the app-specific external files folder; older
            // versions use a "renrafen" subfolder of shared external storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                rutaDestino = getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
            } else {
                rutaDestino = Environment.getExternalStorageDirectory().getAbsolutePath().trim() + "/renrafen/";
            }
            // The dots are stripped from the version to build the name, so version "2.3.1" gives
            // "LogicoMovil231", saved with the "apk" extension.
            nombreArchivo = "LogicoMovil" + version.replace(".", "");
            extension = "apk";


            OnArchivoDescargado callback = new OnArchivoDescargado() {
                @Override
                public void onSuccess(String rutaArchivo) {
                    File archivoFinal = new File(rutaArchivo);
                    // Install the new version
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri apkUri = FileProvider.getUriForFile(Actualizador.this, "com.renrafen.android.fileprovider", archivoFinal);
                        Intent intentInstalador = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                        intentInstalador.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intentInstalador.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intentInstalador.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                        intentInstalador.addCategory(Intent.CATEGORY_DEFAULT);
                        intentInstalador.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        startActivity(intentInstalador);

                    } else {

                        Uri uriApk = Uri.fromFile(archivoFinal);
                        Intent intentInstalador = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                        intentInstalador.setDataAndType(uriApk, "application/vnd.android.package-archive");
                        intentInstalador.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intentInstalador.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intentInstalador);
                    }
                    // The installer Intent is only launched, not awaited, so the parameter is
                    // saved and the activity finishes right after the installer starts.
                    ParametrosGenerales.ParametroItem parametroRecibirCarga = MainScreen.ParametrosGeneralesSistema.ObtengoParametro("recibirCarga");
                    parametroRecibirCarga.Valor = "1";
                    MainScreen.ParametrosGeneralesSistema.ModificarParametroItem(parametroRecibirCarga);
                    finish();
                }

                @Override
                public void onError(Exception e) {
                    // The toast is posted to the UI thread, and the screen closes whatever step
                    // failed.
                    runOnUiThread(() -> {
                        Toast.makeText(
                                Actualizador.this,
                                "Error al actualizar: " + e.getMessage(),
                                Toast.LENGTH_SHORT
                        ).show();
                    });
                    finish();
                }

                @Override
                public void onUpdate(int percent, String p) {
                    // The percent drives both the bar and its "%" label, and p is shown as the
                    // detail text.
                    runOnUiThread(() -> {
                        barraAvance.setProgress(percent);
                        txtPortenajeAvance.setText(percent + "%");
                        txtAvance.setText(p);
                    });
                }

                @Override
                public void onStart(String p) {
                    runOnUiThread(() -> {
                        barraAvance.setProgress(0);
                        txtPortenajeAvance.setText("");
                        txtGeneral.setText(p);
                    });
                }
            };

            // Exceptions thrown while starting the download are passed to the same onError, so the
            // user sees one error path.
            try {
                OkHttpDownloader.Descargar(
                        urlDescargar,
                        nombreArchivo,
                        extension,
                        rutaDestino,
                        callback
                );
            } catch (Exception ex) {
                callback.onError(ex);
            }
        }

        manejador.post(mantenerActivityViva);
    }
}
