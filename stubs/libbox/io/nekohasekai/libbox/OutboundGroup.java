// Stands in for the VPN core (libbox), which cannot be had here: a small working replacement
// written from its callers in this app. It carries no traffic.
package io.nekohasekai.libbox;

import java.util.List;

public final class OutboundGroup {
  private final String tag;
  private final String type;
  private final String selected;
  private final boolean selectable;
  private final List<OutboundGroupItem> items;

  public OutboundGroup(String tag, String type, String selected, boolean selectable, List<OutboundGroupItem> items) {
    this.tag = tag;
    this.type = type;
    this.selected = selected;
    this.selectable = selectable;
    this.items = items;
  }

  public String getTag() {
    return tag;
  }

  public String getType() {
    return type;
  }

  public String getSelected() {
    return selected;
  }

  public boolean getSelectable() {
    return selectable;
  }

  /** A fresh iterator on each call. */
  public OutboundGroupItemIterator getItems() {
    return new OutboundGroupItemIterator(items);
  }
}
