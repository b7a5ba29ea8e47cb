package com.renrafen.app.altocontrolmovil;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context for the classes that have no screen at hand.
 */
public class Logico extends Application {
    private static Context contexto;

    @Override
    public void onCreate() {
        super.onCreate();
        contexto = getApplicationContext();
    }

    public static Context getAppContext() {
        return contexto;
    }
}
