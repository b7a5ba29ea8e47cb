/*
 * Writes a text as UTF-8 to a named file in a folder, creating the folder path first.
 */
package com.renrafen.app.altocontrolmovil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes an XML package to a file.
 */
public class ManejoXml {

    public void writeToFile(String carpeta, String contenido, String nombreArchivo) throws IOException {
        File directorio = new File(carpeta);
        directorio.mkdirs();
        // Replaces any file of that name; the writer is closed even when writing fails.
        Writer escritor = new OutputStreamWriter(new FileOutputStream(new File(directorio, nombreArchivo)), "UTF-8");
        try {
            escritor.write(contenido);
        } finally {
            escritor.close();
        }
    }
}
