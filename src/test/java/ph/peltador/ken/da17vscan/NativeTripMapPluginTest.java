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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.maplibre.android.maps.MapView;

public class NativeTripMapPluginTest extends Host {
  private static final int TRAIL = Color.rgb(103, 240, 76);
  private static final String ROUTE =
    "[{\"latitude\":14.60,\"longitude\":121.000},{\"latitude\":14.61,\"longitude\":121.005},{\"latitude\":14.62,\"longitude\":121.010}]";

  private JSONObject frame(Object... more) throws Exception {
    JSONObject options = options("route", new JSONArray(ROUTE), "x", 10, "y", 20, "width", 300, "height", 200, "pixelRatio", 2);
    for (int i = 0; i < more.length; i += 2) options.put((String) more[i], more[i + 1]);
    return options;
  }

  private FrameLayout mapContainer() {
    ViewGroup content = activity.findViewById(android.R.id.content);
    for (int i = 0; i < content.getChildCount(); i++) {
      View child = content.getChildAt(i);
      if (child instanceof FrameLayout && ((FrameLayout) child).getChildCount() > 0 && ((FrameLayout) child).getChildAt(0) instanceof MapView) {
        return (FrameLayout) child;
      }
    }
    return null;
  }

  private static int count(Bitmap bitmap, int color) {
    int found = 0;
    for (int x = 0; x < bitmap.getWidth(); x++) for (int y = 0; y < bitmap.getHeight(); y++) if (bitmap.getPixel(x, y) == color) found++;
    return found;
  }

  @Test
  public void showAddsTheMapWithTheRouteInsideTheOverlay() throws Exception {
    JSONObject shown = data(call("NativeTripMap", "show", frame()));
    assertTrue(shown.getBoolean("ready"));
    assertEquals("OpenFreeMap", shown.getString("provider"));
    FrameLayout container = mapContainer();
    assertEquals(600, container.getWidth());
    View overlay = container.getChildAt(1);
    Bitmap drawn = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
    overlay.draw(new Canvas(drawn));
    assertTrue(count(drawn, TRAIL) > 0);
    assertTrue(count(drawn, Color.rgb(101, 217, 255)) > 0);
    assertTrue(count(drawn, Color.rgb(255, 158, 85)) > 0);
  }

  @Test
  public void updateFrameMovesResizesAndHidesTheMap() throws Exception {
    data(call("NativeTripMap", "updateFrame", frame()));
    call("NativeTripMap", "show", frame());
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
  public void hideRemovesTheMap() throws Exception {
    call("NativeTripMap", "show", frame());
    data(call("NativeTripMap", "hide", null));
    assertNull(mapContainer());
  }

  @Test
  public void snapshotDrawsTheRouteOnAClampedSquare() throws Exception {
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
    JSONArray route = new JSONArray("[{\"latitude\":14.6,\"longitude\":121.0},{\"latitude\":\"Infinity\",\"longitude\":121.0},{\"latitude\":14.7},\"here\"]");
    assertEquals("At least two GPS points are required", error(call("NativeTripMap", "show", frame("route", route))));
    assertEquals("At least two GPS points are required", error(call("NativeTripMap", "snapshot", options("route", route))));
    assertNull(mapContainer());
  }
}
