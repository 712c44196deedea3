/*
 * Shows the last code the scanner reports. onCreate registers a listener with Scanner that writes
 * each result into a TextView, and a button click asks Scanner to start a scan.
 */
package com.exemplo.Scanner;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.altania.e1.Scanner.Scanner;

/**
 * Tela de exemplo do leitor de códigos do M11
 */
public class MainActivity extends Activity {
    private TextView textoCodigo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        textoCodigo = findViewById(R.id.texto_codigo);

        // textoCodigo is looked up before init so that the listener has a view to write into.
        Scanner.init(this, new Scanner.OnScanListener() {
            @Override
            public void onScanResult(String code) {
                textoCodigo.setText(code);
            }
        });

        findViewById(R.id.botao_scanner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Scanner.iniciaScanner();
            }
        });
    }
}
