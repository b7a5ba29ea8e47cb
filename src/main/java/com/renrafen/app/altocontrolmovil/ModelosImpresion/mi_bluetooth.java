/*
 * Keeps one Bluetooth RFCOMM link to a device chosen by MAC address, with the socket and its
 * streams held in fields that every other method reads. conectar must succeed before enviaTexto or
 * recibe: it asks for the adapter to be enabled, opens a socket on channel 1 through reflection,
 * connects, stores both streams and sets conectado. enviaTexto writes a string's bytes only while
 * conectado is true, and recibe reads one chunk into an accumulating string. desconectar closes
 * the streams and the socket.
 */
package com.renrafen.app.altocontrolmovil.ModelosImpresion;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.renrafen.app.altocontrolmovil.MainScreen;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class mi_bluetooth extends Activity {
    /**
     * Set by conectar to its result, so a failed attempt clears it; enviaTexto writes nothing
     * while it is false.
     */
    boolean conectado = false;

    private static final UUID MY_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothAdapter mBluetoothAdapter=null;
    private BluetoothDevice mBluetoothDevice=null;
    private OutputStream MyOutStream;
    private InputStream MyInStream;
    protected BluetoothSocket mySocket = null;
    private static final int REQUEST_ENABLE_BT=   2;

    protected static final Throwable e = null;

    /**
     * Returns true only when the socket connected; any thrown
     * exception, such as a null adapter, a malformed MAC or a failed connect, ends in false.
     */
    public boolean conectar(String Mac, Context frm,Boolean reintento) {
        // Starts true and is set to false by any failure branch or by the catch at the end.
        boolean resultado = true;

        try {

            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            mBluetoothDevice = null;


            // When the adapter is off, control goes to the retry branch below instead of
            // connecting.
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.startDiscovery();

                mBluetoothDevice =
                        mBluetoothAdapter.getRemoteDevice(Mac);

                // This socket is replaced by the one the reflective call returns, so only the
                // reflected socket is connected.
                mySocket = mBluetoothDevice.createRfcommSocketToServiceRecord(MY_UUID);

                // Connects through the hidden createRfcommSocket method on channel 1
                Method m = mBluetoothDevice.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
                // If the method is absent, getMethod throws NoSuchMethodException, which the outer
                // catch turns into false.
                mySocket = (BluetoothSocket) m.invoke(mBluetoothDevice, Integer.valueOf(1));

                // Discovery is cancelled before connect(), because an ongoing discovery slows an
                // RFCOMM connection.
                mBluetoothAdapter.cancelDiscovery();
                try {
                    mySocket.connect();
                } catch (IOException ex) {
                    // The socket is closed, and the exception is rethrown so the outer catch
                    // reports false.
                    mySocket.close();
                    throw ex;
                }
                MyOutStream = mySocket.getOutputStream();
                MyInStream = mySocket.getInputStream();
                conectado = true;


                if (conectado == true)
                    Toast.makeText(frm,"Conectado a:\n" + mBluetoothDevice.toString() +  "  " +  mBluetoothDevice.getName(),Toast.LENGTH_LONG).show();
                else {
                    Toast.makeText(frm, "No Conectado.\n", Toast.LENGTH_LONG).show();
                    resultado = false;
                }

        } else {

                // Retries only once: the recursive call passes true, so a second disabled check
                // falls to the else and returns false. The retry uses MainScreen.imp_mac rather
                // than the Mac argument.
                if (!reintento) {
                    Toast.makeText(frm, "Bluetooth apagado, intentando encender...", Toast.LENGTH_LONG).show();
                    Intent enableBtIntent2 = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent2, REQUEST_ENABLE_BT);
                    return conectar(MainScreen.imp_mac, frm, true);
                } else {
                    Toast.makeText(frm, "No encendido.\n", Toast.LENGTH_LONG).show();
                    resultado = false;
                }
            }



        }catch (Exception e) {
            resultado = false;}

        conectado = resultado;
        return resultado;

    }


    /**
     * Builds a socket by invoking the given reflective factory with port and connects it. It
     * returns true only if connect() returned; listed exceptions are logged and give false.
     * mBluetoothDevice and mBluetoothAdapter must already be set by conectar.
     */
    protected boolean simpleComm(Method m,Integer port){
        mBluetoothAdapter.cancelDiscovery();

        boolean success = false;

        Log.d(this.toString(), "Port = "+port);
        try {
            mySocket = null;
            mySocket = (BluetoothSocket) m.invoke(mBluetoothDevice,(Object)port);

            mySocket.connect();
            success = true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(this.toString(), "IOException "+e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(this.toString(), "IllegalAccessException "+e.getMessage());
        }
        return success;
    }

    public boolean desconectar(Context frm) {
        mBluetoothDevice=null;
        try {
            if (MyOutStream != null) MyOutStream.close();
            if (MyInStream != null) MyInStream.close();
            if (mySocket != null) mySocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }



        return true;

    }
    /**
     * Each recibe call reads at most these 100 bytes.
     */
    byte[] bufferIn = new byte[100];
    int bytesIn = 0;
    String strBufferIn = "";
    String strTempIn;

    private Handler messageHandler =
            new Handler() {
                public void handleMessage(Message msg) {
                    String msgIn = String.valueOf(strBufferIn);
                }
            };
    Thread hilo1 = null;

    /**
     * Blocks on a single read of up to 100 bytes and appends them to strBufferIn, decoded with the
     * platform charset. At end of stream read returns -1, so nothing is appended. Example: 5 bytes
     * read add a 5-character string. A message with what=1 is posted either way.
     */
    public void  recibe()
    {
        try {
            bytesIn =   MyInStream.read(bufferIn);
            if (bytesIn > 0) {
                strTempIn = new String(bufferIn, 0, bytesIn);
                strBufferIn = strBufferIn + strTempIn;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        messageHandler.sendMessage(Message.obtain(messageHandler, 1));}

    public boolean enviaTexto(String TextoEscrito, Context frm)
    {
        // When not connected, the method returns false without touching the socket.
        boolean resultado = conectado;

        if (conectado) {
            if(mySocket==null) {
                Toast.makeText(frm, "\nError Enviando Caracter", Toast.LENGTH_SHORT).show();
                resultado = false;
            } else {
                try {
                    // The output stream is fetched again from the socket before each write.
                    MyOutStream = mySocket.getOutputStream();

                } catch (IOException e) {
                    Toast.makeText(frm, "\nERROR: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    resultado = false;
                }

                try {
                    // getBytes uses the platform default charset.
                    MyOutStream.write(TextoEscrito.getBytes());
                } catch (IOException e) {
                    Toast.makeText(frm, "\nERROR: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    resultado = false;
                }
            }
        }

        return resultado;

    }

}
