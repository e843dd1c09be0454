/*
 * Calls NativeObdPlugin through the bridge as the page would, with Host answering prompts and a
 * paired adapter whose socket streams lead to the Elm327 class. The tests cover permission and
 * Bluetooth checks when listing devices, opening, reusing and closing the link, raw command
 * replies, and the peek, drain and acknowledge steps over background sample files. They also cover
 * the storage and device status reports. Each test starts from a fresh activity built in
 * Host.startApp.
 */
package ph.peltador.ken.da17vscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.PowerManager;

import host.Host;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class NativeObdPluginTest extends Host {
  /**
   * RPM reply: "410C", four hex digits, then the double carriage return and '>' prompt the adapter
   * ends every answer with.
   */
  private static final String RPM_REPLY = "410C[0-9A-F]{4}\r\r>";

  @Test
  public void listPairedAsksForBluetoothAndRunsAgainAfterAllow() throws Exception {
    // Host.pump answers the permission prompt with a denial, so the call is rejected; with
    // allowPermissions back on, the same call gets the grant and lists the bonded device.
    allowPermissions = false;
    assertEquals("Bluetooth permission denied", error(call("NativeObd", "listPaired", null)));
    allowPermissions = true;
    JSONArray devices = data(call("NativeObd", "listPaired", null)).getJSONArray("devices");
    assertEquals(ADAPTER_NAME, devices.getJSONObject(0).getString("name"));
    assertEquals(ADAPTER_ADDRESS, devices.getJSONObject(0).getString("address"));
  }

  @Test
  public void listPairedRejectsWhileBluetoothIsOff() throws Exception {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    assertEquals("Bluetooth is turned off", error(call("NativeObd", "listPaired", null)));
  }

  @Test
  public void connectOpensALinkToTheAdapter() throws Exception {
    // With no options the call is rejected before any Bluetooth work, and no link exists yet.
    assertEquals("Adapter address is required", error(call("NativeObd", "connect", null)));
    JSONObject link = data(call("NativeObd", "connect", options("address", ADAPTER_ADDRESS)));
    assertEquals(ADAPTER_NAME, link.getString("name"));
    assertEquals(ADAPTER_ADDRESS, link.getString("address"));
    assertTrue(NativeObdPlugin.isConnected());
  }

  @Test
  public void connectReusesTheLinkWhateverTheAddressCase() throws Exception {
    call("NativeObd", "connect", options("address", ADAPTER_ADDRESS));
    // The lower-case address still counts as the open link, so the call returns the same device
    // instead of failing.
    JSONObject link = data(call("NativeObd", "connect", options("address", ADAPTER_ADDRESS.toLowerCase())));
    assertEquals(ADAPTER_NAME, link.getString("name"));
    assertTrue(NativeObdPlugin.isConnected());
  }

  @Test
  public void writeReturnsTheReplyUpToThePrompt() throws Exception {
    assertEquals("Adapter is not connected", error(call("NativeObd", "write", options("command", "010C\r"))));
    call("NativeObd", "connect", options("address", ADAPTER_ADDRESS));
    String response = data(call("NativeObd", "write", options("command", "010C\r"))).getString("response");
    assertTrue(response, response.matches(RPM_REPLY));
  }

  @Test
  public void executeCommandDiscardsStaleBytesAndTimesOut() throws Exception {
    call("NativeObd", "connect", options("address", ADAPTER_ADDRESS));
    // A reply that nobody read is still waiting on the link.
    Field output = NativeObdPlugin.class.getDeclaredField("output");
    output.setAccessible(true);
    ((OutputStream) output.get(null)).write("0105\r".getBytes(StandardCharsets.US_ASCII));
    assertTrue(NativeObdPlugin.executeCommand("010C\r", 1000).matches(RPM_REPLY));
    // Without '\r' the adapter never answers.
    IOException timeout = assertThrows(IOException.class, () -> NativeObdPlugin.executeCommand("010C", 200));
    assertEquals("Adapter response timed out", timeout.getMessage());
  }

  @Test
  public void disconnectClosesTheLink() throws Exception {
    call("NativeObd", "connect", options("address", ADAPTER_ADDRESS));
    data(call("NativeObd", "disconnect", null));
    assertFalse(NativeObdPlugin.isConnected());
    assertEquals("Adapter is not connected", error(call("NativeObd", "write", options("command", "010C\r"))));
  }

  @Test
  public void peekHandsOverTheOldestBatchUntilItIsAcknowledged() throws Exception {
    File directory = activity.getFilesDir();
    File rotated = new File(directory, "background-obd-restore-1.jsonl");
    Files.writeString(rotated.toPath(), "{\"n\":1}\n");
    // A modification time of 1000 ms makes the rotated file older than the live one, so it is
    // handed over first.
    rotated.setLastModified(1000);
    File live = new File(directory, "background-obd.jsonl");
    // The trailing blank line is skipped, since the later peek of this file reports one sample.
    Files.writeString(live.toPath(), "{\"n\":2}\n\n");

    JSONObject first = data(call("NativeObd", "peekBackgroundSamples", null));
    assertEquals(1, first.getJSONArray("samples").getJSONObject(0).getInt("n"));
    assertEquals(rotated.getName(), first.getString("batchId"));
    assertTrue(first.getBoolean("remaining"));
    // drainBackgroundSamples gives the same batch as peek and does not remove it; the file goes
    // only when acknowledged.
    assertEquals(first.toString(), data(call("NativeObd", "drainBackgroundSamples", null)).toString());
    assertTrue(data(call("NativeObd", "acknowledgeBackgroundSamples", options("batchId", rotated.getName()))).getBoolean("acknowledged"));
    assertFalse(rotated.exists());

    // The live file is renamed before it is read, so its batchId stays fixed.
    JSONObject second = data(call("NativeObd", "peekBackgroundSamples", null));
    assertEquals(1, second.getJSONArray("samples").length());
    assertTrue(second.getString("batchId").matches("background-obd-restore-\\d+\\.jsonl"));
    // remaining is false because the renamed live file was the last batch left.
    assertFalse(second.getBoolean("remaining"));
    assertFalse(live.exists());
    call("NativeObd", "acknowledgeBackgroundSamples", options("batchId", second.getString("batchId")));

    JSONObject none = data(call("NativeObd", "peekBackgroundSamples", null));
    assertEquals(0, none.getJSONArray("samples").length());
    // With no files at all, the batchId is an empty string rather than missing.
    assertEquals("", none.getString("batchId"));
  }

  @Test
  public void acknowledgeRejectsABatchIdWithAPathOrAnotherName() throws Exception {
    File outside = new File(activity.getFilesDir(), "notes.jsonl");
    Files.writeString(outside.toPath(), "{}\n");
    // A name outside the batch pattern and a path that climbs out of the directory are both
    // refused, and the file they point at survives.
    for (String batchId : new String[] { "notes.jsonl", "background-obd-a/../../notes.jsonl" }) {
      assertEquals("Invalid background recording batch", error(call("NativeObd", "acknowledgeBackgroundSamples", options("batchId", batchId))));
    }
    assertTrue(outside.exists());
  }

  @Test
  public void backgroundStorageStatusCountsTheBatches() throws Exception {
    Files.writeString(new File(activity.getFilesDir(), "background-obd-restore-1.jsonl").toPath(), "{\"n\":1}\n");
    Files.writeString(new File(activity.getFilesDir(), "background-obd.jsonl").toPath(), "{\"n\":22}\n");
    JSONObject status = data(call("NativeObd", "backgroundStorageStatus", null));
    // 8 bytes for {"n":1} plus newline and 9 for {"n":22} plus newline give 17; segments counts
    // the rotated file and the live file.
    assertEquals(17, status.getLong("bytes"));
    assertEquals(262144000L, status.getLong("maximumBytes"));
    assertEquals(2, status.getInt("segments"));
  }

  @Test
  public void devicePerformanceStatusReportsThermalPowerAndMemory() throws Exception {
    PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
    shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
    shadowOf(power).setIsPowerSaveMode(true);
    ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
    // 3221225472 / 1048576 = 3072, the whole megabytes the plugin is expected to report; lowMemory
    // keeps MemoryInfo's default of false.
    memory.availMem = 3221225472L;
    shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    JSONObject status = data(call("NativeObd", "devicePerformanceStatus", null));
    assertEquals(PowerManager.THERMAL_STATUS_SEVERE, status.getInt("thermalStatus"));
    assertTrue(status.getBoolean("powerSaveMode"));
    assertEquals(3072, status.getLong("availableMemoryMb"));
    assertFalse(status.getBoolean("lowMemory"));
  }
}
