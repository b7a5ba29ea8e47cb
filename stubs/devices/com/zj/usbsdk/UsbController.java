/*
 * Stand-in for the USB printer SDK (com.zj.usbsdk) that no registry serves: it finds the printer
 * through Android's UsbManager and sends bytes to it over its bulk OUT endpoint. It also keeps every
 * byte it is sent for a device (whether or not a connection could be opened), so a run can read
 * what would have printed (getBytesEnviados / limpiarBytesEnviados). Only the members the app calls.
 */
package com.zj.usbsdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class UsbController {
    private static final ByteArrayOutputStream enviados = new ByteArrayOutputStream();

    private final Context contexto;
    private final Handler handler;

    public UsbController(Context contexto, Handler handler) {
        this.contexto = contexto;
        this.handler = handler;
    }

    private UsbManager manager() {
        return (UsbManager) contexto.getSystemService(Context.USB_SERVICE);
    }

    /**
     * The attached device with this vendor and product id, or null.
     */
    public UsbDevice getDev(int vid, int pid) {
        for (UsbDevice dispositivo : manager().getDeviceList().values()) {
            if (dispositivo.getVendorId() == vid && dispositivo.getProductId() == pid) {
                return dispositivo;
            }
        }
        return null;
    }

    public boolean isHasPermission(UsbDevice dispositivo) {
        return manager().hasPermission(dispositivo);
    }

    public void getPermission(UsbDevice dispositivo) {
        PendingIntent permiso = PendingIntent.getBroadcast(contexto, 0, new Intent("com.zj.usbsdk.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE);
        manager().requestPermission(dispositivo, permiso);
    }

    /**
     * Sends the bytes to the device; nothing happens without a device.
     */
    public void sendByte(byte[] datos, UsbDevice dispositivo) {
        if (datos == null || dispositivo == null) {
            return;
        }
        synchronized (enviados) {
            enviados.write(datos, 0, datos.length);
        }
        UsbDeviceConnection conexion = null;
        UsbInterface interfaz = null;
        try {
            conexion = manager().openDevice(dispositivo);
            if (conexion == null) {
                return;
            }
            for (int i = 0; i < dispositivo.getInterfaceCount() && interfaz == null; i++) {
                UsbInterface candidata = dispositivo.getInterface(i);
                for (int e = 0; e < candidata.getEndpointCount(); e++) {
                    UsbEndpoint punto = candidata.getEndpoint(e);
                    if (punto.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && punto.getDirection() == UsbConstants.USB_DIR_OUT) {
                        interfaz = candidata;
                        conexion.claimInterface(interfaz, true);
                        conexion.bulkTransfer(punto, datos, datos.length, 5000);
                        break;
                    }
                }
            }
        } catch (RuntimeException e) {
            // The bytes are kept above; a failed transfer prints nothing, as with the SDK.
        } finally {
            if (conexion != null) {
                if (interfaz != null) {
                    conexion.releaseInterface(interfaz);
                }
                conexion.close();
            }
        }
    }

    /**
     * All the bytes sent to a device since the start or the last limpiarBytesEnviados.
     */
    public static byte[] getBytesEnviados() {
        synchronized (enviados) {
            return enviados.toByteArray();
        }
    }

    /**
     * The bytes sent, read as text in the given charset (printer commands included).
     */
    public static String getTextoEnviado(String charset) {
        return new String(getBytesEnviados(), Charset.forName(charset));
    }

    public static void limpiarBytesEnviados() {
        synchronized (enviados) {
            enviados.reset();
        }
    }

    public void close() {
    }
}
