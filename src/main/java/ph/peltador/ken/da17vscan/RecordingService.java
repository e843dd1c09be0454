/*
 * Runs a foreground service whose worker thread wakes about once a second and, only while
 * appInBackground is set, takes one sample from the adapter. A start intent without a toggle
 * action sets the adapter address, session id and PID list, and starts the worker and GPS updates
 * if no worker is running yet. Each round goes through NativeObdPlugin's static link: it opens or
 * reuses the connection, sends a mode 01 request per PID, adds the last GPS fix if there is one,
 * and appends the sample under the RecordingService class lock. onDestroy clears active,
 * interrupts the worker and drops the location listener.
 */
package ph.peltador.ken.da17vscan;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Records OBD samples while the app is in the background: one JSON line a round in
 * background-obd.jsonl, which NativeObdPlugin.peekBackgroundSamples hands back to the page.
 */
public class RecordingService extends Service {
  /**
   * The two toggle actions only flip appInBackground; any other non-null intent is treated as a
   * start request carrying the recording extras.
   */
  static final String ACTION_BACKGROUND = "ph.peltador.ken.da17vscan.APP_BACKGROUND";
  static final String ACTION_FOREGROUND = "ph.peltador.ken.da17vscan.APP_FOREGROUND";
  private static final String LIVE_FILE = "background-obd.jsonl";
  /**
   * 250 × 1024 × 1024 = 262144000 bytes, checked against the live file and all rotated batches
   * together.
   */
  static final long MAXIMUM_BYTES = 262144000L;
  private static final String CHANNEL_ID = "background-recording";

  /**
   * Static and volatile, so the plugin side and tests can read it without a service reference; it
   * is set after each start request and cleared in onDestroy.
   */
  public static volatile boolean active;

  /**
   * Written on the main thread by onStartCommand and read by the worker at the top of each round;
   * package-private so tests can read it.
   */
  volatile boolean appInBackground;
  private volatile String adapterAddress;
  private volatile String sessionId;
  /**
   * Replaced as a whole rather than changed in place, so a round already looping over the old list
   * finishes with it.
   */
  private volatile ArrayList<String> pids = new ArrayList<>();
  private volatile Location lastLocation;
  private Thread worker;
  private LocationManager locationManager;
  /**
   * Runs on the main looper and keeps only the newest fix, with no age check, so a sample can
   * carry a fix taken well before it.
   */
  private final LocationListener locationListener = location -> lastLocation = location;

  /** The live file and every rotated batch, oldest batch first and the live file last; never null. */
  public static File[] recordingFiles(File directory) {
    // matches() needs the whole name to fit, so "background-obd-restore-1.jsonl" is kept and
    // "notes.jsonl" is not; the live name itself fails the pattern and is kept only by the equals
    // test.
    File[] files = directory.listFiles((dir, name) -> name.equals(LIVE_FILE) || name.matches("background-obd-.+\\.jsonl"));
    // listFiles gives null when the directory is missing or cannot be read.
    if (files == null) return new File[0];
    // false sorts before true, so rotated batches come first, ordered by modification time and
    // then by name, and the live file is always last.
    Arrays.sort(files, Comparator.comparing((File file) -> file.getName().equals(LIVE_FILE))
        .thenComparingLong(File::lastModified)
        .thenComparing(File::getName));
    return files;
  }

  public static long storageBytes(File directory) {
    long bytes = 0;
    for (File file : recordingFiles(directory)) bytes += file.length();
    return bytes;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // With START_NOT_STICKY the system does not redeliver intents, but a null intent is still
    // tolerated and changes nothing.
    String action = intent == null ? null : intent.getAction();
    if (ACTION_BACKGROUND.equals(action)) {
      appInBackground = true;
    } else if (ACTION_FOREGROUND.equals(action)) {
      appInBackground = false;
    } else if (intent != null) {
      adapterAddress = intent.getStringExtra("adapterAddress");
      sessionId = intent.getStringExtra("sessionId");
      ArrayList<String> requested = intent.getStringArrayListExtra("pids");
      // With no PID list each round still connects and writes a sample, with an empty responses
      // object.
      pids = requested == null ? new ArrayList<>() : requested;
      goForeground(intent.getStringExtra("label"));
      active = true;
      // A repeated start request updates the fields and notification but does not start a second
      // thread or register the listener twice.
      if (worker == null) {
        startLocationUpdates();
        worker = new Thread(this::record, "obd-background-recording");
        worker.start();
      }
    }
    return START_NOT_STICKY;
  }

