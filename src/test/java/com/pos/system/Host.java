// Host shim, not app code: the part of Android's host and of the web layer that Robolectric lacks.
// It installs a WebView package (Bridge.isMinimumWebViewInstalled reads it), launches MainActivity
// as Android's launcher would, posts plugin calls to the bridge as Capacitor's JavaScript does, and
// delivers the intents that the app starts to RemotePollingService as Android would. Run with
// ShadowServiceWorkerController.
package com.pos.system;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

final class Host {
  final MainActivity activity;
  private ServiceController<RemotePollingService> service;
  private int calls;
  private int startId;

  Host() {
    // This must come before the activity is built, because the bridge checks the WebView package
    // while MainActivity starts up.
    ShadowWebView.setCurrentWebViewPackage(packageInfo("com.google.android.webview", "120.0.6099.230", 1));
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** A device with the cash-register driver service installed. */
  static void installAtolService(String versionName, long versionCode) {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
      .installPackage(packageInfo("ru.atol.drivers10.service", versionName, versionCode));
  }

  private static PackageInfo packageInfo(String name, String versionName, long versionCode) {
    PackageInfo info = new PackageInfo();
    info.packageName = name;
    info.versionName = versionName;
    info.setLongVersionCode(versionCode);
    return info;
  }

  /** Posts a plugin call as Capacitor's JavaScript does; returns the script the bridge answers with. */
  String call(String pluginId, String methodName, JSONObject options) throws Exception {
    WebView webView = activity.getBridge().getWebView();
    MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    // Callback ids count up from 1 for each Host, so every call in one run gets its own id.
    handler.postMessage(new JSONObject().put("callbackId", String.valueOf(++calls)).put("pluginId", pluginId)
      .put("methodName", methodName).put("options", options).put("type", "message").toString());
    // All loopers are idled, then the main one again. A reply that another looper posts back to
    // the main thread is run before the script is read.
    for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    shadowOf(Looper.getMainLooper()).idle();
    // Only the latest script is kept, so a call that answers nothing returns the previous call's
    // reply.
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  /** The {success, data | error} that a reply of call() hands to window.Capacitor.fromNative. */
  static JSONObject result(String reply) throws Exception {
    // This takes the text between the first '(' and the last ')'. A reply without both throws
    // StringIndexOutOfBoundsException.
    return new JSONObject(reply.substring(reply.indexOf('(') + 1, reply.lastIndexOf(')')));
  }

  /** Delivers each intent started for RemotePollingService; destroys the service once it stopped itself. */
  void deliverServiceIntents() {
    Intent intent;
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      // Only the first intent builds and creates the service. Later intents reach the same
      // instance, as Android creates a running service once.
      if (service == null) service = Robolectric.buildService(RemotePollingService.class, intent).create();
      // startId counts up across the whole Host, so each delivery gets a new id.
      service.withIntent(intent).startCommand(0, ++startId);
    }
    // Dropping the controller lets the next started intent create a fresh service.
    if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
      service.destroy();
      service = null;
    }
  }
}
