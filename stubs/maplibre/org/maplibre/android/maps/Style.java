// Stand-in for the MapLibre Android SDK (stubs/): a style is named, never fetched or parsed.
package org.maplibre.android.maps;

public class Style {
  private final String uri;

  Style(String uri) {
    this.uri = uri;
  }

  public interface OnStyleLoaded {
    void onStyleLoaded(Style style);
  }

  public static class Builder {
    String uri;

    public Builder fromUri(String value) {
      uri = value;
      return this;
    }
  }
}
