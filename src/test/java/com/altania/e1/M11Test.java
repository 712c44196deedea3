/*
 * Exercises ConM11 and Scanner under Robolectric against a ServicoImpressora that the shadow
 * application returns for ConM11's bind intent, so bound calls run in-process. Printed bytes
 * collect in impresso, and a scan broadcasts whatever codigo holds. instalaServico registers that
 * service before each test. fechaScanner then closes the ConM11 that Scanner keeps in a static
 * field and clears the coupled connection, so tests don't see each other's state. Type 8 is the
 * coupled connection type and -4 is the no-connection code.
 */
package com.altania.e1;

import static com.altania.e1.Android.espera;
import static com.altania.e1.Android.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.altania.e1.Comunicacao.ConM11;
import com.altania.e1.Comunicacao.Conexao;
import com.altania.e1.Scanner.Scanner;
import com.exemplo.Scanner.MainActivity;
import com.exemplo.Scanner.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.nyx.printerservice.ServicoImpressora;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class M11Test {
    private static final String ACAO = "net.nyx.printerservice.IPrinterService";
    private static final ComponentName NOME = new ComponentName("net.nyx.printerservice", "net.nyx.printerservice.PrinterService");
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServicoImpressora servico = new ServicoImpressora(app);
    private Activity activity;

    /** Android's part: the M11's printer service answers ConM11's bind intent. */
    @Before
    public void instalaServico() {
        Intent intent = new Intent().setPackage("net.nyx.printerservice").setAction(ACAO);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, NOME, servico);
        // With this off, unbinding does not invoke onServiceDisconnected on the connection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Scanner keeps its ConM11 for the whole process. */
    @After
    public void fechaScanner() {
        ((ConM11) ReflectionHelpers.getStaticField(Scanner.class, "conM11")).fechar();
        Conexao.cleanConnection(false);
    }

    /**
     * Calls escrever by reflection with ESC @ and returns its result, a byte count or an error
     * code.
     */
    private static int escreve(ConM11 m11) {
        return ReflectionHelpers.callInstanceMethod(m11, "escrever", ClassParameter.from(byte[].class, new byte[] {0x1B, 0x40}));
    }

    @Test
    public void abreEFechaOServico() throws Exception {
        ConM11 m11 = new ConM11();
        assertEquals(0, m11.abrir(activity));
        assertEquals(8, Conexao.getTipo());
        // The main looper has not run yet, so the bind is not complete and writing fails with -4,
        // even though the type is already 8.
        assertEquals(-4, escreve(m11));
        idle();
        assertSame(servico, m11.getPrinterService());
        assertEquals(2, escreve(m11));
        // The bytes can reach the service after escrever returns, so the test waits until both
        // have arrived.
        espera(() -> servico.impresso.size() == 2);
        assertArrayEquals(new byte[] {0x1B, 0x40}, servico.impresso.toByteArray());
        assertEquals(0, m11.fechar());
        assertEquals(0, Conexao.getTipoAcoplada());
        // A second fechar with nothing open returns -4, and abrir works again after a close.
        assertEquals(-4, m11.fechar());
        assertEquals(0, m11.abrir(activity));
        m11.fechar();
    }

    @Test
    public void codigosDeErroAoAbrir() {
        ConM11 m11 = new ConM11();
        m11.abrir(activity);
        idle();
        // The codes are -6 when this instance is already open, -172 when another instance opens
        // while this one is bound, and -173 when the bind intent cannot be bound.
        assertEquals(-6, m11.abrir(activity));
        assertEquals(-172, new ConM11().abrir(activity));
        m11.fechar();
        shadowOf(app).declareActionUnbindable(ACAO);
        assertEquals(-173, new ConM11().abrir(activity));
    }

    @Test
    public void religaOServicoQueCaiDepoisDeUmSegundo() {
        ConM11 m11 = new ConM11();
        m11.abrir(activity);
        idle();
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(NOME);
        assertNull(m11.getPrinterService());
        // The reconnect is expected exactly one second after the drop: at 999 ms the service is
        // still null, and at 1000 ms it is the same object again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertNull(m11.getPrinterService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertSame(servico, m11.getPrinterService());
        m11.fechar();
    }

    @Test
    public void scannerEntregaOCodigoUmaVez() throws Exception {
        List<String> lidos = new ArrayList<>();
        Scanner.init(activity, lidos::add);
        Scanner.iniciaScanner();
        // Triggering before the service is bound leaves no receiver registered.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        idle();
        servico.codigo = "7891234567895";
        Scanner.iniciaScanner();
        espera(() -> !lidos.isEmpty());
        assertEquals(List.of("7891234567895"), lidos);

        // A further broadcast of the same action, with no new trigger, must not reach the
        // listener.
        activity.sendBroadcast(new Intent("com.android.NYX_QSC_DATA").putExtra("qsc", "outro"));
        idle();
        assertEquals(1, lidos.size());
        Scanner.desativaScanner();
    }

    @Test
    public void telaDoScannerMostraOCodigo() throws Exception {
        // iniciaApp clears static state first. getScanner is expected to return an intent aimed at
        // MainActivity, and the screen is then launched with that intent.
        Android.iniciaApp();
        servico.codigo = "ABC-123";
        Intent intent = Scanner.getScanner(app);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity tela = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        tela.findViewById(R.id.botao_scanner).performClick();
        TextView texto = tela.findViewById(R.id.texto_codigo);
        espera(() -> texto.getText().toString().equals("ABC-123"));
        assertEquals("ABC-123", texto.getText().toString());
    }
}
