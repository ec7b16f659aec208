/*
 * Draws a background ring, an optional progress arc that runs clockwise from the top, a spinning
 * quarter arc while the animator runs, and centred text. The setters only store state and
 * invalidate, and onDraw reads that state on every frame. The animator moves sweepStart from 0 to
 * 360 and redraws. cancelAnimation or detaching from the window stops it, and the quarter arc then
 * disappears.
 */
package com.elmemex.heart_rate.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * 圆环：中间显示心率，测量时有一段弧绕环转动，也可按比例画出进度弧
 */
class CircleView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0) : View(context, attributeSet, defStyle) {

    /**
     * The pixel size of one dp and one sp on this display, used to scale the stroke widths and the
     * text size.
     */
    private val dp: Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
    private val sp: Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1f, resources.displayMetrics)
    private val ringPaint = Paint().also {
        it.isAntiAlias = true
        it.color = Color.parseColor("#FFFFD6D6")
        it.style = Paint.Style.STROKE
        it.strokeWidth = 6 * dp
    }
    private val arcPaint = Paint().also {
        it.isAntiAlias = true
        it.color = Color.parseColor("#FFFF1C1C")
        it.style = Paint.Style.STROKE
        it.strokeWidth = 6 * dp
        it.strokeCap = Paint.Cap.ROUND
    }
    private val textPaint = Paint().also {
        it.isAntiAlias = true
        it.color = Color.parseColor("#FF333333")
        it.textSize = 36 * sp
        it.textAlign = Paint.Align.CENTER
        it.style = Paint.Style.FILL
    }
    private val oval = RectF()
    private var text = ""
    private var progress = 0f
    private var sweepStart = 0f

    // One turn of the moving arc every 1.5 s until cancelAnimation.
    private val animator = ValueAnimator.ofFloat(0f, 360f).apply {
        duration = 1500
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            sweepStart = it.animatedValue as Float
            invalidate()
        }
    }

    fun startAnimation() {
        // A second call while the arc is turning does not restart it from the top.
        if (!animator.isStarted) animator.start()
    }

    fun cancelAnimation() {
        // After cancel, isStarted is false, so this redraw drops the moving arc.
        animator.cancel()
        invalidate()
    }

    fun setTextContent(text: String) {
        this.text = text
        invalidate()
    }

    /**
     * 进度弧占整环的比例，大于 1 时画满
     */
    fun setProgress(progress: Float) {
        this.progress = progress
        invalidate()
    }

    /**
     * 测量页的样式：更粗的环和更大的红色文字
     */
    fun isMeasurementActivity() {
        // Only widths, text size and colour change; onDraw then shrinks the radius by the wider
        // stroke.
        ringPaint.strokeWidth = 10 * dp
        arcPaint.strokeWidth = 10 * dp
        textPaint.textSize = 56 * sp
        textPaint.color = Color.parseColor("#FFFF1C1C")
        invalidate()
    }

    override fun onDetachedFromWindow() {
        animator.cancel()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        // The radius is inset by a whole stroke width. For example, a 300×200 px view with an 18
        // px stroke gets radius 100 − 18 = 82.
        val radius = minOf(width, height) / 2f - ringPaint.strokeWidth
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius)
        canvas?.drawCircle(cx, cy, radius, ringPaint)
        if (progress > 0f) {
            // The arc starts at −90°, the top; progress 0.25 sweeps 90°.
            canvas?.drawArc(oval, -90f, 360f * progress.coerceAtMost(1f), false, arcPaint)
        }
        if (animator.isStarted) {
            // The quarter arc trails sweepStart, shifted by −90 so the animator's 0 sits at the
            // top.
            canvas?.drawArc(oval, sweepStart - 90f, 90f, false, arcPaint)
        }
        // The baseline is moved down by half the text height so the text sits in the middle.
        canvas?.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)
    }
}
