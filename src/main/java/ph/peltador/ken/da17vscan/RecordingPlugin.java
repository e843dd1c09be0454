/*
 * Exposes a Capacitor plugin named "Recording" that lets the web layer drive the foreground
 * RecordingService and some related device settings. start checks for an adapter address and
 * session id, filters the requested PIDs and launches the service. background, minimize and
 * foreground send action intents only while the static RecordingService.active flag is true. stop
 * and stopAndClose end the service. The location permission is requested through its alias, and
 * the battery and screen helpers read or change power-related state.
 */
package ph.peltador.ken.da17vscan;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;

@CapacitorPlugin(
    name = "Recording",
    permissions = @Permission(alias = "location", strings = {
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    })
)
public class RecordingPlugin extends Plugin {
    @PluginMethod
    public void requestLocation(PluginCall call) {
        // An already granted permission resolves at once, with no system prompt.
        if (getPermissionState("location") == PermissionState.GRANTED) {
            call.resolve(new JSObject().put("granted", true));
            return;
        }
        // The same call is handed to locationPermissionCallback after the user answers the prompt.
        requestPermissionForAlias("location", call, "locationPermissionCallback");
    }

    @PermissionCallback
    private void locationPermissionCallback(PluginCall call) {
        // A denial still resolves, with granted false, rather than rejecting.
        call.resolve(new JSObject().put("granted", getPermissionState("location") == PermissionState.GRANTED));
    }

    @PluginMethod
    public void start(PluginCall call) {
        String adapterAddress = call.getString("adapterAddress");
        String sessionId = call.getString("sessionId");
        // Blank or whitespace-only values count as missing, so the service never starts without
        // both identifiers.
        if (adapterAddress == null || adapterAddress.trim().isEmpty() || sessionId == null || sessionId.trim().isEmpty()) {
            call.reject("Connect an OBD adapter and start a trip before background recording");
            return;
        }
        Intent intent = new Intent(getContext(), RecordingService.class);
        intent.putExtra("label", call.getString("label", "Connected vehicle sensors are being saved"));
        JSArray pids = call.getArray("pids", new JSArray());
        ArrayList<String> values = new ArrayList<>();
        // Each entry is upper-cased and kept only if it is exactly two hex digits. For example,
        // "0c" becomes "0C" and is kept, while "10C" and "ZZ" are dropped. A null entry falls back
        // to "" and fails the match, and an absent list yields an empty extra.
        for (int i = 0; i < pids.length(); i++) {
            String pid = pids.optString(i, "").toUpperCase();
            if (pid.matches("[0-9A-F]{2}")) values.add(pid);
        }
        intent.putStringArrayListExtra("pids", values);
        intent.putExtra("adapterAddress", adapterAddress);
        intent.putExtra("sessionId", sessionId);
        try {
            // When the platform refuses the start and throws a RuntimeException, the call is
            // rejected instead of the exception reaching the bridge.
            ContextCompat.startForegroundService(getContext(), intent);
            call.resolve(new JSObject().put("active", true));
        } catch (RuntimeException exception) {
            call.reject("Android could not start background recording. Check Bluetooth and location permissions.", exception);
        }
    }

    @PluginMethod
    public void background(PluginCall call) {
        // With no recording running, no intent is sent, so this call never starts the service as a
        // side effect.
        if (!RecordingService.active) {
            call.resolve(new JSObject().put("background", false).put("active", false));
            return;
        }
        Intent intent = new Intent(getContext(), RecordingService.class).setAction("ph.peltador.ken.da17vscan.APP_BACKGROUND");
        getContext().startService(intent);
        call.resolve(new JSObject().put("background", true).put("active", true));
    }

    @PluginMethod
    public void minimize(PluginCall call) {
        // The service is signalled only when it is running, but the task is moved back either way.
        if (RecordingService.active) {
            Intent intent = new Intent(getContext(), RecordingService.class).setAction("ph.peltador.ken.da17vscan.APP_BACKGROUND");
            getContext().startService(intent);
        }
        // moveTaskToBack returns false when the task cannot be moved. In that case the background
        // intent above has already been sent.
        if (getActivity() == null || !getActivity().moveTaskToBack(true)) {
            call.reject("Could not minimize the app");
            return;
        }
        // active reports the flag as it stands when the call resolves.
        call.resolve(new JSObject().put("background", true).put("active", RecordingService.active));
    }

    @PluginMethod
    public void foreground(PluginCall call) {
        if (!RecordingService.active) {
            call.resolve(new JSObject().put("background", false).put("active", false));
            return;
        }
        Intent intent = new Intent(getContext(), RecordingService.class).setAction("ph.peltador.ken.da17vscan.APP_FOREGROUND");
        getContext().startService(intent);
        call.resolve(new JSObject().put("background", false).put("active", true));
    }

    @PluginMethod
    public void batteryStatus(PluginCall call) {
        PowerManager power = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // A true result means the app is exempt from battery optimizations.
        boolean unrestricted = power.isIgnoringBatteryOptimizations(getContext().getPackageName());
        call.resolve(new JSObject()
            .put("unrestricted", unrestricted)
            .put("powerSaveMode", power.isPowerSaveMode()));
    }

    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        // NEW_TASK is needed because the plugin context is not guaranteed to be an activity. The
        // call resolves without waiting for the user to return.
        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void setKeepScreenAwake(PluginCall call) {
        // A missing or null enabled value is treated as false.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        if (getActivity() == null) {
            call.resolve(new JSObject().put("enabled", false));
            return;
        }
        // Window flags are changed on the UI thread, and the call resolves only after the flag has
        // been applied.
        getActivity().runOnUiThread(() -> {
            if (enabled) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            call.resolve(new JSObject().put("enabled", enabled));
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // The reply always reports inactive, whether or not a service was running.
        getContext().stopService(new Intent(getContext(), RecordingService.class));
        call.resolve(new JSObject().put("active", false));
    }

    @PluginMethod
    public void stopAndClose(PluginCall call) {
        // The OBD connection is closed first, then the service is stopped, and then the task is
        // finished and removed from recents.
        NativeObdPlugin.closeConnection();
        getContext().stopService(new Intent(getContext(), RecordingService.class));
        if (getActivity() != null) getActivity().finishAndRemoveTask();
        call.resolve(new JSObject().put("closed", true));
    }
}
