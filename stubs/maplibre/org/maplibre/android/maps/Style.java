// Stand-in for the MapLibre Android SDK (stubs/): a style is named, never fetched or parsed.
package org.maplibre.android.maps;

public class Style {
  public interface OnStyleLoaded {
    void onStyleLoaded(Style style);
  }

  public static class Builder {
    public Builder fromUri(String uri) {
      return this;
    }
  }
}
