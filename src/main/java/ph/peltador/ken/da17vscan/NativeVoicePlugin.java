/*
 * Gives the web side Android speech recognition and text-to-speech. Each call checks the
 * microphone permission: ensureMicrophone only reports the permission, while listen goes on into
 * the system recognizer activity, whose result voiceResult turns into the top transcript. speak
 * creates one TextToSpeech engine on first use and reuses it, and handleOnDestroy shuts it down.
 */
package ph.peltador.ken.da17vscan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The "microphone" alias maps to RECORD_AUDIO and is the name used in every permission check
 * below.
 */
@CapacitorPlugin(
  name = "NativeVoice",
  permissions = {
    @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
  }
)
public class NativeVoicePlugin extends Plugin {

  // Created on first speak; null again after a failed initialization or destroy.
  private TextToSpeech tts;

  @PluginMethod
  public void ensureMicrophone(PluginCall call) {
    if (getPermissionState("microphone") == PermissionState.GRANTED) {
      call.resolve(new JSObject().put("granted", true));
      return;
    }
    // The string must match the @PermissionCallback method name, which receives the same call.
    requestPermissionForAlias("microphone", call, "microphonePermissionResult");
  }

  @PermissionCallback
  private void microphonePermissionResult(PluginCall call) {
    if (getPermissionState("microphone") == PermissionState.GRANTED) {
      call.resolve(new JSObject().put("granted", true));
    } else {
      call.reject("Microphone permission was denied. Enable it in Android Settings > Apps > DA17supermacy > Permissions > Microphone.");
    }
  }

  @PluginMethod
  public void listen(PluginCall call) {
    if (getPermissionState("microphone") != PermissionState.GRANTED) {
      // Unlike ensureMicrophone, a grant here continues straight into recognition through
      // microphoneGranted.
      requestPermissionForAlias("microphone", call, "microphoneGranted");
      return;
    }
    launchRecognizer(call);
  }

  @PermissionCallback
  private void microphoneGranted(PluginCall call) {
    if (getPermissionState("microphone") == PermissionState.GRANTED) {
      launchRecognizer(call);
    } else {
      call.reject("Microphone permission is required for voice chat");
    }
  }

  private void launchRecognizer(PluginCall call) {
    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    // Recognition follows the device's default locale.
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Ask about your DA17V");
    // "voiceResult" must match the @ActivityCallback method name.
    startActivityForResult(call, intent, "voiceResult");
  }

  @ActivityCallback
  private void voiceResult(PluginCall call, ActivityResult result) {
    // Returns quietly when no saved call is delivered with the result.
    if (call == null) return;
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
      call.reject("Voice listening was cancelled");
      return;
    }
    ArrayList<String> spoken = result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
    if (spoken == null || spoken.isEmpty()) {
      call.reject("No speech was recognized");
      return;
    }
    JSObject response = new JSObject();
    // Recognizer results are ordered by confidence, so the first is the best guess.
    response.put("text", spoken.get(0));
    call.resolve(response);
  }

  @PluginMethod
  public void speak(PluginCall call) {
    String text = call.getString("text");
    if (text == null || text.trim().isEmpty()) {
      call.reject("Speech text is required");
      return;
    }

    getActivity().runOnUiThread(() -> {
      if (tts == null) {
        // The engine initializes asynchronously, so the first request speaks and settles its call
        // from this callback.
        tts = new TextToSpeech(getContext(), status -> {
          if (status != TextToSpeech.SUCCESS) {
            // The failed engine is dropped, so the next request creates a new one.
            tts = null;
            call.reject("Text to speech is unavailable");
            return;
          }
          tts.setLanguage(Locale.getDefault());
          // QUEUE_FLUSH cuts off any answer still being spoken; resolving means queued, not
          // finished.
          tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "da17supermacy-answer");
          call.resolve();
        });
      } else if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "da17supermacy-answer") == TextToSpeech.SUCCESS) {
        call.resolve();
      } else {
        // An engine still initializing, or one that has failed, speaks nothing.
        call.reject("Text to speech is unavailable");
      }
    });
  }

  @Override
  protected void handleOnDestroy() {
    if (tts != null) {
      // stop ends current speech before shutdown releases the engine.
      tts.stop();
      tts.shutdown();
      tts = null;
    }
  }
}
