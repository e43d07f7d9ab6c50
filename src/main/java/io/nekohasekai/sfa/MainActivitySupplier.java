/*
 * Kotlin Function0 that looks up one MainActivity view on each call, choosing the lookup by kind.
 * It returns the result without a cast, so the caller decides its type.
 */
package io.nekohasekai.sfa;

public final class MainActivitySupplier implements kotlin.jvm.functions.Function0 {
  public final int kind;

  public final MainActivity activity;

  public MainActivitySupplier(MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final Object invoke() {
    // Kinds 0 to 6 each map to their own lookup. Any other value, such as 7 or -1, returns the arc
    // spinner lookup.
    switch (kind) {
      case 0: return MainActivity.findRingView(activity);
      case 1: return MainActivity.findPowerIcon(activity);
      case 2: return MainActivity.findStatusText(activity);
      case 3: return MainActivity.findStatusLabel(activity);
      case 4: return MainActivity.findIpText(activity);
      case 5: return MainActivity.findServerLineText(activity);
      case 6: return MainActivity.findGlowView(activity);
      default: return MainActivity.findArcSpinner(activity);
    }
  }
}
