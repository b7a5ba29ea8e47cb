/*
 * Callback contract that receives row lists tagged with a destination string, a load flag, and
 * error text.
 */
package com.renrafen.app.altocontrolmovil;

import android.content.ContentValues;

import java.util.List;

public interface UpdateVisuals_Interface {
	public void actualizarVisual(String destino,List<ContentValues> lista);
	public void onLoad(Boolean existe);
	public void onError(String error);
}
