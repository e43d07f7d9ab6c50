/*
 * Provides a singleton INSTANCE plus a static method that gets its command client from Libbox's
 * standalone factory on each call.
 */
package io.nekohasekai.sfa.utils;

import io.nekohasekai.libbox.Libbox;

public final class CommandTarget {
  public static final CommandTarget INSTANCE = new CommandTarget();

  private CommandTarget() {
  }

  public static io.nekohasekai.libbox.CommandClient standaloneClient() {
    return Libbox.newStandaloneCommandClient();
  }
}
