// Stands in for the VPN core (libbox), which cannot be had here: a small working replacement
// written from its callers in this app. It carries no traffic.
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

public final class StringIterator {
  private final Iterator<String> iterator;

  public StringIterator(List<String> items) {
    this.iterator = items.iterator();
  }

  public boolean hasNext() {
    return iterator.hasNext();
  }

  public String next() {
    return iterator.next();
  }
}
