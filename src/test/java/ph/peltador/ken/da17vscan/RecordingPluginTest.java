/*
 * Drives RecordingPlugin through the bridge and checks RecordingService through Host.service,
 * which holds each service started through the shadow application until it is stopped. The tests
 * cover the location prompt, start validation and the foreground notification, and the background
 * and foreground toggles. They also cover battery reports and settings, the keep-screen-awake
 * flag, and the two ways of ending a recording.
 */
package ph.peltador.ken.da17vscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import host.Host;

import org.json.JSONObject;
import org.junit.Test;

public class RecordingPluginTest extends Host {
  private JSONObject recording() throws Exception {
    // No pids are given, so the service records rounds with empty responses.
    return options("adapterAddress", ADAPTER_ADDRESS, "sessionId", "trip-1", "label", "Saving trip-1");
  }

  @Test
  public void requestLocationReportsTheAnswer() throws Exception {
    allowPermissions = false;
    assertFalse(data(call("Recording", "requestLocation", null)).getBoolean("granted"));
    allowPermissions = true;
    assertTrue(data(call("Recording", "requestLocation", null)).getBoolean("granted"));
  }

  @Test
  public void startRunsTheServiceInTheForeground() throws Exception {
    String missing = "Connect an OBD adapter and start a trip before background recording";
    // A blank address and a missing session id get the same message, and no service is started by
    // either.
    assertEquals(missing, error(call("Recording", "start", options("adapterAddress", " ", "sessionId", "trip-1"))));
    assertEquals(missing, error(call("Recording", "start", options("adapterAddress", ADAPTER_ADDRESS))));
    assertNull(service(RecordingService.class));
    assertTrue(data(call("Recording", "start", recording())).getBoolean("active"));
    assertTrue(RecordingService.active);
    assertNotNull(shadowOf(service(RecordingService.class)).getLastForegroundNotification());
  }

  @Test
  public void backgroundAndForegroundTellTheServiceOnlyWhileRecording() throws Exception {
    // Before any start, background changes nothing and starts no service, so toggles reach the
    // service only while it runs.
    JSONObject idle = data(call("Recording", "background", null));
    assertFalse(idle.getBoolean("background"));
    assertFalse(idle.getBoolean("active"));
    assertNull(service(RecordingService.class));

    call("Recording", "start", recording());
    RecordingService service = service(RecordingService.class);
    assertTrue(data(call("Recording", "background", null)).getBoolean("background"));
    assertTrue(service.appInBackground);
    JSONObject front = data(call("Recording", "foreground", null));
    assertFalse(front.getBoolean("background"));
    assertTrue(front.getBoolean("active"));
    assertFalse(service.appInBackground);
    // minimize also leaves the service marked as in the background.
    call("Recording", "minimize", null);
    assertTrue(service.appInBackground);
  }

  @Test
  public void batteryStatusReportsOptimizationsAndPowerSaving() throws Exception {
    PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
    // The shadow PowerManager reports the app as exempt, which the plugin reports as unrestricted.
    shadowOf(power).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
    JSONObject status = data(call("Recording", "batteryStatus", null));
    assertTrue(status.getBoolean("unrestricted"));
    assertFalse(status.getBoolean("powerSaveMode"));
  }

  @Test
  public void openBatterySettingsStartsTheSettingsScreen() throws Exception {
    data(call("Recording", "openBatterySettings", null));
    // Host records each plain activity start in hostEvents but skips permission and recognizer
    // intents, so this settings screen is the first event.
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, hostEvents.get(0).getString("action"));
  }

  @Test
  public void setKeepScreenAwakeSetsAndClearsTheFlag() throws Exception {
    assertTrue(data(call("Recording", "setKeepScreenAwake", options("enabled", true))).getBoolean("enabled"));
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    // With no options, enabled defaults to false and the flag is cleared.
    assertFalse(data(call("Recording", "setKeepScreenAwake", null)).getBoolean("enabled"));
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Test
  public void stopEndsTheService() throws Exception {
    call("Recording", "start", recording());
    assertFalse(data(call("Recording", "stop", null)).getBoolean("active"));
    // Host destroys the service when the plugin stops it, and onDestroy is what clears active.
    assertNull(service(RecordingService.class));
    assertFalse(RecordingService.active);
  }

  @Test
  public void stopAndCloseClosesTheLinkTheServiceAndTheTask() throws Exception {
    call("NativeObd", "connect", options("address", ADAPTER_ADDRESS));
    call("Recording", "start", recording());
    // One call closes the adapter link, stops the service and finishes the activity.
    assertTrue(data(call("Recording", "stopAndClose", null)).getBoolean("closed"));
    assertFalse(NativeObdPlugin.isConnected());
    assertNull(service(RecordingService.class));
    assertTrue(activity.isFinishing());
  }
}
