/*
 * Arranges children in rows from left to right, starting a new row when the next child would pass
 * the width the parent gives. onMeasure and onLayout walk the children with the same wrap rule and
 * gaps, so the measured height matches the rows placed later. GONE children take no space in
 * either pass.
 */
package io.nekohasekai.sfa.obromex.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import kotlin.math.max

/**
 * Wrap-line (flow) layout: children are placed left-to-right and wrap to a
 * new row when the next child would overflow the available width.
 */
class FlowLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ViewGroup(context, attrs) {

    /**
     * This gap is added after each child in a row and is counted when testing whether the next
     * child fits.
     */
    var horizontalGapPx: Int = 0
    var verticalGapPx: Int = 0

    override fun generateDefaultLayoutParams(): LayoutParams =
        LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        var rowWidth = 0
        var rowHeight = 0
        var totalHeight = 0

        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child.visibility == GONE) continue
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            val childWidth = child.measuredWidth
            val childHeight = child.measuredHeight
            // rowWidth already includes the gap after the previous child. With width 300, gap 10
            // and children of 120, rowWidth is 260 after two children, and 260 + 120 > 300 wraps
            // the third. The rowWidth > 0 check puts a child wider than the row alone on its own
            // row instead of leaving an empty row first.
            if (rowWidth > 0 && rowWidth + childWidth > availableWidth) {
                totalHeight += rowHeight + verticalGapPx
                rowWidth = 0
                rowHeight = 0
            }
            rowWidth += childWidth + horizontalGapPx
            rowHeight = max(rowHeight, childHeight)
        }
        // The last row is added without a trailing gap, so two rows of height 40 with a vertical
        // gap of 8 give 88.
        totalHeight += rowHeight

        // Width always reports the full spec size, while height is the summed rows resolved
        // against the parent's height spec.
        setMeasuredDimension(availableWidth, View.resolveSize(totalHeight, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val availableWidth = r - l
        var x = 0
        var y = 0
        var rowHeight = 0

        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child.visibility == GONE) continue
            val childWidth = child.measuredWidth
            val childHeight = child.measuredHeight
            if (x > 0 && x + childWidth > availableWidth) {
                x = 0
                y += rowHeight + verticalGapPx
                rowHeight = 0
            }
            // Coordinates are relative to this view and start at its top-left corner, with no
            // padding offset.
            child.layout(x, y, x + childWidth, y + childHeight)
            x += childWidth + horizontalGapPx
            rowHeight = max(rowHeight, childHeight)
        }
    }
}