  private void goForeground(String label) {
    NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Channels exist only from Android 8.0; creating one with an id that already exists does not
    // add a second channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notifications.createNotificationChannel(
          new NotificationChannel(CHANNEL_ID, "Background recording", NotificationManager.IMPORTANCE_LOW));
    }
    Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(label)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setOngoing(true)
        .build();
    int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
    // The location type is added only with fine location granted, because recent Android versions
    // refuse a location foreground service without that permission.
    if (hasFineLocation()) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
    ServiceCompat.startForeground(this, 1, notification, type);
  }

  private boolean hasFineLocation() {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  private void startLocationUpdates() {
    if (!hasFineLocation()) return;
    locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    // GPS fixes at most every 1000 ms with no minimum distance, delivered on the main looper
    // rather than the worker.
    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, locationListener, Looper.getMainLooper());
  }

  private void record() {
    while (!Thread.currentThread().isInterrupted()) {
      // Rounds are paced to one second from their start: a round that took 300 ms sleeps 700 ms,
      // one that took 1400 ms still sleeps the 50 ms floor.
      long roundStart = System.currentTimeMillis();
      // While the app is in front, the page reads the adapter itself, so the link is left alone.
      if (appInBackground) {
        try {
          recordRound();
        } catch (InterruptedException stopped) {
          return;
        } catch (Exception error) {
          // A failed command or a lost link ends only this round: the next one connects again.
          NativeObdPlugin.closeConnection();
        }
      }
      try {
        Thread.sleep(Math.max(50L, 1000L - (System.currentTimeMillis() - roundStart)));
      } catch (InterruptedException stopped) {
        return;
      }
    }
  }

  private void recordRound() throws Exception {
    // Read once so the connection check and the connect use the same address even if a start
    // request changes it mid-round.
    String address = adapterAddress;
    boolean reused = NativeObdPlugin.isConnectedTo(address);
    NativeObdPlugin.connectDevice(this, address);
    // The ELM327 setup runs only when the link was not already open to this address.
    if (!reused) NativeObdPlugin.initializeElm();
    JSONObject responses = new JSONObject();
    // For PID "0C" this sends "010C\r" with a 2000 ms limit and stores the raw reply, prompt
    // included, under "0C".
    for (String pid : pids) responses.put(pid, NativeObdPlugin.executeCommand("01" + pid + "\r", 2000));
    JSONObject sample = new JSONObject()
        .put("sessionId", sessionId)
        .put("timestamp", System.currentTimeMillis())
        .put("responses", responses);
    Location location = lastLocation;
    if (location != null) sample.put("latitude", location.getLatitude()).put("longitude", location.getLongitude());
    synchronized (RecordingService.class) {
      // Once the cap is reached the sample is dropped, not queued; the check happens before the
      // append, so the total can pass the cap by one line.
      if (storageBytes(getFilesDir()) >= MAXIMUM_BYTES) return;
      // The append flag keeps earlier samples and creates the file if the page has already taken
      // it away.
      try (Writer writer = new FileWriter(new File(getFilesDir(), LIVE_FILE), StandardCharsets.UTF_8, true)) {
        writer.write(sample.toString() + "\n");
      }
    }
  }

  @Override
  public void onDestroy() {
    active = false;
    if (worker != null) worker.interrupt();
    worker = null;
    // locationManager stays null when fine location was missing, so there is nothing to remove.
    if (locationManager != null) locationManager.removeUpdates(locationListener);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
