package io.nekohasekai.sfa.utils;

import android.net.ConnectivityManager;

import androidx.room.n0_2;
import androidx.room.y0_2;
import androidx.work.impl.WorkDatabase;

import io.nekohasekai.sfa.database.preference.ActionDispatcher;
import io.nekohasekai.sfa.obromex.UiConnection;
import io.nekohasekai.sfa.obromex.ui.ConnectionListView;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import m1.d0_2;
import m1.g0_2;
import m1.h0_2;
import m1.i0_2;
import m1.w_2;

import m3.a_2;
import m3.l_2;

import n1.d_2;
import n1.i_2;
import n1.u_2;
import n1.x_2;

import r1.b_2;

import s1.f_2;

import u1.o_2;
import u1.p_2;
import u1.v;

import x2.m_2;

public final class ActionRunner implements a_2 {
  public final int kind;
  public final Object target;
  public final Object argument;

  public ActionRunner(Object target, int kind, Object argument) {
    this.kind = kind;
    this.target = target;
    this.argument = argument;
  }

  /**
   * Runs under tracker.c. tracker.d() is called only when this removal emptied the set, so
   * removing an absent listener never triggers it.
   */
  private final Object unregisterListener() {
    b_2 controller = (b_2)this.target;
    r1.a_2 listener = (r1.a_2)this.argument;
    f_2 tracker = controller.a;
    synchronized (tracker.c) {
      if (tracker.d.remove(listener) && tracker.d.isEmpty()) {
        tracker.d();
      }
    }
    return m_2.a;
  }

  @Override
  public final Object invoke() {
    switch (this.kind) {
      case 0:
        return HTTPClient.Companion.ping$lambda$3((l_2)this.target, (HTTPClient)this.argument);
      case 1:
        return ConnectionListView.activateConnection((ConnectionListView)this.target, (UiConnection)this.argument);
      // Applies the request to the unique work named "UpdateProfile". If no work has that name, it
      // is enqueued fresh with the KEEP policy.
      case 2: {
        m1.l_2 policy = m1.l_2.KEEP;
        u_2 workManager = (u_2)this.target;
        i0_2 request = (g0_2)this.argument;
        WorkDatabase database = workManager.c;
        v workSpecDao = database.g();
        List idsAndStates = workSpecDao.d("UpdateProfile");
        // The name must match at most one work entry. A chain of several throws.
        if (idsAndStates.size() > 1) {
          throw new UnsupportedOperationException("Can't apply UPDATE policy to the chains of work.");
        }
        o_2 current = (o_2)(idsAndStates.isEmpty() ? null : idsAndStates.get(0));
        if (current != null) {
          String currentId = current.a;
          p_2 currentSpec = workSpecDao.c(currentId);
          // A listed id with no stored spec is logged, and null is returned instead of unit.
          if (currentSpec == null) {
            a0.a_2.d(d0_2.e("WorkSpec with ", currentId,
                ", that matches a name \"UpdateProfile\", wasn't found"));
            return null;
          }
          // Throws when the existing spec's c() is false.
          if (!currentSpec.c()) {
            throw new UnsupportedOperationException("Can't update OneTimeWorker to Periodic Worker. Update operation must preserve worker's type.");
          }
          // Cancelled work is deleted first, then the request is enqueued anew under the same
          // name.
          if (current.b == h0_2.CANCELLED) {
            workSpecDao.a(currentId);
            List requests = u1.f_2.G(request);
            v1.b_2.a(new n1.o_2(workManager, "UpdateProfile", policy, requests, 0));
          } else {
            // The new spec keeps the current id, so the update replaces the spec in place.
            p_2 newSpec = p_2.b(request.b, current.a, null, null, null, 0, 0L, 0, 0, 0L, 0, 33554430);
            d_2 processor = workManager.f;
            m1.b_2 configuration = workManager.b;
            List schedulers = workManager.e;
            Set tags = request.c;
            String oneTime = "OneTime";
            String workSpecId = newSpec.a;
            p_2 oldSpec = database.g().c(workSpecId);
            if (oldSpec == null) {
              a0.a_2.j(d0_2.e("Worker with ", workSpecId, " doesn't exist"));
              return null;
            }
            // When oldSpec.b.a() is true, nothing is updated and unit is still returned.
            if (!oldSpec.b.a()) {
              // XOR: throws when exactly one of the old and new specs has c() true.
              if (oldSpec.c() ^ newSpec.c()) {
                throw new UnsupportedOperationException(new StringBuilder("Can't update ")
                    .append(oldSpec.c() ? "Periodic" : "OneTime").append(" Worker to ")
                    .append(newSpec.c() ? "Periodic" : oneTime)
                    .append(" Worker. Update operation must preserve worker's type.").toString());
              }
              // When processor.f returns false, every scheduler is called with the id before the
              // transaction, and i_2.b runs after it. When it returns true, neither happens.
              boolean enqueued = processor.f(workSpecId);
              if (!enqueued) {
                Iterator iterator = schedulers.iterator();
                while (iterator.hasNext()) {
                  ((n1.f_2)iterator.next()).a(workSpecId);
                }
              }
              database.runInTransaction(new x_2(database, oldSpec, newSpec, schedulers, workSpecId, tags, enqueued));
              if (!enqueued) {
                i_2.b(configuration, database, schedulers);
              }
            }
          }
        } else {
          List requests = u1.f_2.G(request);
          v1.b_2.a(new n1.o_2(workManager, "UpdateProfile", policy, requests, 0));
        }
        return m_2.a;
      }
      case 3: {
        ActionDispatcher callback = (ActionDispatcher)this.target;
        ConnectivityManager connectivityManager = (ConnectivityManager)this.argument;
        // Removal and teardown share one lock. The shared network callback is unregistered only
        // when the last registered callback is removed, and the three fields are reset inside the
        // same lock.
        synchronized (q1.i_2.b) {
          Map callbacks = q1.i_2.c;
          callbacks.remove(callback);
          if (callbacks.isEmpty()) {
            w_2.e().a(q1.m_2.a, "NetworkRequestConstraintController unregister shared callback");
            connectivityManager.unregisterNetworkCallback(q1.i_2.a);
            q1.i_2.f = false;
            q1.i_2.d = null;
            q1.i_2.e = false;
          }
        }
        return m_2.a;
      }
      case 4:
        return this.unregisterListener();
      // The transaction commits before i_2.b runs with the manager's configuration, database and
      // schedulers.
      default: {
        u_2 workManager = (u_2)this.target;
        UUID id = (UUID)this.argument;
        n0_2 database = workManager.c;
        database.runInTransaction(new y0_2(workManager, 5, id));
        i_2.b(workManager.b, workManager.c, workManager.e);
        return m_2.a;
      }
    }
  }
}
