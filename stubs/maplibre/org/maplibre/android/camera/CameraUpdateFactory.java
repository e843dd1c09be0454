// Stand-in for the MapLibre Android SDK (stubs/): camera moves.
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLngBounds;

public final class CameraUpdateFactory {
  private CameraUpdateFactory() {}

  public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
    return map -> map.getProjection().fit(bounds, padding, map.getCameraPosition());
  }
}
