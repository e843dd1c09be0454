// Stand-in for the MapLibre Android SDK (stubs/): the map's controls, which draw nothing here.
package org.maplibre.android.maps;

public class UiSettings {
  private boolean logoEnabled;
  private boolean attributionEnabled;
  private boolean compassEnabled;

  public void setLogoEnabled(boolean enabled) {
    logoEnabled = enabled;
  }

  public void setAttributionEnabled(boolean enabled) {
    attributionEnabled = enabled;
  }

  public void setCompassEnabled(boolean enabled) {
    compassEnabled = enabled;
  }
}
