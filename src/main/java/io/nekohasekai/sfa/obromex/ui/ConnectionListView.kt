/*
 * Builds and restyles a vertical list of connection rows inside a caller-supplied LinearLayout:
 * one fixed row that requests a VPN disconnect, followed by one row per UiConnection.
 * setConnections rebuilds every row view, links them into an up/down focus chain and then calls
 * render. render caches the latest status and selected id and restyles backgrounds, dots and state
 * labels in place without rebuilding views. Focus changes on a row call render again with the
 * cached values, so the focused look always follows the most recent status. serverRows and
 * connections share indices, so the rebuild order must match the list order.
 */
package io.nekohasekai.sfa.obromex.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.ktx.dp
import io.nekohasekai.sfa.obromex.ConnectionCatalog
import io.nekohasekai.sfa.obromex.UiConnection
import io.nekohasekai.sfa.utils.ActionRunner

/**
 * The two callbacks are the only way row clicks reach the caller: the off row calls
 * onDisconnectRequested, and onConnectionActivated is reached through the companion's
 * activateConnection.
 */
class ConnectionListView(
    private val scrollView: ScrollView,
    private val container: LinearLayout,
    private val onDisconnectRequested: () -> Unit,
    private val onConnectionActivated: (UiConnection) -> Unit
) {

    /**
     * Holds the views that styling touches after a row is built; the off row has no dot and
     * carries an icon, while server rows carry a dot and no icon.
     */
    class Row(
        val root: FrameLayout,
        val dot: View?,
        val stateLabel: TextView?,
        val titleLabel: TextView,
        val icon: ImageView? = null
    )

    /**
     * Kept so that a left-focus target set before a rebuild is reapplied to the new rows by
     * wireFocusChain.
     */
    private var leftFocusTargetId: Int? = null

    /**
     * Must stay index-aligned with serverRows, because render and rowIdFor look up a row's
     * connection by position.
     */
    private var connections: List<UiConnection> = emptyList()
    private var offRow: Row? = null
    private var serverRows: List<Row> = emptyList()

    /**
     * Last values passed to render; setConnections and the focus callback reuse them to restyle
     * rows without fresh input from the caller.
     */
    private var lastStatus: Status = Status.Stopped
    private var lastSelectedId: String = ""

    /**
     * Read through the container each time rather than stored, so every view is created with the
     * container's context.
     */
    private val context: Context get() = container.context

    /**
     * Loaded once at construction; if the font is null the bold variant is null as well, and
     * labels then get the default typeface.
     */
    private val baseTypeface: Typeface? =
        ResourcesCompat.getFont(context, R.font.golos_text)
    private val boldTypeface: Typeface? =
        baseTypeface?.let { Typeface.create(it, Typeface.BOLD) }

    /**
     * Precedence is focused, then active, then offState, then idle, so a focused row always shows
     * the focus border even when it is also the active one. Stroke width depends only on focus,
     * and elevation is 6dp while focused and zero otherwise. Backgrounds that are not
     * GradientDrawable are left untouched; buildRowFrame always installs one.
     */
    private fun applyRowBackground(
        root: FrameLayout,
        focused: Boolean,
        active: Boolean,
        offState: Boolean
    ) {
        val bg = root.background as? GradientDrawable ?: return
        val stroke = context.resources.getDimensionPixelSize(
            if (focused) R.dimen.obromex_connection_border_width_focused
            else R.dimen.obromex_connection_border_width
        )
        when {
            focused -> {
                bg.setColor(context.getColor(R.color.obromex_row_active_bg))
                bg.setStroke(stroke, context.getColor(R.color.obromex_row_focus_border))
            }
            active -> {
                bg.setColor(context.getColor(R.color.obromex_row_active_bg))
                bg.setStroke(stroke, context.getColor(R.color.obromex_row_active_border))
            }
            offState -> {
                bg.setColor(context.getColor(R.color.obromex_row_off_bg))
                bg.setStroke(stroke, context.getColor(R.color.obromex_row_off_border))
            }
            else -> {
                bg.setColor(context.getColor(R.color.obromex_row_idle_bg))
                bg.setStroke(stroke, context.getColor(R.color.obromex_row_idle_border))
            }
        }
        root.elevation = if (focused) dp(context, 6f).toFloat() else 0f
    }

    /**
     * Maps the level string to a color and label, and any value other than low, mid or high falls
     * back to the tertiary color with the no-data label. The dot and the text share one resolved
     * color, and the container's contentDescription repeats the label so screen readers announce
     * the load as a single item.
     */
    private fun buildLoadIndicator(level: String): View {
        val (color, label) = when (level) {
            "low" -> R.color.obromex_green to "свободно"
            "mid" -> R.color.obromex_amber to "средне"
            "high" -> R.color.obromex_red to "загружен"
            else -> R.color.obromex_text_tertiary to "нет данных"
        }
        val resolvedColor = context.getColor(color)
        val dotSize = dp(context, 8f)
        val dot = View(context).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(resolvedColor)
            }
            layoutParams = LinearLayout.LayoutParams(dotSize, dotSize).apply {
                marginEnd = dp(context, 6f)
            }
        }
        val labelView = TextView(context).apply {
            text = label
            maxLines = 1
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.resources.getDimension(R.dimen.obromex_connection_state_text_size)
            )
            setTextColor(resolvedColor)
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            contentDescription = "Загрузка сервера: $label"
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            addView(dot)
            addView(labelView)
        }
    }

    /**
     * Built fresh on every setConnections; its state label starts empty and gets its text only
     * from styleOffRow.
     */
    private fun buildOffRow(): Row {
        val iconSize = context.resources.getDimensionPixelSize(
            R.dimen.obromex_connection_off_row_icon_size
        )
        val icon = ImageView(context).apply {
            setImageResource(R.drawable.ic_obromex_power)
            setColorFilter(context.getColor(R.color.obromex_text_primary))
        }
        val title = TextView(context).apply {
            text = "Отключить VPN"
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.resources.getDimension(R.dimen.obromex_connection_name_text_size)
            )
            typeface = boldTypeface
        }
        val state = TextView(context).apply {
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.resources.getDimension(R.dimen.obromex_connection_route_text_size)
            )
            setTextColor(context.getColor(R.color.obromex_text_dim))
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isFocusable = false
            val padH = context.resources.getDimensionPixelSize(
                R.dimen.obromex_connection_row_padding_h
            )
            setPadding(padH, 0, padH, 0)
            addView(icon, LinearLayout.LayoutParams(iconSize, iconSize).apply {
                marginEnd = dp(context, 10f)
            })
            // Zero width with weight 1 lets the title take the remaining space, which pushes the
            // state label to the row's end edge.
            addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(state)
        }
        // The off row is always focusable and clickable, unlike server rows, whose focusability
        // depends on isSelectable.
        val root = buildRowFrame(content, focusable = true) {
            onDisconnectRequested()
        }
        return Row(root, dot = null, stateLabel = state, titleLabel = title, icon = icon)
    }

    /**
     * Wraps row content in a rounded GradientDrawable frame that applyRowBackground later
     * recolors.
     */
    private fun buildRowFrame(
        content: View,
        focusable: Boolean,
        onClick: (() -> Unit)?
    ): FrameLayout {
        val frame = FrameLayout(context).apply {
            // A generated id is required because the focus chain and firstRowId/rowIdFor refer to
            // rows by view id.
            id = View.generateViewId()
            clipChildren = false
            clipToPadding = false
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = context.resources.getDimension(
                    R.dimen.obromex_connection_row_corner
                )
            }
            addView(content, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
            isFocusable = focusable
            isFocusableInTouchMode = focusable
            isClickable = focusable
        }
        // Non-focusable frames get neither the focus callback nor a click listener, so they
        // neither react to clicks nor trigger re-renders.
        if (focusable) {
            // The callback ignores its argument and restyles every row from the cached status and
            // selection, because only styling code reads isFocused.
            applyFocusScale(frame, 1.015f) { viewFocused ->
                render(lastStatus, lastSelectedId)
            }
            if (onClick != null) frame.setOnClickListener(ConnectionOrWakeClickListener(0, onClick))
        }
        return frame
    }

    /**
     * Builds a server row: flag, title with an optional route/load line,
     * and a state dot with its label.
     */
    private fun buildServerRow(c: UiConnection): Row {
        val flag = TextView(context).apply {
            // Prefers the flag extracted from c.flags, then the raw flags string if it is not
            // blank, and otherwise the first character of the label; for example, blank flags and
            // the label "Oslo" show "O".
            text = ConnectionCatalog.extractLastFlag(c.flags) ?: c.flags.ifBlank { c.label.take(1) }
            gravity = Gravity.CENTER
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.resources.getDimension(R.dimen.obromex_connection_flag_text_size)
            )
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = dp(context, 10f) }
        }
        val title = TextView(context).apply {
            text = c.label
            maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.resources.getDimension(R.dimen.obromex_connection_name_text_size)
            )
            setTextColor(context.getColor(R.color.obromex_text_primary))
            typeface = boldTypeface
        }
        // An unavailability notice wins over the ephemeral label, and only other connections show
        // a route label; an unknown entry gives null, which becomes an empty string and hides the
        // route.
        val routeText = when {
            c.isTemporarilyUnavailable -> "временно недоступен"
            c.isEphemeral -> "по запросу"
            else -> routeLabelFor(c.entry).orEmpty()
        }
        val routeView = TextView(context).apply {
            text = routeText
            maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.resources.getDimension(R.dimen.obromex_connection_route_text_size)
            )
            setTextColor(context.getColor(R.color.obromex_text_dim))
        }
        val hasRoute = routeText.isNotEmpty()
        val titleColumn = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(title, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
            // The second line is added only when it has something to show; with no route and no
            // load the title sits alone in the column.
            if (hasRoute || c.load != null) {
                // Horizontal row: route text + optional load indicator.
                val bottom = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    if (hasRoute) {
                        addView(routeView, LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply { marginEnd = dp(context, 10f) })
                    }
                    c.load?.let { addView(buildLoadIndicator(it)) }
                }
                addView(bottom, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ))
            }
            // Zero width with weight 1 lets the title column absorb spare width, so long titles
            // and routes ellipsize instead of pushing the state box off the row.
            layoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
            )
        }
        val dot = View(context).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
            }
            val size = context.resources.getDimensionPixelSize(
                R.dimen.obromex_connection_state_dot_size
            )
            layoutParams = LinearLayout.LayoutParams(size, size).apply {
                marginEnd = dp(context, 8f)
            }
        }
        val stateText = TextView(context).apply {
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.resources.getDimension(R.dimen.obromex_connection_state_text_size)
            )
        }
        val stateBox = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(dot)
            addView(stateText)
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isFocusable = false
            // Non-selectable rows are dimmed to 40% and, through focusable = isSelectable below,
            // also get no focus or click handling.
            alpha = if (c.isSelectable) 1f else 0.40f
            val padH = context.resources.getDimensionPixelSize(
                R.dimen.obromex_connection_row_padding_h
            )
            setPadding(padH, 0, padH, 0)
            addView(flag)
            addView(titleColumn)
            addView(stateBox)
        }
        // The click handler is built by ActionRunner from this view, 1 and the connection, and is
        // cast to a plain function type.
        val root = buildRowFrame(
            content,
            focusable = c.isSelectable,
            onClick = ActionRunner(this, 1, c) as () -> Unit
        )
        return Row(root, dot = dot, stateLabel = stateText, titleLabel = title, icon = null)
    }

    /**
     * Only the four known entry values have labels; any other entry yields null.
     */
    private fun routeLabelFor(entry: String): String? = when (entry) {
        "auto" -> "авто"
        "ru-1" -> "через РФ-1"
        "ru-2" -> "через РФ-2"
        "direct" -> "напрямую"
        else -> null
    }

    /**
     * The off row, when present, always comes first, which is the order the focus chain and
     * firstRowId depend on.
     */
    private fun rows(): List<Row> = listOfNotNull(offRow) + serverRows

    /**
     * The title and icon are dimmed only while VPN is off and the row is unfocused; focusing the
     * row brings back the primary color. The state label reads the off text while stopped and is
     * cleared otherwise.
     */
    private fun styleOffRow(row: Row, offState: Boolean) {
        val focused = row.root.isFocused
        applyRowBackground(row.root, focused, active = false, offState = offState)
        val c = if (offState && !focused) R.color.obromex_text_dim else R.color.obromex_text_primary
        row.titleLabel.setTextColor(context.getColor(c))
        row.icon?.setColorFilter(context.getColor(c))
        row.stateLabel?.text = if (offState) "VPN выключен" else ""
    }

    private fun styleServerRow(
        row: Row,
        c: UiConnection,
        active: Boolean,
        status: Status
    ) {
        val focused = row.root.isFocused
        applyRowBackground(row.root, focused, active = active, offState = false)
        // The first matching branch wins: the active row's Started or Starting/Stopping status
        // outranks availability, and for ephemeral rows the connection's own status string picks
        // ready, starting or sleeping. Any other row gets the idle-border dot and an empty label.
        // For example, an active row while Stopping shows amber with the connecting text.
        val (dotColor, stateText, stateColor) = when {
            active && status == Status.Started ->
                Triple(R.color.obromex_green, "подключено", R.color.obromex_green)
            active && (status == Status.Starting || status == Status.Stopping) ->
                Triple(R.color.obromex_amber, "подключение…", R.color.obromex_amber)
            c.isTemporarilyUnavailable ->
                Triple(R.color.obromex_amber, "временно недоступен", R.color.obromex_amber)
            c.isEphemeral -> when (c.status) {
                "online" -> Triple(R.color.obromex_green, "готов", R.color.obromex_green)
                "starting" -> Triple(R.color.obromex_amber, "поднимается…", R.color.obromex_amber)
                else -> Triple(R.color.obromex_row_idle_border, "спит", R.color.obromex_text_dim)
            }
            else -> Triple(R.color.obromex_row_idle_border, "", R.color.obromex_text_dim)
        }
        (row.dot?.background as? GradientDrawable)?.setColor(context.getColor(dotColor))
        row.stateLabel?.text = stateText
        row.stateLabel?.setTextColor(context.getColor(stateColor))
    }

    /**
     * Links each row to its neighbours and makes the ends point at themselves, so focus cannot
     * move up past the first row or down past the last. With rows off, s1, s2: off goes up to
     * itself and down to s1, and s2 goes down to itself.
     */
    private fun wireFocusChain() {
        val rs = rows()
        rs.forEachIndexed { i, row ->
            row.root.nextFocusUpId = rs.getOrNull(i - 1)?.root?.id ?: row.root.id
            row.root.nextFocusDownId = rs.getOrNull(i + 1)?.root?.id ?: row.root.id
        }
        // Every row gets the same left target, so pressing left from any row leaves the list for
        // that view.
        leftFocusTargetId?.let { left ->
            for (row in rs) row.root.nextFocusLeftId = left
        }
    }

    /**
     * Applies the target to the current rows at once and stores it so later rebuilds keep it.
     */
    fun setLeftFocusTarget(viewId: Int) {
        leftFocusTargetId = viewId
        for (row in rows()) row.root.nextFocusLeftId = viewId
    }

    /**
     * Discards all existing row views and builds new ones, so references to old row ids from
     * firstRowId or rowIdFor are invalid after this call.
     */
    fun setConnections(list: List<UiConnection>) {
        connections = list
        container.removeAllViews()

        val off = buildOffRow()
        offRow = off
        val gap = context.resources.getDimensionPixelSize(R.dimen.obromex_connection_row_gap)
        container.addView(off.root, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            context.resources.getDimensionPixelSize(R.dimen.obromex_connection_off_row_height)
        ).apply { bottomMargin = gap })

        val serverH = context.resources.getDimensionPixelSize(
            R.dimen.obromex_connection_server_row_height
        )
        val newServerRows = ArrayList<Row>(list.size)
        // Server rows add a top margin only from the second one onward; together with the off
        // row's bottom margin this puts exactly one gap between every pair of adjacent rows.
        for ((index, c) in list.withIndex()) {
            val row = buildServerRow(c)
            container.addView(row.root, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                serverH
            ).apply {
                if (index > 0) topMargin = gap
            })
            newServerRows.add(row)
        }
        serverRows = newServerRows
        // Focus wiring runs after all rows exist so that neighbour ids resolve, and render then
        // styles the new rows with the cached status and selection.
        wireFocusChain()
        render(lastStatus, lastSelectedId)
    }

    /**
     * Returns the off row's id once rows are built, and null before the first setConnections.
     */
    fun firstRowId(): Int? = rows().firstOrNull()?.root?.id

    // Falls back to the off row when no server row matches the id.
    fun rowIdFor(connectionId: String): Int? {
        // indexOfFirst gives -1 when no id matches, getOrNull(-1) is null, and that null leads to
        // the fallback.
        val idx = connections.indexOfFirst { it.id == connectionId }
        return serverRows.getOrNull(idx)?.root?.id ?: offRow?.root?.id
    }

    /**
     * Updates the cache first, so any focus-triggered re-render afterwards uses these same values.
     */
    fun render(status: Status, selectedId: String) {
        lastStatus = status
        lastSelectedId = selectedId
        val offState = status == Status.Stopped
        offRow?.let { styleOffRow(it, offState) }
        for ((idx, row) in serverRows.withIndex()) {
            // Guards against a row with no connection at the same index.
            val c = connections.getOrNull(idx) ?: continue
            // A row counts as active only when it is selected and the status is anything other
            // than Stopped, so a stopped VPN never highlights a server row.
            val active = c.id == selectedId && status != Status.Stopped
            styleServerRow(row, c, active, status)
        }
    }

    /**
     * Static helpers that take their receiver or callback as explicit arguments;
     * activateConnection invokes the given list's onConnectionActivated with the connection and
     * returns its result.
     */
    companion object {
        @JvmStatic
        fun onRowClick(onClick: () -> Unit, view: View) = onClick()

        @JvmStatic
        fun activateConnection(list: ConnectionListView, c: UiConnection): Any = list.onConnectionActivated(c)
    }
}
