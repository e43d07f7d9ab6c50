/*
 * Shows a modal card that asks the user to confirm an account change, with confirm and cancel
 * buttons built entirely in code. The constructor styles the window and builds the view tree once;
 * show() then displays it and puts initial focus on cancel. The companion's click handlers dismiss
 * the dialog, and only the confirm path goes on to run the onConfirm callback. The two button ids
 * are generated once and shared by every instance, which lets focus links and findViewById work
 * without a layout file.
 */
package io.nekohasekai.sfa.obromex.ui

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.ktx.dp

class AccountChangeDialog(
    activity: Activity,
    private val onConfirm: () -> Unit,
) {
    /**
     * This wrapper owns the single Dialog; the companion handlers reach it through the owner
     * reference.
     */
    private val dialog: Dialog = Dialog(activity)

    init {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A transparent window background lets the card drawable's own shape show, with a strong
        // dim behind it.
        dialog.window?.let { win ->
            win.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            win.setDimAmount(0.72f)
        }
        // Back press closes the dialog without ever calling onConfirm.
        dialog.setCancelable(true)
        val cardWidth = activity.resources.getDimensionPixelSize(R.dimen.obromex_dialog_card_width)
        // Card width comes from a dimension resource and height wraps the content.
        dialog.setContentView(buildContent(activity), ViewGroup.LayoutParams(cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun show() {
        dialog.show()
        // Focus is requested after show() because the content is attached to the window only then.
        // The lookup is null-safe, so a missing view just leaves focus where the system puts it.
        dialog.findViewById<View>(CANCEL_ID)?.requestFocus()
    }

    private fun buildContent(activity: Activity): View {
        val regular = ResourcesCompat.getFont(activity, R.font.golos_text)
        // If the font fails to load, bold stays null and the views keep the default typeface.
        val bold = regular?.let {
            Typeface.create(it, Typeface.BOLD)
        }

        val title = TextView(activity).apply {
            text = activity.getString(R.string.obromex_account_change_title)
            setTextColor(activity.getColor(R.color.obromex_text_primary))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.obromex_dialog_title_text_size))
            typeface = bold
        }

        val message = TextView(activity).apply {
            text = activity.getString(R.string.obromex_account_change_message)
            setTextColor(activity.getColor(R.color.obromex_text_secondary))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.obromex_dialog_message_text_size))
            // Adds 4dp of extra line spacing, and 18dp of top padding separates the message from
            // the title.
            setLineSpacing(activity.dp(4).toFloat(), 1f)
            setPadding(0, activity.dp(18), 0, 0)
            typeface = regular
        }

        val confirm = Button(activity).apply {
            id = CONFIRM_ID
            text = activity.getString(R.string.obromex_account_change_confirm)
            isAllCaps = false
            isFocusable = true
            isFocusableInTouchMode = true
            // Clearing the state list animator removes the default press/elevation animation, so
            // only the focus scale animates.
            stateListAnimator = null
            background = activity.getDrawable(R.drawable.obromex_dialog_btn_primary_bg)
            setTextColor(ContextCompat.getColor(activity, R.color.obromex_dialog_btn_primary_text))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.obromex_dialog_button_text_size))
            typeface = bold
            applyFocusScale(this)
            setOnClickListener(AccountChangeClickListener(this@AccountChangeDialog, 0))
        }

        val cancel = Button(activity).apply {
            id = CANCEL_ID
            text = activity.getString(R.string.obromex_account_change_cancel)
            isAllCaps = false
            isFocusable = true
            isFocusableInTouchMode = true
            stateListAnimator = null
            background = activity.getDrawable(R.drawable.obromex_dialog_btn_secondary_bg)
            setTextColor(activity.getColor(R.color.obromex_text_primary))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.obromex_dialog_button_text_size))
            typeface = bold
            applyFocusScale(this)
            setOnClickListener(AccountChangeClickListener(this@AccountChangeDialog, 1))
        }

        // Explicit left/right links keep D-pad navigation moving between the two buttons of the
        // row.
        confirm.nextFocusRightId = CANCEL_ID
        cancel.nextFocusLeftId = CONFIRM_ID

        val row = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                activity.resources.getDimensionPixelSize(R.dimen.obromex_dialog_button_height),
            ).also { it.topMargin = activity.dp(28) }
            // Both buttons have width 0 and weight 1, so they split the row equally. The 12dp
            // margins on their inner sides add up to a 24dp gap between them.
            addView(confirm, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).also { it.marginEnd = activity.dp(12) })
            addView(cancel, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).also { it.marginStart = activity.dp(12) })
        }

        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = activity.getDrawable(R.drawable.obromex_dialog_card_bg)
            setPadding(activity.dp(40), activity.dp(36), activity.dp(40), activity.dp(36))
            addView(title)
            addView(message)
            addView(row)
        }
    }

    companion object {
        /**
         * These ids are generated when the class loads, so every dialog instance uses the same
         * pair.
         */
        private val CONFIRM_ID = View.generateViewId()
        private val CANCEL_ID = View.generateViewId()

        @JvmStatic
        fun onConfirmClick(owner: AccountChangeDialog, view: View) {
            // The dialog is dismissed before the callback, so onConfirm runs with the dialog
            // already closing.
            owner.dialog.dismiss()
            owner.onConfirm()
        }

        @JvmStatic
        fun onCancelClick(owner: AccountChangeDialog, view: View) = owner.dialog.dismiss()
    }
}
