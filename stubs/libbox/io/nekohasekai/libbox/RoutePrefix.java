// Stands in for the VPN core (libbox), which cannot be had here: a small working replacement
// written from its callers in this app. It carries no traffic.
package io.nekohasekai.libbox;

/** An address and its prefix length, e.g. 172.19.0.1 and 30. */
public final class RoutePrefix {
  private final String address;
  private final int prefix;

  public RoutePrefix(String address, int prefix) {
    this.address = address;
    this.prefix = prefix;
  }

  public String address() {
    return address;
  }

  public int prefix() {
    return prefix;
  }
}
