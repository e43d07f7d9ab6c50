/*
 * Lists the engine's states, from Idle through settling, monitoring and switching to Exhausted.
 */
package io.nekohasekai.sfa.obromex;

public enum EngineState {Idle, Settling, Monitoring, ConfirmingDegraded, Switching, Settled, RepromoteProbing, Exhausted}
