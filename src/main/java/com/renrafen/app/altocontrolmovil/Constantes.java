/*
 * Fixed strings shared across the app: a database file path, a backup database name and a version
 * label.
 */
package com.renrafen.app.altocontrolmovil;

public class Constantes
{

    public static final String ubicacionBase = "/data/data/com.renrafen.app.altocontrolmovil.mostrador/databases/DbRenraFen10";
    public static final String NombreBaseSQLRespaldo = "LogicoOld";
	public static final String version = "Caja";
}
