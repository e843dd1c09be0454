// Stand-in for the MapLibre Android SDK (stubs/): the map's controls, which draw nothing here.
package org.maplibre.android.maps;

public class UiSettings {
  public void setLogoEnabled(boolean enabled) {}

  public void setAttributionEnabled(boolean enabled) {}

  public void setCompassEnabled(boolean enabled) {}
}
