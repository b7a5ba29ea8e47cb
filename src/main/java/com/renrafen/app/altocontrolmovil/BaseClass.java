/*
 * Backs up the app's SQLite database file to external storage and can upload it. respaldarBase
 * first rotates the older copies and then copies the live database. When asked, it zips the copy
 * with comprimirFichero, reads the zip into memory with convertTextFileToByteArray and
 * Base64-encodes it for LineaComandosCargaDescarga. comprimirFichero and recurseFiles share one
 * ZipOutputStream through the static MainScreen.zos field, so recurseFiles only works while
 * comprimirFichero has that stream open.
 */
package com.renrafen.app.altocontrolmovil;

import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.renrafen.app.altocontrolmovil.Conecciones.LineaComandosCargaDescarga;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BaseClass {
    /**
     * Copies the app database to external storage as <cliente>.db and keeps two older generations
     * as <cliente>2.db and <cliente>3.db. When enviarAlServidor is true, it also zips the copy and
     * sends it Base64-encoded. Any exception is logged and swallowed; the result tells whether the
     * copy was sent.
     */
    public boolean respaldarBase(String cliente, Boolean enviarAlServidor) {
        // Stays false unless the upload step runs and reports success, so every early exit and
        // every caught exception returns false.
        boolean enviado = false;
        try {
            File sd = Environment.getExternalStorageDirectory();
            Environment.getDataDirectory();

            // Without writable external storage nothing is copied and the method returns false.
            if (sd.canWrite()) {
                // Path of the database named DbRenraFen10 in the app's private database directory,
                // taken from the application context held by Logico.
                String currentDBPath =Logico.getAppContext().getDatabasePath("DbRenraFen10").getPath();
                String backupDBPath = Environment.getExternalStorageDirectory().getAbsolutePath().trim() +"/renrafen/" + cliente.trim() + ".db";
                File currentDB = new File(currentDBPath);
                File backupDB = new File(backupDBPath);
                // Creates the renrafen folder first so the FileOutputStream calls below can create
                // files in it.
                backupDB.getParentFile().mkdirs();

                Log.i("backup","backupDB=" + backupDB.getAbsolutePath());
                Log.i("backup","sourceDB=" + currentDB.getAbsolutePath());
                // The live database channel is opened here but is only read after the older copies
                // have been rotated.
                FileChannel src = new FileInputStream(currentDB).getChannel();


                String respaldo2String = Environment.getExternalStorageDirectory().getAbsolutePath().trim() +"/renrafen/" + cliente.trim() + "2.db";
                String respaldo3String = Environment.getExternalStorageDirectory().getAbsolutePath().trim() +"/renrafen/" + cliente.trim() + "3.db";
                File respaldo2 = new File(respaldo2String);
                File respaldo3 = new File(respaldo3String);

                // Rotation runs oldest first: <cliente>2.db goes to <cliente>3.db before
                // <cliente>.db overwrites <cliente>2.db. In the reverse order both older slots
                // would end up holding the same newest copy.
                if(respaldo2.exists()){
                    FileChannel origen = new FileInputStream(respaldo2).getChannel();
                    // createNewFile returns true when the file did not exist and false when it
                    // already does. Both branches then copy the same way, and FileOutputStream
                    // truncates an existing file first.
                    if(respaldo3.createNewFile()){
                        FileChannel destino = new FileOutputStream(respaldo3).getChannel();
                        destino.transferFrom(origen, 0, origen.size());
                        destino.close();
                    } else if(respaldo3.exists()){
                        FileChannel destino = new FileOutputStream(respaldo3).getChannel();
                        destino.transferFrom(origen, 0, origen.size());
                        destino.close();
                    }
                    origen.close();
                }

                //Guardamos el respaldo2
                if(backupDB.exists()){
                    // On the first backup for this cliente no earlier copy exists, so this step
                    // and the one above are skipped.
                    FileChannel origen = new FileInputStream(backupDB).getChannel();
                    if(respaldo2.createNewFile()){
                        FileChannel destino = new FileOutputStream(respaldo2).getChannel();
                        destino.transferFrom(origen, 0, origen.size());
                        destino.close();
                    } else if(respaldo2.exists()){
                        FileChannel destino = new FileOutputStream(respaldo2).getChannel();
                        destino.transferFrom(origen, 0, origen.size());
                        destino.close();
                    }
                    origen.close();
                }


                FileChannel dst = null;
                try {
                    dst = new FileOutputStream(backupDB).getChannel();
                    // transferFrom copies src.size() bytes starting at position 0 of the new file,
                    // making the backup a byte-for-byte copy of the live database. The finally
                    // closes both channels even if the copy fails.
                    dst.transferFrom(src, 0, src.size());
                } finally {
                    src.close();
                    if (dst != null) {
                        dst.close();
                    }
                }


                if(enviarAlServidor) {
                    // Writes <cliente>.db.zip next to the backup, with a single entry named by the
                    // backup's full path.
                    comprimirFichero(backupDBPath);
                    File f = new File(backupDBPath + ".zip");
                    byte[] fichero = convertTextFileToByteArray(f);
                    // NO_WRAP keeps the Base64 text on one line with no line breaks.
                    String ficheroconverttobase64 = Base64.encodeToString(fichero, Base64.NO_WRAP);


                    LineaComandosCargaDescarga linea = new LineaComandosCargaDescarga();
                    // Logs in with the user, password and service settings read from static
                    // MainScreen fields before anything is sent.
                    linea.IniciarSesion(MainScreen.s_user.trim(), MainScreen.s_pass.trim(), MainScreen.ingresarWsManual,
                            MainScreen.WsDesdePc, MainScreen.WsFijo, MainScreen.ventanaActual);


                    // The reply's StatusBoolean becomes the return value; the zip file stays on
                    // external storage.
                    enviado = linea.EnviarInfoDebug(MainScreen.vendedor.trim(), "", ficheroconverttobase64, "", "envio_bd", MainScreen.ventanaActual).StatusBoolean;


                }
            }
        } catch (Exception e) {
            // Any failure lands here and leaves enviado false, including a missing database file
            // or a null cliente.
            Log.i("Backup",e.toString());
            e.printStackTrace();

        }
        return enviado;
    }

    /**
     * Reads a whole file into an array sized to its length cast to int. Exceptions are printed and
     * the array is returned as it stands.
     */
    private byte[] convertTextFileToByteArray(File file) {

        FileInputStream fileInputStream=null;

        byte[] bFile = new byte[(int) file.length()];

        try {
            //convert file into array of bytes
            fileInputStream = new FileInputStream(file);
            fileInputStream.read(bFile);
            fileInputStream.close();
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            // The try block may already have closed the stream; closing a FileInputStream a second
            // time has no effect.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bFile;
    }

    /**
     * Sets MainScreen.zos before the recursion and closes it in finally, which completes the zip
     * even when reading the source throws.
     */
    private void comprimirFichero(String filePath) throws Exception {
        File file = new File(filePath);
        MainScreen.zos = new ZipOutputStream(new FileOutputStream(filePath+".zip"));
        try {
            recurseFiles(file);
        } finally {
            MainScreen.zos.close();
        }
    }

    private void recurseFiles(File file) throws IOException {
        // Directories are walked recursively; a null result from File.list is skipped, so an
        // unreadable folder adds no entries.
        if (file.isDirectory()) {
            String[] fileNames = file.list();
            if (fileNames != null) {
                for (String fileName : fileNames) {
                    recurseFiles(new File(file, fileName));
                }
            }
        } else {

            // Create a buffer for reading the files
            byte[] buf = new byte[1024];


            // The entry name is file.toString(), which is the path as given. For the backup it
            // therefore holds the full external-storage path, not just the file name.
            ZipEntry zipEntry = new ZipEntry(file.toString());

            FileInputStream fin = new FileInputStream(file);
            BufferedInputStream in = new BufferedInputStream(fin);
            try {
                MainScreen.zos.putNextEntry(zipEntry);
                // read the content of the file from a buffered input stream
                int len;
                // read returns -1 only at end of stream, which ends the loop; each chunk of up to
                // 1024 bytes is written into the current entry.
                while ((len = in.read(buf)) >= 0) {
                    MainScreen.zos.write(buf, 0, len);
                }
            } finally {
                // Closing the buffered stream also closes fin.
                in.close();
            }
            MainScreen.zos.closeEntry();
        }
    }

}
