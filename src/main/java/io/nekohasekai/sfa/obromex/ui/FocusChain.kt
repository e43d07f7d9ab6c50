/*
 * Adds a focus-driven zoom to views: gaining focus animates the view to the given scale over 120
 * ms, and losing focus animates it back to 1.
 */
package io.nekohasekai.sfa.obromex.ui

import android.view.View

/**
 * Replaces any focus-change listener already set on the view. The pivot is re-centred on every
 * change, and onChange runs after the animation starts.
 */
fun applyFocusScale(view: View, scale: Float = 1.06f, onChange: ((Boolean) -> Unit)? = null) {
    view.setOnFocusChangeListener { v, hasFocus ->
        v.pivotX = v.width / 2f
        v.pivotY = v.height / 2f
        val target = if (hasFocus) scale else 1f
        v.animate().scaleX(target).scaleY(target).setDuration(120).start()
        onChange?.invoke(hasFocus)
    }
}

fun View.applyFocusScale(scale: Float = 1.06f) = applyFocusScale(this, scale)
