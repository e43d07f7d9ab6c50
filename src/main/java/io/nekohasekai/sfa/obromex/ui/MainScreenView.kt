/*
 * Drives the main status screen by binding views from the activity's inflated layout and updating
 * them through setters the host calls. render maps a Status plus the remote, cancel and error
 * flags to a status line, its colour, an IP placeholder and one of three ring states.
 * applyRingState then sets the ring stroke and glyph tint, and starts or stops the spinner and
 * glow animators held in two nullable fields. showError and showNotice share one chip view and one
 * stored runnable, so any later show or clear cancels a pending auto-hide. The host calls dispose
 * to stop both animators and the pending hide.
 */
package io.nekohasekai.sfa.obromex.ui

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.database.Settings

/**
 * Controller for the main "connection status" screen. Owns a reference to the existing View
 * hierarchy and exposes imperative setters that the host drives.
 */
class MainScreenView(activity: Activity) {

  /**
   * Each lookup uses !!, so a layout missing any of these ids fails at construction; the public
   * views let the host attach listeners and fill the service and connection lists.
   */
  val serviceCheckContainer: FlowLayout = activity.findViewById(R.id.service_check_row)!!
  val diagButton: Button = activity.findViewById(R.id.diag_button)!!
  val unpairButton: Button = activity.findViewById(R.id.unpair_button)!!
  val refreshButton: Button = activity.findViewById(R.id.refresh_button)!!
  val connectionsScroll: ScrollView = activity.findViewById(R.id.connections_scroll)!!
  val connectionsListContainer: LinearLayout =
    activity.findViewById(R.id.connections_list_container)!!

  private val statusText: TextView = activity.findViewById(R.id.status_text)!!
  private val serverLineText: TextView = activity.findViewById(R.id.server_line_text)!!
  private val ipText: TextView = activity.findViewById(R.id.ip_text)!!
  private val errorText: TextView = activity.findViewById(R.id.error_text)!!
  private val accountStatusText: TextView = activity.findViewById(R.id.account_status_text)!!
  private val servicesTitleText: TextView = activity.findViewById(R.id.services_title_text)!!
  /**
   * Captured once from the layout text, so setProtocolLabel always rebuilds from the plain title
   * and never from a title that already has a suffix.
   */
  private val servicesTitleBase: String = servicesTitleText.text.toString()
  private val ringView: View = activity.findViewById(R.id.ring_view)!!
  private val glowView: View = activity.findViewById(R.id.glow_view)!!
  private val arcSpinner: ImageView = activity.findViewById(R.id.arc_spinner)!!
  private val powerIcon: ImageView = activity.findViewById(R.id.power_icon)!!

  /**
   * Off is the only ring state that is safe to apply here: the animator fields and
   * hideNoticeRunnable are declared below this block, and their initializers run afterwards, so an
   * animator started now would lose its reference.
   */
  init {
    listOf(unpairButton, diagButton, refreshButton).forEach { it.applyFocusScale() }
    applyBrandTypeface(activity)
    accountStatusText.text = buildAccountLine(activity)
    applyRingState(RingState.Off)
  }

  private fun applyBrandTypeface(activity: Activity) {
    // If getFont yields null, the screen keeps the typefaces set in the layout.
    val base = androidx.core.content.res.ResourcesCompat.getFont(activity, R.font.golos_text) ?: return
    val bold = Typeface.create(base, Typeface.BOLD)
    // Apply the brand typeface to every TextView / Button under the content view.
    activity.findViewById<View>(android.R.id.content)!!.applyTypefaceRecursively(base)
    // Bold weight on the brand title and the status text.
    activity.findViewById<TextView>(R.id.brand_title)!!.typeface = bold
    // The bold assignments come after the recursive pass so that pass does not replace them with
    // the regular face.
    statusText.typeface = bold
  }

