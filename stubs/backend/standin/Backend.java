// Stands in for the app's backend servers, which cannot be had here: pairing, subscription,
// connection catalog, wake and diagnostics, plus the public exit-IP service and the service and
// connectivity canaries. Written from the app's callers; serves HTTPS on port 443 and plain HTTP on
// port 80 of this machine, where a hosts file (-Djdk.net.hosts.file) points the host names.
package standin;

import java.util.List;
import java.util.Properties;
import java.util.function.BiFunction;

/**
 * Entry point and controls for tests and the start launcher. One server runs per JVM: it is kept in
 * the system properties, so the class loaders Robolectric makes all reach the same one.
 */
public final class Backend {
  private static final String KEY = "standin.backend";

  private Backend() {
  }

  /** Starts the servers once per JVM; later calls do nothing. */
  public static void start() throws Exception {
    Properties properties = System.getProperties();
    synchronized (properties) {
      if (properties.get(KEY) == null) properties.put(KEY, new Server());
    }
  }

  @SuppressWarnings("unchecked")
  private static Object call(String op, String... args) {
    Object server = System.getProperties().get(KEY);
    if (server == null) throw new IllegalStateException("backend stand-in not started");
    return ((BiFunction<String, String[], Object>) server).apply(op, args);
  }

  /** The phone's part of pairing: approves a pending user code (spaces and case ignored). */
  public static boolean approve(String userCode) {
    return (Boolean) call("approve", userCode);
  }

  /** The user code of the newest pairing still pending, or null. */
  public static String latestUserCode() {
    return (String) call("latestUserCode");
  }

  /** Lets the pairing of this user code run out now. */
  public static void expire(String userCode) {
    call("expire", userCode);
  }

  /** Issues a subscription without pairing; returns its base, https://pairing.example/sub/<token>. */
  public static String newSubscription() {
    return (String) call("newSubscription");
  }

  /** A blocked host gets its connections closed without an HTTP answer. */
  public static void block(String host) {
    call("block", host);
  }

  public static void unblock(String host) {
    call("unblock", host);
  }

  /** The bodies POSTed to https://diag.example/diag, oldest first. */
  @SuppressWarnings("unchecked")
  public static List<String> diagnostics() {
    return (List<String>) call("diagnostics");
  }

  /** How long a woken region stays "starting" before it is "online" (3000 ms unless set). */
  public static void wakeDelayMs(long millis) {
    call("wakeDelay", Long.toString(millis));
  }

  /** Back to the first state: no pairings, only the demo token, nothing blocked, woken or received. */
  public static void reset() {
    call("reset");
  }
}
