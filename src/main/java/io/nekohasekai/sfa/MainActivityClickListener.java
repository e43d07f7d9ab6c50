/*
 * One View.OnClickListener class serves several buttons. The kind fixed at construction picks
 * which of five MainActivity static handlers receives the activity and the clicked view.
 */
package io.nekohasekai.sfa;

import android.view.View;

public final class MainActivityClickListener implements View.OnClickListener {
  public final int kind;

  public final MainActivity activity;

  public MainActivityClickListener(MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    switch (kind) {
      case 0: MainActivity.onRingClick(activity, view);
      break;
      case 1: MainActivity.onRefreshClick(activity, view);
      break;
      case 2: MainActivity.onDiagClick(activity, view);
      break;
      case 3: MainActivity.onUnpairClick(activity, view);
      break;
      // Every kind outside 0 to 3, including negative values, reaches the account handler, so kind
      // 4 and kind 99 behave the same.
      default: MainActivity.onAccountClick(activity, view);
      break;
    }
  }
}
