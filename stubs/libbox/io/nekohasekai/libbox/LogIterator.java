// Stands in for the VPN core (libbox), which cannot be had here: a small working replacement
// written from its callers in this app. It carries no traffic.
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

public final class LogIterator {
  private final Iterator<LogEntry> iterator;

  public LogIterator(List<LogEntry> items) {
    this.iterator = items.iterator();
  }

  public boolean hasNext() {
    return iterator.hasNext();
  }

  public LogEntry next() {
    return iterator.next();
  }
}
