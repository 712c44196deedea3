/*
 * Runs the USB connection flow under Robolectric with ShadowImpressoraUsb in place of
 * UsbDeviceConnection, so each write lands in its saida buffer and each claimed interface lands in
 * reivindicadas. Each test calls iniciaApp first to clear the static state left by an earlier
 * test. It then drives attach, permission and detach broadcasts through the Android helper and
 * checks Conexao's type fields, the bytes sent and the latest toast. A successful connection is
 * expected to send ESC @ (0x1B 0x40) and report type 1, the USB external type.
 */
package com.altania.e1;

import static android.hardware.usb.UsbConstants.USB_CLASS_PRINTER;
import static android.hardware.usb.UsbConstants.USB_CLASS_VENDOR_SPEC;
import static android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK;
import static android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_INT;
import static com.altania.e1.Android.dispositivo;
import static com.altania.e1.Android.envia;
import static com.altania.e1.Android.iniciaApp;
import static com.altania.e1.Android.liga;
import static com.altania.e1.Android.responde;
import static com.altania.e1.Android.usb;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.altania.e1.Comunicacao.ConUSB;
import com.altania.e1.Comunicacao.Conexao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowImpressoraUsb.class)
public class ConUSBTest {
    /**
     * VID 0x1209 with PID 0x0001 matches the T80 entry of dsImpressora.IMPRESSORAS, and the device
     * has a printer-class interface with bulk endpoints.
     */
    private final UsbDevice t80 = dispositivo(0x1209, 0x0001, USB_CLASS_PRINTER, USB_ENDPOINT_XFER_BULK);

    private static void confereConectada() {
        assertEquals(1, Conexao.getTipo());
        assertEquals(1, Conexao.getTipoExterna());
        // Exactly two bytes: saida was reset by iniciaApp, so only the initialization command may
        // have been written.
        assertArrayEquals(new byte[] {0x1B, 0x40}, ShadowImpressoraUsb.saida.toByteArray());
        assertEquals("T80", ConUSB.getModeloConectado());
        assertEquals("Conexão USB aberta com sucesso", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Plugs the device in, then answers the permission request, and returns the last toast, which
     * carries the outcome.
     */
    private static String conecta(UsbDevice device, boolean concedida) {
        liga(device);
        responde(device, concedida);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void conectaAImpressoraLigadaQuandoOAppInicia() {
        // The device is added before iniciaApp, so it is already present at startup and is found
        // without an attach broadcast.
        usb().addOrUpdateUsbDevice(t80, false);
        iniciaApp();
        assertEquals("Dispositivo detectado: T80", ShadowToast.getTextOfLatestToast());
        responde(t80, true);
        confereConectada();
        assertEquals(1, ShadowImpressoraUsb.reivindicadas.size());
    }

    @Test
    public void errosAoConectar() {
        iniciaApp();
        assertEquals("Permissão negada", conecta(t80, false));
        // The T58 ids with a vendor-specific class match the model table but fail the
        // printer-interface check.
        assertEquals("Dispositivo não tem interface de impressora",
                conecta(dispositivo(0x1209, 0x0002, USB_CLASS_VENDOR_SPEC, USB_ENDPOINT_XFER_BULK), true));
        // Interrupt endpoints instead of bulk fail the endpoint check.
        assertEquals("Dispositivo não tem endpoints para E/S",
                conecta(dispositivo(0x1209, 0x0002, USB_CLASS_PRINTER, USB_ENDPOINT_XFER_INT), true));
        // None of the three failed attempts may leave a connection open or write any byte.
        assertEquals(0, Conexao.getTipo());
        assertEquals(0, ShadowImpressoraUsb.saida.size());
    }

    @Test
    public void abrirAutoProcuraSoSemConexao() {
        iniciaApp();
        ConUSB.AbrirAuto();
        assertEquals("Nenhuma impressora USB Altania encontrada", ShadowToast.getTextOfLatestToast());

        conecta(t80, true);
        ShadowToast.reset();
        // With a connection already open, AbrirAuto is expected to do nothing: no toast and no
        // second claim.
        ConUSB.AbrirAuto();
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("T80", ConUSB.getModeloConectado());
        assertEquals(1, ShadowImpressoraUsb.reivindicadas.size());
    }

    @Test
    public void conectaAImpressoraLigadaDepois() {
        iniciaApp();
        liga(t80);
        assertEquals("Dispositivo detectado: T80", ShadowToast.getTextOfLatestToast());
        responde(t80, true);
        confereConectada();
    }

    @Test
    public void desconectaAImpressoraDesligada() {
        iniciaApp();
        conecta(t80, true);
        usb().removeUsbDevice(t80);
        envia(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, t80));
        assertEquals("Desconectando T80", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowImpressoraUsb.reivindicadas.isEmpty());
        assertEquals(0, Conexao.getTipo());
        assertEquals("Nenhum dispositivo conectado", ConUSB.getModeloConectado());
    }
}
