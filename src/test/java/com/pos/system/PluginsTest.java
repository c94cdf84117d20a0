/*
 * Drives both plugins end to end: Host posts each call to the bridge's JavaScript interface, and
 * Host.result cuts the {success, data | error} object out of the reply script. JUnit builds one
 * instance per test method, so every test gets its own Host and activity. In one test, start
 * intents are read straight from the shadowed application; in another, Host hands them to a
 * RemotePollingService, so status can be checked against a service that was started and then
 * stopped.
 */
package com.pos.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The plugin jobs as the web layer calls them, through MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class PluginsTest {
  private final Host host = new Host();

  /**
   * A rejected call still returns normally, with success false and an error object, so the callers
   * check that flag instead of catching anything.
   */
  private JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
    return Host.result(host.call(pluginId, methodName, options));
  }

  /**
   * Returns the oldest start intent not yet taken, or null when none is left; each call removes
   * the intent it returns.
   */
  private static Intent nextStartedService() {
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
  }

  @Test
  public void getInfoReportsTheDriverService() throws Exception {
    JSONObject info = call("AtolDiagnostics", "getInfo", new JSONObject()).getJSONObject("data");
    assertFalse(info.getBoolean("atolServiceInstalled"));
    assertTrue(info.isNull("atolServiceVersion"));
    assertEquals(0, info.getLong("atolServiceVersionCode"));
    assertTrue(info.isNull("appVersion"));

    // The package is added mid-test, so the second getInfo must see it without a new Host.
    Host.installAtolService("10.9.6.0", 196);
    info = call("AtolDiagnostics", "getInfo", new JSONObject()).getJSONObject("data");
    assertTrue(info.getBoolean("atolServiceInstalled"));
    assertEquals("10.9.6.0", info.getString("atolServiceVersion"));
    assertEquals(196, info.getLong("atolServiceVersionCode"));
  }

  @Test
  public void startHandsTheSettingsToTheServiceOrRejects() throws Exception {
    JSONObject options = new JSONObject().put("apiUrl", "http://127.0.0.1:9").put("token", "secret");
    // Only deviceId is missing here, yet the call is rejected and no start intent is queued.
    JSONObject rejected = call("RemotePolling", "start", options);
    assertFalse(rejected.getBoolean("success"));
    assertEquals("apiUrl, token and deviceId are required", rejected.getJSONObject("error").getString("message"));
    assertNull(nextStartedService());

    // JSONObject.put changes and returns the same object, so this call carries all three settings.
    assertTrue(call("RemotePolling", "start", options.put("deviceId", "till-7")).getBoolean("success"));
    Intent intent = nextStartedService();
    assertEquals(RemotePollingService.ACTION_START, intent.getAction());
    assertEquals("http://127.0.0.1:9", intent.getStringExtra("apiUrl"));
    assertEquals("secret", intent.getStringExtra("token"));
    assertEquals("till-7", intent.getStringExtra("deviceId"));
    // No appVersion was passed, and the intent is expected to carry "android" in its place.
    assertEquals("android", intent.getStringExtra("appVersion"));
  }

  @Test
  public void statusFollowsTheService() throws Exception {
    JSONObject options = new JSONObject().put("apiUrl", "http://127.0.0.1:9").put("token", "secret")
      .put("deviceId", "till-7");
    call("RemotePolling", "start", options);
    // The start intent must reach a built service before status is asked; Host keeps that service
    // across calls.
    host.deliverServiceIntents();
    assertTrue(call("RemotePolling", "status", new JSONObject()).getJSONObject("data").getBoolean("running"));

    call("RemotePolling", "stop", new JSONObject());
    // Host destroys the service here once it has stopped itself, after which status is expected to
    // report false.
    host.deliverServiceIntents();
    assertFalse(call("RemotePolling", "status", new JSONObject()).getJSONObject("data").getBoolean("running"));
  }
}
