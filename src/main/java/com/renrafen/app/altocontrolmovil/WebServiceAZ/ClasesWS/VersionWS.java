package com.renrafen.app.altocontrolmovil.WebServiceAZ.ClasesWS;

/**
 * The server requires another version of the app. resultado 1: URLApk is where to download it,
 * Version is the version it holds.
 */
public class VersionWS extends MensajeWS {
    public String URLApk = "";
    public String Version = "";
}
