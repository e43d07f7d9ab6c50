package io.nekohasekai.sfa.obromex.ui;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ConnectionOrWakeClickListener implements View.OnClickListener {

	public final int kind;
	public final Object target;

	public ConnectionOrWakeClickListener(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void onClick(View view) {
		// Kind 0 needs a Function0 target, any other kind a WakeProgressDialog; a mismatched
		// target throws ClassCastException on click.
		switch (kind) {
			case 0:
				ConnectionListView.onRowClick((Function0) target, view);
				return;
			default:
				WakeProgressDialog.onWakeClick((WakeProgressDialog) target, view);
				return;
		}
	}
}
