// Stand-in for the MapLibre Android SDK (stubs/): Web Mercator pixels from a camera and a view's
// size, with MapLibre's 512-pixel world at zoom 0.
package org.maplibre.android.maps;

import android.graphics.PointF;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;

public class Projection {
  private final CameraPosition camera;
  private final int width;
  private final int height;
  private final float pixelsPerWorld;

  public Projection(CameraPosition camera, int width, int height, float pixelRatio) {
    this.camera = camera;
    this.width = width;
    this.height = height;
    this.pixelsPerWorld = 512 * pixelRatio;
  }

  private static double worldX(double longitude) {
    return (longitude + 180) / 360;
  }

  private static double worldY(double latitude) {
    double radians = Math.toRadians(Math.max(-85.05113, Math.min(85.05113, latitude)));
    return (1 - Math.log(Math.tan(Math.PI / 4 + radians / 2)) / Math.PI) / 2;
  }

  public PointF toScreenLocation(LatLng point) {
    double scale = pixelsPerWorld * Math.pow(2, camera.zoom);
    LatLng centre = camera.target;
    return new PointF(
      (float) ((worldX(point.getLongitude()) - worldX(centre.getLongitude())) * scale + width / 2.0),
      (float) ((worldY(point.getLatitude()) - worldY(centre.getLatitude())) * scale + height / 2.0)
    );
  }

  /** The camera over the bounds' centre at the zoom that fits them into the view less the padding. */
  public CameraPosition fit(LatLngBounds bounds, int padding, CameraPosition current) {
    LatLng centre = bounds.getCenter();
    double spanX = Math.abs(bounds.getLongitudeSpan()) / 360;
    double spanY = Math.abs(worldY(centre.getLatitude() - bounds.getLatitudeSpan() / 2)
      - worldY(centre.getLatitude() + bounds.getLatitudeSpan() / 2));
    double scale = Math.min(
      Math.max(1, width - 2 * padding) / Math.max(spanX, 1e-12),
      Math.max(1, height - 2 * padding) / Math.max(spanY, 1e-12)
    );
    double zoom = Math.log(scale / pixelsPerWorld) / Math.log(2);
    return new CameraPosition.Builder(current).target(centre).zoom(zoom).build();
  }
}
