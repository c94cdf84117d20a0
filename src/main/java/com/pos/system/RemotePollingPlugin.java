/*
 * Lets the web layer start, stop and query the background RemotePollingService. Each method
 * resolves with a payload whose running flag is read from the service's static state when the
 * reply is built.
 */
package com.pos.system;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "RemotePolling")
public class RemotePollingPlugin extends Plugin {
  @PluginMethod
  public void start(PluginCall call) {
    String apiUrl = call.getString("apiUrl");
    String token = call.getString("token");
    String deviceId = call.getString("deviceId");
    // apiUrl, token and deviceId must all be present or the service is not started. appVersion is
    // optional and defaults to "android".
    if (apiUrl == null || token == null || deviceId == null) {
      call.reject("apiUrl, token and deviceId are required");
      return;
    }
    RemotePollingService.start(getContext(), apiUrl, token, deviceId, call.getString("appVersion", "android"));
    call.resolve(statusPayload());
  }

  @PluginMethod
  public void stop(PluginCall call) {
    RemotePollingService.stop(getContext());
    call.resolve(statusPayload());
  }

  @PluginMethod
  public void status(PluginCall call) {
    call.resolve(statusPayload());
  }

  /**
   * Reports only the static running flag. The service sets it after entering the foreground and
   * clears it in onDestroy.
   */
  private JSObject statusPayload() {
    JSObject result = new JSObject();
    result.put("running", RemotePollingService.isRunning());
    return result;
  }
}
