/*
 * Stand-in: the client interface of the M11 terminal's printer service, another app on the device that
 * can't be had. Only the members that the library calls; Stub answers a binder of this same process.
 */
package net.nyx.printerservice.print;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPrinterService extends IInterface {
    void printEscposData(byte[] data) throws RemoteException;

    int triggerQscScan() throws RemoteException;

    abstract class Stub extends Binder implements IPrinterService {
        private static final String DESCRIPTOR = "net.nyx.printerservice.print.IPrinterService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPrinterService asInterface(IBinder obj) {
            return (obj == null) ? null : (IPrinterService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
