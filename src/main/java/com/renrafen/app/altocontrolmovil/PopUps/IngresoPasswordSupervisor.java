/*
 * Shows a popup where a supervisor password approves a restricted action for the current user,
 * with a custom on-screen keyboard placed inside the popup. onCreate reads the item, its position
 * and the action from the intent extras and keeps the action in a static field. A matching
 * password also stores the supervisor name statically and returns the item and position with
 * RESULT_OK. The caller then calls RegistrarHabilitacion, which logs the approval only when its
 * action matches the stored one, and then clears both static fields.
 */
package com.renrafen.app.altocontrolmovil.PopUps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renrafen.app.altocontrolmovil.InicioProgramaMostrador;
import com.renrafen.app.altocontrolmovil.KeyboardCustom;
import com.renrafen.app.altocontrolmovil.MainScreen;
import com.renrafen.app.altocontrolmovil.R;
import com.renrafen.app.altocontrolmovil.Registros.ManejadorRegistros;

import java.util.HashMap;

public class IngresoPasswordSupervisor extends Activity {

    private EditText etPassword;
    /**
     * Received from the caller and sent back unchanged with position in the result intent, so the
     * caller can tell which row was approved.
     */
    private HashMap<String, Object> feedItem;
    private int position;

    private FrameLayout frameLayout;

    /**
     * Static so the approval outlives this activity and can be read by RegistrarHabilitacion after
     * finish; set only on a matching password and reset to "" after each registration.
     */
    private static String vendedorHabilita;

    /**
     * Static, so a second popup opened before registration replaces the action stored by the
     * first.
     */
    private static ActividadHabilitar actividadHabilitar;

    public enum ActividadHabilitar {
        DescuentoRenglon("Descuento renglon"),
        RecargoRenglon("Recargo renglon"),
        VerCierreCaja("Ver cierre de caja"),
        QuitarRenglon("Quitar renglon"),
        CambiarPrecio("Cambiar precio"),
        CambiarCantidad("Cambiar cantidad"),
        GenerarVenta("Generar venta"),
        GenerarDevolucion("Generar devolución"),
        CerrarCaja("Cerrar caja"),
        CancelarVenta("Cancelar venta"),
        AgregarDevolucion("Agregar devolución"),
        POSManual("Ingresar cobro POS de forma manual");

        private String toStr;

        ActividadHabilitar(String toStr){
            this.toStr = toStr;
        }

        @Override
        public String toString(){
            return toStr;
        }
    }

    public static void RegistrarHabilitacion(ActividadHabilitar actividadH, String info, String vendedor){
        // Logs only when an action was stored, it is the one the caller reports, and a supervisor
        // name was stored; both fields are cleared in every case, so one approval is never logged
        // twice or carried over to a later action.
        if (actividadHabilitar!=null && actividadH == actividadHabilitar && !"".equalsIgnoreCase(vendedorHabilita)){
            String registar = "["+ vendedorHabilita +"] habilita acción restringida a usuario ["+ InicioProgramaMostrador.usuario.nombre.toString() +"]. " + actividadH.toString() + ": " + info;
            ManejadorRegistros.RegistrarActividad(ManejadorRegistros.TipoRegistro.Info, vendedor, 0, registar);
        }
        vendedorHabilita= "";
        actividadHabilitar = null;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.ingreso_pass_supervisor);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            feedItem = (HashMap<String, Object>)  b.getSerializable("feedItem");
            position = b.getInt("position");
            // Without an extras bundle, feedItem stays null, position stays 0 and the previously
            // stored action is kept.
            actividadHabilitar = (ActividadHabilitar) b.getSerializable("actividad");
        }



        etPassword = findViewById(R.id.etPassword);
        // Returning true consumes the touch, so the field's own touch handling does not run; the
        // custom keyboard is closed and reopened for this field and focus is set by hand.
        etPassword.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v != null) {
                    KeyboardCustom.CerrarTecladoPersonalizado();
                    MainScreen.posicionTeclado = true;
                    // frameLayout is assigned only near the end of onCreate, but this runs on a
                    // later touch, when it is already set.
                    KeyboardCustom.ubicarTeclado(etPassword, frameLayout);

                    v.requestFocus();
                }
                return true;
            }
        });

        ConstraintLayout layout = findViewById(R.id.layoutExterior);
        // A touch reaching the outer layout closes the popup through finalizar without setResult,
        // so the caller gets the default cancelled result.
        layout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v != null ) {
                    finalizar();
                }
                return true;
            }
        });

        //para que no cierre con el toque de la imagen
        ConstraintLayout layout2 = findViewById(R.id.constraintLayout4);
        layout2.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v != null ) {
                    etPassword.requestFocus();
                }
                return true;
            }
        });

        //para que no cierre con el toque de la imagen
        ConstraintLayout layout3 = findViewById(R.id.constraintLayout2);
        layout3.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v != null ) {
                    etPassword.requestFocus();
                }
                return true;
            }
        });

        TextView tvSupervisores = findViewById(R.id.tvSupervisores);
        Button aceptar = findViewById(R.id.botonAceptar);

        tvSupervisores.setText(InicioProgramaMostrador.usuario.regresaListaSupervisores());

        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Blank or whitespace-only input is rejected before any supervisor is checked.
                if(etPassword.getText().toString().trim().length() == 0){
                    Toast.makeText(IngresoPasswordSupervisor.this,"Debe ingresar una contraseña valida",Toast.LENGTH_SHORT).show();
                }

                else{

                    String nombreSupervisor = InicioProgramaMostrador.usuario.passwordCorrespondeSupervisor(etPassword.getText().toString().trim());

                    // An empty name means no supervisor matched; on failure the field is cleared
                    // so the next attempt starts empty.
                    if(!"".equalsIgnoreCase(nombreSupervisor)){
                        vendedorHabilita = nombreSupervisor;
                        Intent intent = new Intent();
                        intent.putExtra("feedItem", feedItem);
                        intent.putExtra("position", position);
                        setResult(RESULT_OK, intent);
                        finalizar();
                    }
                    else{
                        Toast.makeText(IngresoPasswordSupervisor.this,"La constraseña ingresada no corresponde a ningun supervisor habilitado",Toast.LENGTH_SHORT).show();
                        etPassword.setText("");
                    }
                }
            }
        });

        // Registers this popup as the current window and shows the custom keyboard for the
        // password field at once, after closing any keyboard already open.
        frameLayout = findViewById(R.id.ubicacionTeclado);
        KeyboardCustom.CerrarTecladoPersonalizado();
        MainScreen.posicionTeclado = true;
        MainScreen.ventanaActual = this;
        KeyboardCustom.ubicarTeclado(etPassword,frameLayout);

    }

    private void finalizar(){
        // Clears the keyboard position flag and closes the keyboard before finishing, so neither
        // stays active over the calling screen.
        MainScreen.posicionTeclado = false;
        KeyboardCustom.CerrarTecladoPersonalizado();
        finish();
    }
}
