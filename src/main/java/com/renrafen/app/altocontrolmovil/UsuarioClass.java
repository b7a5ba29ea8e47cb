/*
 * Holds one user's profile and permission map, read from the local SQLite tables usuarios and
 * usuariosPermisos, plus static lookups that match passwords to users. load fills the fields from
 * the database, while loadUsuarioSistema sets fixed supervisor values without a query.
 * verficoPermiso answers from esSupervisor first and from the permission map otherwise. Each
 * method queries the shared connection from getDB anew.
 */
package com.renrafen.app.altocontrolmovil;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.renrafen.app.altocontrolmovil.Singletons.getDB;

import java.util.HashMap;

public class UsuarioClass {
	String codigo;
	String pass;
	public String nombre;
	public Double topeDescuento;
	public Boolean esSupervisor;
	HashMap<String, String> permisos;
	/**
	 * -1 means no price list, which is exactly the value UsaListaPrecio tests.
	 */
	public  int ListaPrecio;

	public boolean UsaListaPrecio() {
		return ListaPrecio != -1;
	}


	/**
	 * Requires a row with that codigo. The result of moveToFirst is not checked, so an unknown
	 * code makes the first getString call throw. The permission map is rebuilt from scratch, and a
	 * repeated permiso keeps the last row's habilitado value.
	 */
	public void load(String _codigo) {
		String comandoPro;
		comandoPro = "SELECT * FROM usuarios WHERE codigo = ?";
		Cursor c = getDB.getInstance().getAndroidApp().rawQuery(comandoPro, new String[]{String.valueOf(_codigo)});
		c.moveToFirst();
		codigo = c.getString(c.getColumnIndex("codigo")).trim();
		pass = c.getString(c.getColumnIndex("pass")).trim();
		nombre = c.getString(c.getColumnIndex("nombre")).trim();
		topeDescuento = c.getDouble(c.getColumnIndex("topeDescuento"));
		esSupervisor = c.getInt(c.getColumnIndex("supervisor")) == 1;
		ListaPrecio =  c.getInt(c.getColumnIndex("ListaPrecio"));
		//cerramos el cursor
		c.close();

		// cargo los permisos
		comandoPro = "SELECT * FROM usuariosPermisos WHERE usuario = ?";

		c = getDB.getInstance().getAndroidApp().rawQuery(comandoPro, new String[]{String.valueOf(_codigo)});
		permisos = new HashMap<String, String>();
		while (c.moveToNext()) {
			String permiso = c.getString(c.getColumnIndex("permiso")).trim();
			String habilitado = c.getString(c.getColumnIndex("habilitado")).trim();
			permisos.put(permiso,habilitado);
		}
		c.close();

	}

    /**
     * Leaves permisos unset; since esSupervisor is true, verficoPermiso never reads the map for
     * this user.
     */
    public void loadUsuarioSistema() {
        codigo = "0";
        pass = "";
        nombre = "Usuario";
        topeDescuento = 0.0;
        esSupervisor = true;
        ListaPrecio = -1;
    }
	public String verficoPermiso(String permiso) {
		// verifica si el usuario tiene el permiso
		if (esSupervisor)
			return "1";
		else {
			// Unknown permissions read as "0"; otherwise the stored habilitado text is returned
			// unchanged.
			return (permisos.get(permiso) == null) ? "0" : permisos.get(permiso);
		}
	}

	/**
	 * Returns the user code for a password, or an empty string when none matches; if several users
	 * share the password, the first row SQLite returns wins. A blank password goes to
	 * verificoPassVacio.
	 */
	public static String regresaUsuarioSegunPassword(String _pass) {
        if (_pass.trim().length() == 0) {
            return verificoPassVacio();
        } else {
            String comandoPro = "SELECT COUNT(*)FROM usuarios WHERE pass = ?";
            SQLiteStatement resultado = getDB.getInstance().getAndroidApp().compileStatement(comandoPro);
            resultado.bindString(1, _pass);
            int cantidad;
            try {
                cantidad = (int)resultado.simpleQueryForLong();
            } finally {
                resultado.close();
            }
            if (cantidad > 0) {
                comandoPro = "SELECT codigo FROM usuarios WHERE pass = ?";
                resultado = getDB.getInstance().getAndroidApp().compileStatement(comandoPro);
                try {
                    resultado.bindString(1, _pass);
                    return resultado.simpleQueryForString();
                } finally {
                    resultado.close();
                }
            } else {
                return "";
            }
        }
	}

    /**
     * An empty user table yields code "0", the same code loadUsuarioSistema uses. Once any user
     * exists, a blank password matches nobody and "" is returned.
     */
    private static String verificoPassVacio() {
        // si no hay usuarios cargados devuelvo el usuario 0
        String comandoPro = "SELECT COUNT(*)FROM usuarios";
        SQLiteStatement resultado = getDB.getInstance().getAndroidApp().compileStatement(comandoPro);
        int cantidad;
        try {
            cantidad = (int)resultado.simpleQueryForLong();
        } finally {
            resultado.close();
        }
        if (cantidad <= 0) {
            return "0";
        } else {
            return "";
        }
    }

	/**
	 * Returns the first supervisor name for the password, or an empty string via IFNULL when no
	 * supervisor matches.
	 */
	public String passwordCorrespondeSupervisor(String _pass) {
		// devuelve el nombre del supervisor segun el password
		String comandoPro = "SELECT IFNULL( (SELECT nombre FROM usuarios WHERE supervisor = 1 AND pass = ? LIMIT 1),'') ";
		SQLiteStatement resultado = getDB.getInstance().getAndroidApp().compileStatement(comandoPro);
		try {
			resultado.bindString(1, String.valueOf(_pass));
			return resultado.simpleQueryForString();
		} finally {
			resultado.close();
		}
	}

	/**
	 * Builds one "* name" line per supervisor, each ending in a newline, and returns an empty
	 * string when there are none.
	 */
	public String regresaListaSupervisores() {
		StringBuilder supervisores = new StringBuilder();
		String comandoPro = "SELECT nombre FROM usuarios WHERE supervisor = 1";
		Cursor c = getDB.getInstance().getAndroidApp().rawQuery(comandoPro, null);
		while (c.moveToNext()) {
            supervisores.append("* ");
            supervisores.append(c.getString(c.getColumnIndex("nombre")).trim());
            supervisores.append("\n");
		}
		c.close();
        return supervisores.toString();
	}

}
