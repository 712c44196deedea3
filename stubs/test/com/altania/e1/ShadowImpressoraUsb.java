/*
 * Stand-in for the USB printer, a device: a Robolectric shadow of UsbDeviceConnection that keeps the
 * bytes written to the OUT endpoint and answers IN reads from the bytes put in, -1 when it has none.
 */
package com.altania.e1;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ShadowImpressoraUsb {
    public static final ByteArrayOutputStream saida = new ByteArrayOutputStream();
    public static byte[] entrada = new byte[0];
    public static final Set<UsbInterface> reivindicadas = new HashSet<>();

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return reivindicadas.add(intf);
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return reivindicadas.remove(intf);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            saida.write(buffer, 0, length);
            return length;
        }
        if (entrada.length == 0) return -1;
        int n = Math.min(length, entrada.length);
        System.arraycopy(entrada, 0, buffer, 0, n);
        entrada = Arrays.copyOfRange(entrada, n, entrada.length);
        return n;
    }
}
