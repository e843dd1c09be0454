/*
 * Shows a MapLibre map as a native view laid over the web page and draws a GPS route on it, and
 * separately renders a still PNG of a route for the web side. show parses the route and tears down
 * any earlier map. It then builds a rounded container holding the MapView and a transparent
 * overlay that reprojects the route whenever the camera moves, and resolves once the style loads.
 * updateFrame moves that view, hide removes it, and snapshot renders off-screen through
 * MapSnapshotter and paints the route onto the bitmap in finishSnapshot. Map and view changes are
 * posted to the UI thread, and mapGeneration lets callbacks from a replaced map return without
 * acting.
 */
package ph.peltador.ken.da17vscan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.MapLibre;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import org.maplibre.android.snapshotter.MapSnapshot;
import org.maplibre.android.snapshotter.MapSnapshotter;

@CapacitorPlugin(name = "NativeTripMap")
public class NativeTripMapPlugin extends Plugin {

  /**
   * The live map and the snapshotter both load this style.
   */
  private static final String STYLE_URI =
    "https://tiles.openfreemap.org/styles/liberty";
  /**
   * mapView, map, routeOverlay and mapContainer are set while a map is shown and nulled by
   * destroyMap.
   */
  private MapView mapView;
  /**
   * Set only when getMapAsync delivers, so it is still null while the map loads; RouteOverlay
   * draws nothing until then.
   */
  private MapLibreMap map;
  private FrameLayout mapContainer;
  private RouteOverlay routeOverlay;
  /**
   * The snapshot in flight, if any; destroyMap cancels it and rejects snapshotCall.
   */
  private MapSnapshotter snapshotter;
  private PluginCall snapshotCall;
  /**
   * The route RouteOverlay draws; it is replaced as a whole, never edited in place.
   */
  private List<LatLng> activeRoute = new ArrayList<>();
  // Bumped on every teardown so callbacks from an older map are ignored.
  private int mapGeneration = 0;

