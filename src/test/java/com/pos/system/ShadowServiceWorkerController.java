// Host shim, not app code: Robolectric has no WebView provider, so ServiceWorkerController.getInstance()
// fails under it. This shadow answers a controller that accepts the bridge's service worker client
// and does nothing with it, as no service worker ever runs here.
package com.pos.system;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  @Implementation
  protected static ServiceWorkerController getInstance() {
    // Each call answers a new controller, and nothing is kept between calls.
    return new ServiceWorkerController() {
      @Override
      public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        // Settings are null, so a caller that uses them would throw NullPointerException under
        // this shadow.
        return null;
      }

      @Override
      public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };
  }
}
