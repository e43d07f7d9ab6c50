/*
 * Builds the pairing screen entirely in code: a centred column holding a header, hint, QR image,
 * code text and a hidden retry button, wrapped in an overscan-padded root exposed as root. The
 * constructor builds the views into locals, applies the brand font to the finished tree, and then
 * stores the hint, QR, code and retry references that the setters use. showQrAndHint fills the QR,
 * hint and code. showFailure and showExpired replace the hint and both reveal and focus the retry
 * button, which the host wires up through retryButton.
 */
package io.nekohasekai.sfa.obromex.ui

import android.app.Activity
import android.graphics.Bitmap
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.ktx.dp

/**
 * Controller + builder for the device-pairing screen. The root view is constructed in code
 * so the entire screen reads top-to-bottom in one place.
 */
class PairingScreenView(private val activity: Activity) {

  val root: View
  val retryButton: Button
  val demoButton: Button? = null

  private val hintView: TextView
  private val qrView: android.widget.ImageView
  private val codeView: TextView

  /**
   * root must be assigned before applyBrandTypeface runs, because that method reads it; the other
   * vals are assigned at the end of this block.
   */
  init {
    // --- Build the root hierarchy once. ---
    val hint = TextView(activity).apply {
      gravity = Gravity.CENTER
      setPadding(0, activity.dp(12), 0, activity.dp(24))
      text = "Запрашиваем код…"
      setTextColor(activity.getColor(R.color.obromex_text_secondary))
      setTextSize(
        TypedValue.COMPLEX_UNIT_PX,
        activity.resources.getDimension(R.dimen.obromex_pairing_hint_text_size),
      )
    }

    val qr = android.widget.ImageView(activity).apply {
      // These are raw pixels, not dp, so the QR always occupies QR_SIZE_PX physical pixels
      // whatever the screen density.
      layoutParams = LinearLayout.LayoutParams(QR_SIZE_PX, QR_SIZE_PX)
    }

    val code = TextView(activity).apply {
      gravity = Gravity.CENTER
      setPadding(0, activity.dp(24), 0, 0)
      setTextColor(activity.getColor(R.color.obromex_text_primary))
      setTextSize(
        TypedValue.COMPLEX_UNIT_PX,
        activity.resources.getDimension(R.dimen.obromex_pairing_code_text_size),
      )
    }

    // Retry stays hidden until a failure or an expired code.
    val retry = tvButton("Обновить код").apply { visibility = View.GONE }

    // Width and margins come from dimension resources through buttonLp.
    val btnLp = buttonLp()

    val content = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      addView(title(), LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
      ))
      addView(hint, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
      ))
      // No params are passed because qr already carries its fixed-size LayoutParams.
      addView(qr)
      addView(code, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
      ))
      addView(retry, btnLp)
    }

    // Wrap the column in a centered container with TV overscan padding; the column keeps
    // its natural width.
    root = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setPadding(
        context.resources.getDimensionPixelSize(R.dimen.tv_overscan_horizontal),
        context.resources.getDimensionPixelSize(R.dimen.tv_overscan_vertical),
        context.resources.getDimensionPixelSize(R.dimen.tv_overscan_horizontal),
        context.resources.getDimensionPixelSize(R.dimen.tv_overscan_vertical),
      )
      setBackgroundColor(activity.getColor(R.color.obromex_bg))
      // WRAP_CONTENT keeps the column at its natural width, and the root's CENTER gravity centres
      // it on screen.
      addView(content, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
      ))
    }

    // Runs after the whole tree, title included, is attached, so every text view in it receives
    // the face.
    applyBrandTypeface()

    hintView = hint
    qrView = qr
    codeView = code
    retryButton = retry
  }

  companion object {
    /** QR side length in pixels. */
    const val QR_SIZE_PX = 480
  }

  private fun applyBrandTypeface() {
    // If getFont yields null, the views keep the default face.
    val base = androidx.core.content.res.ResourcesCompat.getFont(activity, R.font.golos_text) ?: return
    root.applyTypefaceRecursively(base)
  }

  /** Layout params for an action button: fixed width + symmetric vertical margins. */
  private fun buttonLp(): LinearLayout.LayoutParams {
    val btnWidth = activity.resources
      .getDimensionPixelSize(R.dimen.obromex_pairing_button_width)
    val vMargin = activity.resources
      .getDimensionPixelSize(R.dimen.obromex_pairing_button_v_margin)
    return LinearLayout.LayoutParams(btnWidth, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
      // Equal top and bottom margins space the retry button evenly below the code text.
      topMargin = vMargin
      bottomMargin = vMargin
    }
  }

  private fun showRetry() {
    retryButton.visibility = View.VISIBLE
    // Moving focus to the button lets a single confirm press on a remote trigger the retry.
    retryButton.requestFocus()
  }

  /** Header: "OBROMEX" wordmark next to a small accent-coloured diamond. */
  private fun title(): LinearLayout = LinearLayout(activity).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER
    // Fixed minimum height matching the top bar.
    minimumHeight = resources.getDimensionPixelSize(R.dimen.obromex_pairing_topbar_height)
    setPadding(0, 0, 0, activity.dp(8))
    addView(View(activity).apply {
      layoutParams = LinearLayout.LayoutParams(
        activity.dp(14),
        activity.dp(14),
      ).apply { marginEnd = activity.dp(12) }
      setBackgroundColor(activity.getColor(R.color.obromex_accent))
      // Rotating a small square by 45 degrees draws the diamond.
      rotation = 45f
    })
    addView(TextView(activity).apply {
      text = "OBROMEX"
      letterSpacing = 0.22f
      setTextSize(
        TypedValue.COMPLEX_UNIT_PX,
        activity.resources.getDimension(R.dimen.obromex_pairing_title_text_size),
      )
      gravity = Gravity.CENTER
      setTextColor(activity.getColor(R.color.obromex_text_primary))
    })
  }

  /** Focusable TV-styled button. */
  private fun tvButton(text: String): Button = Button(activity).apply {
    this.text = text
    isAllCaps = false
    isFocusable = true
    // Being focusable in touch mode lets the requestFocus in showRetry succeed even when the
    // device is in touch mode.
    isFocusableInTouchMode = true
    maxLines = 1
    // Ellipsize at END so the user can always tell text was cut.
    ellipsize = android.text.TextUtils.TruncateAt.END
    background = activity.getDrawable(R.drawable.tv_button_bg)
    ContextCompat.getColorStateList(activity, R.color.tv_button_text)
      ?.let { setTextColor(it) }
    // Clearing the state list animator removes the platform's default press elevation animation.
    stateListAnimator = null
    setPadding(
      resources.getDimensionPixelSize(R.dimen.obromex_pairing_button_padding_h),
      resources.getDimensionPixelSize(R.dimen.obromex_pairing_button_padding_v),
      resources.getDimensionPixelSize(R.dimen.obromex_pairing_button_padding_h),
      resources.getDimensionPixelSize(R.dimen.obromex_pairing_button_padding_v),
    )
    // This passes an explicit 1.08 scale, while the main screen's buttons call applyFocusScale
    // without an argument.
    applyFocusScale(1.08f)
  }

  fun showQrAndHint(qrBitmap: Bitmap, hintText: CharSequence, pairingCode: String) {
    // Does not hide the retry button, so a call after showFailure or showExpired leaves it
    // visible.
    qrView.setImageBitmap(qrBitmap)
    hintView.text = hintText
    codeView.text = pairingCode
  }

  fun showFailure(message: String) {
    hintView.text = "Не удалось получить код: $message"
    showRetry()
  }

  fun showExpired() {
    hintView.text = "Код истёк. Обновите и попробуйте снова."
    codeView.text = ""
    // Passing null clears the image, so the expired QR is no longer shown while the retry button
    // is offered.
    qrView.setImageBitmap(null)
    showRetry()
  }

}
