/*
 * Tests NativeTripMapPlugin's native map view and its PNG snapshot through the bridge, checking
 * the layout in device pixels, the route colours drawn and the rejection of short routes. frame
 * gives a rectangle in page units with a pixel ratio of 2, so every expected size is the requested
 * one doubled. mapContainer and contains read the activity's view tree and rendered bitmaps.
 */
package ph.peltador.ken.da17vscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import host.Host;

import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.maplibre.android.maps.MapView;

public class NativeTripMapPluginTest extends Host {
  /**
   * Compared for exact equality, so only fully opaque trail pixels match.
   */
  private static final int TRAIL = Color.rgb(103, 240, 76);
  private static final String ROUTE =
    "[{\"latitude\":14.60,\"longitude\":121.000},{\"latitude\":14.61,\"longitude\":121.005},{\"latitude\":14.62,\"longitude\":121.010}]";

  private JSONObject frame(JSONArray route) throws Exception {
    // At ratio 2 this asks for a 600 × 400 pixel map at 20, 40.
    return options("route", route, "x", 10, "y", 20, "width", 300, "height", 200, "pixelRatio", 2);
  }

  /** The map's container, the last view added to the activity's content, or null. */
  private FrameLayout mapContainer() {
    ViewGroup content = activity.findViewById(android.R.id.content);
    // If the content view is empty, getChildAt(-1) gives null, the instanceof test fails and null
    // comes back.
    View last = content.getChildAt(content.getChildCount() - 1);
    return last instanceof FrameLayout && ((FrameLayout) last).getChildAt(0) instanceof MapView ? (FrameLayout) last : null;
  }

  private static boolean contains(Bitmap bitmap, int color) {
    // One exact match anywhere in the bitmap is enough; blended edge pixels never match.
    for (int x = 0; x < bitmap.getWidth(); x++) for (int y = 0; y < bitmap.getHeight(); y++) if (bitmap.getPixel(x, y) == color) return true;
    return false;
  }

  @Test
  public void showAddsTheMapWithTheRouteInsideTheOverlay() throws Exception {
    JSONObject shown = data(call("NativeTripMap", "show", frame(new JSONArray(ROUTE))));
    assertTrue(shown.getBoolean("ready"));
    assertEquals("OpenFreeMap", shown.getString("provider"));
    FrameLayout container = mapContainer();
    assertEquals(600, container.getWidth());
    // Child 0 is the MapView that mapContainer checks; child 1 is the overlay that draws the
    // route.
    View overlay = container.getChildAt(1);
    Bitmap drawn = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
    overlay.draw(new Canvas(drawn));
    // The trail and both ends are drawn inside the overlay.
    assertTrue(contains(drawn, TRAIL));
    // The other two colours the test expects for the route's ends, also matched exactly.
    assertTrue(contains(drawn, Color.rgb(101, 217, 255)));
    assertTrue(contains(drawn, Color.rgb(255, 158, 85)));
  }

  @Test
  public void updateFrameMovesResizesAndHidesTheMap() throws Exception {
    // updateFrame before any show still resolves, with no map to move.
    data(call("NativeTripMap", "updateFrame", frame(new JSONArray(ROUTE))));
    call("NativeTripMap", "show", frame(new JSONArray(ROUTE)));
    // At ratio 3, 100 × 50 becomes 300 × 150 and the margins 5 × 3 = 15 and 6 × 3 = 18; visible
    // false gives INVISIBLE, so the view keeps its place in the layout.
    data(call("NativeTripMap", "updateFrame", options("x", 5, "y", 6, "width", 100, "height", 50, "pixelRatio", 3, "visible", false)));
    FrameLayout container = mapContainer();
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
    assertEquals(300, params.width);
    assertEquals(150, params.height);
    assertEquals(15, params.leftMargin);
    assertEquals(18, params.topMargin);
    assertEquals(View.INVISIBLE, container.getVisibility());
  }

  @Test
  public void hideRemovesTheMapAndRejectsASnapshotStillRendering() throws Exception {
    call("NativeTripMap", "show", frame(new JSONArray(ROUTE)));
    // post only queues the calls, so the snapshot and hide are both pending before anything runs
    // on the main thread.
    String snapshot = post("NativeTripMap", "snapshot", options("route", new JSONArray(ROUTE)));
    String hide = post("NativeTripMap", "hide", null);
    // Once the plugin thread has handed both calls to the main thread, hide runs before the render.
    CountDownLatch handedOn = new CountDownLatch(1);
    activity.getBridge().execute(handedOn::countDown);
    handedOn.await();
    pump();
    data(replies.get(hide));
    assertNull(mapContainer());
    assertEquals("Native map snapshot was cancelled", error(replies.get(snapshot)));
  }

  @Test
  public void snapshotDrawsTheRouteOnAClampedSquare() throws Exception {
    // A size of 2000 is cut down to 1080; the last call shows 100 raised to 512.
    JSONObject snapshot = data(call("NativeTripMap", "snapshot", options("route", new JSONArray(ROUTE), "size", 2000)));
    byte[] png = Base64.decode(snapshot.getString("base64"), Base64.DEFAULT);
    Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
    assertEquals(1080, image.getWidth());
    assertEquals(1080, image.getHeight());
    assertEquals(1080, snapshot.getInt("width"));
    // The middle point is the bounds' centre, so the trail passes through the middle of the image.
    assertEquals(TRAIL, image.getPixel(540, 540));
    assertEquals(512, data(call("NativeTripMap", "snapshot", options("route", new JSONArray(ROUTE), "size", 100))).getInt("height"));
  }

  @Test
  public void routesWithFewerThanTwoFinitePointsAreRejected() throws Exception {
    // Only the first entry is a finite point: the others have an infinite latitude, a missing
    // longitude, or are not an object at all.
    JSONArray route = new JSONArray("[{\"latitude\":14.6,\"longitude\":121.0},{\"latitude\":\"Infinity\",\"longitude\":121.0},{\"latitude\":14.7},\"here\"]");
    assertEquals("At least two GPS points are required", error(call("NativeTripMap", "show", frame(route))));
    assertEquals("At least two GPS points are required", error(call("NativeTripMap", "snapshot", options("route", route))));
    // A rejected show leaves no map container behind.
    assertNull(mapContainer());
  }
}
