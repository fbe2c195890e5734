/*
 * Draws a text view with a diagonal strike line across its full width, rising from 70% of the
 * view's height at the left edge to 40% at the right.
 */
package com.cylenex.autosync.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class PriceStrikethroughTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    private val strikePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = currentTextColor
        // One pixel per dp, for example 3 px on a density-3 screen; the colour is the text colour
        // at construction time.
        strokeWidth = resources.displayMetrics.density
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val w = measuredWidth.toFloat()
        val h = measuredHeight.toFloat()
        val startY = h * 0.7f
        val stopY = h * 0.4f

        canvas.drawLine(0f, startY, w, stopY, strikePaint)
    }
}
