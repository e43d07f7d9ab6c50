package io.nekohasekai.sfa.utils;

import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.LogEntry;
import io.nekohasekai.libbox.OutboundGroup;
import io.nekohasekai.libbox.StatusMessage;
import io.nekohasekai.sfa.ktx.WrappersKt;

import java.net.ConnectException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * Wraps the core's command API: reads the running box once a second (status, groups or log lines,
 * by ConnectionType) and hands the results to the handler on the scope. The first read happens at
 * connect(); with no running box the handler gets onConnectionError(NotRunning) once, and reading
 * goes on until disconnect(), after which the handler is never called.
 */
public final class CommandClient {
  public enum ConnectionType { Status, Groups, Log }

  public enum ConnectionErrorKind { NotRunning, Failed }

  public interface Handler {
    void onConnected();

    void onDisconnected();

    void onConnectionError(ConnectionErrorKind kind, String message);

    void updateStatus(StatusMessage message);

    void clearLogs();

    void appendLogs(List<LogEntry> logs);

    void updateGroups(List<OutboundGroup> groups);
  }

  private static final ScheduledExecutorService TICKER = Executors.newSingleThreadScheduledExecutor(runnable -> {
    Thread thread = new Thread(runnable, "CommandClient");
    thread.setDaemon(true);
    return thread;
  });

  private final CoroutineScope scope;
  private final ConnectionType type;
  private final Handler handler;
  private volatile boolean closed;
  private ScheduledFuture<?> task;
  // Read and written on the ticker thread only.
  private boolean connected;
  private boolean failing;
  private int logCount;

  public CommandClient(CoroutineScope scope, ConnectionType type, Handler handler) {
    this.scope = scope;
    this.type = type;
    this.handler = handler;
  }

  public final synchronized void connect() {
    if (task == null && !closed) task = TICKER.scheduleWithFixedDelay(this::read, 0L, 1L, TimeUnit.SECONDS);
  }

  public final synchronized void disconnect() {
    closed = true;
    if (task != null) task.cancel(false);
  }

  private void read() {
    if (closed) return;
    // A cancelled scope would drop every call, so reading stops with it.
    if (!CoroutineScopeKt.isActive(scope)) {
      disconnect();
      return;
    }
    io.nekohasekai.libbox.CommandClient core = Libbox.newStandaloneCommandClient();
    boolean connecting = !connected;
    try {
      switch (type) {
        case Status: {
          StatusMessage status = core.getStatus();
          post(connecting, () -> handler.updateStatus(status));
          break;
        }
        case Groups: {
          List<OutboundGroup> groups = core.getGroups();
          post(connecting, () -> handler.updateGroups(groups));
          break;
        }
        default: {
          // A (re)connect starts over with every line the core holds.
          if (connecting) logCount = 0;
          List<LogEntry> logs = WrappersKt.toList(core.getLogs(logCount));
          logCount += logs.size();
          if (connecting) {
            post(true, () -> {
              handler.clearLogs();
              if (!closed) handler.appendLogs(logs);
            });
          } else if (!logs.isEmpty()) {
            post(false, () -> handler.appendLogs(logs));
          }
        }
      }
      connected = true;
      failing = false;
    } catch (Exception e) {
      // Reported once per failing streak, not every second.
      if (failing) return;
      failing = true;
      connected = false;
      ConnectionErrorKind kind = e instanceof ConnectException ? ConnectionErrorKind.NotRunning : ConnectionErrorKind.Failed;
      String message = String.valueOf(e.getMessage());
      boolean wasConnected = !connecting;
      post(false, () -> {
        if (wasConnected) handler.onDisconnected();
        if (!closed) handler.onConnectionError(kind, message);
      });
    }
  }

  private void post(boolean connecting, Runnable call) {
    BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (launched, continuation) -> {
      if (!closed && connecting) handler.onConnected();
      if (!closed) call.run();
      return Unit.INSTANCE;
    });
  }
}
