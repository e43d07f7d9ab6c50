// Stands in for the VPN core (libbox), which cannot be had here: a small working replacement
// written from its callers in this app. It carries no traffic.
package io.nekohasekai.libbox;

public final class OutboundGroupItem {
  private final String tag;
  private final String type;

  public OutboundGroupItem(String tag, String type) {
    this.tag = tag;
    this.type = type;
  }

  public String getTag() {
    return tag;
  }

  public String getType() {
    return type;
  }
}
