// Host shim, not app code: does the part of Android's host that Robolectric lacks for the bridge.
// It installs a WebView package (Bridge.isMinimumWebViewInstalled reads it) and launches
// MainActivity as Android's launcher would. Run with ShadowServiceWorkerController.
package com.pos.system;

import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

final class Host {
  private Host() {}

  static MainActivity launch() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }
}
