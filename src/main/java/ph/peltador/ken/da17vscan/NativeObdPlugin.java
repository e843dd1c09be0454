/*
 * Bridges a web layer to an ELM327-style OBD adapter over a Bluetooth serial link, and reports
 * stored background recordings and device health. Connection state lives in static fields, so
 * static callers and every plugin instance share one socket. connectDevice, executeCommand and
 * closeConnection all take COMMAND_LOCK, so a command never runs while the link is being replaced
 * or torn down. A caller connects first, then sends commands through write or executeCommand, each
 * returning text up to the '>' prompt. Recorded samples are handed out one file per peek and
 * deleted only when acknowledgeBackgroundSamples receives the returned batchId.
 */
package ph.peltador.ken.da17vscan;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

@CapacitorPlugin(
    name = "NativeObd",
    permissions = @Permission(alias = "bluetooth", strings = { "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN" })
)
public class NativeObdPlugin extends Plugin {
  private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
  // Static so the link outlives any one plugin instance; every assignment to socket, input, output
  // and connectedAddress happens under COMMAND_LOCK.
  private static BluetoothSocket socket;
  private static InputStream input;
  private static OutputStream output;
  // Volatile so connectedAddress() can read it without the lock; it is set only after the socket
  // and both streams are in place.
  private static volatile String connectedAddress;
  private static final Object COMMAND_LOCK = new Object();
  // Standard Serial Port Profile UUID, used to open the RFCOMM channel the adapter serves.
  private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  private boolean needsPermission(PluginCall call) {
    // On API levels below 31 these runtime permissions do not apply. When it returns true, the
    // call is re-run through bluetoothPermissionResult once the person answers, so the caller must
    // stop.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || getPermissionState("bluetooth") == PermissionState.GRANTED) return false;
    requestPermissionForAlias("bluetooth", call, "bluetoothPermissionResult");
    return true;
  }

  @PermissionCallback
  private void bluetoothPermissionResult(PluginCall call) {
    // A denial rejects the call once instead of asking again.
    if (getPermissionState("bluetooth") != PermissionState.GRANTED) { call.reject("Bluetooth permission denied"); return; }
    // Replays the original request: any method other than connect is treated as listPaired, the
    // only other caller of needsPermission.
    if ("connect".equals(call.getMethodName())) connect(call); else listPaired(call);
  }

  @PluginMethod
  public void listPaired(PluginCall call) {
    if (needsPermission(call)) return;
    if (adapter == null) { call.reject("Bluetooth is unavailable on this device"); return; }
    if (!adapter.isEnabled()) { call.reject("Bluetooth is turned off"); return; }
    try {
      // A revoked permission can surface here as SecurityException, which the catch below turns
      // into a rejection.
      Set<BluetoothDevice> paired = adapter.getBondedDevices();
      JSArray devices = new JSArray();
      for (BluetoothDevice device : paired) {
        JSObject entry = new JSObject(); entry.put("name", device.getName()); entry.put("address", device.getAddress()); devices.put(entry);
      }
      JSObject result = new JSObject(); result.put("devices", devices); call.resolve(result);
    } catch (SecurityException error) { call.reject("Bluetooth permission denied", error); }
  }

  @PluginMethod
  public void connect(PluginCall call) {
    if (needsPermission(call)) return;
    String address = call.getString("address");
    if (address == null) { call.reject("Adapter address is required"); return; }
    // Runs on its own thread because socket.connect blocks until the link is up or fails; the
    // plugin call is settled from that thread.
    new Thread(() -> {
      try {
        BluetoothDevice device = connectDevice(getContext(), address);
        JSObject result = new JSObject();
        result.put("name", device.getName());
        result.put("address", address);
        call.resolve(result);
      } catch (Exception error) {
        // connectDevice may have left a socket assigned without streams, so it is cleared before
        // rejecting.
        closeSocket();
        call.reject("Could not connect to adapter", error);
      }
    }, "obd-connect").start();
  }

