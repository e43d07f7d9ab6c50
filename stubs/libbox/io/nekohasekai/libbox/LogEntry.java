// Stands in for the VPN core (libbox), which cannot be had here: a small working replacement
// written from its callers in this app. It carries no traffic.
package io.nekohasekai.libbox;

public final class LogEntry {
  private final String message;

  public LogEntry(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
