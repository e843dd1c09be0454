// Stand-in for the MapLibre Android SDK (stubs/): its native renderer can't load on the JVM.
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {
  private static MapLibre instance;

  private MapLibre() {}

  public static synchronized MapLibre getInstance(Context context) {
    if (instance == null) instance = new MapLibre();
    return instance;
  }
}
