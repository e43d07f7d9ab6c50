/*
 * Shows a modal progress dialog, built in code, while a server start runs. The dialog holds a
 * title, the caller's message with a fixed hint, a 0..100 progress bar, an elapsed-time line and a
 * cancel button. The caller calls show, then updateProgress as the start advances, and dismiss
 * when it is done. A system cancel goes through fireCancel, which runs onCancel, and onWakeClick
 * is the static entry that reaches fireCancel from outside. The closed flag is shared by
 * fireCancel and dismiss, so the dialog closes once, and onCancel runs at most once and never
 * after dismiss.
 */
package io.nekohasekai.sfa.obromex.ui

import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.ktx.dp
import androidx.core.content.res.ResourcesCompat

class WakeProgressDialog(
    activity: Activity,
    message: String,
    private val onCancel: () -> Unit,
) {

    private val dialog: Dialog = Dialog(activity)
    /**
     * Set by whichever of fireCancel or dismiss runs first; later calls to either return at once.
     */
    private var closed = false
    private val progressBar: ProgressBar
    private val elapsedText: TextView

    init {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The transparent window lets the card's own background drawable define the visible
            // shape, while the dim darkens the screen behind it.
            setDimAmount(0.72f)
        }
        dialog.setCancelable(true)
        // A system cancel lands in fireCancel, so it follows the same once-only path as the
        // button.
        dialog.setOnCancelListener { fireCancel() }

        // getFont may return null; golosBold is then null too, and the views keep their default
        // typeface.
        val golosBase = ResourcesCompat.getFont(activity, R.font.golos_text)
        val golosBold = golosBase?.let { Typeface.create(it, Typeface.BOLD) }

        val title = TextView(activity).apply {
            text = "Поднимаем сервер"
            setTextColor(activity.getColor(R.color.obromex_text_primary))
            setTextSize(
                android.util.TypedValue.COMPLEX_UNIT_PX,
                activity.resources.getDimension(R.dimen.obromex_dialog_title_text_size),
            )
            typeface = golosBold
        }

        val messageText = TextView(activity).apply {
            text = "$message\nОбычно занимает до 2 минут. Не выключайте телевизор."
            setTextColor(activity.getColor(R.color.obromex_text_secondary))
            setTextSize(
                android.util.TypedValue.COMPLEX_UNIT_PX,
                activity.resources.getDimension(R.dimen.obromex_dialog_message_text_size),
            )
            setLineSpacing(activity.dp(4).toFloat(), 1f)
            setPadding(0, activity.dp(18), 0, 0)
            typeface = golosBase
        }

        // A determinate horizontal bar on a 0..100 scale, starting at 3 so some fill shows before
        // the first update.
        progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = false
            max = 100
            progress = 3
            progressTintList = ColorStateList.valueOf(activity.getColor(R.color.obromex_accent_light))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                activity.dp(6),
            ).apply { topMargin = activity.dp(22) }
        }

        elapsedText = TextView(activity).apply {
            text = "Запускаем…"
            setTextColor(activity.getColor(R.color.obromex_text_secondary))
            setTextSize(
                android.util.TypedValue.COMPLEX_UNIT_PX,
                activity.resources.getDimension(R.dimen.obromex_dialog_message_text_size),
            )
            setPadding(0, activity.dp(10), 0, 0)
            typeface = golosBase
        }

        val cancel = Button(activity).apply {
            // A fixed id lets show find this button in the dialog's view tree and give it focus.
            id = CANCEL_ID
            text = "Отмена"
            isAllCaps = false
            // Focusable in touch mode, so the requestFocus in show takes effect even after touch
            // input.
            isFocusable = true
            isFocusableInTouchMode = true
            stateListAnimator = null
            background = activity.getDrawable(R.drawable.obromex_dialog_btn_secondary_bg)
            setTextColor(activity.getColor(R.color.obromex_text_primary))
            setTextSize(
                android.util.TypedValue.COMPLEX_UNIT_PX,
                activity.resources.getDimension(R.dimen.obromex_dialog_button_text_size),
            )
            typeface = golosBold
            applyFocusScale()
            setOnClickListener(ConnectionOrWakeClickListener(1, this@WakeProgressDialog))
        }

        val cancelRow = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                activity.resources.getDimensionPixelSize(R.dimen.obromex_dialog_button_height),
            ).apply { topMargin = activity.dp(28) }
            addView(
                cancel,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT),
            )
        }

        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = activity.getDrawable(R.drawable.obromex_dialog_card_bg)
            setPadding(activity.dp(40), activity.dp(36), activity.dp(40), activity.dp(36))
            addView(title)
            addView(messageText)
            addView(progressBar)
            addView(elapsedText)
            addView(cancelRow)
        }

        // The card width comes from a dimension, and the height wraps the content.
        val cardWidth = activity.resources.getDimensionPixelSize(R.dimen.obromex_dialog_card_width)
        dialog.setContentView(
            card,
            ViewGroup.LayoutParams(cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
    }

    /**
     * closed is set first, so any re-entry returns at once. runCatching drops any exception from
     * dismiss, so onCancel still runs.
     */
    private fun fireCancel() {
        if (closed) return
        closed = true
        runCatching { dialog.dismiss() }
        onCancel.invoke()
    }

    /**
     * Closes the dialog without running onCancel; after it, a cancel or a button click does
     * nothing.
     */
    fun dismiss() {
        if (closed) return
        closed = true
        runCatching { dialog.dismiss() }
    }

    /**
     * Focus is requested after show, once the content view is attached, so key navigation starts
     * on the cancel button.
     */
    fun show() {
        dialog.show()
        dialog.findViewById<View>(CANCEL_ID)?.requestFocus()
    }

    /**
     * @param percent прогресс 0..100
     * @param elapsedSeconds сколько секунд уже идёт старт
     */
    fun updateProgress(percent: Int, elapsedSeconds: Int) {
        // Out-of-range values are clamped, so 130 shows 100 and -5 shows 0; elapsedSeconds is
        // printed as given.
        progressBar.progress = percent.coerceIn(0, 100)
        elapsedText.text = "Прошло ${elapsedSeconds}с…"
    }

    companion object {
        /**
         * Generated once per process and shared by every instance; the findViewById in show
         * searches only that dialog's own views.
         */
        private val CANCEL_ID = View.generateViewId()

        /**
         * A public static route to the private fireCancel, keeping the same once-only guard.
         */
        @JvmStatic
        fun onWakeClick(dialog: WakeProgressDialog, view: View) = dialog.fireCancel()
    }
}
