/*
 * Hosts a company's web app in a full-screen WebView and adds native features that the page asks
 * for through a JavaScript bridge. On first start a dialog asks for a company identifier. It is
 * normalized, validated, saved to shared preferences and turned into an https URL under DOMINIO,
 * and later starts load the saved value directly. Link taps are filtered so only https pages on
 * that domain stay in the WebView, while every other URI goes to other apps. The page posts
 * messages to PonteFDV, which moves each action onto the UI thread: the barcode scanner, WhatsApp
 * text, or a quote PDF downloaded on the single background executor and then shared.
 */
package br.com.valdeno.fdv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MainActivity extends Activity {

    private static final String PREFS = "fdv_valdeno";
    private static final String PREF_EMPRESA = "empresa";
    private static final String DOMINIO = "fdvapp.example";
    /**
     * Accepts a single DNS-style label of 1 to 63 characters: lowercase letters, digits and
     * hyphens, with no hyphen at either end. For example "minha-empresa" matches, while "-acme",
     * "a_b" and "acme.com" do not.
     */
    private static final Pattern EMPRESA_VALIDA = Pattern.compile("^[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?$");

    private WebView navegador;
    private SharedPreferences preferencias;
    private FrameLayout raiz;
    /**
     * One thread, so PDF downloads run off the UI thread one at a time; it is shut down in
     * onDestroy.
     */
    private final ExecutorService arquivos = Executors.newSingleThreadExecutor();
    /**
     * Set when a main-frame error starts the cache retry and cleared in onPageFinished, so each
     * failure is retried at most once.
     */
    private boolean tentandoAbrirDoCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content draws behind the system bars; the insets listener below pads the root so the
        // page is not hidden under them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.rgb(11, 15, 23));
        getWindow().setNavigationBarColor(Color.rgb(11, 15, 23));

        preferencias = getSharedPreferences(PREFS, MODE_PRIVATE);
        configurarNavegador();

        raiz = new FrameLayout(this);
        raiz.setBackgroundColor(Color.rgb(11, 15, 23));
        raiz.addView(navegador, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(raiz, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ViewCompat.setOnApplyWindowInsetsListener(raiz, (view, compat) -> {
            // Padding is the combined area of the system bars and any display cutout on each edge.
            Insets barras = compat.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(barras.left, barras.top, barras.right, barras.bottom);
            return compat;
        });
        ViewCompat.requestApplyInsets(raiz);
        // Fallback when no insets were delivered: pad by the status bar height.
        raiz.post(() -> {
            if (raiz.getPaddingTop() <= 0) {
                // getIdentifier returns 0 when the resource does not exist, which leaves altura at
                // 0 and applies no padding.
                int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
                int altura = id > 0 ? getResources().getDimensionPixelSize(id) : 0;
                if (altura > 0) {
                    raiz.setPadding(0, altura, 0, 0);
                }
            }
        });

        // An empty value means no company has been chosen yet. The dialog is then mandatory, and
        // closing it finishes the activity.
        String empresa = preferencias.getString(PREF_EMPRESA, "");
        if (empresa.isEmpty()) {
            mostrarEscolhaDaEmpresa(true);
        } else {
            abrirEmpresa(empresa);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configurarNavegador() {
        navegador = new WebView(this);
        navegador.setBackgroundColor(Color.rgb(11, 15, 23));
        WebSettings ajustes = navegador.getSettings();
        ajustes.setJavaScriptEnabled(true);
        ajustes.setDomStorageEnabled(true);
        ajustes.setDatabaseEnabled(true);
        ajustes.setCacheMode(WebSettings.LOAD_DEFAULT);
        ajustes.setAllowFileAccess(false);
        ajustes.setAllowContentAccess(false);
        ajustes.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        ajustes.setMediaPlaybackRequiresUserGesture(true);
        // Appends an app marker to the default User-Agent, so every request from the page carries
        // it.
        ajustes.setUserAgentString(ajustes.getUserAgentString() + " FDV-APP/1.0.28");
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(navegador, false);
        // Exposed to the page as window.FDVApp. Calls arrive on a WebView background thread, which
        // is why PonteFDV posts its work to the UI thread.
        navegador.addJavascriptInterface(new PonteFDV(), "FDVApp");
        navegador.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the load inside the WebView; abrirForaSeNecessario
                // decides which URIs stay.
                return abrirForaSeNecessario(request.getUrl());
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Older API levels call this String overload; it routes to the same check.
                return abrirForaSeNecessario(Uri.parse(url));
            }

            // On a main-frame load failure, retry once serving from the cache.
            @Override
            public void onReceivedError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures trigger the retry, and failed subresources are ignored.
                if (request.isForMainFrame()
                        && !tentandoAbrirDoCache) {
                    tentandoAbrirDoCache = true;
                    // LOAD_CACHE_ELSE_NETWORK serves any cached copy even if stale, so a page
                    // visited before can still show without a connection.
                    view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                    view.loadUrl(request.getUrl().toString());
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Restores LOAD_DEFAULT after the retried page finishes, so later navigation goes
                // to the network first again.
                if (tentandoAbrirDoCache) {
                    tentandoAbrirDoCache = false;
                    view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                }
            }
        });
    }

    private void enviarTextoWhatsApp(String texto, String telefoneEmpresa) {
        if (texto == null || texto.isEmpty()) {
            return;
        }
        // Keeps digits only. For example "(11) 98765-4321" becomes "11987654321", whose 11 digits
        // get the prefix below to become "5511987654321".
        String destino = telefoneEmpresa == null ? "" : telefoneEmpresa.replaceAll("[^0-9]", "");
        // Local numbers (area code + number) get the Brazil country code.
        if (destino.length() >= 10 && destino.length() <= 11) {
            destino = "55" + destino;
        }
        StringBuilder uri = new StringBuilder("https://api.whatsapp.com/send?");
        // The phone parameter is added only with 12 or more digits; shorter numbers send just the
        // text with no recipient.
        if (destino.length() >= 12) uri.append("phone=").append(destino).append("&");
        uri.append("text=").append(Uri.encode(texto));
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception error) {
            Toast.makeText(this, "Não foi possível abrir o WhatsApp.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false, keeping the load in the WebView, only for https on DOMINIO or one of its
     * subdomains. http links to the same host, tel:, mailto: and any other scheme are handed to
     * other apps.
     */
    private boolean abrirForaSeNecessario(Uri uri) {
        String esquema = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String maquina = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        boolean http = esquema.equals("https") || esquema.equals("http");
        // Matching "." + DOMINIO means a host such as "xfdvapp.example" does not count as a
        // subdomain.
        if (esquema.equals("https") && (maquina.equals(DOMINIO) || maquina.endsWith("." + DOMINIO))) {
            return false;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception error) {
            Toast.makeText(this,
                    http ? "Não foi possível abrir este endereço." : "Aplicativo não encontrado.",
                    Toast.LENGTH_LONG).show();
        }
        // Returns true even when no app could open the URI, so the WebView never loads it.
        return true;
    }

    /**
     * When obrigatorio is true the dialog cannot be cancelled, and its negative button finishes
     * the activity.
     */
    private void mostrarEscolhaDaEmpresa(boolean obrigatorio) {
        EditText campo = new EditText(this);
        campo.setSingleLine(true);
        campo.setHint("ex.: minhaempresa");
        campo.setText(preferencias.getString(PREF_EMPRESA, ""));
        // Converts 24 dp to pixels for the field's side padding.
        int margem = Math.round(24 * getResources().getDisplayMetrics().density);
        campo.setPadding(margem, 0, margem, 0);
        AlertDialog dialogo = new AlertDialog.Builder(this)
                .setTitle("FDV APP")
                .setMessage("Informe o identificador da empresa. O endereço ficará no formato empresa.fdvapp.example.")
                .setView(campo)
                .setCancelable(!obrigatorio)
                .setPositiveButton("Conectar", null)
                .setNegativeButton(obrigatorio ? "Fechar" : "Cancelar", (dialog, item) -> {
                    if (obrigatorio) {
                        finish();
                    }
                })
                .create();
        // The positive button is bound on show so an invalid entry keeps the dialog open.
        dialogo.setOnShowListener(d -> dialogo.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    String empresa = normalizarEmpresa(campo.getText().toString());
                    if (!EMPRESA_VALIDA.matcher(empresa).matches()) {
                        campo.setError("Informe somente o nome usado antes de .fdvapp.example");
                        return;
                    }
                    // apply() writes in the background, and the next launch skips the dialog and
                    // opens this company.
                    preferencias.edit().putString(PREF_EMPRESA, empresa).apply();
                    dialogo.dismiss();
                    abrirEmpresa(empresa);
                }));
        dialogo.show();
    }

    private String normalizarEmpresa(String bruto) {
        // Trims and lowercases, strips an http or https scheme, cuts at the first slash, then
        // removes a trailing "." + DOMINIO. Any other domain keeps its dots and later fails
        // EMPRESA_VALIDA.
        String valor = bruto == null ? "" : bruto.trim().toLowerCase(Locale.ROOT);
        valor = valor.replaceFirst("^https?://", "");
        int barra = valor.indexOf('/');
        if (barra >= 0) {
            valor = valor.substring(0, barra);
        }
        if (valor.endsWith("." + DOMINIO)) {
            // Removes the domain length plus one for the dot, so "acme.fdvapp.example" becomes
            // "acme".
            valor = valor.substring(0, valor.length() - DOMINIO.length() - 1);
        }
        return valor;
    }

    private void abrirEmpresa(String empresa) {
        navegador.loadUrl("https://" + empresa + "." + DOMINIO + "/");
    }

    private void abrirLeitor() {
        // Accepts every barcode format, with auto zoom, through the Google Play services scanner
        // UI.
        GmsBarcodeScannerOptions opcoes = new GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
                .enableAutoZoom()
                .build();
        GmsBarcodeScanning.getClient(this, opcoes).startScan()
                .addOnSuccessListener(codigo -> {
                    String valor = codigo.getRawValue();
                    // Empty or blank readings are dropped without telling the page.
                    if (valor == null || valor.trim().isEmpty()) return;
                    // JSONObject.quote returns a quoted, escaped string literal, so quotes or
                    // backslashes in the scanned value cannot break the script.
                    String parametro = JSONObject.quote(valor.trim());
                    // The guard makes the call do nothing if the page has not defined window.FDV.
                    String chamada = "window.FDV && window.FDV.codigoLido(" + parametro + ");";
                    navegador.evaluateJavascript(chamada, null);
                })
                .addOnFailureListener(erro -> Toast.makeText(
                        this, "Não foi possível abrir o leitor de código.", Toast.LENGTH_LONG).show());
    }

    private void compartilharPdf(String numeroRecebido, String token) {
        // The origin is taken from the page shown now, so the PDF comes from the same company host
        // that the token belongs to.
        Uri atual = Uri.parse(navegador.getUrl());
        String origem = atual.getScheme() + "://" + atual.getAuthority();
        // Keeps digits only. For example "ORC-0042" becomes "0042", and an input with no digits
        // returns silently.
        String numero = numeroRecebido == null ? "" : numeroRecebido.replaceAll("[^0-9]", "");
        if (numero.isEmpty()) return;
        arquivos.execute(() -> {
            HttpURLConnection conexao = null;
            try {
                URL url = new URL(origem + "/api/orcamentos/" + numero + "/pdf");
                conexao = (HttpURLConnection) url.openConnection();
                // Waits up to 15 s to connect and 30 s between reads.
                conexao.setConnectTimeout(15000);
                conexao.setReadTimeout(30000);
                conexao.setRequestProperty("Accept", "application/pdf");
                if (token != null && !token.isEmpty()) {
                    conexao.setRequestProperty("Authorization", "Bearer " + token);
                }
                int codigo = conexao.getResponseCode();
                // A non-2xx status becomes an exception, so the catch below shows the failure
                // toast.
                if (codigo < 200 || codigo >= 300) {
                    throw new IllegalStateException("HTTP " + codigo);
                }
                File pasta = new File(getCacheDir(), "orcamentos");
                if (!pasta.exists() && !pasta.mkdirs()) {
                    throw new IllegalStateException("Pasta temporária indisponível");
                }
                // The name depends only on the number, so sharing the same quote again overwrites
                // the earlier file.
                File arquivo = new File(pasta, "Orcamento-" + numero + ".pdf");
                try (InputStream entrada = conexao.getInputStream();
                     FileOutputStream saida = new FileOutputStream(arquivo)) {
                    byte[] buffer = new byte[8192];
                    int lido;
                    // read returns -1 at end of stream, which ends the loop; a 0 return just
                    // writes nothing.
                    while ((lido = entrada.read(buffer)) >= 0) {
                        saida.write(buffer, 0, lido);
                    }
                }
                // Opening the share chooser needs the UI thread.
                runOnUiThread(() -> abrirCompartilhamento(arquivo, numero));
            } catch (Exception error) {
                runOnUiThread(() -> Toast.makeText(
                        this, "Não foi possível gerar o PDF do orçamento.", Toast.LENGTH_LONG).show());
            } finally {
                // Runs on success and on failure, releasing the connection either way.
                if (conexao != null) conexao.disconnect();
            }
        });
    }

    private void abrirCompartilhamento(File arquivo, String numero) {
        // FileProvider turns the cache file into a content URI under the authority formed by the
        // package name plus ".arquivos".
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".arquivos", arquivo);
        Intent envio = new Intent(Intent.ACTION_SEND);
        envio.setType("application/pdf");
        envio.putExtra(Intent.EXTRA_STREAM, uri);
        envio.putExtra(Intent.EXTRA_SUBJECT, "Orçamento nº " + numero);
        envio.putExtra(Intent.EXTRA_TEXT, "Orçamento nº " + numero + " em PDF");
        // The ClipData plus the read grant let whichever app is chosen read the content URI.
        envio.setClipData(ClipData.newRawUri("Orçamento " + numero, uri));
        envio.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(envio, "Enviar orçamento por WhatsApp ou e-mail"));
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first. Only at its start does the dialog offer to change
        // company (not mandatory), continue or exit.
        if (navegador.canGoBack()) {
            navegador.goBack();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("FDV APP")
                    .setMessage("Deseja trocar a empresa ou sair do aplicativo?")
                    .setPositiveButton("Trocar empresa", (dialog, item) -> mostrarEscolhaDaEmpresa(false))
                    .setNegativeButton("Continuar", null)
                    .setNeutralButton("Sair", (dialog, item) -> finish())
                    .show();
        }
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a download still in progress.
        arquivos.shutdownNow();
        if (navegador != null) {
            // The bridge is removed before destroy so the page can no longer reach it.
            navegador.removeJavascriptInterface("FDVApp");
            navegador.destroy();
        }
        super.onDestroy();
    }

    // Bridge exposed to the page as window.FDVApp.
    private final class PonteFDV {
        /**
         * Accepts either the plain string "abrirLeitor" or a JSON object whose "acao" chooses the
         * action. optString gives "" for missing keys, so a missing number makes compartilharPdf
         * return early and a missing phone sends text without a recipient. Invalid JSON and
         * unknown actions are ignored.
         */
        @JavascriptInterface
        public void postMessage(String mensagem) {
            if ("abrirLeitor".equals(mensagem)) {
                runOnUiThread(MainActivity.this::abrirLeitor);
                return;
            }
            try {
                JSONObject json = new JSONObject(mensagem);
                String acao = json.optString("acao");
                if ("compartilharPdf".equals(acao)) {
                    String numero = json.optString("numero");
                    String token = json.optString("token");
                    runOnUiThread(() -> compartilharPdf(numero, token));
                } else if ("enviarTextoWhatsApp".equals(acao)) {
                    String texto = json.optString("texto");
                    String telefone = json.optString("telefone");
                    runOnUiThread(() -> enviarTextoWhatsApp(texto, telefone));
                }
            } catch (Exception ignored) {
            }
        }
    }
}
