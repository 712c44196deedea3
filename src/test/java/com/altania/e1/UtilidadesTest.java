/*
 * Checks model recognition in Utilidades against dsImpressora.IMPRESSORAS with four cases: a table
 * match, an unknown PID, a known id pair on a non-printer interface, and a null device.
 */
package com.altania.e1;

import static android.hardware.usb.UsbConstants.USB_CLASS_HID;
import static android.hardware.usb.UsbConstants.USB_CLASS_PRINTER;
import static android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK;
import static com.altania.e1.Android.dispositivo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import com.altania.e1.Impressora.Utilidades.Utilidades;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilidadesTest {
    @Test
    public void reconheceAsImpressorasDaTabela() {
        UsbDevice t58 = dispositivo(0x1209, 0x0002, USB_CLASS_PRINTER, USB_ENDPOINT_XFER_BULK);
        assertEquals("T58", Utilidades.isAltaniaPrinter(t58));
        assertTrue(Utilidades.isPrinter(t58));
        assertTrue(Utilidades.isCurrentPrinter(t58, "T58"));
        assertFalse(Utilidades.isCurrentPrinter(t58, "T80"));
        assertEquals(0x0002, Utilidades.getPrinterInfo("T58").PID);

        UsbDevice desconhecido = dispositivo(0x1209, 0x0003, USB_CLASS_PRINTER, USB_ENDPOINT_XFER_BULK);
        assertNull(Utilidades.isAltaniaPrinter(desconhecido));
        // isCurrentPrinter compares against the model name from isAltaniaPrinter. An unknown
        // device yields null, which never equals "T80".
        assertFalse(Utilidades.isCurrentPrinter(desconhecido, "T80"));
        assertNull(Utilidades.getPrinterInfo("X9"));

        // The HID interface shows that the two checks are separate: the ids still name T80, but
        // isPrinter finds no printer-class interface.
        UsbDevice semInterface = dispositivo(0x1209, 0x0001, USB_CLASS_HID, USB_ENDPOINT_XFER_BULK);
        assertEquals("T80", Utilidades.isAltaniaPrinter(semInterface));
        assertFalse(Utilidades.isPrinter(semInterface));

        // A null device makes isAltaniaPrinter return null, which isCurrentPrinter then reports as
        // false.
        assertNull(Utilidades.isAltaniaPrinter(null));
        assertFalse(Utilidades.isCurrentPrinter(null, "T80"));
    }
}
