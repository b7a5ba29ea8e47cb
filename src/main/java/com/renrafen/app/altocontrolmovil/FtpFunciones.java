package com.renrafen.app.altocontrolmovil;

import android.util.Log;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * FTP client of the database backup (commons-net): connect, make a folder, upload a file into it,
 * disconnect. The screens call it from a button, on the main thread, so each step runs on a worker
 * thread of its own and the call waits for it. Every step returns true when the server accepted
 * it; a failure is logged and gives false.
 */
public class FtpFunciones {

    private static final String TAG = "FtpFunciones";
    public FTPClient mFTPClient = null;
    private final ExecutorService hilo = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ftp");
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Connects and logs in, in binary and passive mode. The host may come as an address
     * ("ftp://host", "ftp://host/", "host"): the scheme and any path are left out.
     */
    public boolean ftpConnect(final String host, final String username, final String password, final int port) {
        return enHilo(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                mFTPClient = new FTPClient();
                mFTPClient.setConnectTimeout(15000);
                mFTPClient.connect(servidor(host), port);
                if (!FTPReply.isPositiveCompletion(mFTPClient.getReplyCode())) {
                    mFTPClient.disconnect();
                    return false;
                }
                boolean status = mFTPClient.login(username, password);
                if (status) {
                    mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
                    mFTPClient.enterLocalPassiveMode();
                }
                return status;
            }
        });
    }

    /** Makes the folder; false also when it already exists. */
    public boolean ftpMakeDirectory(final String newDirPath) {
        return enHilo(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return conectado() && mFTPClient.makeDirectory(newDirPath);
            }
        });
    }

    /** Uploads the local file srcFilePath as desFileName into desDirectory (relative to the login folder). */
    public boolean ftpUpload(final String srcFilePath, final String desFileName, final String desDirectory) {
        return enHilo(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                if (!conectado()) return false;
                String inicial = mFTPClient.printWorkingDirectory();
                if (desDirectory != null && desDirectory.trim().length() > 0
                        && !mFTPClient.changeWorkingDirectory(desDirectory)) {
                    return false;
                }
                boolean status;
                try (InputStream srcFileStream = new FileInputStream(srcFilePath)) {
                    status = mFTPClient.storeFile(desFileName, srcFileStream);
                }
                if (inicial != null) mFTPClient.changeWorkingDirectory(inicial);
                return status;
            }
        });
    }

    /** Logs out and closes the connection. */
    public boolean ftpDisconnect() {
        boolean resultado = enHilo(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                if (mFTPClient == null || !mFTPClient.isConnected()) return false;
                try {
                    mFTPClient.logout();
                } finally {
                    mFTPClient.disconnect();
                }
                return true;
            }
        });
        hilo.shutdown();
        return resultado;
    }

    private boolean conectado() {
        return mFTPClient != null && mFTPClient.isConnected();
    }

    static String servidor(String host) {
        String s = host == null ? "" : host.trim();
        int esquema = s.indexOf("://");
        if (esquema >= 0) s = s.substring(esquema + 3);
        int barra = s.indexOf('/');
        if (barra >= 0) s = s.substring(0, barra);
        return s;
    }

    private boolean enHilo(Callable<Boolean> paso) {
        try {
            Boolean r = hilo.submit(paso).get();
            return r != null && r;
        } catch (Exception e) {
            Log.e(TAG, "FTP: " + e.getMessage(), e);
            return false;
        }
    }
}
