/*
 * Capacitor host activity. The plugins are registered before super.onCreate so that the bridge
 * built there includes them.
 */
package com.pos.system;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(AtolDiagnosticsPlugin.class);
    registerPlugin(RemotePollingPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
