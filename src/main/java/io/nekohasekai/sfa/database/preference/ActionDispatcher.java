/*
 * Turns a one-argument Kotlin function call into an action picked by kind. Kind 3 passes the two
 * stored lists and the incoming integer to UiConnection.joinFlagAndLabel, and any other kind
 * returns Unit.
 */
package io.nekohasekai.sfa.database.preference;

import io.nekohasekai.sfa.obromex.UiConnection;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;

public final class ActionDispatcher implements Function1 {
  public final int kind;
  public final Object target;
  public final Object argument;

  /**
   * The first list is stored as argument and the second as target, so invoke passes them back in
   * the order they were given.
   */
  public ActionDispatcher(List argument, List target) {
    this.kind = 3;
    this.argument = argument;
    this.target = target;
  }

  public ActionDispatcher(Object target, int kind, Object argument) {
    this.kind = kind;
    this.target = target;
    this.argument = argument;
  }

  @Override
  public final Object invoke(Object value) {
    // Any kind other than 3, including negatives, falls through to the default branch.
    switch (this.kind) {
      case 3:
        return UiConnection.joinFlagAndLabel((List)argument, (List)target, (Integer)value);
      default: {
        return Unit.INSTANCE;
      }
    }
  }
}