  /**
   * Apply the *full* off/busy/on palette for the main inner ring view. Stroke colour, glyph
   * tint, spinner / glow visibility flip in one call so the visual is a single coherent
   * state machine.
   */
  private fun applyRingState(state: RingState) {
    val ctx = ringView.context
    // Busy and On tint the stroke and the glyph with the same colour; only Off uses separate ring
    // and dim-text colours.
    val (strokeRes, glyphRes) = when (state) {
      RingState.Off -> R.color.obromex_ring_off to R.color.obromex_text_dim
      RingState.Busy -> R.color.obromex_accent_light to R.color.obromex_accent_light
      RingState.On -> R.color.obromex_accent to R.color.obromex_accent
    }
    val strokeWidth = ctx.resources.getDimensionPixelSize(R.dimen.obromex_ring_stroke_width)
    // mutate() gives this view its own drawable state, so setStroke does not change other users of
    // the same background resource; the cast fails if the ring background is not a
    // GradientDrawable.
    val bg = ringView.background.mutate() as GradientDrawable
    bg.setStroke(strokeWidth, ctx.getColor(strokeRes))
    powerIcon.setColorFilter(ctx.getColor(glyphRes))
    arcSpinner.visibility = if (state == RingState.Busy) View.VISIBLE else View.GONE
    // Visibility and animator are switched together; the start functions return early when already
    // running, so repeated renders in one state never stack animators.
    if (state == RingState.Busy) startArcSpin() else stopArcSpin()
    glowView.visibility = if (state == RingState.On) View.VISIBLE else View.GONE
    if (state == RingState.On) startGlow() else stopGlow()
  }

  private var arcAnimator: ObjectAnimator? = null
  private var glowAnimator: ObjectAnimator? = null

  private fun startArcSpin() {
    if (arcAnimator != null) return
    // One full turn every 900 ms, linear so the speed stays constant and the jump from 360 to 0 is
    // invisible.
    arcAnimator = ObjectAnimator.ofFloat(arcSpinner, View.ROTATION, 0f, 360f).apply {
      duration = 900L
      repeatCount = ObjectAnimator.INFINITE
      interpolator = LinearInterpolator()
      start()
    }
  }