  @PluginMethod
  public void write(PluginCall call) {
    String command = call.getString("command");
    // Only a quick pre-check; executeCommand checks again under the lock, since the link may close
    // before the thread starts.
    if (command == null || output == null || input == null) { call.reject("Adapter is not connected"); return; }
    new Thread(() -> {
      try {
        // Waits up to 5000 ms for the prompt, longer than the 3500 ms allowed per initialization
        // command.
        String response = executeCommand(command, 5000);
        JSObject result = new JSObject(); result.put("response", response); call.resolve(result);
      } catch (Exception error) { call.reject("Adapter communication failed", error); }
    }, "obd-command").start();
  }

  public static boolean isConnected() {
    BluetoothSocket current = socket;
    // Reads socket once into a local, so the null check and isConnected() see the same object even
    // if closeConnection runs meanwhile.
    return current != null && current.isConnected() && input != null && output != null;
  }

  public static String connectedAddress() {
    return connectedAddress;
  }

  static boolean isConnectedTo(String address) {
    // Case-insensitive, so an address given in lower case still matches the stored one.
    return isConnected() && address != null && address.equalsIgnoreCase(connectedAddress);
  }

  public static BluetoothDevice connectDevice(Context context, String address) throws Exception {
    synchronized (COMMAND_LOCK) {
      BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
      if (defaultAdapter == null || !defaultAdapter.isEnabled()) throw new IOException("Bluetooth is unavailable or turned off");
      // A repeat connect to the same adapter reuses the open socket instead of reconnecting.
      if (isConnectedTo(address)) {
        return defaultAdapter.getRemoteDevice(connectedAddress);
      }
      // closeConnection takes COMMAND_LOCK again, which works because Java monitors are reentrant.
      closeConnection();
      defaultAdapter.cancelDiscovery();
      BluetoothDevice device = defaultAdapter.getRemoteDevice(address);
      socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
      // Blocks until connected or throws; on failure socket stays assigned but input stays null,
      // so isConnected reports false until the caller closes it.
      socket.connect();
      input = socket.getInputStream();
      output = socket.getOutputStream();
      connectedAddress = address;
      return device;
    }
  }

  public static void initializeElm() throws Exception {
    // ELM327 setup: echo, linefeeds, spaces and headers off, adaptive timing on, response timeout
    // set, then automatic protocol search. connectDevice must have succeeded first, since
    // executeCommand throws otherwise.
    String[] commands = { "ATE0\r", "ATL0\r", "ATS0\r", "ATH0\r", "ATAT1\r", "ATST64\r", "ATSP0\r" };
    for (String command : commands) executeCommand(command, 3500);
  }

  public static String executeCommand(String command, long timeoutMillis) throws Exception {
    synchronized (COMMAND_LOCK) {
      if (!isConnected()) throw new IOException("Adapter is not connected");
      while (input.available() > 0) input.read();
      output.write(command.getBytes(StandardCharsets.US_ASCII));
      output.flush();
      StringBuilder response = new StringBuilder();
      long deadline = System.currentTimeMillis() + timeoutMillis;
      // Polls available() instead of blocking on read(), so the deadline holds; with 5000 ms and
      // no data that is about 625 sleeps of 8 ms.
      while (System.currentTimeMillis() < deadline) {
        while (input.available() > 0) {
          int byteValue = input.read();
          if (byteValue < 0) throw new IOException("Adapter disconnected");
          // Each byte maps to one char, matching the ASCII the adapter sends.
          char character = (char) byteValue;
          response.append(character);
          // The ELM327 prompt marks the end of a response
          if (character == '>') return response.toString();
        }
        // Sleeps while still holding COMMAND_LOCK, so other commands wait until this one returns
        // or times out.
        Thread.sleep(8);
      }
      throw new IOException("Adapter response timed out");
    }
  }

  @PluginMethod
  public void disconnect(PluginCall call) {
    closeConnection();
    call.resolve();
  }

  public static void closeConnection() {
    // Under COMMAND_LOCK, so a running command or connect ends before the streams are cleared.
    synchronized (COMMAND_LOCK) {
      try { if (socket != null) socket.close(); } catch (Exception ignored) {}
      socket = null;
      input = null;
      output = null;
      connectedAddress = null;
    }
  }

