/*
 * Kotlin Function1 that passes one callback value to one of four MainActivity handlers, chosen by
 * kind, and returns whatever that handler returns. The value is cast to the type each kind
 * expects, so a value that does not match its kind fails with ClassCastException.
 */
package io.nekohasekai.sfa;

import io.nekohasekai.sfa.obromex.Diagnostics;
import io.nekohasekai.sfa.obromex.ServiceResult;
import io.nekohasekai.sfa.obromex.ServiceVerdict;
import io.nekohasekai.sfa.obromex.UiConnection;

import kotlin.jvm.functions.Function1;

public final class MainActivityForwarder implements Function1 {
  public final int kind;

  public final MainActivity activity;

  public MainActivityForwarder(MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final Object invoke(Object value) {
    switch (kind) {
      case 0: return MainActivity.onDiagnosticsResult(activity, (Diagnostics.Result) value);
      case 1: return MainActivity.onConnectionSelected(activity, (UiConnection) value);
      case 2: return MainActivity.onServiceResult(activity, (ServiceResult) value);
      // Kinds other than 0 to 2, negatives included, all come here and cast the value to
      // ServiceVerdict.
      default: return MainActivity.onServiceVerdict(activity, (ServiceVerdict) value);
    }
  }
}
