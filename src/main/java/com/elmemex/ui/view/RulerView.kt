/*
 * Draws millimetre ticks down the left edge from the top, spaced by pxPerMm so they match physical
 * size. Ticks and labels are recomputed from the view's height on each draw.
 */
package com.elmemex.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

/**
 * 毫米尺：沿左边从上往下每毫米一条刻度，每 5 毫米一条中刻度，每 10 毫米一条长刻度并标出厘米数。
 * 刻度间距取自屏幕的 ydpi（每毫米像素数 = ydpi / 25.4）。
 */
class RulerView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0) : View(context, attributeSet, defStyle) {

    private val dp: Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
    private val tickPaint = Paint()
    private val textPaint = Paint()

    /** Pixels per millimetre on this display. */
    val pxPerMm: Float = resources.displayMetrics.ydpi / 25.4f

    init {
        tickPaint.isAntiAlias = true
        tickPaint.color = Color.BLACK
        tickPaint.strokeWidth = 1f * dp
        textPaint.isAntiAlias = true
        textPaint.color = Color.BLACK
        textPaint.textSize = 14f * dp
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Number of whole millimetres that fit: at 403.2 ydpi, pxPerMm is 15.87, so a 1600 px view
        // gives 100 and ticks 0 to 100.
        val count = (height / pxPerMm).toInt()
        for (mm in 0..count) {
            val y = mm * pxPerMm
            val length = when {
                mm % 10 == 0 -> 30f * dp
                mm % 5 == 0 -> 20f * dp
                else -> 12f * dp
            }
            canvas.drawLine(0f, y, length, y, tickPaint)
            // Only every tenth tick gets a label, in centimetres, so tick 30 shows 3.
            if (mm % 10 == 0) {
                // The label sits right of the long tick; the first one is pushed down to stay on
                // screen.
                val text = (mm / 10).toString()
                // textSize / 2.5 lowers the baseline so the digits sit about centred on the tick.
                canvas.drawText(text, length + 4f * dp, y + textPaint.textSize / 2.5f + if (mm == 0) textPaint.textSize / 2 else 0f, textPaint)
            }
        }
    }
}
