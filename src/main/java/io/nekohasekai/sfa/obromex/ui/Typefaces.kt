package io.nekohasekai.sfa.obromex.ui

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** Sets [typeface] on this view, if it shows text, and on every view below it. */
fun View.applyTypefaceRecursively(typeface: Typeface) {
    if (this is TextView) this.typeface = typeface
    if (this is ViewGroup) for (index in 0 until childCount) getChildAt(index).applyTypefaceRecursively(typeface)
}
