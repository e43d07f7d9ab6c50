// Stands in for the VPN core (libbox), which cannot be had here: a small working replacement
// written from its callers in this app. It carries no traffic.
package io.nekohasekai.libbox;

import java.util.List;

/** Commands to the running box; every call fails with a ConnectException when no box runs. */
public final class CommandClient {
  CommandClient() {
  }

  public void selectOutbound(String groupTag, String outboundTag) throws Exception {
    synchronized (Libbox.LOCK) {
      Libbox.running().select(groupTag, outboundTag);
    }
  }

  public void closeConnections() throws Exception {
    synchronized (Libbox.LOCK) {
      Libbox.running();
      Libbox.log("connections closed");
    }
  }

  /** Traffic counters: always zero, the stand-in carries no traffic. */
  public StatusMessage getStatus() throws Exception {
    synchronized (Libbox.LOCK) {
      Libbox.running();
      return new StatusMessage(0L, 0L, 0);
    }
  }

  /** The selector and urltest groups of the running config, with their current choice. */
  public List<OutboundGroup> getGroups() throws Exception {
    synchronized (Libbox.LOCK) {
      return Libbox.running().groups();
    }
  }

  /** The process's log lines from index [from] on (start, selections, stop of each box). */
  public LogIterator getLogs(int from) throws Exception {
    synchronized (Libbox.LOCK) {
      Libbox.running();
      return new LogIterator(Libbox.logSince(from));
    }
  }
}
