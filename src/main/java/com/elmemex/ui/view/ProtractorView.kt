/*
 * Draws a half-disc protractor whose centre sits on the bottom edge, inset by the stroke width.
 * The radius is the smaller of half the width and the height, so the semicircle fits either way.
 * 181 ticks, for 0 to 180 degrees, are drawn inward from the arc.
 */
package com.elmemex.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * 量角器：底边中心为圆心的半圆，每度一条刻度，每 10 度一条长刻度并标出度数。
 */
class ProtractorView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0) : View(context, attributeSet, defStyle) {

    private val dp: Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
    private val paint = Paint()
    private val textPaint = Paint()
    private val oval = RectF()

    init {
        paint.isAntiAlias = true
        paint.color = Color.WHITE
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.5f * dp
        textPaint.isAntiAlias = true
        textPaint.color = Color.WHITE
        textPaint.textSize = 10f * dp
        textPaint.textAlign = Paint.Align.CENTER
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height.toFloat() - paint.strokeWidth
        val radius = min(cx, cy) - paint.strokeWidth
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius)
        // A start of 180 with a sweep of 180 runs clockwise through 270, the top, which gives the
        // upper half.
        canvas.drawArc(oval, 180f, 180f, false, paint)
        canvas.drawLine(cx - radius, cy, cx + radius, cy, paint)
        canvas.drawCircle(cx, cy, 3f * dp, paint)
        for (degree in 0..180) {
            val length = when {
                degree % 10 == 0 -> 16f * dp
                degree % 5 == 0 -> 11f * dp
                else -> 6f * dp
            }
            // 0 degrees is on the right, 180 on the left, as on a paper protractor.
            val angle = Math.toRadians(degree.toDouble())
            val c = cos(angle).toFloat()
            val s = sin(angle).toFloat()
            // y is subtracted because screen y grows downward: at 30 degrees, cos 0.866 and sin
            // 0.5 put the tick up and to the right of the centre.
            canvas.drawLine(cx + radius * c, cy - radius * s, cx + (radius - length) * c, cy - (radius - length) * s, paint)
            if (degree % 10 == 0) {
                // Labels sit one text size inside the long tick, with the baseline lowered by a
                // third of the text size to centre them.
                val r = radius - length - textPaint.textSize
                canvas.drawText(degree.toString(), cx + r * c, cy - r * s + textPaint.textSize / 3, textPaint)
            }
        }
    }
}
