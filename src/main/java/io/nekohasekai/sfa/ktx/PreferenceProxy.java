/*
 * Works as a Kotlin property delegate for one named value, reading and writing it through injected
 * functions. getValue passes the name and a computed default to the getter, and setValue passes
 * the name and the new value to the setter. thisRef and property are ignored, so the name alone
 * picks the value.
 */
package io.nekohasekai.sfa.ktx;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import kotlin.reflect.KProperty;

public final class PreferenceProxy<T> {
  private final String name;
  private final Function0 defaultValue;
  private final Function2 getter;
  private final Function2 setter;

  public PreferenceProxy(String name, Function0 defaultValue, Function2 getter, Function2 setter) {
    this.name = name;
    this.defaultValue = defaultValue;
    this.getter = getter;
    this.setter = setter;
  }

  public final Function0 getDefaultValue() {
    return this.defaultValue;
  }

  public final Function2 getGetter() {
    return this.getter;
  }

  public final String getName() {
    return this.name;
  }

  public final Function2 getSetter() {
    return this.setter;
  }

  public final T getValue(Object thisRef, KProperty property) {
    // The default supplier runs on every read, even when the getter ends up returning a stored
    // value.
    return (T)this.getter.invoke(this.name, this.defaultValue.invoke());
  }

  public final void setValue(Object thisRef, KProperty property, T value) {
    this.setter.invoke(this.name, value);
  }
}
