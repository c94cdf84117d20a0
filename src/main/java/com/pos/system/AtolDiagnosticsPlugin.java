/*
 * Exposes device and ATOL driver-service details to the web layer as the Capacitor plugin
 * AtolDiagnostics. It resolves the call with what AtolInfo.collect gathers, or rejects it with the
 * thrown error.
 */
package com.pos.system;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

@CapacitorPlugin(name = "AtolDiagnostics")
public class AtolDiagnosticsPlugin extends Plugin {
  @PluginMethod
  public void getInfo(PluginCall call) {
    try {
      // Passing null makes appVersion come back as JSON null.
      JSONObject info = AtolInfo.collect(getContext(), null);
      call.resolve(JSObject.fromJSONObject(info));
    } catch (Exception e) {
      call.reject("diagnostics_failed", e);
    }
  }
}
