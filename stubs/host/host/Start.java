// The start command's host (stubs/): runs MainActivity under Robolectric and plays the web page's
// part. Each line of standard input is a call {pluginId, methodName, options} posted to the bridge,
// or a host event: {"host":"speech","text":..} for the speech recognizer, {"host":"location",
// "latitude":..,"longitude":..} for a GPS fix, {"host":"wait","seconds":..} for the page pausing
// before its next call. Each reply the bridge sends to the page is printed as one JSON line, and so
// is each text spoken and each activity the app starts.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Start extends Host {
  private static final String END = "";
  private final Set<String> due = new HashSet<>();
  private long waitUntil;

  public static void main(String[] args) {
    Result result = new JUnitCore().run(Start.class);
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    Thread reader = new Thread(() -> {
      try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
        String line;
        while ((line = input.readLine()) != null) if (!line.isBlank()) lines.add(line);
      } catch (Exception error) {
        error.printStackTrace();
      } finally {
        lines.add(END);
      }
    }, "stdin");
    reader.setDaemon(true);
    reader.start();
    long endBy = Long.MAX_VALUE;
    while (System.currentTimeMillis() < endBy && (endBy == Long.MAX_VALUE || !due.isEmpty())) {
      // Like a page that awaits each call, the next line is taken once the replies due have come;
      // the end of input is taken at once, and then replies still due get five seconds.
      boolean ready = due.isEmpty() && System.currentTimeMillis() >= waitUntil;
      String line = ready || lines.peek() == END ? lines.poll(20, TimeUnit.MILLISECONDS) : null;
      if (line == END) endBy = System.currentTimeMillis() + 5000;
      else if (line != null) take(new JSONObject(line));
      else if (!ready) Thread.sleep(10);
      pump();
      for (JSONObject event : hostEvents) System.out.println(event);
      hostEvents.clear();
      System.out.flush();
    }
  }

  private void take(JSONObject line) throws Exception {
    switch (line.optString("host")) {
      case "speech":
        speech = line.optString("text", null);
        break;
      case "wait":
        waitUntil = System.currentTimeMillis() + Math.round(line.getDouble("seconds") * 1000);
        break;
      case "location":
        location(line.getDouble("latitude"), line.getDouble("longitude"));
        break;
      default:
        due.add(post(line.getString("pluginId"), line.getString("methodName"), line.optJSONObject("options")));
    }
  }

  @Override
  protected void replied(JSONObject reply) {
    due.remove(reply.optString("callbackId"));
    System.out.println(reply);
  }
}
