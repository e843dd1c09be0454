// The host's part (stubs/): what Android, the phone and the person holding it do for the app
// under Robolectric, shared by the tests and the start command. It is not the app's code.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import ph.peltador.ken.da17vscan.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { Host.Device.class, Host.Socket.class, Host.Web.class, Host.ServiceWorkers.class })
public abstract class Host {
  public static final String ADAPTER_NAME = "OBDII";
  public static final String ADAPTER_ADDRESS = "00:1D:A5:68:98:8B";

  private static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
  private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  protected final Map<String, JSONObject> replies = new HashMap<>();
  private final Map<TextToSpeech, Integer> speechEngines = new IdentityHashMap<>();
  private ShadowActivity.PermissionsRequest answeredPermissions;
  private int nextCallbackId = 1;
  private int nextStartId = 1;

  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;
  /** How a person answers the app's permission requests. */
  protected boolean allowPermissions = true;
  /** What the person says to the speech recognizer: null cancels it, "" is recognized as nothing. */
  protected String speech;
  /** Each text spoken and each activity started, as the start command prints them. */
  protected final List<JSONObject> hostEvents = new ArrayList<>();

  @Before
  public void startApp() {
    scripts.clear();
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "131.0.6778.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    BluetoothDevice device = adapter.getRemoteDevice(ADAPTER_ADDRESS);
    shadowOf(device).setName(ADAPTER_NAME);
    shadowOf(adapter).setBondedDevices(Set.of(device));
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  @After
  public void stopApp() {
    for (ServiceController<? extends Service> service : services.values()) service.destroy();
    services.clear();
    controller.pause().stop().destroy();
  }

  /** Posts a call to the bridge as Capacitor's JavaScript posts it, and returns its callbackId. */
  public String post(String pluginId, String methodName, JSONObject options) throws Exception {
    String callbackId = String.valueOf(nextCallbackId++);
    JSONObject message = new JSONObject()
      .put("type", "message")
      .put("callbackId", callbackId)
      .put("pluginId", pluginId)
      .put("methodName", methodName)
      .put("options", options == null ? new JSONObject() : options);
    WebView webView = activity.getBridge().getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return callbackId;
  }

  /** Posts a call and waits up to ten seconds for the bridge's reply. */
  public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
    String callbackId = post(pluginId, methodName, options);
    long deadline = System.currentTimeMillis() + 10000;
    while (!replies.containsKey(callbackId) && System.currentTimeMillis() < deadline) {
      pump();
      if (!replies.containsKey(callbackId)) Thread.sleep(10);
    }
    JSONObject reply = replies.remove(callbackId);
    if (reply == null) throw new AssertionError(pluginId + "." + methodName + " got no reply");
    return reply;
  }

  /** A resolved call's data; fails on a rejection. */
  public static JSONObject data(JSONObject reply) throws Exception {
    if (!reply.getBoolean("success")) throw new AssertionError("rejected: " + reply);
    return reply.optJSONObject("data") == null ? new JSONObject() : reply.getJSONObject("data");
  }

  /** A rejected call's message; fails on a resolved call. */
  public static String error(JSONObject reply) throws Exception {
    if (reply.getBoolean("success")) throw new AssertionError("resolved: " + reply);
    return reply.getJSONObject("error").getString("message");
  }

  public static JSONObject options(Object... keysAndValues) throws Exception {
    JSONObject options = new JSONObject();
    for (int i = 0; i < keysAndValues.length; i += 2) options.put((String) keysAndValues[i], keysAndValues[i + 1]);
    return options;
  }

