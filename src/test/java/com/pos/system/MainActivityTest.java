/*
 * Checks that launching MainActivity through Host brings up a bridge with both plugins,
 * AtolDiagnostics and RemotePolling, registered.
 */
package com.pos.system;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class MainActivityTest {
  @Test
  public void startBringsUpTheBridgeWithBothPlugins() {
    // Host installs the WebView package first and then runs the activity through its full setup
    // lifecycle.
    MainActivity activity = new Host().activity;
    assertNotNull(activity.getBridge());
    assertNotNull(activity.getBridge().getPlugin("AtolDiagnostics"));
    assertNotNull(activity.getBridge().getPlugin("RemotePolling"));
  }
}
