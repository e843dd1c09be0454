// Stand-in for the MapLibre Android SDK (stubs/): the camera of a MapView; no tiles are drawn.
package org.maplibre.android.maps;

import android.os.Handler;
import android.os.Looper;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;

public class MapLibreMap {
  private final MapView view;
  private final UiSettings uiSettings = new UiSettings();
  private CameraPosition camera = new CameraPosition.Builder().build();

  MapLibreMap(MapView view) {
    this.view = view;
  }

  public UiSettings getUiSettings() {
    return uiSettings;
  }

  /**
   * The builder is ignored: no style is fetched, and the callback gets an empty Style on a later
   * main-looper turn.
   */
  public void setStyle(Style.Builder builder, Style.OnStyleLoaded loaded) {
    Style style = new Style();
    new Handler(Looper.getMainLooper()).post(() -> loaded.onStyleLoaded(style));
  }

  public Projection getProjection() {
    return new Projection(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
  }

  public CameraPosition getCameraPosition() {
    return camera;
  }

  public void setCameraPosition(CameraPosition position) {
    camera = position;
    view.cameraDidChange();
  }

  public void moveCamera(CameraUpdate update) {
    setCameraPosition(update.getCameraPosition(this));
  }
}
