/*
 * Holds the same three values as ServiceState but is a separate type; ConnectionHealth reads this
 * one.
 */
package io.nekohasekai.sfa.obromex;

public enum ServiceVerdict {Checking, Reachable, Blocked}
