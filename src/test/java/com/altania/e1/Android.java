package com.altania.e1;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import com.altania.e1.Comunicacao.ConUSB;
import com.altania.e1.Comunicacao.Conexao;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

/** Plays Android's and the system's part in the tests. */
final class Android {
    private static int dispositivos;

    /** Android starting the app; the library's static state of an earlier test is cleared first. */
    static void iniciaApp() {
        ReflectionHelpers.setStaticField(ConUSB.class, "initialized", false);
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        Conexao.cleanConnection(true);
        Conexao.cleanConnection(false);
        ShadowImpressoraUsb.saida.reset();
        ShadowImpressoraUsb.reivindicadas.clear();
        Robolectric.setupContentProvider(InitializationProvider.class);
    }

    /** A USB device with one interface of the given class and two endpoints (OUT, IN) of the given type. */
    static UsbDevice dispositivo(int vid, int pid, int classe, int tipoEndpoint) {
        UsbInterface intf = new UsbInterface(0, 0, "impressora", classe, 0, 0);
        intf.setEndpoints(new Parcelable[] {new UsbEndpoint(0x01, tipoEndpoint, 64, 0), new UsbEndpoint(0x81, tipoEndpoint, 64, 0)});
        UsbConfiguration configuracao = new UsbConfiguration(1, "padrao", 0, 50);
        configuracao.setInterfaces(new Parcelable[] {intf});
        return new UsbDevice.Builder("/dev/bus/usb/001/" + (++dispositivos), vid, pid, 0, 0, 0, "fabricante", "impressora",
                "1.0", new UsbConfiguration[] {configuracao}, "serie", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    static ShadowUsbManager usb() {
        return shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
    }

    /** The system when a device is plugged in. */
    static void liga(UsbDevice device) {
        usb().addOrUpdateUsbDevice(device, false);
        envia(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The system answering the app's permission request. */
    static void responde(UsbDevice device, boolean concedida) {
        usb().addOrUpdateUsbDevice(device, concedida);
        envia(new Intent("com.altania.e1.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, concedida));
    }

    static void envia(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while other threads work, for at most 5 s. */
    static void espera(BooleanSupplier condicao) throws InterruptedException {
        for (int i = 0; i < 500 && !condicao.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }
}
