/*
 * Routes a click to one of two static handlers on AccountChangeDialog, chosen by kind: 0 confirms
 * and any other value cancels.
 */
package io.nekohasekai.sfa.obromex.ui;

import android.view.View;

public final class AccountChangeClickListener implements View.OnClickListener {

	public final int kind;
	public final AccountChangeDialog dialog;

	public AccountChangeClickListener(AccountChangeDialog dialog, int kind) {
		this.kind = kind;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		// Every nonzero kind, negatives included, falls through to cancel.
		switch (kind) {
			case 0:
				AccountChangeDialog.onConfirmClick(dialog, view);
				return;
			default:
				AccountChangeDialog.onCancelClick(dialog, view);
				return;
		}
	}
}
