// Stand-in for the MapLibre Android SDK (stubs/): a camera move, worked out for a map's size.
package org.maplibre.android.camera;

import org.maplibre.android.maps.MapLibreMap;

public interface CameraUpdate {
  CameraPosition getCameraPosition(MapLibreMap map);
}
