/*
 * Drives the Permissoes Capacitor plugin inside MainActivity under Robolectric by posting calls
 * through the JavaScript interface the web side uses, then reading the reply from the JavaScript
 * the bridge evaluates. Each test starts with a fresh activity from abrirApp and shapes the
 * simulated device: SDK level, maker, battery exemption and which settings screens exist. It then
 * calls chamar, which pumps the loopers and plays the user for any dialog or screen the plugin
 * opens. iniciar also runs from the command line through system properties.
 */
package br.com.priroto.premiumtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** O app sob o Robolectric no papel do aparelho; as chamadas vêm como do lado web. */
@RunWith(RobolectricTestRunner.class)
public class PermissoesPluginTest {

  /** Falta ao host um provedor de WebView; este controlador não faz nada. */
  @Implements(ServiceWorkerController.class)
  public static class SemServiceWorker {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // Returns a new controller on each call; its settings are null and any client it is given is
      // discarded.
      return new ServiceWorkerController() {
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /**
   * Extra key under which a permission request carries its names; chamar uses it to tell a
   * permission dialog from a settings screen and sends it back in the result.
   */
  private static final String PERMISSOES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
  private MainActivity app;
  /**
   * Last settings intent started during the latest chamar, or null if there was none.
   */
  private Intent telaAberta;
  /**
   * Makes each callbackId distinct, so every reply is matched to its own call.
   */
  private int chamadas;

  @Before
  public void abrirApp() {
    // Reports an installed WebView package so the bridge finds a provider before the activity is
    // built and taken through start-up.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "131.0.6778.200";
    ShadowWebView.setCurrentWebViewPackage(webView);
    app = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** O início do app; com -Dmetodo, faz essa chamada (ver o README). */
  @Test
  public void iniciar() throws Exception {
    assertNotNull(app.getBridge().getPlugin("Permissoes"));
    WebResourceRequest pedido = new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse("https://localhost/"); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
    // Fetches the root page the WebView would load from the bridge's local server; it must contain
    // the injected proxy for Permissoes.
    try (InputStream in = app.getBridge().getLocalServer().shouldInterceptRequest(pedido).getData()) {
      String pagina = new String(in.readAllBytes(), "UTF-8");
      assertTrue(pagina.contains("Capacitor.Plugins.Permissoes"));
      System.out.println("Ponte com Permissoes; página: "
          + pagina.replaceAll("(?s).*<title>(.*?)</title>.*", "$1"));
    }
    String metodo = System.getProperty("metodo");
    // Without -Dmetodo only the bridge is checked; fabricante, modelo, isento and telas
    // (comma-separated actions) set up the device, and resposta=negar makes the user deny.
    if (metodo == null) return;
    ShadowBuild.setManufacturer(System.getProperty("fabricante", "Samsung"));
    ShadowBuild.setModel(System.getProperty("modelo", "SM-A515F"));
    isentar(Boolean.getBoolean("isento"));
    if (System.getProperty("telas") != null) deixarTelas(System.getProperty("telas").split(","));
    String resposta = chamar(metodo, !"negar".equals(System.getProperty("resposta")));
    System.out.println(metodo + " -> " + resposta);
  }

  private void isentar(boolean isento) {
    shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), isento);
  }

  /** Só estas telas de configuração (ações sem "android.settings.") existem no aparelho. */
  private void deixarTelas(String... acoes) {
    // With checkActivities on, an intent nothing resolves cannot be started, so only the actions
    // registered below exist; calling with no actions leaves none.
    shadowOf(app.getApplication()).checkActivities(true);
    for (String acao : acoes) {
      Intent tela = new Intent("android.settings." + acao);
      // Non-IGNORE actions are matched with this app's package: URI, as for
      // APPLICATION_DETAILS_SETTINGS.
      if (!acao.startsWith("IGNORE")) tela.setData(Uri.fromParts("package", app.getPackageName(), null));
      shadowOf(app.getPackageManager()).addResolveInfoForIntent(tela, new ResolveInfo());
    }
  }

  /** Posta como o native-bridge.js; o usuário concede ou nega o diálogo, e isenta o app ou não. */
  private String chamar(String metodo, boolean permitir) throws Exception {
    WebView webView = app.getBridge().getWebView();
    // Pre-increment gives 1 on the first call, 2 on the next; this quoted fragment is what the
    // reply must contain.
    String id = "\"callbackId\":\"" + ++chamadas + "\"";
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
        "{" + id + ",\"pluginId\":\"Permissoes\",\"methodName\":\"" + metodo + "\",\"options\":{},\"type\":\"message\"}");
    telaAberta = null;
    // Polls at most 500 times with a 10 ms sleep after each, about five seconds, before failing.
    for (int i = 0; i < 500; i++, Thread.sleep(10)) {
      // Plugin methods run on the bridge's taskHandler thread, read by reflection, so its looper
      // is idled as well as the main one, where replies and activity starts land.
      shadowOf(ReflectionHelpers.<Handler>getField(app.getBridge(), "taskHandler").getLooper()).idle();
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      if (js != null && js.contains(id)) return js;
      ShadowActivity.IntentForResult tela = shadowOf(app).getNextStartedActivityForResult();
      if (tela == null) continue;
      // An intent with permission names is the system dialog; one without is taken as a settings
      // screen.
      String[] dialogo = tela.intent.getStringArrayExtra(PERMISSOES);
      int[] respostas = new int[dialogo == null ? 0 : dialogo.length];
      // 0 is PERMISSION_GRANTED and -1 PERMISSION_DENIED, one per name, e.g. two entries for fine
      // and coarse location.
      Arrays.fill(respostas, permitir ? 0 : -1);
      if (dialogo == null) telaAberta = tela.intent;
      // Allowing a settings screen stands for the user exempting the app, so the plugin finds the
      // new state when it reads it again.
      if (dialogo == null && permitir) isentar(true);
      if (dialogo != null && permitir) shadowOf(app.getApplication()).grantPermissions(dialogo);
      // Always RESULT_OK; for a settings screen the names extra is null and the results array
      // empty.
      shadowOf(app).receiveResult(tela.intent, Activity.RESULT_OK,
          new Intent().putExtra(PERMISSOES, dialogo).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", respostas));
    }
    throw new AssertionError("sem resposta para " + metodo);
  }

