/*
 * Robolectric tests that drive the app's launcher activity through its company dialog, its WebView
 * client, its JavaScript bridge and its lifecycle, and check the intents, toasts, dialogs and
 * preferences that result. Each test starts the activity from the manifest with iniciar,
 * optionally seeding the saved company first, then reaches the views, the bridge object and the
 * private download executor through the small helpers. Dialog clicks and bridge calls are followed
 * by idling the main looper so that posted work runs before the assertions. The PDF tests also
 * start a local HTTP server on a free port and stop it in a finally block.
 */
package br.com.valdeno.fdv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import br.com.valdeno.fdv.stubs.ServidorFDV;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The site URL expected for the company "loja". It is both the URL loaded when that company is
     * saved and the prefix for the page URLs in the error tests.
     */
    private static final String LOJA = "https://loja.fdvapp.example/";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file that the tests seed and that the activity writes the key "empresa"
     * to. Tests that start without seeding rely on each test beginning with no saved company.
     */
    private final SharedPreferences preferencias = app.getSharedPreferences("fdv_valdeno", 0);

    /** Starts the app as Android does, from the manifest's launcher activity. */
    private ActivityController<? extends Activity> iniciar() throws Exception {
        // Resolves the launcher activity declared in the manifest, so the tests never name the
        // activity class.
        Intent inicio = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume and makes it visible, so
        // dialogs and the page load are already in place on return.
        return Robolectric.buildActivity(
                Class.forName(inicio.getComponent().getClassName()).asSubclass(Activity.class), inicio).setup();
    }

    private Activity iniciarComEmpresa() throws Exception {
        // commit() writes synchronously before the activity starts, so the activity finds the
        // company when it is created and skips the dialog.
        preferencias.edit().putString("empresa", "loja").commit();
        return iniciar().get();
    }

    /** Starts a provider that the manifest declares, as Android does; ML Kit's stays up for the run. */
    private void iniciarProvedor(String nome) throws Exception {
        // Only a provider whose class name matches is created, using the manifest's ProviderInfo.
        // If none matches, nothing happens and no error is raised.
        for (ProviderInfo provedor : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            if (provedor.name.equals(nome)) {
                Robolectric.buildContentProvider(Class.forName(nome).asSubclass(ContentProvider.class)).create(provedor);
            }
        }
    }

    private static ViewGroup raiz(Activity atividade) {
        // The first child of the content frame is the root view the activity set. The helpers
        // below assume that the WebView is that root's first child.
        return (ViewGroup) ((ViewGroup) atividade.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static WebView navegador(Activity atividade) {
        return (WebView) raiz(atividade).getChildAt(0);
    }

    /** Calls window.FDVApp.postMessage as the page does. */
    private static void ponte(Activity atividade, String mensagem) throws Exception {
        // The bridge is looked up under the name the page uses. Its method is called by reflection
        // with setAccessible, so the bridge class needs no public type the test can see.
        Object ponte = shadowOf(navegador(atividade)).getJavascriptInterface("FDVApp");
        Method postMessage = ponte.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(ponte, mensagem);
    }

    private static ExecutorService downloads(Activity atividade) throws Exception {
        // Reads the activity's private field "arquivos" by reflection. Tests use it to wait for
        // background downloads and to check that the executor is shut down.
        Field campo = atividade.getClass().getDeclaredField("arquivos");
        campo.setAccessible(true);
        return (ExecutorService) campo.get(atividade);
    }

    private static void ocioso() {
        // Runs every task queued on the main looper, such as posted toasts, dialog changes and
        // intent launches.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialogo() {
        // Returns the most recent dialog shown in this test, or null when none was shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static EditText campo(AlertDialog dialogo) {
        // The dialog's custom view is expected to be the EditText itself, not a layout that wraps
        // it.
        return (EditText) shadowOf(dialogo).getView();
    }

    private static String botao(AlertDialog dialogo, int qual) {
        return dialogo.getButton(qual).getText().toString();
    }

    private static void clicar(int qual) {
        // Idling after the click lets work that the button listener posts take effect before the
        // caller asserts.
        dialogo().getButton(qual).performClick();
        ocioso();
    }

    private Intent proximaAtividade() {
        // Each call removes and returns the next recorded intent, or returns null when there are
        // none left. Tests can therefore check that nothing was started.
        return shadowOf(app).getNextStartedActivity();
    }

    private static WebResourceRequest pedido(String url, boolean principal) {
        // The proxy answers getUrl with the parsed URL and every other method with the flag, which
        // is what isForMainFrame needs. Calling a method whose return type is not boolean would
        // fail with a cast error.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, metodo, argumentos) -> metodo.getName().equals("getUrl") ? Uri.parse(url) : principal);
    }

    /**
     * A host-lookup error, as the WebView reports when there is no network.
     */
    private static final WebResourceError SEM_REDE = new WebResourceError() {
        @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        @Override public CharSequence getDescription() { return "offline"; }
    };

    @Test
    public void primeiroInicioMostraDialogoObrigatorio() throws Exception {
        Activity atividade = iniciar().get();
        AlertDialog dialogo = dialogo();
        assertTrue(dialogo.isShowing());
        assertFalse(shadowOf(dialogo).isCancelable());
        assertEquals("FDV APP", shadowOf(dialogo).getTitle().toString());
        assertEquals("ex.: minhaempresa", campo(dialogo).getHint().toString());
        assertEquals("Conectar", botao(dialogo, AlertDialog.BUTTON_POSITIVE));
        assertEquals("Fechar", botao(dialogo, AlertDialog.BUTTON_NEGATIVE));
        // On first run the dialog cannot be cancelled, so "Fechar" is the only way out, and it
        // finishes the activity.
        clicar(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(atividade.isFinishing());
    }

    @Test
    public void conectarNormalizaSalvaEAbreOSite() throws Exception {
        Activity atividade = iniciar().get();
        // The input traces to "loja": surrounding spaces are trimmed, the scheme and the path "/x"
        // are dropped, the text is lower-cased, and the label before ".fdvapp.example" is kept.
        // The site is then LOJA.
        campo(dialogo()).setText("  HTTPS://Loja.fdvapp.example/x ");
        clicar(AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialogo().isShowing());
        assertEquals("loja", preferencias.getString("empresa", null));
        assertEquals(LOJA, shadowOf(navegador(atividade)).getLastLoadedUrl());
    }

    @Test
    public void empresaVaziaMantemODialogoComErro() throws Exception {
        iniciar();
        // Blank input must leave the dialog open with an error on the field and save nothing.
        campo(dialogo()).setText("  ");
        clicar(AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialogo().isShowing());
        assertNotNull(campo(dialogo()).getError());
        assertFalse(preferencias.contains("empresa"));
    }

    @Test
    public void inicioComEmpresaSalvaAbreOSiteSemDialogo() throws Exception {
        Activity atividade = iniciarComEmpresa();
        assertNull(dialogo());
        assertEquals(LOJA, shadowOf(navegador(atividade)).getLastLoadedUrl());
    }

    @Test
    public void linksDoSiteFicamEOsOutrosVaoParaOutroApp() throws Exception {
        WebView navegador = navegador(iniciarComEmpresa());
        WebViewClient cliente = shadowOf(navegador).getWebViewClient();
        // Both URLs stay in the WebView because they use https on fdvapp.example or one of its
        // subdomains. Below, an http URL, a host that merely ends in the same letters without a
        // dot, and a mailto link are all handed to ACTION_VIEW.
        assertFalse(cliente.shouldOverrideUrlLoading(navegador, pedido("https://fdvapp.example/p", true)));
        assertFalse(cliente.shouldOverrideUrlLoading(navegador, pedido("https://a.loja.fdvapp.example/", true)));
        assertNull(proximaAtividade());
        for (String fora : new String[] {"http://loja.fdvapp.example/", "https://xfdvapp.example/", "mailto:a@b.com"}) {
            assertTrue(cliente.shouldOverrideUrlLoading(navegador, pedido(fora, true)));
            Intent intent = proximaAtividade();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(fora, intent.getDataString());
        }
    }

    @Test
    public void linkSemAppMostraAviso() throws Exception {
        WebView navegador = navegador(iniciarComEmpresa());
        // With checkActivities on, startActivity throws when no activity resolves, which triggers
        // the toasts. The http URL and the tel URL produce different messages.
        shadowOf(app).checkActivities(true);
        shadowOf(navegador).getWebViewClient().shouldOverrideUrlLoading(navegador, pedido("http://outro.example/", true));
        assertEquals("Não foi possível abrir este endereço.", ShadowToast.getTextOfLatestToast());
        shadowOf(navegador).getWebViewClient().shouldOverrideUrlLoading(navegador, pedido("tel:1130000000", true));
        assertEquals("Aplicativo não encontrado.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void erroNaPaginaPrincipalTentaOCacheUmaVez() throws Exception {
        WebView navegador = navegador(iniciarComEmpresa());
        WebViewClient cliente = shadowOf(navegador).getWebViewClient();
        // A sub-resource error (principal false) changes nothing. The first main-frame error
        // switches to LOAD_CACHE_ELSE_NETWORK and reloads that URL, and the second error does not
        // reload. onPageFinished restores LOAD_DEFAULT.
        cliente.onReceivedError(navegador, pedido(LOJA + "quadro", false), SEM_REDE);
        assertEquals(WebSettings.LOAD_DEFAULT, navegador.getSettings().getCacheMode());
        assertEquals(LOJA, shadowOf(navegador).getLastLoadedUrl());
        cliente.onReceivedError(navegador, pedido(LOJA + "p", true), SEM_REDE);
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, navegador.getSettings().getCacheMode());
        assertEquals(LOJA + "p", shadowOf(navegador).getLastLoadedUrl());
        cliente.onReceivedError(navegador, pedido(LOJA + "q", true), SEM_REDE);
        assertEquals(LOJA + "p", shadowOf(navegador).getLastLoadedUrl());
        cliente.onPageFinished(navegador, LOJA + "p");
        assertEquals(WebSettings.LOAD_DEFAULT, navegador.getSettings().getCacheMode());
    }

    @Test
    public void voltarUsaOHistoricoEDepoisOfereceSair() throws Exception {
        Activity atividade = iniciarComEmpresa();
        // The shadow reports the history that the activity consults. Back goes back once and shows
        // no dialog; with no history it offers the exit dialog.
        shadowOf(navegador(atividade)).setCanGoBack(true);
        atividade.onBackPressed();
        assertEquals(1, shadowOf(navegador(atividade)).getGoBackInvocations());
        assertNull(dialogo());
        shadowOf(navegador(atividade)).setCanGoBack(false);
        atividade.onBackPressed();
        assertEquals("Trocar empresa", botao(dialogo(), AlertDialog.BUTTON_POSITIVE));
        assertEquals("Continuar", botao(dialogo(), AlertDialog.BUTTON_NEGATIVE));
        // The neutral button is the one that closes the app. The positive button changes the
        // company and the negative one dismisses the dialog.
        clicar(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(atividade.isFinishing());
    }

    @Test
    public void continuarFicaETrocarEmpresaReabreODialogoPreenchido() throws Exception {
        Activity atividade = iniciarComEmpresa();
        atividade.onBackPressed();
        clicar(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(atividade.isFinishing());
        atividade.onBackPressed();
        // The reopened dialog differs from the first-run one: it can be cancelled, it is prefilled
        // with the saved company, and its negative button reads "Cancelar" instead of "Fechar".
        clicar(AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialogo().isShowing());
        assertTrue(shadowOf(dialogo()).isCancelable());
        assertEquals("loja", campo(dialogo()).getText().toString());
        assertEquals("Cancelar", botao(dialogo(), AlertDialog.BUTTON_NEGATIVE));
    }

    // No Play services or camera here, so the real scanner fails.
    @Test
    public void leitorSemPlayServicesMostraAviso() throws Exception {
        // The ML Kit init provider must exist before the scanner is requested. Without Play
        // services the failure then arrives asynchronously.
        iniciarProvedor("com.google.mlkit.common.internal.MlKitInitProvider");
        Activity atividade = iniciarComEmpresa();
        ponte(atividade, "abrirLeitor");
        // Polls for up to about five seconds (100 rounds of 50 ms), idling the looper each round
        // so that a toast posted from another thread can appear.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            ocioso();
            Thread.sleep(50);
        }
        assertEquals("Não foi possível abrir o leitor de código.", ShadowToast.getTextOfLatestToast());
        assertFalse(atividade.isFinishing());
    }

    /** Loads the FDV server's replacement as the page shown, then asks the bridge for a PDF. */
    private void pedirPdf(Activity atividade, ServidorFDV servidor, String mensagem) throws Exception {
        navegador(atividade).loadUrl("http://127.0.0.1:" + servidor.porta() + "/");
        ponte(atividade, mensagem);
        // Waiting on an empty task relies on the executor running tasks in submission order, so
        // the download queued by the bridge has finished. Idling then delivers its result to the
        // main thread.
        downloads(atividade).submit(() -> { }).get();
        ocioso();
    }

    @Test
    public void compartilharPdfBaixaDoServidorEAbreOEnvio() throws Exception {
        // Port 0 lets the system choose a free port, which porta() reports.
        ServidorFDV servidor = new ServidorFDV(0);
        try {
            // The FileProvider must be created so that the content URI in the share intent can be
            // opened and read back.
            iniciarProvedor("androidx.core.content.FileProvider");
            pedirPdf(iniciar().get(), servidor, "{\"acao\":\"compartilharPdf\",\"numero\":\"ORC-12\",\"token\":\"abc\"}");
            Intent escolha = proximaAtividade();
            assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
            Intent envio = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, envio.getAction());
            assertEquals("application/pdf", envio.getType());
            assertTrue((envio.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            Uri arquivo = envio.getParcelableExtra(Intent.EXTRA_STREAM);
            // "ORC-12" yields the number "12", which names the file "Orcamento-12.pdf". The bytes
            // must match exactly what the server generates for "12".
            assertEquals("content://br.com.valdeno.fdv.arquivos", arquivo.getScheme() + "://" + arquivo.getAuthority());
            assertEquals("Orcamento-12.pdf", arquivo.getLastPathSegment());
            assertArrayEquals(ServidorFDV.pdf("12"), app.getContentResolver().openInputStream(arquivo).readAllBytes());
        } finally {
            servidor.parar();
        }
    }

    @Test
    public void pdfSemNumeroNaoPedeESemTokenMostraAviso() throws Exception {
        ServidorFDV servidor = new ServidorFDV(0);
        try {
            Activity atividade = iniciar().get();
            // With no digits in the number, no request is made and no toast appears. Without a
            // token the server answers 401, which ends in the PDF error toast and no chooser.
            pedirPdf(atividade, servidor, "{\"acao\":\"compartilharPdf\",\"numero\":\"ORC\",\"token\":\"abc\"}");
            assertNull(ShadowToast.getLatestToast());
            pedirPdf(atividade, servidor, "{\"acao\":\"compartilharPdf\",\"numero\":\"ORC-12\"}");
            assertEquals("Não foi possível gerar o PDF do orçamento.", ShadowToast.getTextOfLatestToast());
            assertNull(proximaAtividade());
        } finally {
            servidor.parar();
        }
    }

    /**
     * Builds the JSON bridge message by concatenation, so the values go in unescaped.
     */
    private static String whatsApp(String texto, String telefone) {
        return "{\"acao\":\"enviarTextoWhatsApp\",\"texto\":\"" + texto + "\",\"telefone\":\"" + telefone + "\"}";
    }

    @Test
    public void whatsAppAbreComONumeroDoBrasil() throws Exception {
        ponte(iniciarComEmpresa(), whatsApp("Olá", "(11) 98765-4321"));
        Intent intent = proximaAtividade();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The digits 11987654321 (eleven digits) get the country code 55. "Olá" is percent-encoded
        // as UTF-8, giving Ol%C3%A1.
        assertEquals("https://api.whatsapp.com/send?phone=5511987654321&text=Ol%C3%A1", intent.getDataString());
    }

    @Test
    public void regrasDoNumeroDoWhatsApp() throws Exception {
        Activity atividade = iniciarComEmpresa();
        // A number that already carries 55 keeps it without doubling it. Nine digits are too few,
        // so the phone parameter is dropped. Empty text starts nothing, and an empty phone with
        // checkActivities on leads to the WhatsApp toast.
        ponte(atividade, whatsApp("oi", "+55 11 98765-4321"));
        assertEquals("https://api.whatsapp.com/send?phone=5511987654321&text=oi", proximaAtividade().getDataString());
        ponte(atividade, whatsApp("oi", "98765-4321"));
        assertEquals("https://api.whatsapp.com/send?text=oi", proximaAtividade().getDataString());
        ponte(atividade, whatsApp("", "(11) 98765-4321"));
        assertNull(proximaAtividade());
        shadowOf(app).checkActivities(true);
        ponte(atividade, whatsApp("oi", ""));
        assertEquals("Não foi possível abrir o WhatsApp.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void telaEscuraRecuadaPelasBarrasComIconeETemaDoLauncher() throws Exception {
        Activity atividade = iniciarComEmpresa();
        ApplicationInfo aplicativo = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0);
        // The manifest's application label, icon, theme and network security config must point at
        // these resources.
        assertEquals(R.string.app_name, aplicativo.labelRes);
        assertEquals(R.drawable.fdv_icon, aplicativo.icon);
        assertEquals(R.style.Theme_FDVTISINOP, aplicativo.theme);
        assertEquals(R.xml.network_security_config, aplicativo.networkSecurityConfigRes);
        ViewGroup raiz = raiz(atividade);
        // The root view's background must be exactly this solid color.
        assertEquals(Color.rgb(11, 15, 23), ((ColorDrawable) raiz.getBackground()).getColor());
        // No insets reach the window here, so the status bar height is the fallback.
        ocioso();
        assertTrue(raiz.getPaddingTop() > 0);
        // Each side takes its value from whichever inset type sets it: left 30 from the cutout,
        // top 24 and bottom 48 from the system bars.
        ViewCompat.dispatchApplyWindowInsets(raiz, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 0, 0, 0))
                .build());
        assertEquals(30, raiz.getPaddingLeft());
        assertEquals(24, raiz.getPaddingTop());
        assertEquals(48, raiz.getPaddingBottom());
    }

    @Test
    public void fecharParaDownloadsERemoveAPonteEONavegador() throws Exception {
        ActivityController<? extends Activity> controle = iniciar();
        // The WebView is captured before destroy so that it can still be inspected after the
        // activity tears down its views.
        WebView navegador = navegador(controle.get());
        // Destroying the activity must shut down the download executor, remove the "FDVApp" bridge
        // and destroy the WebView.
        controle.destroy();
        assertTrue(downloads(controle.get()).isShutdown());
        assertNull(shadowOf(navegador).getJavascriptInterface("FDVApp"));
        assertTrue(shadowOf(navegador).wasDestroyCalled());
    }
}