  @PluginMethod
  public void peekBackgroundSamples(PluginCall call) {
    JSArray samples = new JSArray();
    String batchName = null;
    boolean backlog = false;
    try {
      // Same monitor as acknowledgeBackgroundSamples, so listing and renaming here cannot overlap
      // a deletion there.
      synchronized (RecordingService.class) {
        File[] files = RecordingService.recordingFiles(getContext().getFilesDir());
        if (files.length > 0) {
          File source = files[0];
          // The live name is swapped for a timestamped one such as
          // background-obd-restore-<millis>.jsonl, which the acknowledge pattern accepts; if
          // renameTo fails, the original name is kept and returned.
          if (source.getName().equals("background-obd.jsonl")) {
            File rotated = new File(getContext().getFilesDir(), "background-obd-restore-" + System.currentTimeMillis() + ".jsonl");
            if (source.renameTo(rotated)) source = rotated;
          }
          batchName = source.getName();
          try (BufferedReader reader = new BufferedReader(new FileReader(source))) {
            String line;
            while ((line = reader.readLine()) != null) {
              // Each non-blank line is parsed as one JSON object; a malformed line rejects the
              // whole call through the catch below.
              if (!line.trim().isEmpty()) samples.put(new JSObject(line));
            }
          }
        }
      }
      // True when more than the returned file exists, telling the caller to peek again after
      // acknowledging.
      backlog = RecordingService.recordingFiles(getContext().getFilesDir()).length > 1;
      call.resolve(new JSObject().put("samples", samples).put("batchId", batchName == null ? "" : batchName).put("remaining", backlog));
    } catch (Exception error) {
      call.reject("Could not restore background sensor samples", error);
    }
  }

  @PluginMethod
  public void acknowledgeBackgroundSamples(PluginCall call) {
    String batchId = call.getString("batchId");
    // Only the live name or a background-obd-*.jsonl name made of letters, digits, dots,
    // underscores and hyphens passes, which keeps path separators out of the File below.
    if (batchId == null || !(batchId.equals("background-obd.jsonl") || batchId.matches("background-obd-[A-Za-z0-9._-]+\\.jsonl"))) {
      call.reject("Invalid background recording batch");
      return;
    }
    synchronized (RecordingService.class) {
      File source = new File(getContext().getFilesDir(), batchId);
      // A missing file counts as acknowledged, so repeating the call with the same batchId still
      // resolves.
      if (source.exists() && !source.delete()) {
        call.reject("Could not finalize restored recording batch");
        return;
      }
    }
    call.resolve(new JSObject().put("acknowledged", true));
  }

  @PluginMethod
  public void drainBackgroundSamples(PluginCall call) {
    // Same result as peekBackgroundSamples; nothing is removed until acknowledgeBackgroundSamples
    // runs.
    peekBackgroundSamples(call);
  }

  @PluginMethod
  public void backgroundStorageStatus(PluginCall call) {
    File directory = getContext().getFilesDir();
    // maximumBytes is RecordingService's cap, 262144000 = 250 × 1048576 bytes, i.e. 250 MiB.
    call.resolve(new JSObject()
        .put("bytes", RecordingService.storageBytes(directory))
        .put("maximumBytes", RecordingService.MAXIMUM_BYTES)
        .put("segments", RecordingService.recordingFiles(directory).length));
  }

  @PluginMethod
  public void devicePerformanceStatus(PluginCall call) {
    PowerManager power = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
    ActivityManager activity = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
    activity.getMemoryInfo(memory);
    // Below API 29 the thermal query is unavailable, so THERMAL_STATUS_NONE is reported.
    int thermalStatus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        ? power.getCurrentThermalStatus()
        : PowerManager.THERMAL_STATUS_NONE;
    // availMem is converted to whole MiB by truncation: 1,610,612,736 bytes gives 1536.
    call.resolve(new JSObject()
        .put("thermalStatus", thermalStatus)
        .put("powerSaveMode", power.isPowerSaveMode())
        .put("availableMemoryMb", memory.availMem / 1048576L)
        .put("lowMemory", memory.lowMemory));
  }

  // Delegates to closeConnection, whose COMMAND_LOCK does the actual exclusion.
  private synchronized void closeSocket() {
    closeConnection();
  }

  @Override
  protected void handleOnDestroy() {
    // While RecordingService.active is set, the shared static socket is left open for users
    // outside this plugin instance.
    if (!RecordingService.active) closeSocket();
  }
}
