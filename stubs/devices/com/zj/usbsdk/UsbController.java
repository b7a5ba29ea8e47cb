/*
 * Stand-in for the USB printer SDK (com.zj.usbsdk) that no registry serves: it finds the printer
 * through Android's UsbManager. Only the members the app calls.
 */
package com.zj.usbsdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

public class UsbController {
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

    public void close() {
    }
}
