/*
 * Runs the service from start to finish: starts recording with a mixed PID list, moves the app to
 * the background, feeds one GPS fix and waits for a real sample. It then acknowledges that batch
 * and cuts the link to see the worker reopen it.
 */
package ph.peltador.ken.da17vscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.Host;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RecordingServiceTest extends Host {
  /**
   * The worker's rounds are a second apart on a real thread, so this polls every 300 ms for up to
   * 8 s.
   */
  private JSONObject awaitSamples() throws Exception {
    long deadline = System.currentTimeMillis() + 8000;
    while (System.currentTimeMillis() < deadline) {
      Thread.sleep(300);
      JSONObject batch = data(call("NativeObd", "peekBackgroundSamples", null));
      if (batch.getJSONArray("samples").length() > 0) return batch;
    }
    throw new AssertionError("nothing was recorded");
  }

  @Test
  public void recordsInTheBackgroundAndReconnectsAfterALostLink() throws Exception {
    // allowPermissions is true by default, so this grants fine location before start, letting the
    // service register for GPS fixes.
    call("Recording", "requestLocation", null);
    // Only exact two-hex-digit PIDs are kept, upper-cased.
    JSONArray pids = new JSONArray("[\"0c\",\"C\",\"0x0C\",\"10C\"]");
    call("Recording", "start", options("adapterAddress", ADAPTER_ADDRESS, "sessionId", "trip-7", "pids", pids));
    call("Recording", "background", null);
    location(14.6, 121.0);

    JSONObject batch = awaitSamples();
    JSONObject sample = batch.getJSONArray("samples").getJSONObject(0);
    assertEquals("trip-7", sample.getString("sessionId"));
    JSONObject responses = sample.getJSONObject("responses");
    // Of the four entries only "0c" passes, stored under "0C".
    assertEquals(1, responses.length());
    assertTrue(responses.getString("0C").matches("410C[0-9A-F]{4}\r\r>"));
    assertEquals(14.6, sample.getDouble("latitude"), 1e-9);

    call("NativeObd", "acknowledgeBackgroundSamples", options("batchId", batch.getString("batchId")));
    assertFalse(new File(activity.getFilesDir(), batch.getString("batchId")).exists());

    // With the link closed, the next round finds no open connection and connects and sets up the
    // adapter again, which isConnected then shows.
    NativeObdPlugin.closeConnection();
    awaitSamples();
    assertTrue(NativeObdPlugin.isConnected());

    call("Recording", "stop", null);
    assertFalse(RecordingService.active);
  }
}
