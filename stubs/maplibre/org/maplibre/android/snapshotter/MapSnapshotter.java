// Stand-in for the MapLibre Android SDK (stubs/): hands over a plain background of the asked size,
// with the same projection as the map; no tiles are fetched or drawn.
package org.maplibre.android.snapshotter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.maps.Projection;
import org.maplibre.android.maps.Style;

public class MapSnapshotter {
  private final Options options;
  private final Handler handler = new Handler(Looper.getMainLooper());

  public MapSnapshotter(Context context, Options options) {
    this.options = options;
  }

  public interface SnapshotReadyCallback {
    void onSnapshotReady(MapSnapshot snapshot);
  }

  public interface ErrorHandler {
    void onError(String error);
  }

  /**
   * Fetches no tiles and never reports an error; a later main-looper turn gets a one-colour bitmap
   * of the asked size times the pixel ratio.
   */
  public void start(SnapshotReadyCallback ready, ErrorHandler error) {
    handler.post(() -> {
      int width = Math.round(options.width * options.pixelRatio);
      int height = Math.round(options.height * options.pixelRatio);
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(Color.rgb(0xe8, 0xe4, 0xd8));
      ready.onSnapshotReady(new MapSnapshot(bitmap, new Projection(options.camera, width, height, options.pixelRatio)));
    });
  }

  public void cancel() {
    handler.removeCallbacksAndMessages(null);
  }

  public static class Options {
    private final int width;
    private final int height;
    private float pixelRatio = 1;
    private CameraPosition camera = new CameraPosition.Builder().build();

    public Options(int width, int height) {
      this.width = width;
      this.height = height;
    }

    public Options withPixelRatio(float value) {
      pixelRatio = value;
      return this;
    }

    /**
     * Ignored, as are the logo and attribution flags; the stub draws no style.
     */
    public Options withStyleBuilder(Style.Builder value) {
      return this;
    }

    public Options withCameraPosition(CameraPosition value) {
      camera = value;
      return this;
    }

    public Options withLogo(boolean value) {
      return this;
    }

    public Options withAttribution(boolean value) {
      return this;
    }
  }
}
