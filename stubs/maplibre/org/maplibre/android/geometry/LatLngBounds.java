// Stand-in for the MapLibre Android SDK (stubs/): the box around a set of points.
package org.maplibre.android.geometry;

/**
 * The edges of the included points; it builds from any number of points, where MapLibre's builder
 * throws for fewer than two.
 */
public class LatLngBounds {
  private final double north;
  private final double south;
  private final double east;
  private final double west;

  private LatLngBounds(double north, double south, double east, double west) {
    this.north = north;
    this.south = south;
    this.east = east;
    this.west = west;
  }

  public LatLng getCenter() {
    return new LatLng((north + south) / 2, (east + west) / 2);
  }

  public double getLatitudeSpan() {
    return north - south;
  }

  public double getLongitudeSpan() {
    return east - west;
  }

  public static class Builder {
    private double north = -90, south = 90, east = -180, west = 180;

    public Builder include(LatLng point) {
      north = Math.max(north, point.getLatitude());
      south = Math.min(south, point.getLatitude());
      east = Math.max(east, point.getLongitude());
      west = Math.min(west, point.getLongitude());
      return this;
    }

    public LatLngBounds build() {
      return new LatLngBounds(north, south, east, west);
    }
  }
}
