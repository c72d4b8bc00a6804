package br.com.priroto.premiumtrack;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Activity principal. Registra o plugin de permissões antes de iniciar o
 * {@link BridgeActivity}, para que o lado web consiga chamá-lo via Capacitor.
 */
public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate, which builds the bridge; a plugin
    // registered after it is not loaded.
    registerPlugin(PermissoesPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
