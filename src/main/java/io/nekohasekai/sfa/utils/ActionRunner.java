/*
 * A no-argument Kotlin function that runs an action picked by kind. Kind 1 casts target to the
 * list view and argument to the connection, calls ConnectionListView.activateConnection, and
 * returns its result. Any other kind returns Unit and does nothing.
 */
package io.nekohasekai.sfa.utils;

import io.nekohasekai.sfa.database.preference.ActionDispatcher;
import io.nekohasekai.sfa.obromex.UiConnection;
import io.nekohasekai.sfa.obromex.ui.ConnectionListView;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;

public final class ActionRunner implements Function0 {
  public final int kind;
  public final Object target;
  public final Object argument;

  public ActionRunner(Object target, int kind, Object argument) {
    this.kind = kind;
    this.target = target;
    this.argument = argument;
  }

  @Override
  public final Object invoke() {
    switch (this.kind) {
      case 1:
        return ConnectionListView.activateConnection((ConnectionListView)this.target, (UiConnection)this.argument);
      default: {
        return Unit.INSTANCE;
      }
    }
  }
}
