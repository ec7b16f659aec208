/*
 * Draws a north-up compass dial: a ring, four direction characters inside it and a two-colour
 * needle through the centre. Every size comes from the view's size and from dp, so the dial scales
 * with its layout. Rotation is set from outside and never changed here.
 */
package com.elmemex.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import kotlin.math.min

/**
 * 指南针表盘：北方朝上画出四个方向字和一根红色指北针。CompassActivity 按航向转动整个 View。
 */
class CompassView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0) : View(context, attributeSet, defStyle) {

    /**
     * Pixels in one dp, used to scale the stroke, the text and the needle width.
     */
    private val dp: Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
    private val circlePaint = Paint()
    private val textPaint = Paint()
    private val needlePaint = Paint()
    private val path = Path()

    init {
        circlePaint.isAntiAlias = true
        circlePaint.color = Color.DKGRAY
        circlePaint.style = Paint.Style.STROKE
        circlePaint.strokeWidth = 3f * dp
        textPaint.isAntiAlias = true
        textPaint.color = Color.DKGRAY
        textPaint.textSize = 22f * dp
        textPaint.textAlign = Paint.Align.CENTER
        needlePaint.isAntiAlias = true
        needlePaint.color = Color.RED
        needlePaint.style = Paint.Style.FILL
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        // Inset by the stroke width so the ring stays inside the view: a 300 px square at 2 px per
        // dp gives radius 144.
        val radius = min(cx, cy) - circlePaint.strokeWidth
        canvas.drawCircle(cx, cy, radius, circlePaint)
        val r = radius - textPaint.textSize
        // Adding a third of the text size to the baseline roughly centres each character
        // vertically on its point.
        val offset = textPaint.textSize / 3
        canvas.drawText("北", cx, cy - r + offset, textPaint)
        canvas.drawText("南", cx, cy + r + offset, textPaint)
        canvas.drawText("东", cx + r, cy + offset, textPaint)
        canvas.drawText("西", cx - r, cy + offset, textPaint)
        // The red half of the needle points north, the grey half south.
        val needle = r - textPaint.textSize
        val half = 8f * dp
        path.reset()
        path.moveTo(cx, cy - needle)
        path.lineTo(cx - half, cy)
        path.lineTo(cx + half, cy)
        path.close()
        // The colour is set again on each draw because drawing the south half leaves the paint
        // grey.
        needlePaint.color = Color.RED
        canvas.drawPath(path, needlePaint)
        path.reset()
        path.moveTo(cx, cy + needle)
        path.lineTo(cx - half, cy)
        path.lineTo(cx + half, cy)
        path.close()
        needlePaint.color = Color.GRAY
        canvas.drawPath(path, needlePaint)
    }
}
