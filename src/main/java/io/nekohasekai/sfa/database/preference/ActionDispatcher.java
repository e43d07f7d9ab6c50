package io.nekohasekai.sfa.database.preference;

import androidx.room.r0_2;
import androidx.room.y0_2;

import io.nekohasekai.sfa.utils.HTTPClient;
import io.nekohasekai.sfa.obromex.UiConnection;

import java.util.List;

import m1.h;
import m1.h0_2;

import m3.l_2;

import q1.c_2;

import u1.d_2;
import u1.e_2;
import u1.g_2;
import u1.i_2;
import u1.k_2;
import u1.n_2;
import u1.w_2;
import u1.x_2;

import u3.h1_2;
import u3.n1_2;

import w3.v;

import x2.m_2;

/**
 * One callback type whose action is chosen by kind. Target and argument are cast per kind, so
 * pairing a kind with the wrong objects fails with ClassCastException only when invoke runs.
 */
public final class ActionDispatcher implements l_2 {
  public final int kind;
  public final Object target;
  public final Object argument;

  /**
   * Always kind 3. The first list becomes the argument, so it is passed first to joinFlagAndLabel.
   */
  public ActionDispatcher(List argument, List target) {
    this.kind = 3;
    this.argument = argument;
    this.target = target;
  }

  public ActionDispatcher(Object target, int kind, Object argument) {
    this.kind = kind;
    this.target = target;
    this.argument = argument;
  }

  @Override
  public final Object invoke(Object value) {
    try {
      int action = this.kind;
      m_2 unit = m_2.a;
      Object argument = this.argument;
      Object target = this.target;
      // Any kind other than 0 to 12, including negatives, falls through to the default branch.
      switch (action) {
        case 0:
          return KeyValueEntity_Dao_Impl.writeEntities((KeyValueEntity_Dao_Impl)target, (List)argument, (d1.a_2)value);
        case 1:
          return KeyValueEntity_Dao_Impl.writeEntity((KeyValueEntity_Dao_Impl)target, (KeyValueEntity)argument, (d1.a_2)value);
        case 2:
          return HTTPClient.Companion.prepareService$lambda$1((String)target, (String)argument, (HTTPClient)value);
        case 3:
          return UiConnection.joinFlagAndLabel((List)argument, (List)target, (Integer)value);
        case 4: {
          h1_2 job = (n1_2)target;
          w3.l_2 channel = (v)argument;
          c_2 state = (c_2)value;
          // The job call happens before the channel receives the state.
          job.f(null);
          channel.i(state);
          return unit;
        }
        case 5: {
          u1.c_2 dao = (u1.c_2)target;
          u1.a_2 entity = (u1.a_2)argument;
          d1.a_2 connection = (d1.a_2)value;
          dao.b.insert(connection, entity);
          return unit;
        }
        case 6: {
          e_2 dao = (e_2)target;
          d_2 entity = (d_2)argument;
          d1.a_2 connection = (d1.a_2)value;
          dao.b.insert(connection, entity);
          return unit;
        }
        case 7: {
          i_2 dao = (i_2)target;
          g_2 entity = (g_2)argument;
          d1.a_2 connection = (d1.a_2)value;
          dao.b.insert(connection, entity);
          return unit;
        }
        case 8: {
          u1.l_2 dao = (u1.l_2)target;
          k_2 entity = (k_2)argument;
          d1.a_2 connection = (d1.a_2)value;
          dao.b.insert(connection, entity);
          return unit;
        }
        case 9: {
          n_2 dao = (n_2)target;
          u1.m_2 entity = (u1.m_2)argument;
          d1.a_2 connection = (d1.a_2)value;
          dao.b.insert(connection, entity);
          return unit;
        }
        case 10: {
          h0_2 state = (h0_2)target;
          String id = (String)argument;
          d1.a_2 connection = (d1.a_2)value;
          // Placeholders are bound in order: state at index 1, id at index 2. The branch returns
          // the changed-row count rather than unit.
          d1.c_2 statement = connection.P("UPDATE workspec SET state=? WHERE id=?");
          int changes;
          try {
            statement.c(a.a_2.S(state), 1);
            statement.x(2, id);
            statement.K();
            changes = a.a_2.B(connection);
          } finally {
            // Closes the statement even when binding or execution throws.
            statement.close();
          }
          return changes;
        }
        case 11: {
          h output = (h)target;
          String id = (String)argument;
          d1.a_2 connection = (d1.a_2)value;
          d1.c_2 statement = connection.P("UPDATE workspec SET output=? WHERE id=?");
          try {
            h emptyData = h.b;
            statement.g(r0_2.U(output), 1);
            statement.x(2, id);
            statement.K();
          } finally {
            statement.close();
          }
          return unit;
        }
        case 12: {
          x_2 dao = (x_2)target;
          w_2 entity = (w_2)argument;
          d1.a_2 connection = (d1.a_2)value;
          dao.b.insert(connection, entity);
          return unit;
        }
        default: {
          v3.d_2 dispatcher = (v3.d_2)target;
          y0_2 runnable = (y0_2)argument;
          // The cause is ignored; the runnable is removed whatever the value.
          Throwable cause = (Throwable)value;
          dispatcher.d.removeCallbacks(runnable);
          return unit;
        }
      }
    } catch (Throwable thrown) {
      // Rethrows the original exception unwrapped, checked ones included.
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows checked exceptions from the callees without wrapping them.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T)thrown;
  }
}
