/*
 * Shows a list of pending documents and lets the user pull new ones from the server. The
 * RecyclerView is fed from the static DocumentoContenido.ITEMSPENDIENTESRAPIDOS list. The refresh
 * button starts CargarPendientesRapidos, whose doInBackground calls descargarPendientes. That
 * method logs in once, then for each PDV code in MainScreen.miVendedor.pendientesDesdePDVs it
 * lists the new documents addressed to that PDV. It downloads each one, saves it locally and marks
 * it as received, and returns the success and error counts in a Bundle. onPostExecute turns those
 * counts into a toast and reloads the list if anything arrived.
 */
package com.renrafen.app.altocontrolmovil;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.app.altocontrolmovil.Conecciones.Item;
import com.renrafen.app.altocontrolmovil.Conecciones.LineaComandosCargaDescarga;
import com.renrafen.app.altocontrolmovil.Conecciones.Resultado;
import com.renrafen.app.altocontrolmovil.Documentos.AdaptadorPendientesRapidos;
import com.renrafen.app.altocontrolmovil.Singletons.getDB;
import com.renrafen.app.altocontrolmovil.objetoslista.DocumentoContenido;

public class FragmentoPendientesRapidos extends Fragment {
    /**
     * Public and nullable: onDestroyView clears it and onCreateView rebuilds it, so code outside
     * the view lifecycle must check for null, as onPostExecute does.
     */
    public AdaptadorPendientesRapidos adaptador;
    private CargarPendientesRapidos tareaCarga;
    private ProgressBar circuloProgreso;
    private ImageButton refrescar;
    /**
     * Time of the last accepted refresh tap, in SystemClock.elapsedRealtime milliseconds, used for
     * the 400 ms debounce.
     */
    private long ultimoClick = 0;

