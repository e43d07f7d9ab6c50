// Stands in for the VPN core (libbox), which cannot be had here: a small working replacement
// written from its callers in this app. It carries no traffic.
package io.nekohasekai.libbox;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/** Entry points of the core: config check, boxes, command clients; holds the process's running box and log. */
public final class Libbox {
  static final Object LOCK = new Object();
  private static Box running;
  private static final List<LogEntry> LOG = new ArrayList<>();

  private Libbox() {
  }

  /** Rejects text that is not a JSON object or has no "outbounds" array. */
  public static void checkConfig(String configContent) throws Exception {
    parse(configContent);
  }

  public static Box newBox(String configContent) throws Exception {
    return new Box(parse(configContent));
  }

  public static CommandClient newStandaloneCommandClient() {
    return new CommandClient();
  }

  static JSONObject parse(String configContent) throws Exception {
    JSONObject root = new JSONObject(configContent);
    if (root.optJSONArray("outbounds") == null) throw new Exception("config has no outbounds");
    return root;
  }

  // The callers below hold LOCK.
  static Box running() throws ConnectException {
    if (running == null) throw new ConnectException("no running box");
    return running;
  }

  static void setRunning(Box box) {
    running = box;
  }

  static Box current() {
    return running;
  }

  static void log(String message) {
    LOG.add(new LogEntry(message));
  }

  static List<LogEntry> logSince(int from) {
    return new ArrayList<>(LOG.subList(Math.min(from, LOG.size()), LOG.size()));
  }
}
