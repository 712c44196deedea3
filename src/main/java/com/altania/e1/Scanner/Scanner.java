/*
 * Runs a barcode scan through the M11 device service. init stores the activity and listener, opens
 * the ConM11 connection and builds a broadcast receiver. iniciaScanner registers that receiver and
 * asks the service to trigger a scan on a background thread. The device answers with a
 * com.android.NYX_QSC_DATA broadcast whose "qsc" extra holds the code; it reaches the listener
 * once, and then the receiver is unregistered. All state is static and shared, so init must run
 * before iniciaScanner.
 */
package com.altania.e1.Scanner;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;

import com.altania.e1.Comunicacao.ConM11;
import com.exemplo.Scanner.MainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Scanner {

    private static final String TAG = "SCANNER M11";
    private static BroadcastReceiver receiver = null;
    private static Activity mActivity;
    private static OnScanListener onScanListener;
    /**
     * One worker keeps the remote trigger call off the caller's thread and runs repeated triggers
     * one after another.
     */
    private static final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    private static final ConM11 conM11 = new ConM11();

    public static Intent getScanner(Context context) {
        return new Intent(context, MainActivity.class);
    }

    public static void init(Activity activity, OnScanListener listener) {
        // A second init first unregisters the old receiver from the activity stored earlier,
        // before both fields are overwritten.
        if (receiver != null) {
            desativaScanner();
        }
        mActivity = activity;
        onScanListener = listener;
        conM11.abrir(mActivity);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.android.NYX_QSC_DATA".equals(intent.getAction())) {
                    String data = intent.getStringExtra("qsc");
                    // A broadcast without the "qsc" extra is ignored, and the receiver stays
                    // registered waiting for a real result.
                    if (data != null) {
                        if (onScanListener != null) {
                            onScanListener.onScanResult(data);
                        }
                        desativaScanner();
                    }
                }
            }
        };
    }

    private static void ativaScanner() {
        IntentFilter filter = new IntentFilter("com.android.NYX_QSC_DATA");
        mActivity.registerReceiver(receiver, filter);
    }

    public static void desativaScanner() {
        try {
            mActivity.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Log.w("Scanner", "Receiver já estava desativado.");
            e.printStackTrace();
        }
    }

    public static void iniciaScanner() {
        // Returning here means the receiver is never registered, so no result will be delivered.
        if (conM11.getPrinterService() == null) {
            Log.e("Scanner", "Serviço da impressora não conectado.");
            return;
        }
        ativaScanner();
        singleThreadExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    int res = conM11.getPrinterService().triggerQscScan();
                    Log.i("Scanner", "Scanner M11: " + res);
                } catch (RemoteException e) {
                    desativaScanner();
                    e.printStackTrace();
                }
            }
        });
    }

    private static void sendTextAsKeystrokes(String text) {
        // Instrumentation's synchronous key methods cannot run on the main thread, so each
        // character and the final Enter are sent from a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Instrumentation instr = new Instrumentation();
                for (char c : text.toCharArray()) {
                    instr.sendCharacterSync(c);
                }
                instr.sendKeyDownUpSync(KeyEvent.KEYCODE_ENTER);
            }
        }).start();
    }

    public interface OnScanListener {
        void onScanResult(String code);
    }
}
