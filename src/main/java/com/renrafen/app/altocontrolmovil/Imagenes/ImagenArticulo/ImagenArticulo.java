package com.renrafen.app.altocontrolmovil.Imagenes.ImagenArticulo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * The article pictures kept on the device: each is a file, listed in ArticuloImagenes by article
 * and order with its path (RutaMovil) and version.
 */
public class ImagenArticulo {

    /**
     * The bytes of the article's picture of that order, or null when it has none.
     */
    public static byte[] ObtenerImagen(String codigo, int orden, SQLiteDatabase base) {
        Cursor c = base.rawQuery("SELECT RutaMovil FROM ArticuloImagenes WHERE CodigoArticulo = ? AND Orden = ?", new String[]{codigo.trim(), String.valueOf(orden)});
        String ruta = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        if (ruta == null || !new File(ruta).exists()) return null;
        try (FileInputStream entrada = new FileInputStream(ruta)) {
            ByteArrayOutputStream salida = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int leidos;
            while ((leidos = entrada.read(buffer)) > 0) salida.write(buffer, 0, leidos);
            return salida.toByteArray();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The picture as a bitmap, scaled to the size when escalar; null for no picture.
     */
    public static Bitmap ObtenerBitmap(byte[] imagen, boolean escalar, int ancho, int alto) {
        if (imagen == null) return null;
        Bitmap bitmap = BitmapFactory.decodeByteArray(imagen, 0, imagen.length);
        if (bitmap == null || !escalar) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, ancho, alto, true);
    }

    /**
     * Writes the picture to the app's files and lists it for the article, replacing the one of
     * the same order.
     */
    public static void GuardarImagen(String codigo, int orden, int version, byte[] imagen, Context contexto, SQLiteDatabase base) throws Exception {
        File carpeta = new File(contexto.getFilesDir(), "imagenes");
        carpeta.mkdirs();
        File archivo = new File(carpeta, codigo.trim() + "_" + orden);
        FileOutputStream salida = new FileOutputStream(archivo);
        try {
            salida.write(imagen);
        } finally {
            salida.close();
        }
        base.delete("ArticuloImagenes", "CodigoArticulo = ? AND Orden = ?", new String[]{codigo.trim(), String.valueOf(orden)});
        ContentValues valores = new ContentValues();
        valores.put("CodigoArticulo", codigo.trim());
        valores.put("Orden", orden);
        valores.put("VersionMovil", version);
        valores.put("RutaMovil", archivo.getPath());
        base.insert("ArticuloImagenes", null, valores);
    }

    public static byte[] BytesDeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, salida);
        return salida.toByteArray();
    }
}
