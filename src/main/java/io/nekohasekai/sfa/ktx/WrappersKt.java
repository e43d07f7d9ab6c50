/*
 * Converts libbox wrapper types into plain Java and Android values: a string box becomes a string,
 * a route prefix becomes an IpPrefix, and string or log iterators become lists.
 */
package io.nekohasekai.sfa.ktx;

import android.net.IpPrefix;

import io.nekohasekai.libbox.LogEntry;
import io.nekohasekai.libbox.LogIterator;
import io.nekohasekai.libbox.RoutePrefix;
import io.nekohasekai.libbox.StringBox;
import io.nekohasekai.libbox.StringIterator;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public final class WrappersKt {
  public static final String getUnwrap(StringBox box) {
    // A null box gives an empty string, not null.
    return box == null ? "" : box.getValue();
  }

  public static final IpPrefix toIpPrefix(RoutePrefix prefix) throws UnknownHostException {
    // InetAddress.getByName parses a literal address directly but would look up a hostname. An
    // unresolvable value throws UnknownHostException.
    return new IpPrefix(InetAddress.getByName(prefix.address()), prefix.prefix());
  }

  public static final List<String> toList(StringIterator iterator) {
    List list = new ArrayList();

    // Drains the iterator in a single pass and keeps its order. An exhausted iterator gives an
    // empty list.
    while(iterator.hasNext()) {
      String item = iterator.next();
      list.add(item);
    }

    return list;
  }

  public static final List<LogEntry> toList(LogIterator iterator) {
    List list = new ArrayList();

    while(iterator.hasNext()) {
      LogEntry entry = iterator.next();
      list.add(entry);
    }

    return list;
  }
}
