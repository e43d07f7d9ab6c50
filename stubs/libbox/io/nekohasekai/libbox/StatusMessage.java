// Stands in for the VPN core (libbox), which cannot be had here: a small working replacement
// written from its callers in this app. It carries no traffic.
package io.nekohasekai.libbox;

public final class StatusMessage {
  private final long uplink;
  private final long downlink;
  private final int connectionsOut;

  public StatusMessage(long uplink, long downlink, int connectionsOut) {
    this.uplink = uplink;
    this.downlink = downlink;
    this.connectionsOut = connectionsOut;
  }

  public long getUplink() {
    return uplink;
  }

  public long getDownlink() {
    return downlink;
  }

  public int getConnectionsOut() {
    return connectionsOut;
  }
}
