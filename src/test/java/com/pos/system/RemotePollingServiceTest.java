/*
 * Runs RemotePollingService directly against a local RemoteSupportServer that queues command kinds
 * and records each posted result. Each test starts the service through its own static start or
 * stop helper, takes the queued intent from the shadowed application and delivers it to a built
 * service. Results and self-stops arrive asynchronously, so the helpers poll for them with a
 * bounded wait. No activity or WebView is built, so this class needs no service worker shadow.
 */
package com.pos.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.RemoteSupportServer;

@RunWith(RobolectricTestRunner.class)
public class RemotePollingServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private RemoteSupportServer server;
  private ServiceController<RemotePollingService> service;

  @After
  public void tearDown() {
    // Either may be null when a test fails early; the service is destroyed before its server goes
    // away.
    if (service != null) service.destroy();
    if (server != null) server.stop();
  }

  /** Starts the service as Android would deliver RemotePollingService.start's intent. */
  private RemotePollingService start(String token, String... kinds) throws Exception {
    // Port 0 binds any free port; the server accepts only the given token and issues the kinds in
    // order as cmd-1, cmd-2 and so on.
    server = new RemoteSupportServer(0, "secret", List.of(kinds));
    // The URL is given with a trailing slash, and the saved apiUrl is expected without it.
    RemotePollingService.start(app, "http://127.0.0.1:" + server.port() + "/", token, "till-7", "2.1.0");
    return deliver(shadowOf(app).getNextStartedService());
  }

  private RemotePollingService deliver(Intent intent) {
    // Start id 1 is enough, as each test delivers at most one intent through this helper.
    service = Robolectric.buildService(RemotePollingService.class, intent).create().startCommand(0, 1);
    return service.get();
  }

  private JSONObject firstResult() throws Exception {
    // Waits up to 200 rounds of 50 ms, about 10 s, because results reach the server over HTTP
    // after the service has started.
    for (int i = 0; i < 200 && server.results().isEmpty(); i++) Thread.sleep(50);
    assertFalse("no result posted", server.results().isEmpty());
    return new JSONObject(server.results().get(0));
  }

  private static void awaitStoppedBySelf(RemotePollingService service) throws Exception {
    for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(50);
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void startSavesSettingsShowsNotificationAndAnswersDiagnostics() throws Exception {
    RemotePollingService started = start("secret", "diagnostics");
    SharedPreferences prefs = app.getSharedPreferences("pos_remote", 0);
    assertEquals("http://127.0.0.1:" + server.port(), prefs.getString("apiUrl", null));
    assertEquals("till-7", prefs.getString("deviceId", null));
    assertNotNull(shadowOf(started).getLastForegroundNotification());
    assertTrue(RemotePollingService.isRunning());

    JSONObject result = firstResult();
    assertEquals("cmd-1", result.getString("command_id"));
    assertEquals("till-7", result.getString("device_id"));
    assertEquals("done", result.getString("status"));
    assertFalse(result.has("error"));
    JSONObject info = result.getJSONObject("result");
    assertEquals("android", info.getString("platform"));
    assertEquals("2.1.0", info.getString("appVersion"));
    assertFalse(info.getBoolean("atolServiceInstalled"));
    // The driver package name is reported even though it is not installed.
    assertEquals("ru.atol.drivers10.service", info.getString("atolServicePackage"));
  }

  @Test
  public void unknownCommandIsReportedFailed() throws Exception {
    start("secret", "reboot");
    JSONObject result = firstResult();
    assertEquals("failed", result.getString("status"));
    assertEquals(0, result.getJSONObject("result").length());
    // The error names the unknown kind, and the result object stays empty.
    assertEquals("unsupported_remote_command: reboot", result.getString("error"));
  }

  @Test
  public void rejectedTokenStopsTheService() throws Exception {
    // The server answers 401 to the wrong token, and the service is expected to stop itself
    // without posting any result.
    awaitStoppedBySelf(start("wrong", "diagnostics"));
    assertTrue(server.results().isEmpty());
  }

  @Test
  public void stickyRestartPollsWithSavedSettings() throws Exception {
    // With no kinds queued the server answers 204, so this start only saves the settings.
    start("secret");
    service.destroy();
    server.stop();
    // The new server binds the same port and queues one command, so only the saved apiUrl can
    // reach it.
    server = new RemoteSupportServer(server.port(), "secret", List.of("diagnostics"));

    service = Robolectric.buildService(RemotePollingService.class).create();
    // A null intent is what Android passes when it restarts a sticky service; deviceId and
    // appVersion must then come from the saved preferences.
    service.get().onStartCommand(null, 0, 2);
    JSONObject result = firstResult();
    assertEquals("till-7", result.getString("device_id"));
    assertEquals("2.1.0", result.getJSONObject("result").getString("appVersion"));
  }

  @Test
  public void stopNeedsNoSettings() throws Exception {
    RemotePollingService.stop(app);
    // The stop intent comes before any start, and the service must stop itself with no foreground
    // notification.
    RemotePollingService stopped = deliver(shadowOf(app).getNextStartedService());
    assertTrue(shadowOf(stopped).isStoppedBySelf());
    assertNull(shadowOf(stopped).getLastForegroundNotification());
    assertFalse(RemotePollingService.isRunning());
  }
}