  @PluginMethod
  public void show(PluginCall call) {
    // parseRoute drops malformed points, so this check counts only usable ones: three entries with
    // one lacking a longitude leave two points and pass.
    List<LatLng> route = parseRoute(call.getArray("route"));
    if (route.size() < 2) {
      call.reject("At least two GPS points are required");
      return;
    }

    getActivity().runOnUiThread(() -> {
      try {
        MapLibre.getInstance(getContext());
        // destroyMap bumps the generation, so the value captured next belongs to this map and
        // every callback of the old map now sees a mismatch.
        destroyMap();
        final int generation = mapGeneration;
        activeRoute = route;

        mapContainer = new FrameLayout(getContext());
        GradientDrawable containerBackground = new GradientDrawable();
        containerBackground.setColor(Color.rgb(0x09, 0x11, 0x0e));
        containerBackground.setCornerRadius(dp(13));
        mapContainer.setBackground(containerBackground);
        // Clips the MapView and overlay to the rounded background so the corners stay rounded.
        mapContainer.setClipToOutline(true);

        mapView = new MapView(getContext());
        mapContainer.addView(
          mapView,
          new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
          )
        );

        // Added after the MapView so the route draws above the map tiles.
        routeOverlay = new RouteOverlay();
        mapContainer.addView(
          routeOverlay,
          new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
          )
        );
        getActivity().addContentView(mapContainer, frame(call));

        // The MapView lifecycle is driven by hand here; handleOnPause, handleOnResume and
        // destroyMap carry it on later.
        mapView.onCreate(null);
        mapView.onStart();
        mapView.onResume();
        // Three outcomes race to settle the call: load failure, timeout and style loaded.
        // compareAndSet lets only the first one resolve or reject.
        AtomicBoolean settled = new AtomicBoolean(false);
        mapView.addOnDidFailLoadingMapListener(error -> {
          if (generation == mapGeneration && settled.compareAndSet(false, true)) {
            call.reject("Native map style failed: " + error);
            destroyMap();
          }
        });
        // If the style has loaded or the map was replaced within 15 seconds, this does nothing.
        mapView.postDelayed(() -> {
          if (generation == mapGeneration && settled.compareAndSet(false, true)) {
            call.reject("Native map timed out while loading its style");
            destroyMap();
          }
        }, 15000L);

        mapView.getMapAsync(mapLibreMap -> {
          // hide or a later show may have run while the map was being created.
          if (generation != mapGeneration) {
            return;
          }
          map = mapLibreMap;
          map.getUiSettings().setLogoEnabled(true);
          map.getUiSettings().setAttributionEnabled(true);
          map.getUiSettings().setCompassEnabled(true);
          map.setStyle(new Style.Builder().fromUri(STYLE_URI), style -> {
            if (generation != mapGeneration) {
              return;
            }
            fitRoute(route);
            // The listener keeps the overlay aligned as the user pans or zooms; the extra
            // invalidate draws the route before any camera change.
            mapView.addOnCameraDidChangeListener(animated -> routeOverlay.invalidate());
            routeOverlay.invalidate();
            if (settled.compareAndSet(false, true)) {
              JSObject result = new JSObject();
              result.put("ready", true);
              result.put("provider", "OpenFreeMap");
              call.resolve(result);
            }
          });
        });
      } catch (Exception error) {
        // Removes a partly built view so no half-open map stays on screen.
        destroyMap();
        call.reject("Native map could not open", error);
      }
    });
  }

  @PluginMethod
  public void updateFrame(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      // With no map shown, the call still resolves without effect. INVISIBLE hides the map but
      // keeps its layout.
      if (mapContainer != null) {
        mapContainer.setLayoutParams(frame(call));
        mapContainer.setVisibility(
          call.getBoolean("visible", true) ? View.VISIBLE : View.INVISIBLE
        );
      }
      call.resolve();
    });
  }

  @PluginMethod
  public void hide(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      destroyMap();
      call.resolve();
    });
  }

  @PluginMethod
  public void snapshot(PluginCall call) {
    List<LatLng> route = parseRoute(call.getArray("route"));
    // Clamped to 512–1080 px, default 760: a size of 2000 gives 1080 and 300 gives 512. The image
    // is square.
    final int width = Math.max(512, Math.min(1080, call.getInt("size", 760)));
    if (route.size() < 2) {
      call.reject("At least two GPS points are required");
      return;
    }

    getActivity().runOnUiThread(() -> {
      try {
        MapLibre.getInstance(getContext());
        LatLngBounds bounds = routeBounds(route);
        // The snapshot has no live map to fit bounds, so the camera is computed from the bounds
        // and pixel size.
        double zoom = routeZoom(bounds, width);
        CameraPosition camera = new CameraPosition.Builder()
          .target(bounds.getCenter())
          .zoom(zoom)
          .tilt(0)
          .bearing(0)
          .build();
        // Pixel ratio 1 makes the bitmap exactly width pixels square; logo and attribution are off
        // because finishSnapshot draws its own credit.
        MapSnapshotter.Options options = new MapSnapshotter.Options(width, width)
          .withPixelRatio(1)
          .withStyleBuilder(new Style.Builder().fromUri(STYLE_URI))
          .withCameraPosition(camera)
          .withLogo(false)
          .withAttribution(false);
        snapshotter = new MapSnapshotter(getContext(), options);
        // Kept so destroyMap can reject this call if it cancels the render.
        snapshotCall = call;
        snapshotter.start(
          snapshot -> finishSnapshot(call, snapshot, route),
          error -> call.reject("Native map snapshot failed: " + error)
        );
      } catch (Exception error) {
        call.reject("Native map snapshot could not start", error);
      }
    });
  }

  private void finishSnapshot(PluginCall call, MapSnapshot snapshot, List<LatLng> route) {
    Bitmap bitmap = snapshot.getBitmap();
    // The snapshot bitmap is copied to a mutable ARGB_8888 bitmap so the Canvas can draw on it.
    Bitmap output = bitmap.copy(Bitmap.Config.ARGB_8888, true);
    Canvas canvas = new Canvas(output);
    Path path = new Path();
    for (int index = 0; index < route.size(); index++) {
      // pixelForLatLng uses the snapshot's own camera, so the path lines up with the rendered
      // tiles.
      PointF point = snapshot.pixelForLatLng(route.get(index));
      if (index == 0) {
        path.moveTo(point.x, point.y);
      } else {
        path.lineTo(point.x, point.y);
      }
    }
    // A wide dark stroke under a narrow bright one gives the trail an outline; widths go through
    // dp, so they scale with screen density even though the bitmap has pixel ratio 1.
    canvas.drawPath(path, routePaint(Color.argb(190, 7, 16, 11), 12));
    Paint trail = routePaint(Color.rgb(103, 240, 76), 6);
    // Glow radius is 9 raw pixels here, not scaled by density as in RouteOverlay.
    trail.setShadowLayer(9, 0, 0, Color.rgb(71, 255, 86));
    canvas.drawPath(path, trail);
    drawEndpoint(canvas, snapshot.pixelForLatLng(route.get(0)), Color.rgb(101, 217, 255));
    drawEndpoint(
      canvas,
      snapshot.pixelForLatLng(route.get(route.size() - 1)),
      Color.rgb(255, 158, 85)
    );

    Paint scrim = new Paint();
    scrim.setColor(Color.argb(190, 7, 16, 11));
    // A 230×30 px strip in the bottom-right corner behind the credit text, which is right-aligned
    // 10 px in from the edges.
    canvas.drawRect(output.getWidth() - 230, output.getHeight() - 30, output.getWidth(), output.getHeight(), scrim);
    Paint credit = new Paint(Paint.ANTI_ALIAS_FLAG);
    credit.setColor(Color.WHITE);
    credit.setTextSize(13);
    credit.setTextAlign(Paint.Align.RIGHT);
    canvas.drawText("© OpenStreetMap contributors", output.getWidth() - 10, output.getHeight() - 10, credit);

    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // PNG is lossless, so the quality argument has no effect.
    output.compress(Bitmap.CompressFormat.PNG, 100, stream);
    JSObject result = new JSObject();
    // NO_WRAP yields one unbroken Base64 line.
    result.put("base64", Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP));
    result.put("width", output.getWidth());
    result.put("height", output.getHeight());
    call.resolve(result);
    // Cleared so a later destroyMap does not cancel or reject a call that has already resolved.
    snapshotter = null;
  }

  private void fitRoute(List<LatLng> route) {
    // Fits the route with 44 dp padding on every side.
    map.moveCamera(
      CameraUpdateFactory.newLatLngBounds(routeBounds(route), Math.round(dp(44)))
    );
    CameraPosition cam = map.getCameraPosition();
    // Resets tilt and bearing to a flat north-up view, keeping the fitted target and zoom.
    map.setCameraPosition(
      new CameraPosition.Builder(cam)
        .tilt(0)
        .bearing(0)
        .build()
    );
  }

  private FrameLayout.LayoutParams frame(PluginCall call) {
    // Input is in CSS pixels, scaled by the given pixelRatio or else the screen density. Example:
    // width 300, x 16 at ratio 2.5 give 750 px wide and a 40 px left margin.
    float pixelRatio = call.getFloat(
      "pixelRatio",
      getContext().getResources().getDisplayMetrics().density
    );
    // Width and height are at least 1 px, so a zero or missing size still yields a valid layout.
    int width = Math.max(1, Math.round(call.getFloat("width", 1f) * pixelRatio));
    int height = Math.max(1, Math.round(call.getFloat("height", 1f) * pixelRatio));
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
    params.leftMargin = Math.round(call.getFloat("x", 0f) * pixelRatio);
    params.topMargin = Math.round(call.getFloat("y", 0f) * pixelRatio);
    return params;
  }

  private List<LatLng> parseRoute(JSArray source) {
    List<LatLng> route = new ArrayList<>();
    // A missing array gives an empty route, which callers reject as fewer than two points.
    if (source == null) {
      return route;
    }
    for (int index = 0; index < source.length(); index++) {
      try {
        JSONObject point = source.getJSONObject(index);
        // A missing or non-numeric coordinate becomes NaN and fails the isFinite check, so the
        // point is skipped; non-object entries are skipped by the catch.
        double latitude = point.optDouble("latitude", Double.NaN);
        double longitude = point.optDouble("longitude", Double.NaN);
        if (Double.isFinite(latitude) && Double.isFinite(longitude)) {
          route.add(new LatLng(latitude, longitude));
        }
      } catch (JSONException ignored) {
      }
    }
    return route;
  }

  /**
   * Callers only pass routes of at least two points.
   */
  private LatLngBounds routeBounds(List<LatLng> route) {
    LatLngBounds.Builder builder = new LatLngBounds.Builder();
    for (LatLng point : route) {
      builder.include(point);
    }
    return builder.build();
  }

  private double routeZoom(LatLngBounds bounds, int size) {
    // Spans are floored at 0.0001 degrees so a route standing on one spot does not give an
    // infinite zoom.
    double longitudeSpan = Math.max(0.0001, Math.abs(bounds.getLongitudeSpan()));
    double latitudeSpan = Math.max(0.0001, Math.abs(bounds.getLatitudeSpan()));
    // This reduces to log2(size / longitudeSpan), and latZoom to log2(size / (2 × latitudeSpan)).
    // For size 760, spans 0.05 lon and 0.02 lat: lonZoom ≈ 13.89, latZoom ≈ 14.21; the smaller
    // fits both axes.
    double lonZoom =
      Math.log((360.0 / longitudeSpan) * size / 360.0) / Math.log(2.0);
    double latZoom =
      Math.log((180.0 / latitudeSpan) * size / 360.0) / Math.log(2.0);
    // The result is clamped between 3 and 16.5.
    return Math.max(3, Math.min(16.5, Math.min(lonZoom, latZoom)));
  }

  /**
   * width is in dp; round caps and joins smooth the corners of the GPS polyline.
   */
  private Paint routePaint(int color, float width) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(color);
    paint.setStrokeWidth(dp(width));
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    return paint;
  }

  private void drawEndpoint(Canvas canvas, PointF point, int color) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(color);
    canvas.drawCircle(point.x, point.y, dp(8), paint);
  }

  /**
   * Example: at density 2.75, dp(13) is 35.75 px.
   */
  private float dp(float value) {
    return value * getContext().getResources().getDisplayMetrics().density;
  }

  /**
   * The generation is bumped first so that callbacks still pending from this map do nothing.
   * A snapshot still rendering is cancelled, and its call is rejected so that it does not hang.
   * Errors from the lifecycle calls are swallowed so that the view is still removed.
   */
  private void destroyMap() {
    mapGeneration++;
    if (snapshotter != null) {
      snapshotter.cancel();
      snapshotter = null;
      snapshotCall.reject("Native map snapshot was cancelled");
    }
    if (mapView != null) {
      try {
        mapView.onPause();
        mapView.onStop();
        mapView.onDestroy();
      } catch (Exception ignored) {
      }
    }
    if (mapContainer != null && mapContainer.getParent() instanceof ViewGroup) {
      ((ViewGroup) mapContainer.getParent()).removeView(mapContainer);
    }
    map = null;
    mapView = null;
    routeOverlay = null;
    mapContainer = null;
    // A new list rather than clear(), since show hands its parsed list over by reference and its
    // pending callbacks still hold it.
    activeRoute = new ArrayList<>();
  }

  @Override
  protected void handleOnPause() {
    // Forwards the activity lifecycle to the MapView only while a map is shown.
    if (mapView != null) {
      mapView.onPause();
    }
  }

  @Override
  protected void handleOnResume() {
    if (mapView != null) {
      mapView.onResume();
    }
  }

  @Override
  protected void handleOnDestroy() {
    destroyMap();
  }

  /**
   * A transparent view over the MapView that reads map and activeRoute from the plugin and redraws
   * on every camera change.
   */
  private class RouteOverlay extends View {

    private final Paint shadow = routePaint(Color.argb(190, 7, 16, 11), 12);
    private final Paint trail = routePaint(Color.rgb(103, 240, 76), 6);
    private final Path routePath = new Path();

    RouteOverlay() {
      super(NativeTripMapPlugin.this.getContext());
      // A software layer lets the shadow-layer glow on the path render, which hardware rendering
      // does not support for shapes on older Android releases.
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      trail.setShadowLayer(dp(9), 0, 0, Color.rgb(71, 255, 86));
      // Not clickable, so touches fall through to the MapView beneath.
      setClickable(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // Nothing is drawn before the map is delivered or after destroyMap.
      if (map == null || activeRoute.size() < 2) {
        return;
      }

      routePath.reset();
      PointF start = null;
      PointF end = null;
      for (int index = 0; index < activeRoute.size(); index++) {
        // Projects with the current camera, so each invalidate from the camera listener redraws at
        // the new position.
        PointF point = map.getProjection().toScreenLocation(activeRoute.get(index));
        // start and end are both set because the route holds at least two points here.
        end = point;
        if (index == 0) {
          start = point;
          routePath.moveTo(point.x, point.y);
        } else {
          routePath.lineTo(point.x, point.y);
        }
      }

      canvas.drawPath(routePath, shadow);
      canvas.drawPath(routePath, trail);
      drawEndpoint(canvas, start, Color.rgb(101, 217, 255));
      drawEndpoint(canvas, end, Color.rgb(255, 158, 85));
    }
  }
}
