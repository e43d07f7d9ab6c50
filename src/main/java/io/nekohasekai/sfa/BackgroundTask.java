/*
 * Runnable that delays one fixed action until it runs: kind 0 shows an alert on the MainActivity
 * in the first payload, using the second payload as a String and the third as an Alert.
 */
package io.nekohasekai.sfa;

import io.nekohasekai.sfa.constant.Alert;

public final class BackgroundTask implements Runnable {
  public final int kind;

  public final Object first;

  public final Object second;

  public final Object third;

  public BackgroundTask(Object first, Object second, Object third, int kind) {
    this.kind = kind;
    this.first = first;
    this.second = second;
    this.third = third;
  }

  @Override
  public final void run() {
    // Any kind other than 0 does nothing when run. The casts throw ClassCastException if the
    // payloads do not match the kind.
    switch (kind) {
      case 0: MainActivity.showAlert((MainActivity) first, (String) second, (Alert) third);
      break;
    }
  }
}
