package com.renrafen.app.altocontrolmovil.Animacion;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Makes a view pulse between faint and fully opaque for as long as the view keeps this animation.
 */
public class Blink {
    public void animacionBlink(View objetoAnimado) {
        AlphaAnimation animacion = new AlphaAnimation((float) 0.2, 1);
        animacion.setDuration(2000); //You can manage the time of the blink with this parameter
        animacion.setStartOffset(0);
        animacion.setRepeatMode(Animation.REVERSE);
        // REVERSE with INFINITE fades 0.2→1 then 1→0.2, repeating forever: a full pulse takes 4000
        // ms.
        animacion.setRepeatCount(Animation.INFINITE);
        objetoAnimado.startAnimation(animacion);
    }
}
