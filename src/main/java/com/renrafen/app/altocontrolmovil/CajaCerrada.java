/*
 * Activity that only shows the activity_caja_cerrada layout, with its window sized to 400 by 400
 * pixels.
 */
package com.renrafen.app.altocontrolmovil;

import android.app.Activity;
import android.os.Bundle;

public class CajaCerrada extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caja_cerrada);
        getWindow().setLayout(400, 400);
    }

}