    public FragmentoPendientesRapidos() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pending list is loaded before the adapter is built over it. Later refreshes reload
        // through the same call and then notify this adapter, instead of creating a new one.
        DocumentoContenido.cargarPendientes(true);
        adaptador = new AdaptadorPendientesRapidos(DocumentoContenido.ITEMSPENDIENTESRAPIDOS, getContext());
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragmento_pendientes_rapidos, container, false);
        Context context = view.getContext();
        RecyclerView recyclerView = view.findViewById(R.id.rvPendientesRapidos);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The fragment instance can outlive its view, because onDestroyView nulls the adapter
        // while onCreate is not called again, so the adapter is rebuilt here.
        if (this.adaptador == null) {
            this.adaptador = new AdaptadorPendientesRapidos(DocumentoContenido.ITEMSPENDIENTESRAPIDOS, getContext());
        }
        recyclerView.setAdapter(this.adaptador);
        this.circuloProgreso = view.findViewById(R.id.pbCargaPendientes);
        this.refrescar = view.findViewById(R.id.btnRefrescarPendientes);
        this.refrescar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps less than 400 ms after the last accepted one are ignored. For example, a
                // tap at 10,000 ms is accepted, one at 10,300 ms is dropped, and one at 10,450 ms
                // is accepted.
                if (SystemClock.elapsedRealtime() - FragmentoPendientesRapidos.this.ultimoClick >= 400) {
                    FragmentoPendientesRapidos.this.ultimoClick = SystemClock.elapsedRealtime();
                    // A load still running is cancelled and replaced. A cancelled AsyncTask runs
                    // onCancelled instead of onPostExecute, so the spinner is hidden here. The
                    // new task's onPreExecute shows it again.
                    if (FragmentoPendientesRapidos.this.tareaCarga != null && FragmentoPendientesRapidos.this.tareaCarga.getStatus() == AsyncTask.Status.RUNNING) {
                        FragmentoPendientesRapidos.this.circuloProgreso.setVisibility(View.GONE);
                        FragmentoPendientesRapidos.this.tareaCarga.cancel(true);
                    }
                    FragmentoPendientesRapidos.this.tareaCarga = new CargarPendientesRapidos();
                    FragmentoPendientesRapidos.this.tareaCarga.execute(new Void[0]);
                }
            }
        });
        return view;
    }

    public void onDestroyView() {
        super.onDestroyView();
        // With the adapter gone, a load that finishes after the view is destroyed reloads the data
        // but skips notifyDataSetChanged.
        this.adaptador = null;
    }

    /**
     * Runs on the AsyncTask's background thread and makes blocking network calls. The returned
     * Bundle holds "correcto" (documents saved and marked) and "error" (documents whose save steps
     * threw).
     */
    public Bundle descargarPendientes() {
        DocumentoClass DocAux;
        ClienteClass cli;
        ClienteClass cli2;
        int contadorCorrecto = 0;
        int contadorError = 0;
        Bundle respuesta = new Bundle();
        LineaComandosCargaDescarga linea = new LineaComandosCargaDescarga();
        // One session is opened for the whole loop. Its result is not inspected before the listing
        // calls.
        linea.IniciarSesion(MainScreen.s_user.trim(), MainScreen.s_pass.trim(), MainScreen.ingresarWsManual, MainScreen.WsDesdePc, MainScreen.WsFijo, MainScreen.ventanaActual);
        for (String pdv : MainScreen.miVendedor.pendientesDesdePDVs) {
            // Only documents addressed to the PDV (ToPDV) and still in the Nuevo state are listed
            // for each PDV code.
            for (Item datosDocumento : linea.ListarDocumentos(pdv, LineaComandosCargaDescarga.DestinoDocumentos.ToPDV.toString(), LineaComandosCargaDescarga.EstadosDocumentos.Nuevo.toString(), MainScreen.ventanaActual).Datos) {
                // Documents whose Vendedor attribute differs from the PDV code, ignoring case, are
                // skipped and counted in neither total.
                if (pdv.equalsIgnoreCase(datosDocumento.ObtenerAtributo("Vendedor"))) {
                    String idDocumento = datosDocumento.ObtenerAtributo("IDDocumento");
                    Resultado resultadoDescarga = linea.DescargarDocumento(idDocumento, MainScreen.ventanaActual);
                    // A download with a false status is skipped without touching either counter.
                    if (resultadoDescarga.StatusBoolean) {
                        String objetoXMLComprimido = resultadoDescarga.ObtenerAtributo("ObjetoXML");
                        DocAux =  new DocumentoClass();
                        DocAux.BasedeDatos = getDB.getInstance().getAndroidApp();
                        DocAux.New(objetoXMLComprimido, MainScreen.ventanaActual);
                        // When the document has no client attached, the local client is loaded by
                        // the key "code-branch". For example, ClienteCodigo 120 and Sucursal 2
                        // give "120-2".
                        if (DocAux.Cliente == null) {
                            Resultado resultadoCliente = linea.ObtenerCliente(Integer.toString(DocAux.ClienteCodigo), MainScreen.ventanaActual);
                            resultadoCliente.ObtenerAtributo("ObjetoXML");
                            cli = new ClienteClass();
                            cli.BasedeDatos = getDB.getInstance().getAndroidApp();
                            cli.sucursal = DocAux.Sucursal;
                            cli2 = new ClienteClass();
                            cli2.BasedeDatos = getDB.getInstance().getAndroidApp();
                            cli2.Load(String.valueOf(DocAux.ClienteCodigo) + "-" + String.valueOf(DocAux.Sucursal));
                            DocAux.Cliente = cli2;
                        }
                        DocAux.BorraDocumentoPendiente(MainScreen.ventanaActual);
                        DocAux.desdePDV = true;
                        // Only these steps are counted as errors. An exception thrown earlier, for
                        // example in New or Load, is not caught here and leaves the method.
                        try {
                            DocAux.recalcularRenglones(MainScreen.ventanaActual, false, false, false);
                            DocAux.GuardoDocumento(DocAux.Emitido, DocAux.Documento, false, MainScreen.ventanaActual, false, false, null, true);
                            // The server state moves to Descargado only after the local save
                            // succeeds. A document that fails to save stays Nuevo and is listed
                            // again on the next refresh.
                            linea.CambiarEstadoDocumento(idDocumento, LineaComandosCargaDescarga.EstadosDocumentos.Descargado, MainScreen.ventanaActual);
                            DocAux.Numero = DocAux.NumeroDocPendiente;
                            DocAux.desmarcarSincronizado();
                            // The sync mark is cleared first and then set to RecibidoDesdePDV,
                            // after Numero has been taken from NumeroDocPendiente.
                            DocAux.MarcarSincronizado(DocumentoClass.EstadoSincro.RecibidoDesdePDV);
                            contadorCorrecto++;
                        } catch (Exception e) {
                            contadorError++;
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        respuesta.putInt("correcto", contadorCorrecto);
        respuesta.putInt("error", contadorError);
        return respuesta;
    }

    public class CargarPendientesRapidos extends AsyncTask<Void, Void, Bundle> {

        protected void onPreExecute() {
            // The refresh button stays disabled until onPostExecute.
            FragmentoPendientesRapidos.this.circuloProgreso.setVisibility(View.VISIBLE);
            FragmentoPendientesRapidos.this.refrescar.setClickable(false);
        }

        protected Bundle doInBackground(Void... parametros) {
            return FragmentoPendientesRapidos.this.descargarPendientes();
        }

        protected void onPostExecute(Bundle result) {
            FragmentoPendientesRapidos.this.circuloProgreso.setVisibility(View.GONE);
            FragmentoPendientesRapidos.this.refrescar.setClickable(true);
            // Keys match the ones written at the end of descargarPendientes.
            final int correctos = result.getInt("correcto");
            final int error = result.getInt("error");
            // Errors take priority over the "nothing to sync" message. Singular and plural are
            // chosen by count: 1 gives "1 documento no se pudo descargar", 3 gives "3 documentos
            // no se pudieron descargar".
            if (error != 0) {
                // onPostExecute already runs on the main thread. Posting to
                // MainScreen.ventanaActual's main looper shows the toast on that activity once the
                // current message is done.
                new Handler(MainScreen.ventanaActual.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Toast.makeText(MainScreen.ventanaActual, error + " documento" + (error > 1 ? "s" : "") + " no se " + (error > 1 ? "pudieron" : "pudo") + " descargar", Toast.LENGTH_LONG).show();
                    }
                });
            } else if (correctos == 0) {
                new Handler(MainScreen.ventanaActual.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Toast.makeText(MainScreen.ventanaActual, "No hay documentos para sincronizar", Toast.LENGTH_LONG).show();
                    }
                });
            }
            // The list is reloaded whenever at least one document succeeded, even if an error
            // toast was also shown. For example, 2 saved and 1 failed gives both the error toast
            // and a refresh.
            if (correctos != 0) {
                DocumentoContenido.cargarPendientes(true);
                if (FragmentoPendientesRapidos.this.adaptador != null) {
                    FragmentoPendientesRapidos.this.adaptador.notifyDataSetChanged();
                }
            }
        }

        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
