/*
 * Converts a Parcelable to a byte array and back through a Parcel taken from the pool, recycling
 * the Parcel after each conversion.
 */
package io.nekohasekai.sfa.ktx;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.functions.Function1;

public final class RoomKt {
  public static final byte[] marshall(Parcelable parcelable) {
    Parcel parcel = Parcel.obtain();
    parcelable.writeToParcel(parcel, 0);
    byte[] bytes = parcel.marshall();
    parcel.recycle();
    return bytes;
  }

  public static final <T> T unmarshall(byte[] bytes, Function1 creator) {
    Parcel parcel = Parcel.obtain();
    parcel.unmarshall(bytes, 0, bytes.length);
    // Unmarshalling leaves the read position at the end of the data, so it is rewound to 0 before
    // the creator reads fields.
    parcel.setDataPosition(0);
    Object result = creator.invoke(parcel);
    parcel.recycle();
    return (T)result;
  }
}
