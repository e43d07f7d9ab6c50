/*
 * Names the actions the engine can take; None stands for taking no action.
 */
package io.nekohasekai.sfa.obromex;

public enum EngineAction {None, BeginSettle, EnterMonitoring, BeginConfirmations, ApplyNextCandidate, ApplyPreferred, SettleDegraded, MarkExhausted, ReprobeDense, BeginRepromoteProbe, PenalizePreferred}
