package io.nekohasekai.sfa.ktx;

import m3.a_2;
import m3.p_2;

import q3.f_2;

public final class PreferenceProxy<T> {
  private final String name;
  private final a_2 defaultValue;
  private final p_2 getter;
  private final p_2 setter;

  public PreferenceProxy(String name, a_2 defaultValue, p_2 getter, p_2 setter) {
    this.name = name;
    this.defaultValue = defaultValue;
    this.getter = getter;
    this.setter = setter;
  }

  public final a_2 getDefaultValue() {
    return this.defaultValue;
  }

  public final p_2 getGetter() {
    return this.getter;
  }

  public final String getName() {
    return this.name;
  }

  public final p_2 getSetter() {
    return this.setter;
  }

  /**
   * The default supplier runs on every read, even when a stored value exists. thisRef and property
   * are ignored, so the key is always name.
   */
  public final T getValue(Object thisRef, f_2 property) {
    return (T)this.getter.invoke(this.name, this.defaultValue.invoke());
  }

  public final void setValue(Object thisRef, f_2 property, T value) {
    this.setter.invoke(this.name, value);
  }
}
