/*
 * Overlay that records a mark at each tap and reports the distance between the two newest. Marks
 * build up in a list. onDraw circles every mark and joins the last two, and addMark converts their
 * pixel offset to millimetres using the display's xdpi and ydpi.
 */
package com.elmemex.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot

/**
 * 标记层：每次点按放下一个小圆圈，最后两个标记之间连线，并把它们的距离（毫米）交给 onDistanceChanged。
 */
class MarkView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0) : View(context, attributeSet, defStyle) {

    private val dp: Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
    private val paint = Paint()
    private val marks = ArrayList<PointF>()

    /** Called with the distance in mm between the last two marks, after each new mark. */
    var onDistanceChanged: ((Float) -> Unit)? = null

    init {
        paint.isAntiAlias = true
        paint.color = Color.RED
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f * dp
    }

    /**
     * Returning true for every action keeps the whole gesture coming to this view; a mark is
     * placed only when the finger lifts.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            addMark(event.x, event.y)
            performClick()
        }
        return true
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }

    /** Places a mark at (x, y) in view pixels. */
    fun addMark(x: Float, y: Float) {
        marks.add(PointF(x, y))
        // invalidate only schedules the redraw, so the callback runs before it.
        invalidate()
        if (marks.size >= 2) {
            val a = marks[marks.size - 2]
            val b = marks[marks.size - 1]
            val metrics = resources.displayMetrics
            onDistanceChanged?.invoke(pxToMm(b.x - a.x, b.y - a.y, metrics.xdpi, metrics.ydpi))
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (mark in marks) {
            canvas.drawCircle(mark.x, mark.y, 6f * dp, paint)
        }
        if (marks.size >= 2) {
            val a = marks[marks.size - 2]
            val b = marks[marks.size - 1]
            canvas.drawLine(a.x, a.y, b.x, b.y, paint)
        }
    }

    companion object {
        /** Length in mm of a (dx, dy) pixel offset: px / (dpi / 25.4) on each axis. */
        @JvmStatic
        fun pxToMm(dx: Float, dy: Float, xdpi: Float, ydpi: Float): Float {
            // An offset of 160 px at 160 dpi is 160 / (160 / 25.4) = 25.4 mm; separate x and y
            // densities allow for pixels that are not square.
            return hypot(dx / (xdpi / 25.4f), dy / (ydpi / 25.4f))
        }
    }
}