  private String dados(String metodo, boolean permitir) throws Exception {
    String js = chamar(metodo, permitir);
    // Keeps what follows "data": minus the reply's last two characters, leaving the returned
    // object such as {"estado":"granted"}.
    return js.substring(js.indexOf("\"data\":") + 7, js.length() - 2);
  }

  private String pedidas() {
    // Permissions of the most recent request, e.g. [android.permission.POST_NOTIFICATIONS].
    return Arrays.toString(shadowOf(app).getLastRequestedPermission().requestedPermissions);
  }

  @Test
  public void notificacoesDevolvemARespostaDoDialogo() throws Exception {
    // Denied first and granted second shows that the result follows the user's answer to the
    // dialog.
    assertEquals("{\"estado\":\"denied\"}", dados("pedirNotificacoes", false));
    assertEquals("[android.permission.POST_NOTIFICATIONS]", pedidas());
    assertEquals("{\"estado\":\"granted\"}", dados("pedirNotificacoes", true));
  }

  @Test
  public void notificacoesSemDialogoAbaixoDoAndroid13OuJaConcedidas() throws Exception {
    // Below API 33 no notification permission exists, so even a denying user gets granted; the SDK
    // then returns to 35 for the already-granted case.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
    assertEquals("{\"estado\":\"granted\"}", dados("pedirNotificacoes", false));
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    shadowOf(app.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
    assertEquals("{\"estado\":\"granted\"}", dados("pedirNotificacoes", false));
    // Null means neither call opened a permission dialog.
    assertNull(shadowOf(app).getLastRequestedPermission());
  }

  @Test
  public void localizacaoPedeFinaEAproximada() throws Exception {
    assertEquals("{\"estado\":\"granted\"}", dados("pedirLocalizacao", true));
    assertEquals("[android.permission.ACCESS_FINE_LOCATION, android.permission.ACCESS_COARSE_LOCATION]", pedidas());
  }

  @Test
  public void estadoBateriaComFabricanteEmMinusculasDeQualquerIdioma() throws Exception {
    // With a Turkish default, locale-sensitive lowercasing of XIAOMI yields a dotless ı, so the
    // expected xiaomi requires lowercasing that ignores the locale; the model keeps its case.
    Locale.setDefault(new Locale("tr"));
    ShadowBuild.setManufacturer("XIAOMI");
    ShadowBuild.setModel("Redmi Note 8");
    isentar(true);
    assertEquals("{\"isento\":true,\"fabricante\":\"xiaomi\",\"modelo\":\"Redmi Note 8\"}", dados("estadoBateria", false));
  }

  @Test
  public void isencaoAbreAPrimeiraTelaERelêOEstadoNaVolta() throws Exception {
    // No screen is restricted, so the plugin's first choice opens; allowing it exempts the app,
    // and true shows the state is read again on return.
    assertEquals("{\"isento\":true}", dados("pedirIsencaoBateria", true));
    assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", telaAberta.getAction());
    assertEquals("package:" + app.getPackageName(), telaAberta.getDataString());
  }

  @Test
  public void isencaoSemTelaQuandoJaIsentoOuSemNenhumaEPulaAsQueFaltam() throws Exception {
    // Already exempt: no screen opens.
    isentar(true);
    assertEquals("{\"isento\":true}", dados("pedirIsencaoBateria", true));
    assertNull(telaAberta);
    isentar(false);
    // No screen resolves, so the answer stays false and nothing opens.
    deixarTelas();
    assertEquals("{\"isento\":false}", dados("pedirIsencaoBateria", true));
    assertNull(telaAberta);
    // With only these two present, REQUEST_IGNORE_BATTERY_OPTIMIZATIONS is skipped and the next
    // one opens; declining keeps false.
    deixarTelas("IGNORE_BATTERY_OPTIMIZATION_SETTINGS", "APPLICATION_DETAILS_SETTINGS");
    assertEquals("{\"isento\":false}", dados("pedirIsencaoBateria", false));
    assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", telaAberta.getAction());
  }
}
