/*
 * Draws a red line that scrolls leftward with a random pulse-like shape. startAnimator starts a
 * worker thread that adds a random value from 0 to 99 about every 320 ms. It trims the oldest
 * values so the line fits the width, scales them to the view height into randomValuesToY, and
 * posts invalidate. onDraw joins those points so the newest one is at startX. If the view has no
 * width yet, startAnimator only sets isAnimator, and onSizeChanged starts the thread later.
 */
package com.elmemex.heart_rate.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import java.util.Random
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * 脉搏跳动的自定义 View
 */
class PulseView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0) : View(context, attributeSet, defStyle) {

    private val dp: Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
    private val paint = Paint()
    private val circlePaint = Paint()
    /**
     * The x of the newest point, 5dp from the right edge; set in onSizeChanged.
     */
    private var startX = 0f
    // setVisibility clears the values on the UI thread while the worker changes and reads them.
    private val randomValues: ConcurrentLinkedDeque<Int> by lazy { ConcurrentLinkedDeque<Int>() }
    private val random: Random by lazy { Random() }
    private val path = Path()
    @Volatile
    private var isAnimator = false
    @Volatile
    private var thread: Thread? = null
    /**
     * A new list is built on the worker each round and read by onDraw; y = 0 is the smallest value
     * and y = height is the largest.
     */
    private var randomValuesToY: List<Float>? = null

    init {
        paint.isAntiAlias = true
        paint.color = Color.parseColor("#FFFF0000")
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 5f
        paint.pathEffect = CornerPathEffect(200f)

        circlePaint.color = Color.parseColor("#FFFF0000")
        circlePaint.style = Paint.Style.FILL
    }

    fun setLinePaintColor(color: Int) {
        paint.color = color
    }

    fun setLineWidth(width: Float) {
        paint.strokeWidth = width
    }

    fun startAnimator() {
        if (width == 0) {
            isAnimator = true;return
        }
        // 宽度为 0 时只记下了请求，尚未启动线程
        if (isAnimator && thread != null) return
        isAnimator = true
        thread = Thread(Runnable {
            // A worker ends once stopAnimator clears the flag or a newer worker replaces it.
            while (isAnimator && thread === Thread.currentThread()) {
                randomValues.add(random.nextInt(100))
                // At 15dp per point, a 300dp width holds 20 points; adding the 21st gives 315dp,
                // so the oldest is dropped.
                if (randomValues.size * 15 * dp > width) {
                    randomValues.pollFirst()
                }
                // If setVisibility emptied the deque in the meantime, the loop starts over.
                val min = randomValues.minOrNull() ?: continue
                val max = randomValues.maxOrNull() ?: continue
                randomValuesToY = randomValues.map {
                    // Equal values would divide by zero, so the line is drawn flat at mid-height;
                    // otherwise with min 10 and max 60, a value of 35 maps to 0.5 × height.
                    if (min == max)
                        (height / 2f)
                    else
                        (1f * (it - min)) / (max - min) * height
                }
                Thread.sleep(320)
                post { invalidate() }
            }
        })
        thread?.start()
    }

    fun stopAnimator() {
        // The loop checks the flag and the thread, so the worker exits after its current sleep.
        isAnimator = false
        thread = null
    }

    /**
     * Hiding the view drops the buffered values, so the line starts again from a single point.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if (visibility != VISIBLE) {
            randomValues.clear()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        startX = width - 5 * dp
        // Completes a startAnimator request that arrived before the view had a width.
        if (isAnimator && thread == null) {
            startAnimator()
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        path.reset()
        randomValuesToY?.let {
            for ((i, y) in it.withIndex()) {
                if (i == 0) {
                    // Point i is (size − 1 − i) × 15dp left of startX, so the last value sits at
                    // startX and older ones lie to its left.
                    path.moveTo(startX - (it.size - 1 - i) * dp * 15, y)
                } else {
                    path.lineTo(startX - (it.size - 1 - i) * dp * 15, y)
                }
            }
        }
        canvas?.drawPath(path, paint)
    }
}
