package io.nekohasekai.sfa.ktx

import android.content.Context

/** Density-independent pixels to whole pixels, truncated. */
fun dp(context: Context, value: Float): Int = (value * context.resources.displayMetrics.density).toInt()

fun Context.dp(value: Int): Int = dp(this, value.toFloat())
