// Stands in for the FTP server that receives the database backups (FtpFunciones), on Apache
// FtpServer: one user with the user name and password of the app's settings, whose home folder is
// a local folder, on 127.0.0.1.
package com.renrafen.app.altocontrolmovil.stubs;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An FTP server on 127.0.0.1 whose one user may write into its home folder. Port 0 takes a free
 * port; getPuerto() tells which.
 */
public class ServidorFtp {

    /** The SharedPreferences ("RenraFenMovil") keys that the backup screens read. */
    public static final String CLAVE_SERVIDOR = "FtpServidor";
    public static final String CLAVE_USUARIO = "FtpUsuario";
    public static final String CLAVE_CLAVE = "FtpClave";
    public static final String CLAVE_PUERTO = "FtpPuerto";

    private final int puertoPedido;
    private final File raiz;
    private final String usuario;
    private final String clave;
    private FtpServer servidor;
    private int puerto;

    public ServidorFtp(int puerto, File raiz, String usuario, String clave) {
        this.puertoPedido = puerto;
        this.raiz = raiz;
        this.usuario = usuario;
        this.clave = clave;
    }

    /**
     * A server for the user and password in the app's settings; settings without them get
     * "respaldo"/"respaldo", which are written there.
     */
    public static ServidorFtp desdeAjustes(Context contexto, int puerto, File raiz) {
        SharedPreferences prefs = contexto.getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE);
        String usuario = prefs.getString(CLAVE_USUARIO, "respaldo");
        String clave = prefs.getString(CLAVE_CLAVE, "respaldo");
        prefs.edit().putString(CLAVE_USUARIO, usuario).putString(CLAVE_CLAVE, clave).commit();
        return new ServidorFtp(puerto, raiz, usuario, clave);
    }

    public void iniciar() throws FtpException {
        if (!raiz.isDirectory() && !raiz.mkdirs()) {
            throw new FtpException("No se pudo crear " + raiz);
        }
        FtpServerFactory fabrica = new FtpServerFactory();

        ListenerFactory escucha = new ListenerFactory();
        escucha.setServerAddress("127.0.0.1");
        escucha.setPort(puertoPedido);
        DataConnectionConfigurationFactory datos = new DataConnectionConfigurationFactory();
        datos.setPassiveAddress("127.0.0.1");
        datos.setPassiveExternalAddress("127.0.0.1");
        escucha.setDataConnectionConfiguration(datos.createDataConnectionConfiguration());
        fabrica.addListener("default", escucha.createListener());

        PropertiesUserManagerFactory usuarios = new PropertiesUserManagerFactory();
        usuarios.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager gestor = usuarios.createUserManager();
        BaseUser usuarioFtp = new BaseUser();
        usuarioFtp.setName(usuario);
        usuarioFtp.setPassword(clave);
        usuarioFtp.setHomeDirectory(raiz.getAbsolutePath());
        List<Authority> permisos = new ArrayList<>();
        permisos.add(new WritePermission());
        usuarioFtp.setAuthorities(permisos);
        gestor.save(usuarioFtp);
        fabrica.setUserManager(gestor);

        servidor = fabrica.createServer();
        servidor.start();
        Listener activo = fabrica.getListener("default");
        puerto = activo.getPort();
    }

    /** Points the app's settings at this server: host, port, user and password. */
    public void apuntarAjustes(Context contexto) {
        contexto.getSharedPreferences("RenraFenMovil", Context.MODE_PRIVATE).edit()
                .putString(CLAVE_SERVIDOR, "ftp://127.0.0.1")
                .putString(CLAVE_PUERTO, Integer.toString(puerto))
                .putString(CLAVE_USUARIO, usuario)
                .putString(CLAVE_CLAVE, clave)
                .commit();
    }

    public int getPuerto() {
        return puerto;
    }

    public File getRaiz() {
        return raiz;
    }

    /** The file the user uploaded as carpeta/nombre ("" for the home folder). */
    public File archivo(String carpeta, String nombre) {
        File dir = carpeta == null || carpeta.isEmpty() ? raiz : new File(raiz, carpeta);
        return new File(dir, nombre);
    }

    public void detener() {
        if (servidor != null && !servidor.isStopped()) {
            servidor.stop();
        }
    }
}
