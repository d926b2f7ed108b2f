package br.com.valdeno.fdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app as Android does: its providers, then the manifest's launcher activity. */
    private ActivityController<? extends Activity> iniciar() throws Exception {
        ProviderInfo[] provedores = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provedor : provedores) {
            Robolectric.buildContentProvider(
                    Class.forName(provedor.name).asSubclass(android.content.ContentProvider.class))
                    .create(provedor);
        }
        Intent inicio = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(
                Class.forName(inicio.getComponent().getClassName()).asSubclass(Activity.class), inicio).setup();
    }

    private static WebView navegador(Activity atividade) {
        ViewGroup conteudo = atividade.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) conteudo.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void primeiroInicioMostraDialogoObrigatorio() throws Exception {
        Activity atividade = iniciar().get();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogo.isShowing());
        assertEquals("FDV APP", shadowOf(dialogo).getTitle().toString());
        assertEquals("ex.: minhaempresa", ((EditText) shadowOf(dialogo).getView()).getHint().toString());
        assertEquals("Conectar", dialogo.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Fechar", dialogo.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertFalse(shadowOf(dialogo).isCancelable());
        dialogo.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(atividade.isFinishing());
    }
}
