/*
 * Builds a JSON snapshot of the Android build and of the ATOL drivers service package: whether it
 * is installed, plus its version name and version code. The single static collect method does all
 * the work and the class keeps no state. Both the diagnostics plugin and the polling service call
 * it.
 */
package com.pos.system;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class AtolInfo {
  private static final String ATOL_SERVICE_PACKAGE = "ru.atol.drivers10.service";

  private AtolInfo() {}

  static JSONObject collect(Context context, String appVersion) throws JSONException {
    JSONObject result = new JSONObject();
    result.put("platform", "android");
    result.put("sdkInt", Build.VERSION.SDK_INT);
    result.put("release", Build.VERSION.RELEASE);
    result.put("manufacturer", Build.MANUFACTURER);
    result.put("model", Build.MODEL);
    result.put("abis", TextUtils.join(",", Build.SUPPORTED_ABIS));
    // A null appVersion is stored as JSON null so the key stays present, because org.json's put
    // with a plain null removes the key.
    result.put("appVersion", appVersion == null ? JSONObject.NULL : appVersion);

    PackageManager packageManager = context.getPackageManager();
    boolean installed = false;
    String versionName = null;
    long versionCode = 0L;
    try {
      // Flags 0 requests only basic package info. A missing package throws NameNotFoundException,
      // which leaves installed false, versionName null and versionCode 0.
      PackageInfo info = packageManager.getPackageInfo(ATOL_SERVICE_PACKAGE, 0);
      installed = true;
      versionName = info.versionName;
      // getLongVersionCode exists only from API 28 (P), so older devices read the int versionCode
      // field.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        versionCode = info.getLongVersionCode();
      } else {
        versionCode = info.versionCode;
      }
    } catch (PackageManager.NameNotFoundException ignored) {
      installed = false;
    }

    result.put("atolServiceInstalled", installed);
    result.put("atolServiceVersion", versionName == null ? JSONObject.NULL : versionName);
    result.put("atolServiceVersionCode", versionCode);
    result.put("atolServicePackage", ATOL_SERVICE_PACKAGE);
    return result;
  }
}
