// Stands in for the VPN core (libbox), which cannot be had here: a small working replacement
// written from its callers in this app. It carries no traffic.
package io.nekohasekai.libbox;

public final class StringBox {
  private final String value;

  public StringBox(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
