/*
 * Tests NativeVoicePlugin through Host, which answers the microphone prompt from allowPermissions,
 * returns the speech field as the recognizer's result and records spoken text in hostEvents.
 */
package ph.peltador.ken.da17vscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Host;

import org.junit.Test;

public class NativeVoicePluginTest extends Host {
  @Test
  public void ensureMicrophoneResolvesOnceAllowed() throws Exception {
    allowPermissions = false;
    assertTrue(error(call("NativeVoice", "ensureMicrophone", null)).startsWith("Microphone permission was denied"));
    allowPermissions = true;
    assertTrue(data(call("NativeVoice", "ensureMicrophone", null)).getBoolean("granted"));
  }

  @Test
  public void listenReturnsTheFirstResultUnlessCancelled() throws Exception {
    speech = "how hot is the engine";
    assertEquals("how hot is the engine", data(call("NativeVoice", "listen", null)).getString("text"));
    // null makes Host return RESULT_CANCELED; an empty string returns RESULT_OK with no result
    // list.
    speech = null;
    assertEquals("Voice listening was cancelled", error(call("NativeVoice", "listen", null)));
    speech = "";
    assertEquals("No speech was recognized", error(call("NativeVoice", "listen", null)));
  }

  @Test
  public void speakSpeaksTheText() throws Exception {
    // Text of only spaces is rejected before anything is spoken.
    assertEquals("Speech text is required", error(call("NativeVoice", "speak", options("text", "  "))));
    data(call("NativeVoice", "speak", options("text", "Coolant is at 90 degrees")));
    assertEquals("Coolant is at 90 degrees", hostEvents.get(hostEvents.size() - 1).getString("text"));
  }
}
