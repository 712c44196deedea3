/*
 * Stand-in for the M11 printer service, another app on the device: keeps the ESC/POS bytes that it is
 * given and scans by broadcasting the code put in front of its scanner.
 */
package net.nyx.printerservice;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;

import net.nyx.printerservice.print.IPrinterService;

public class ServicoImpressora extends IPrinterService.Stub {
    private final Context context;
    public final ByteArrayOutputStream impresso = new ByteArrayOutputStream();
    public String codigo;

    public ServicoImpressora(Context context) {
        this.context = context;
    }

    @Override
    public void printEscposData(byte[] data) {
        impresso.write(data, 0, data.length);
    }

    @Override
    public int triggerQscScan() {
        context.sendBroadcast(new Intent("com.android.NYX_QSC_DATA").putExtra("qsc", codigo));
        return 0;
    }
}
