package ph.peltador.ken.da17vscan;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before the bridge is built in super.onCreate.
    registerPlugin(NativeObdPlugin.class);
    registerPlugin(NativeTripMapPlugin.class);
    registerPlugin(NativeVoicePlugin.class);
    registerPlugin(RecordingPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