  /** Lets the main thread run and plays the host's part until nothing more happens. */
  public void pump() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ShadowApplication shadowApp = shadowOf(app);
    boolean busy = true;
    while (busy) {
      ShadowLooper.idleMainLooper();
      busy = false;
      ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
      if (request != null && request != answeredPermissions) {
        answeredPermissions = request;
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allowPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allowPermissions) shadowApp.grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        busy = true;
      }
      ShadowActivity.IntentForResult forResult;
      while ((forResult = shadowOf(activity).getNextStartedActivityForResult()) != null) {
        if (RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(forResult.intent.getAction()) && speech != null) {
          Intent data = new Intent();
          if (!speech.isEmpty()) data.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(speech)));
          shadowOf(activity).receiveResult(forResult.intent, Activity.RESULT_OK, data);
        } else {
          shadowOf(activity).receiveResult(forResult.intent, Activity.RESULT_CANCELED, null);
        }
        busy = true;
      }
      Intent started;
      while ((started = shadowApp.getNextStartedActivity()) != null) {
        if (!RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(started.getAction())
            && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
          hostEvents.add(new JSONObject().put("host", "activity").put("action", started.getAction()));
        }
      }
      while ((started = shadowApp.getNextStartedService()) != null) {
        startService(started);
        busy = true;
      }
      Intent stopped;
      while ((stopped = shadowApp.getNextStoppedService()) != null) {
        ServiceController<? extends Service> service = services.remove(serviceClass(stopped));
        if (service != null) service.destroy();
        busy = true;
      }
      TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
      if (engine != null && !speechEngines.containsKey(engine)) {
        speechEngines.put(engine, 0);
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        busy = true;
      }
      for (Map.Entry<TextToSpeech, Integer> each : speechEngines.entrySet()) {
        List<String> spoken = shadowOf(each.getKey()).getSpokenTextList();
        for (String text : spoken.subList(each.getValue(), spoken.size())) hostEvents.add(new JSONObject().put("host", "spoken").put("text", text));
        each.setValue(spoken.size());
      }
      List<String> ran;
      synchronized (scripts) {
        ran = new ArrayList<>(scripts);
        scripts.clear();
      }
      String prefix = "window.Capacitor.fromNative(";
      for (String script : ran) {
        if (script.startsWith(prefix)) replied(new JSONObject(script.substring(prefix.length(), script.length() - 1)));
      }
    }
  }

  /** A reply the bridge sent to the page. */
  protected void replied(JSONObject reply) throws Exception {
    replies.put(reply.getString("callbackId"), reply);
  }

  /** A GPS fix, as the phone's receiver reports it. */
  public void location(double latitude, double longitude) {
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(latitude);
    fix.setLongitude(longitude);
    fix.setTime(System.currentTimeMillis());
    LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    shadowOf(manager).simulateLocation(fix);
  }

  /** The running instance of a service the app started, or null. */
  @SuppressWarnings("unchecked")
  public <T extends Service> T service(Class<T> type) {
    ServiceController<? extends Service> service = services.get(type);
    return service == null ? null : (T) service.get();
  }

  private Class<? extends Service> serviceClass(Intent intent) throws ClassNotFoundException {
    return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
  }

  private void startService(Intent intent) throws Exception {
    Class<? extends Service> type = serviceClass(intent);
    ServiceController<? extends Service> service = services.get(type);
    if (service == null) {
      services.put(type, Robolectric.buildService(type, intent).create().startCommand(0, nextStartId++));
    } else {
      service.get().onStartCommand(intent, 0, nextStartId++);
    }
  }

  /** The paired adapter: each RFCOMM socket it opens is new, with the ELM327 stand-in at its far end. */
  @Implements(BluetoothDevice.class)
  public static class Device extends ShadowBluetoothDevice {
    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
      // The UUID is ignored and a bare socket is returned, with no real RFCOMM channel behind it,
      // unlike Android.
      return Shadow.newInstanceOf(BluetoothSocket.class);
    }
  }

  @Implements(BluetoothSocket.class)
  public static class Socket extends ShadowBluetoothSocket {
    private final Elm327 adapter = new Elm327();

    @Implementation
    @Override
    protected InputStream getInputStream() {
      // Unlike a real Bluetooth socket, each socket's streams belong to its own new Elm327 object,
      // so a fresh socket starts with no pending command or reply.
      return adapter.input;
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
      return adapter.output;
    }
  }

  /** Keeps every script the bridge runs in the page, so that no reply is missed. */
  @Implements(WebView.class)
  public static class Web extends ShadowWebView {
    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      // Besides running the script as the usual shadow does, it keeps a copy for pump to read
      // bridge replies from.
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  /** Robolectric has no WebView provider to serve service workers. */
  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          // Returns null where Android returns a settings object.
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
