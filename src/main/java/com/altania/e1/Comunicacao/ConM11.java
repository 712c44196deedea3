/*
 * Connects to a printer service through an Android bound service and sends ESC/POS bytes to it.
 * abrir binds using the service's package and action, and the ServiceConnection callback later
 * fills printerService, which escrever needs before it will queue any data. Print jobs go to a
 * single-thread executor, so they run one at a time in the order they were submitted. If the
 * service drops, it is bound again after one second through the main-looper handler that abrir
 * created. fechar cancels any pending rebind, unbinds and calls Conexao.cleanConnection, and every
 * entry point reports its result as an int code.
 */
package com.altania.e1.Comunicacao;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.nyx.printerservice.print.IPrinterService;

public class ConM11 {
    private IPrinterService printerService = null;
    /**
     * One worker thread, so printEscposData calls run in the order escrever submitted them and
     * never overlap.
     */
    private ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Result of the last Context.bindService call; true only means the bind request was accepted,
     * not that onServiceConnected has run.
     */
    private boolean isServiceBound = false;
    private static String TAG = "ConM11";
    private Activity mActivity;
    /**
     * Created in abrir on the activity's main looper; both the reconnect path and fechar use it,
     * so abrir must run before either.
     */
    private Handler handler;

    public IPrinterService getPrinterService() {
        return printerService;
    }

    private void setPrinterService(IPrinterService printerService) {
        this.printerService = printerService;
    }

    public ExecutorService getExecutor() {
        return singleThreadExecutor;
    }

    private void setExecutor(ExecutorService singleThreadExecutor) {
        this.singleThreadExecutor = singleThreadExecutor;
    }

    private ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "Printer service disconnected, trying to reconnect.");
            // Cleared first so escrever returns -4 in the gap until the service reconnects.
            printerService = null;

            // Retries the bind after 1000 ms with the activity stored by abrir; the new result
            // overwrites isServiceBound.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bindService(mActivity);
                }
            }, 1000);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected: " + name);
            printerService = IPrinterService.Stub.asInterface(service);
        }
    };

    /**
     * Returns 0 once the bind request is accepted, -6 if a service interface is already held, -172
     * if Conexao already reports a coupled connection, and -173 if the bind request fails. On
     * success the coupled type is recorded as 8 and also made the current type.
     */
    public int abrir(Activity context) {
        mActivity = context;
        handler = new Handler(mActivity.getMainLooper());

        if (printerService != null) {
            Log.e(TAG, "CONEXAO_ATIVA");
            return -6;
        }

        if (Conexao.getTipoAcoplada() != 0) {  // another coupled connection is already active
            Log.e(TAG, "Conexão com outro dispositivo já está ativa.");
            return -172;
        }

        bindService(context);

        // printerService may still be null here, because onServiceConnected arrives later on the
        // main thread.
        if (isServiceBound) {
            Log.i(TAG, "Conexao Aberta com sucesso.");
            Conexao.setTipoAcoplada(8);
            Conexao.setTipo(Conexao.getTipoAcoplada());
            return 0;
        } else {
            Log.e(TAG, "Erro ao tentar vincular o serviço da impressora.");
            return -173;
        }
    }

    private void bindService(Activity context) {
        Intent intent = new Intent();
        intent.setPackage("net.nyx.printerservice");
        intent.setAction("net.nyx.printerservice.IPrinterService");
        // BIND_AUTO_CREATE starts the service if it is not running, and the explicit package
        // limits the intent to a single app.
        isServiceBound = context.bindService(intent, connService, Context.BIND_AUTO_CREATE);

        if (isServiceBound) {
            Log.i(TAG, "Tentando vincular ao serviço da impressora.");
        } else {
            Log.e(TAG, "Falha ao tentar vincular ao serviço da impressora.");
        }
    }

    /**
     * Returns -4 when nothing is bound; otherwise returns 0 after clearing the fields and the
     * Conexao state.
     */
    public int fechar() {
        if (!isServiceBound) {
            return -4;
        }

        // onServiceDisconnected is not called for an explicit unbind, so closing never schedules
        // the rebind, and a rebind that a dropped service already scheduled is cancelled.
        handler.removeCallbacksAndMessages(null);
        mActivity.unbindService(connService);
        isServiceBound = false;
        printerService = null;
        Conexao.cleanConnection(false);
        Log.i(TAG, "Serviço da impressora desconectado.");
        return 0;
    }

    /**
     * Returns the byte count, -4 when not connected, -175 for null data and -176 for an empty
     * array, which is still queued. The count is returned before the job runs, so a later
     * RemoteException is only printed. For example, 12 bytes returns 12.
     */
    int escrever(byte[] data) {
        int numero = data == null ? 0 : data.length;

        // Until onServiceConnected has set printerService there is nothing to print with.
        if (!isServiceBound || printerService == null) {
            return -4;
        }

        if (data == null) {
            return -175;
        }

        singleThreadExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads the field at run time, so the job uses whatever interface is held when
                    // it executes.
                    getPrinterService().printEscposData(data);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        return (numero > 0) ? numero : -176;
    }
}
