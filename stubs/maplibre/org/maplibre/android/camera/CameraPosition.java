// Stand-in for the MapLibre Android SDK (stubs/): where the camera looks.
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

/**
 * Holds target, zoom, tilt and bearing only; MapLibre's class also carries a camera padding, which
 * this stub lacks.
 */
public final class CameraPosition {
  public final LatLng target;
  public final double zoom;
  public final double tilt;
  public final double bearing;

  private CameraPosition(LatLng target, double zoom, double tilt, double bearing) {
    this.target = target;
    this.zoom = zoom;
    this.tilt = tilt;
    this.bearing = bearing;
  }

  public static final class Builder {
    private LatLng target = new LatLng(0, 0);
    private double zoom, tilt, bearing;

    public Builder() {}

    public Builder(CameraPosition position) {
      target = position.target;
      zoom = position.zoom;
      tilt = position.tilt;
      bearing = position.bearing;
    }

    public Builder target(LatLng value) {
      target = value;
      return this;
    }

    public Builder zoom(double value) {
      zoom = value;
      return this;
    }

    public Builder tilt(double value) {
      tilt = value;
      return this;
    }

    public Builder bearing(double value) {
      bearing = value;
      return this;
    }

    public CameraPosition build() {
      return new CameraPosition(target, zoom, tilt, bearing);
    }
  }
}
