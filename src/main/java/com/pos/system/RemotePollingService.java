/*
 * Foreground service that polls a remote API for support commands, runs the diagnostics command
 * through AtolInfo.collect and posts the result back. The static start and stop methods send
 * intents carrying the start or stop action. onStartCommand takes the endpoint, token, device id
 * and app version from the intent, or from private shared preferences when no token extra is
 * present. A single scheduled thread runs pollOnce, which uses post for both the poll and the
 * result request. The static running flag is shared with the plugin and gates each poll, and
 * onDestroy clears it and shuts the executor down.
 */
package com.pos.system;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class RemotePollingService extends Service {
  static final String ACTION_START = "com.pos.system.REMOTE_START";
  static final String ACTION_STOP = "com.pos.system.REMOTE_STOP";

  private static final String CHANNEL_ID = "pos_remote_support";
  private static final String PREFS = "pos_remote";
  private static final int NOTIFICATION_ID = 7310;
  /**
   * Static and volatile because the plugin and the poll thread read it while the service's
   * lifecycle callbacks write it.
   */
  private static volatile boolean running = false;

  private ScheduledExecutorService executor;
  /**
   * Volatile because onStartCommand writes these fields and the executor thread reads them in
   * pollOnce and post.
   */
  private volatile String apiUrl;
  private volatile String token;
  private volatile String deviceId;
  private volatile String appVersion;

  static boolean isRunning() {
    return running;
  }

  static void start(Context context, String apiUrl, String token, String deviceId, String appVersion) {
    Intent intent = new Intent(context, RemotePollingService.class);
    intent.setAction(ACTION_START);
    intent.putExtra("apiUrl", apiUrl);
    intent.putExtra("token", token);
    intent.putExtra("deviceId", deviceId);
    intent.putExtra("appVersion", appVersion);
    // From API 26 a service started this way must enter the foreground promptly, and
    // onStartCommand does this with startForeground once its settings check passes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ContextCompat.startForegroundService(context, intent);
    } else {
      context.startService(intent);
    }
  }

  static void stop(Context context) {
    Intent intent = new Intent(context, RemotePollingService.class);
    intent.setAction(ACTION_STOP);
    // The stop action goes through onStartCommand, which calls stopSelf before touching settings
    // or the notification. If the service is not running, the system creates it just to handle
    // this intent.
    context.startService(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    createChannel();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent arrives when the system restarts a START_STICKY service, so that case falls
    // through to the saved preferences below.
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      stopSelf();
      return START_NOT_STICKY;
    }

    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    // The token extra marks a fresh start from start(). Its values replace the saved ones so a
    // later sticky restart can resume with them. For example, an apiUrl of "h/api/" is stored as
    // "h/api".
    if (intent != null && intent.hasExtra("token")) {
      apiUrl = trimSlash(intent.getStringExtra("apiUrl"));
      token = intent.getStringExtra("token");
      deviceId = intent.getStringExtra("deviceId");
      appVersion = intent.getStringExtra("appVersion");
      prefs.edit()
        .putString("apiUrl", apiUrl)
        .putString("token", token)
        .putString("deviceId", deviceId)
        .putString("appVersion", appVersion)
        .apply();
    } else {
      apiUrl = prefs.getString("apiUrl", null);
      token = prefs.getString("token", null);
      deviceId = prefs.getString("deviceId", null);
      appVersion = prefs.getString("appVersion", null);
    }

    // Polling cannot proceed without all three values. This happens, for example, on a sticky
    // restart when no start ever saved preferences.
    if (apiUrl == null || token == null || deviceId == null) {
      stopSelf();
      return START_NOT_STICKY;
    }

    // Repeated start calls reach this point again. startLoop keeps the existing executor, and the
    // next poll picks up the new field values.
    startForeground(NOTIFICATION_ID, notification());
    startLoop();
    running = true;
    return START_STICKY;
  }

  private void startLoop() {
    // Prevents a second scheduler when onStartCommand runs more than once.
    if (executor != null) return;
    executor = Executors.newSingleThreadScheduledExecutor();
    // The initial delay of 0 runs the first poll at once. With a fixed delay, each later poll
    // begins 3 s after the previous one finishes, so a slow request (up to 10 s connect plus 15 s
    // read) pushes polls apart instead of overlapping them.
    executor.scheduleWithFixedDelay(this::pollOnce, 0, 3, TimeUnit.SECONDS);
  }

  private void pollOnce() {
    if (!running) return;
    try {
      JSONObject body = new JSONObject();
      body.put("device_id", deviceId);
      body.put("app_version", appVersion != null ? appVersion : "android");
      JSONObject capabilities = new JSONObject();
      capabilities.put("diagnostics", true);
      body.put("capabilities", capabilities);

      HttpResult pollResult = post("/remote/poll", body);
      // A rejected token stops the service, and onDestroy then clears running and shuts the
      // executor down.
      if (pollResult.status == 401 || pollResult.status == 403) {
        stopSelf();
        return;
      }
      // A 204 or an empty body means no pending command. A non-JSON body would already have thrown
      // inside post and been swallowed below.
      if (pollResult.status == 204 || pollResult.body == null) {
        return;
      }
      JSONObject command = pollResult.body.optJSONObject("command");
      if (command == null) return;

      // A missing id or kind becomes an empty string, so an unknown kind still produces a failed
      // result that names it. For example, kind "reboot" gives the error
      // "unsupported_remote_command: reboot".
      String commandId = command.optString("id", "");
      String kind = command.optString("kind", "");
      JSONObject result = new JSONObject();
      String status = "done";
      String error = null;

      if ("diagnostics".equals(kind)) {
        // Only diagnostics is handled, and its result carries the appVersion held by the service.
        result = AtolInfo.collect(this, appVersion);
      } else {
        status = "failed";
        error = "unsupported_remote_command: " + kind;
      }

      JSONObject resultBody = new JSONObject();
      resultBody.put("command_id", commandId);
      resultBody.put("device_id", deviceId);
      resultBody.put("status", status);
      resultBody.put("result", result);
      if (error != null) resultBody.put("error", error);
      // The response to the result post is not inspected, so any status counts as sent here.
      post("/remote/result", resultBody);
    } catch (Exception ignored) {
      // Errors are ignored; the next scheduled poll tries again.
    }
  }

  private HttpResult post(String path, JSONObject body) throws Exception {
    // Any single trailing slash was already removed from apiUrl, so the leading slash of path
    // joins the two cleanly.
    URL url = new URL(apiUrl + path);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(15000);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Authorization", "Bearer " + token);
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    connection.setDoOutput(true);

    try {
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }

      int status = connection.getResponseCode();
      // Statuses of 400 and above are read from the error stream, which may be null. readAll turns
      // a null stream into an empty string, which then yields a null body.
      String response = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
      // A non-empty body that is not a JSON object makes new JSONObject throw, and the exception
      // reaches the catch in pollOnce.
      JSONObject json = response == null || response.trim().isEmpty() ? null : new JSONObject(response);
      return new HttpResult(status, json);
    } finally {
      // Runs even when writing, reading or parsing throws, so the connection is always released.
      connection.disconnect();
    }
  }

  private static String readAll(InputStream input) throws Exception {
    if (input == null) return "";
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int read;
    while ((read = input.read(buffer)) != -1) {
      output.write(buffer, 0, read);
    }
    // Decoding happens only after all bytes are collected, so a multi-byte UTF-8 character split
    // across 4096-byte reads stays intact.
    return output.toString("UTF-8");
  }

  private static String trimSlash(String value) {
    if (value == null) return null;
    // Strips only one trailing slash, so "a//" becomes "a/".
    return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
  }

  private Notification notification() {
    Intent launch = new Intent(this, MainActivity.class);
    // API 31 and later require an explicit mutability flag. UPDATE_CURRENT reuses and refreshes an
    // existing PendingIntent with request code 0.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launch, flags);
    return new NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.stat_sys_download)
      .setContentTitle("POS remote support")
      .setContentText("Удалённая диагностика активна")
      .setContentIntent(pendingIntent)
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .build();
  }

  private void createChannel() {
    // Notification channels exist only from API 26; on older versions NotificationCompat ignores
    // the channel id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = getSystemService(NotificationManager.class);
      if (manager != null) {
        NotificationChannel channel = new NotificationChannel(
          CHANNEL_ID,
          "POS remote support",
          NotificationManager.IMPORTANCE_LOW
        );
        manager.createNotificationChannel(channel);
      }
    }
  }

  /**
   * Runs after stopSelf from a stop intent, a failed settings check or an auth failure in
   * pollOnce. shutdownNow cancels pending runs and interrupts the poll thread. Nulling the
   * executor lets a later start schedule a new loop.
   */
  @Override
  public void onDestroy() {
    running = false;
    if (executor != null) {
      executor.shutdownNow();
      executor = null;
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Pairs the HTTP status with the parsed body, which is null when the response was empty.
   */
  private static final class HttpResult {
    final int status;
    final JSONObject body;

    HttpResult(int status, JSONObject body) {
      this.status = status;
      this.body = body;
    }
  }
}