  private fun startGlow() {
    if (glowAnimator != null) return
    // Pulsing alpha: 0.55 → 1.0 with a soft scale bounce, looping.
    val alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0.55f, 1f)
    val sx = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.12f)
    val sy = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.12f)
    glowAnimator = ObjectAnimator.ofPropertyValuesHolder(glowView, alpha, sx, sy).apply {
      duration = 3000L
      repeatCount = ObjectAnimator.INFINITE
      // REVERSE plays each 3 s pass back down, so one full pulse in and out lasts 6 s.
      repeatMode = ObjectAnimator.REVERSE
      interpolator = AccelerateDecelerateInterpolator()
      start()
    }
  }

  private fun stopArcSpin() {
    arcAnimator?.cancel()
    arcAnimator = null
    // Resetting rotation makes the spinner reappear upright instead of at the angle where it was
    // cancelled.
    arcSpinner.rotation = 0f
  }

  private fun stopGlow() {
    glowAnimator?.cancel()
    glowAnimator = null
    // Restores the values the animator left mid-pulse, so the glow starts from full alpha and size
    // the next time it is shown.
    glowView.alpha = 1f
    glowView.scaleX = 1f
    glowView.scaleY = 1f
  }

  private fun buildAccountLine(activity: Activity): CharSequence {
    val base = Settings.obromexSubBase
    // Each half is the absolute hash of the stored base plus a fixed suffix, reduced mod 10000 and
    // zero-padded. For example, a = 42 and b = 7 give "Аккаунт 0042-0007". The same base always
    // gives the same number.
    val a = (Math.abs((base + "#a").hashCode()) % 10000)
    val b = (Math.abs((base + "#b").hashCode()) % 10000)
    val text = "Аккаунт %04d-%04d".format(a, b)
    val spannable = SpannableStringBuilder(text)
    spannable.setSpan(
      ForegroundColorSpan(activity.getColor(R.color.obromex_text_tertiary)),
      0, text.length,
      Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
    )
    return spannable
  }

  /**
   * canceling overrides only the text; colour and ring still follow status. Stopped with
   * effectiveRemoteEnabled = true shows the loading text in the secondary colour with a Busy ring.
   * The else branches cover Stopping and any other status.
   */
  fun render(status: Status, effectiveRemoteEnabled: Boolean, canceling: Boolean = false, remoteError: Boolean = false) {
    statusText.text = when {
      canceling -> "Отменяем…"
      status == Status.Stopped -> if (effectiveRemoteEnabled) "Загрузка конфигурации…" else "Отключено"
      status == Status.Starting -> "Подключение…"
      status == Status.Started -> if (remoteError) "Подключено · нет доступа" else "Защищено"
      else -> "Отключение…"
    }

    statusText.setTextColor(
      statusText.context
        .getColor(
          when {
            status == Status.Started && remoteError -> R.color.obromex_amber
            status == Status.Started -> R.color.obromex_text_connected
            status == Status.Starting || status == Status.Stopping -> R.color.obromex_accent_light
            else -> R.color.obromex_text_secondary
          },
        ),
    )

    // The IP is only reset here and never filled in; while Started, the host must call setIp.
    if (status != Status.Started) {
      ipText.text = "IP  —"
    }

    applyRingState(
      when (status) {
        Status.Started -> RingState.On
        Status.Starting, Status.Stopping -> RingState.Busy
        else -> if (effectiveRemoteEnabled) RingState.Busy else RingState.Off
      },
    )
  }

  enum class RingState { Off, Busy, On }

  fun setIp(ip: String?) {
    // Null, empty and blank input all show the dash.
    ipText.text = "IP  ${ip?.takeIf { it.isNotBlank() } ?: "—"}"
  }

  /**
   * Append the protocol name to the services title in superscript + accent colour.
   *
   *   - `null` or blank — restore the plain title.
   *   - non-blank — append the protocol name in superscript + accent colour.
   */
  fun setProtocolLabel(label: String?) {
    if (label.isNullOrBlank()) {
      servicesTitleText.text = servicesTitleBase
      return
    }
    val full = "$servicesTitleBase $label"
    val sb = android.text.SpannableStringBuilder(full)
    // The + 1 skips the joining space, so the spans cover only the label. With a 7-character title
    // and label "xyz", the spans cover indices 8 to 11.
    val start = servicesTitleBase.length + 1
    val end = full.length
    // Superscript, 70% size and accent colour all share the same range.
    sb.setSpan(android.text.style.SuperscriptSpan(), start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    sb.setSpan(android.text.style.RelativeSizeSpan(0.7f), start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    sb.setSpan(
      android.text.style.ForegroundColorSpan(
        servicesTitleText.context.getColor(R.color.obromex_accent_light),
      ),
      start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
    )
    servicesTitleText.text = sb
  }

  /** Update the server identification row. */
  fun setServerLine(text: String) {
    serverLineText.text = text
  }

  /** Floating error chip; stays visible until cleared. */
  fun showError(text: String) {
    // Cancel any pending "auto-hide notice" so a real error banner isn't dismissed by a
    // queued runnable from a previous toast.
    errorText.removeCallbacks(hideNoticeRunnable)
    errorText.setTextColor(errorText.context.getColor(R.color.obromex_red))
    errorText.background = errorText.context.getDrawable(R.drawable.tv_error_chip_bg)
    errorText.text = text
    errorText.visibility = View.VISIBLE
  }

  /**
   * Auto-dismissing notification chip. Same UI slot as [showError] but green tint and hidden
   * again after [NOTICE_TIMEOUT_MS].
   */
  fun showNotice(text: String) {
    // Cancel first so the timer of an earlier notice cannot hide this one before its own timeout.
    errorText.removeCallbacks(hideNoticeRunnable)
    errorText.setTextColor(errorText.context.getColor(R.color.obromex_green))
    errorText.background = errorText.context.getDrawable(R.drawable.tv_notice_chip_bg)
    errorText.text = text
    errorText.visibility = View.VISIBLE
    // View.postDelayed runs the runnable on the UI thread after NOTICE_TIMEOUT_MS.
    errorText.postDelayed(hideNoticeRunnable, NOTICE_TIMEOUT_MS)
  }

  fun clearError() {
    errorText.removeCallbacks(hideNoticeRunnable)
    errorText.text = ""
    errorText.visibility = View.GONE
  }

  /** Pending-dismiss runnable. Stored so re-shows can cancel a stale clear. */
  private val hideNoticeRunnable = Runnable { clearError() }

  /** Stops the animations and cancels the pending notice dismissal. */
  fun dispose() {
    // Only the animations and the timer stop; text, ring colours and a visible chip stay as they
    // were.
    stopArcSpin()
    stopGlow()
    errorText.removeCallbacks(hideNoticeRunnable)
  }

  private companion object {
    /**
     * How long a notice stays on screen, in milliseconds.
     */
    const val NOTICE_TIMEOUT_MS = 6_000L
  }
}
