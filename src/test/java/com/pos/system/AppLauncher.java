// The start: runs the app in its host (Robolectric), not a test; `mvn test` alone does not run it.
// Launches MainActivity and calls the plugins as the web layer would, printing each reply.
// System properties: apiUrl, token, deviceId, appVersion (each one given goes into the start call);
// atolService=VERSION_NAME:VERSION_CODE installs the cash-register driver service on the device.
package com.pos.system;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class AppLauncher {
  private Host host;

  private void call(String pluginId, String methodName, JSONObject options) throws Exception {
    System.out.println(pluginId + "." + methodName + " -> " + host.call(pluginId, methodName, options));
    // A call may start RemotePollingService, so its intents are delivered before the next call, as
    // the device would.
    host.deliverServiceIntents();
  }

  @Test
  public void run() throws Exception {
    String atolService = System.getProperty("atolService");
    if (atolService != null) {
      String[] version = atolService.split(":");
      // The value must be NAME:CODE with a numeric CODE. Without a colon, version[1] throws and
      // the run stops before the app starts.
      Host.installAtolService(version[0], Long.parseLong(version[1]));
    }
    host = new Host();
    call("AtolDiagnostics", "getInfo", new JSONObject());
    JSONObject options = new JSONObject();
    for (String key : new String[] {"apiUrl", "token", "deviceId", "appVersion"}) {
      // putOpt skips null values, so a property that is not given leaves its key out of the start
      // options rather than sending null.
      options.putOpt(key, System.getProperty(key));
    }
    call("RemotePolling", "start", options);
    call("RemotePolling", "status", new JSONObject());
    // These are real seconds, not looper time. They give the running service time to poll apiUrl
    // before the status is read again.
    Thread.sleep(7000);
    host.deliverServiceIntents();
    call("RemotePolling", "status", new JSONObject());
    call("RemotePolling", "stop", new JSONObject());
    call("RemotePolling", "status", new JSONObject());
  }
}
