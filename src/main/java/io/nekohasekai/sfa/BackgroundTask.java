package io.nekohasekai.sfa;

import android.content.Context;

import androidx.lifecycle.q0_2;
import androidx.room.r0_2;
import androidx.work.impl.WorkDatabase;

import b0.o_2;

import io.nekohasekai.sfa.constant.Alert;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import k0.q_2;
import k0.r_2;

import m1.w_2;

import n1.a0_2;
import n1.d_2;
import n1.g0_2;
import n1.i0_2;

import r.l_2;

import u1.f_2;
import u1.j_2;
import u1.p_2;
import u1.v;

import u3.c1_2;
import u3.u_2;
import u3.z_2;

import v1.g_2;

/**
 * One Runnable for several jobs; kind picks the job, and the meaning of first, second and third
 * depends on kind, as cast in each branch.
 */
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

  private final void onExecutionFinished() {
    d_2 scheduler = (d_2) this.first;
    l_2 future = (l_2) this.second;
    i0_2 worker = (i0_2) third;
    boolean reschedule = true;
    scheduler.getClass();
    // reschedule stays true if the future's result can't be read, because interruption and
    // execution failures are swallowed here.
    try {
      reschedule = (Boolean) future.c.get();
    } catch (InterruptedException | ExecutionException ex) {
    }
    synchronized (scheduler.k) {
      j_2 generationalId = f_2.u(worker.a_3);
      String workSpecId = generationalId.a;
      i0_2 currentWorker = scheduler.d(workSpecId);
      // Remove the entry only if it still maps to this worker, so a newer worker for the same id
      // is left in place.
      if (currentWorker == worker) {
        scheduler.b(workSpecId);
      }
      w_2.e().a(d_2.l, d_2.class.getSimpleName() + " " + workSpecId + " executed; reschedule = " + reschedule);
      ArrayList listeners = scheduler.j;
      for (int i = 0, size = listeners.size(); i < size; i++) {
        ((n1.a_2) listeners.get(i)).e(generationalId, reschedule);
      }
    }
  }

  private final void processWork() {
    androidx.room.a_2 holder = (androidx.room.a_2) this.first;
    n1.j_2 task = (n1.j_2) this.second;
    q0_2 callback = (q0_2) third;
    d_2 scheduler = (d_2) holder.b;
    scheduler.getClass();
    j_2 generationalId = task.a;
    String workSpecId = generationalId.a;
    ArrayList list = new ArrayList();
    p_2 workSpec = (p_2) scheduler.e.runInTransaction(new n1.c_2(scheduler, list, workSpecId));
    // With no spec found, the id goes to h and no worker is started.
    if (workSpec == null) {
      String str = d_2.l;
      w_2.e().h(str, "Didn't find WorkSpec for id " + generationalId);
      scheduler.h(generationalId);
      return;
    }
    synchronized (scheduler.k) {
      // Work for this id is already tracked. A task of the same generation joins the existing set,
      // and any other generation goes to h. No second worker starts in either case.
      if (scheduler.f(workSpecId)) {
        Set set = (Set) scheduler.h.get(workSpecId);
        n1.j_2 token = (n1.j_2) set.iterator().next();
        int memberOf = token.a.b;
        int generation = generationalId.b;
        if (memberOf == generation) {
          set.add(task);
          String str2 = d_2.l;
          w_2.e().a(str2, "Work " + generationalId + " is already enqueued for processing");
        } else {
          scheduler.h(generationalId);
        }
        return;
      }
      int memberOf2 = workSpec.t;
      int generation2 = generationalId.b;
      // A task whose generation differs from the stored spec's t is not started.
      if (memberOf2 != generation2) {
        scheduler.h(generationalId);
        return;
      }
      a0_2 wrapper = new a0_2(scheduler.b, scheduler.c, scheduler.d, scheduler, scheduler.e, workSpec, list);
      // callback is optional; when it is null, wrapper.h keeps its default.
      if (callback != null) {
        wrapper.h = callback;
      }
      i0_2 worker = new i0_2(wrapper);
      u_2 dispatcher = (u_2) worker.e.c;
      c1_2 ioScope = z_2.c();
      dispatcher.getClass();
      l_2 future = f_2.F(a.a_2.M(dispatcher, ioScope), new g0_2(worker, null, 1));
      // Kind 2 runs onExecutionFinished after the future completes, on the scheduler's executor.
      BackgroundTask completion = new BackgroundTask(scheduler, future, worker, 2);
      o_2 executor = (o_2) scheduler.d.e;
      future.c.a(completion, executor);
      // Both maps are filled inside the same locked block that checked f, so the check and the
      // registration happen together.
      scheduler.g.put(workSpecId, worker);
      HashSet set2 = new HashSet();
      set2.add(task);
      scheduler.h.put(workSpecId, set2);
    }
    String str3 = d_2.l;
    w_2.e().a(str3, d_2.class.getSimpleName() + ": processing " + generationalId);
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: MainActivity.showAlert((MainActivity) first, (String) second, (Alert) third);
      break;
      case 1: {
        a2.c_2 holder = (a2.c_2) this.first;
        r0_2 callback = (r0_2) this.second;
        ThreadPoolExecutor executor = (ThreadPoolExecutor) third;
        // A missing provider is reported through callback.J like any other failure, and the
        // executor is shut down.
        try {
          r_2 provider = a.a_2.n((Context) holder.c);
          if (provider == null) throw new RuntimeException("EmojiCompat font provider not available on this device.");
          q_2 state = (q_2) provider.a;
          synchronized (state.e) {
            state.g = executor;
          }
          provider.a.g(new k0.l_2(callback, executor));
        } catch (Throwable t) {
          callback.J(t);
          executor.shutdown();
        }
      }
      break;
      case 2: onExecutionFinished();
      break;
      case 3: processWork();
      break;
      // Default kind: each string from the dao query for id is passed to g_2.a along with target.
      default: {
        WorkDatabase database = (WorkDatabase) this.first;
        String id = (String) this.second;
        n1.u_2 target = (n1.u_2) third;
        v dao = database.g();
        dao.getClass();
        id.getClass();
        List<String> mapped = (List<String>) r0_2.L(dao.a, true, false, new io.nekohasekai.sfa.database.preference.DaoCallback(id, 12));
        for (String str4 : mapped) {
          g_2.a(target, str4);
        }
      }
      break;
    }
  }
}
