/*
 * Checks that building MainActivity through Host leaves all four plugin ids registered on the
 * Capacitor bridge.
 */
package ph.peltador.ken.da17vscan;

import static org.junit.Assert.assertNotNull;

import host.Host;

import org.junit.Test;

public class MainActivityTest extends Host {
  @Test
  public void startsTheBridgeWithTheFourPlugins() {
    for (String plugin : new String[] { "NativeObd", "NativeTripMap", "NativeVoice", "Recording" }) {
      assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
    }
  }
}
