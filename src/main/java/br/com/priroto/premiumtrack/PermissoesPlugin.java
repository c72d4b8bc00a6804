package br.com.priroto.premiumtrack;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Locale;

/**
 * Plugin Capacitor para pedir as permissões dinâmicas que o app precisa:
 *
 * <ul>
 *   <li>{@value #NOTIFICACOES} — {@code POST_NOTIFICATIONS} (obrigatória no
 *       Android 13+, senão o app não consegue notificar).</li>
 *   <li>{@value #LOCALIZACAO} — {@code ACCESS_FINE_LOCATION} (+
 *       {@code ACCESS_COARSE_LOCATION}).</li>
 * </ul>
 *
 * Também consulta e pede a isenção de otimização de bateria.
 */
@CapacitorPlugin(
  name = "Permissoes",
  permissions = {
    @Permission(alias = PermissoesPlugin.NOTIFICACOES, strings = { Manifest.permission.POST_NOTIFICATIONS }),
    @Permission(
      alias = PermissoesPlugin.LOCALIZACAO,
      strings = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }
    )
  }
)
public class PermissoesPlugin extends Plugin {

  // These values must match the aliases in @CapacitorPlugin and be compile-time constants, because
  // the annotation uses them.
  static final String NOTIFICACOES = "notificacoes";
  static final String LOCALIZACAO = "localizacao";

  /**
   * Pede a permissão de notificações. No Android 12 ou menor ela é concedida
   * automaticamente (não existe permissão dinâmica) — o plugin responde
   * "granted" sem abrir o diálogo.
   */
  @PluginMethod
  public void pedirNotificacoes(PluginCall call) {
    // POST_NOTIFICATIONS is a runtime permission only from API 33 on. Below that there is nothing
    // to request.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      responder(call, PermissionState.GRANTED);
      return;
    }
    if (getPermissionState(NOTIFICACOES) == PermissionState.GRANTED) {
      responder(call, PermissionState.GRANTED);
      return;
    }
    // The callback name must match the private method exactly. A rename breaks the response
    // without a compile error.
    requestPermissionForAlias(NOTIFICACOES, call, "aoResponderNotificacoes");
  }

  @PluginMethod
  public void pedirLocalizacao(PluginCall call) {
    if (getPermissionState(LOCALIZACAO) == PermissionState.GRANTED) {
      responder(call, PermissionState.GRANTED);
      return;
    }
    requestPermissionForAlias(LOCALIZACAO, call, "aoResponderLocalizacao");
  }

  @PermissionCallback
  private void aoResponderNotificacoes(PluginCall call) {
    responder(call, getPermissionState(NOTIFICACOES));
  }

  @PermissionCallback
  private void aoResponderLocalizacao(PluginCall call) {
    responder(call, getPermissionState(LOCALIZACAO));
  }

  /**
   * Estado atual da isenção de otimização de bateria + identificação do
   * aparelho. Não abre diálogo algum: só consulta, para o lado web
   * decidir se e como pedir.
   */
  @PluginMethod
  public void estadoBateria(PluginCall call) {
    JSObject result = new JSObject();
    result.put("isento", estaIsento());
    // Locale.ROOT keeps the lowercase from depending on the device language, such as the Turkish
    // dotless i.
    result.put("fabricante", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT));
    result.put("modelo", Build.MODEL == null ? "" : Build.MODEL);
    call.resolve(result);
  }

  /**
   * Tenta abrir, em ordem, as telas nativas para a isenção de otimização de
   * bateria do app. Ao voltar da tela aberta, responde com o estado atual.
   */
  @PluginMethod
  public void pedirIsencaoBateria(PluginCall call) {
    if (estaIsento()) {
      responderBateria(call);
      return;
    }
    String pacote = getContext().getPackageName();

    // 1) Tela direta (pede ao usuário esse app específico).
    Intent direto = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    direto.setData(Uri.fromParts("package", pacote, null));
    // The first screen that opens ends the attempt. Later options run only when the earlier one
    // fails.
    if (abrir(call, direto)) return;

    // 2) Alternativa: lista geral de otimizações.
    if (abrir(call, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) return;

    // 3) Último recurso: detalhes do app nas configurações.
    Intent detalhes = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    detalhes.setData(Uri.fromParts("package", pacote, null));
    if (abrir(call, detalhes)) return;

    // Nada abriu: devolve o estado atual sem travar a chamada.
    responderBateria(call);
  }

  /** Abre uma tela de sistema aguardando o retorno; devolve false se não foi possível abri-la. */
  private boolean abrir(PluginCall call, Intent intent) {
    // Without an activity nothing can be started. Returning false tries the next option, and if
    // all fail the current state is returned.
    if (getActivity() == null) return false;
    try {
      // The string must match the @ActivityCallback method name. The call is then resolved only in
      // that callback.
      startActivityForResult(call, intent, "aoVoltarDaBateria");
      return true;
    } catch (ActivityNotFoundException | SecurityException e) {
      // Libera a chamada salva pelo bridge antes de tentar a próxima opção.
      getBridge().releaseCall(call);
      return false;
    }
  }

  @ActivityCallback
  private void aoVoltarDaBateria(PluginCall call, ActivityResult result) {
    // If no saved call arrives, there is nothing to resolve.
    if (call == null) return;
    // O estado real é relido do sistema; não dependemos do resultCode.
    responderBateria(call);
  }

  private boolean estaIsento() {
    PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
    if (pm == null) return false;
    try {
      return pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
    } catch (RuntimeException e) {
      // Any failure is reported as not exempt.
      return false;
    }
  }

  private void responderBateria(PluginCall call) {
    JSObject result = new JSObject();
    result.put("isento", estaIsento());
    call.resolve(result);
  }

  private void responder(PluginCall call, PermissionState state) {
    JSObject result = new JSObject();
    // Every state other than GRANTED, including those still promptable, is reported to the web
    // side as "denied".
    result.put("estado", state == PermissionState.GRANTED ? "granted" : "denied");
    call.resolve(result);
  }
}
