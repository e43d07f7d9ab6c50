// Stands in for the VPN core (libbox), which cannot be had here: a small working replacement
// written from its callers in this app. It carries no traffic.
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

public final class OutboundGroupItemIterator {
  private final Iterator<OutboundGroupItem> iterator;

  public OutboundGroupItemIterator(List<OutboundGroupItem> items) {
    this.iterator = items.iterator();
  }

  public boolean hasNext() {
    return iterator.hasNext();
  }

  public OutboundGroupItem next() {
    return iterator.next();
  }
}
