// Stand-in for the MapLibre Android SDK (stubs/).
package org.maplibre.android.maps;

public interface OnMapReadyCallback {
  void onMapReady(MapLibreMap map);
}
