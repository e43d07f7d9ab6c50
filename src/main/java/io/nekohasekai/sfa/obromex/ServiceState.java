/*
 * Per-service check states; ServiceCheckView maps them to amber, green and red dot colors.
 */
package io.nekohasekai.sfa.obromex;

public enum ServiceState {Checking, Reachable, Blocked}
