// Stand-in for the MapLibre Android SDK (stubs/): a snapshot with a plain background.
package org.maplibre.android.snapshotter;

import android.graphics.Bitmap;
import android.graphics.PointF;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.Projection;

public class MapSnapshot {
  private final Bitmap bitmap;
  private final Projection projection;

  MapSnapshot(Bitmap bitmap, Projection projection) {
    this.bitmap = bitmap;
    this.projection = projection;
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

  public PointF pixelForLatLng(LatLng point) {
    return projection.toScreenLocation(point);
  }
}
