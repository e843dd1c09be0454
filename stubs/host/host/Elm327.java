// Stand-in for an ELM327 OBD-II adapter (stubs/): the far end of the app's RFCOMM socket. It reads
// each command up to '\r' and answers with a reply ending in '>', from an engine that warms up and
// revs over time.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Elm327 {
  private final long poweredOn = System.currentTimeMillis();
  private final StringBuilder command = new StringBuilder();
  private final StringBuilder reply = new StringBuilder();

  /** What the adapter sends to the app. */
  public final InputStream input = new InputStream() {
    @Override
    public int available() {
      synchronized (Elm327.this) {
        return reply.length();
      }
    }

    @Override
    public int read() throws IOException {
      synchronized (Elm327.this) {
        try {
          while (reply.length() == 0) Elm327.this.wait();
        } catch (InterruptedException interrupted) {
          Thread.currentThread().interrupt();
          throw new IOException("interrupted");
        }
        char next = reply.charAt(0);
        reply.deleteCharAt(0);
        return next;
      }
    }
  };

  /** What the app sends to the adapter. */
  public final OutputStream output = new OutputStream() {
    @Override
    public void write(int value) {
      synchronized (Elm327.this) {
        if (value != '\r') {
          command.append((char) value);
          return;
        }
        reply.append(answer(command.toString().replace(" ", "").toUpperCase())).append("\r\r>");
        command.setLength(0);
        Elm327.this.notifyAll();
      }
    }
  };

  private String answer(String request) {
    if (request.startsWith("AT")) return "OK";
    if (!request.matches("01[0-9A-F]{2}")) return "NO DATA";
    String pid = request.substring(2);
    double seconds = (System.currentTimeMillis() - poweredOn) / 1000.0;
    int rpm = (int) (1800 + 1000 * Math.sin(seconds / 4));
    switch (pid) {
      case "0C":
        return "410C" + hex(rpm * 4 / 256) + hex(rpm * 4 % 256);
      case "0D":
        return "410D" + hex(rpm / 40);
      case "05":
        return "4105" + hex(40 + (int) Math.min(90, 20 + seconds));
      default:
        return "NO DATA";
    }
  }

  private static String hex(int value) {
    return String.format("%02X", value & 0xff);
  }
}
