// Stand-in for the MapLibre Android SDK (stubs/): a plain view that hands over its map once laid
// out, and tells its listeners of camera changes.
package org.maplibre.android.maps;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
  private final MapLibreMap map = new MapLibreMap(this);
  private final List<OnCameraDidChangeListener> cameraListeners = new ArrayList<>();
  private final List<OnDidFailLoadingMapListener> failureListeners = new ArrayList<>();

  public MapView(Context context) {
    super(context);
  }

  public interface OnCameraDidChangeListener {
    void onCameraDidChange(boolean animated);
  }

  public interface OnDidFailLoadingMapListener {
    void onDidFailLoadingMap(String errorMessage);
  }

  /**
   * The lifecycle calls from here to onStop are empty; MapLibre's view uses them to drive its
   * renderer.
   */
  public void onCreate(Bundle savedInstanceState) {}

  public void onStart() {}

  public void onResume() {}

  public void onPause() {}

  public void onStop() {}

  public void onDestroy() {
    cameraListeners.clear();
    failureListeners.clear();
  }

  public void addOnCameraDidChangeListener(OnCameraDidChangeListener listener) {
    cameraListeners.add(listener);
  }

  /**
   * These listeners are stored but never called, since nothing here can fail to load.
   */
  public void addOnDidFailLoadingMapListener(OnDidFailLoadingMapListener listener) {
    failureListeners.add(listener);
  }

  public void getMapAsync(OnMapReadyCallback callback) {
    if (isLaidOut()) {
      post(() -> callback.onMapReady(map));
      return;
    }
    addOnLayoutChangeListener(new OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        removeOnLayoutChangeListener(this);
        post(() -> callback.onMapReady(map));
      }
    });
  }

  void cameraDidChange() {
    for (OnCameraDidChangeListener listener : new ArrayList<>(cameraListeners)) listener.onCameraDidChange(false);
  }
}
