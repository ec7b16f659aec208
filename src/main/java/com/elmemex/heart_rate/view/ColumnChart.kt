/*
 * Draws a heart-rate column chart: a left column of value labels (50–110), two axes, a red column
 * for each entry in columnData and a centred title along the bottom. Each redraw, drawColumn
 * builds or moves one cached Rect per entry in columnRect. onTouchEvent hit-tests those same rects
 * by x and stores the one under the finger in currentColumnRect, and the next draw prints that
 * column's value above it. upDate, addAll and clear change columnData and then invalidate; while
 * columnData is null, addAll and clear change nothing and getLastData returns null.
 */
package com.elmemex.heart_rate.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import com.elmemex.heart_rate.R
import com.elmemex.heart_rate.bean.HeartRateBean
import com.elmemex.heart_rate.manager.HeartRateDBManager

/**
 * 表格
 */
class ColumnChart @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0) : View(context, attributeSet, defStyle) {

    /**
     * Pixel sizes of one sp and one dp; every text size and offset below is a multiple of these.
     */
    private val unitSp: Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1f, resources.displayMetrics)
    private val unitDp: Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
    private val textPaint = Paint().also {
        it.isAntiAlias = true
        it.color = Color.parseColor("#FFACACAC")
        it.textSize = 9 * unitSp
        it.style = Paint.Style.FILL
    }
    /**
     * Used only for the value printed above the touched column.
     */
    private val textBlackPaint = Paint().also {
        it.isAntiAlias = true
        it.color = Color.parseColor("#FF000000")
        it.textSize = 9 * unitSp
        it.style = Paint.Style.FILL
    }
    private val rectPaint = Paint().also {
        it.isAntiAlias = true
        it.color = Color.parseColor("#FFFF1C1C")
        it.style = Paint.Style.FILL
    }
    private var columnData: ArrayList<HeartRateBean>? = ArrayList()
    /**
     * One Rect per column index, kept across draws so onTouchEvent can hit-test what was last
     * drawn.
     */
    private val columnRect: ArrayList<Rect> by lazy { ArrayList<Rect>() }
    /**
     * Set by onTouchEvent and compared against each column's Rect in drawColumn; null means no
     * value is printed.
     */
    private var currentColumnRect: Rect? = null
    /**
     * Scratch Rect that getTextBounds fills before each text measurement.
     */
    private val rect: Rect by lazy { Rect() }
    /**
     * Each label sits textPaddingY above the previous one, so one label step is 10 bpm per 23dp.
     */
    private val textList = listOf(50, 60, 70, 80, 90, 100, 110)
    private val textPaddingY = 23f * unitDp
    private val startTextX = 11f * unitDp
    private val startTextY = 7f * unitDp
    /**
     * Evaluated during construction, so textList, textPaint and rect must be declared above this
     * line.
     */
    private val textMaxWidth = getTextMaxWidth()
    private val textMaxHeight: Int by lazy {
        textPaint.getTextBounds("最近10次测试记录", 0, 9, rect)
        rect.height()
    }
    private val startChartX = startTextX + textMaxWidth + 10 * unitDp
    /**
     * Distance of the horizontal axis from the bottom edge; it leaves room for the title line
     * below the chart.
     */
    private val startChartY = startTextY + textMaxHeight + 5.5f * unitDp
    /**
     * A 33dp slot per entry; the 11dp column fills the middle third of it.
     */
    private val itemWidth = 11f * unitDp * 3
    private val itemWidthInColumn = itemWidth / 3

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        drawColumn(canvas)
        drawLine(canvas)
        // 文字放在最后画，确保居于最上层
        drawText(canvas)
    }

    /**
     * 求文字的最大宽度
     */
    private fun getTextMaxWidth() = textList.map {
        it.toString()
    }.map {
        textPaint.getTextBounds(it, 0, it.length, rect)
        rect.width()
    }.maxOrNull() ?: 0

    /**
     * 绘制文字
     */
    private fun drawText(canvas: Canvas?) {
        textList.map {
            it.toString()
        }
            .forEachIndexed { index, s ->
                textPaint.getTextBounds(s, 0, s.length, rect)
                // Labels are placed upward from the axis, and the baseline is lowered by half the
                // text height so each label is centred on its grid level.
                canvas?.drawText(s, startTextX, height - (startChartY + (textPaddingY * index) - rect.height() / 2), textPaint)
            }

        resources.getString(R.string.latelyTestRecord_heart).also {
            textPaint.getTextBounds(it, 0, it.length, rect)
            // Title is centred horizontally, with its baseline startTextY above the bottom edge.
            canvas?.drawText(it, width / 2f - rect.width() / 2, height - startTextY, textPaint)
        }
    }

    /**
     * 绘制轴线
     */
    private fun drawLine(canvas: Canvas?) {
        // Horizontal axis overhangs the chart start by 10dp and stops 10dp from the right edge;
        // the vertical axis runs from 10dp below it to 10dp from the top.
        canvas?.drawLine(startChartX - 10 * unitDp, height - startChartY, width - 10 * unitDp, height - startChartY, textPaint)
        canvas?.drawLine(startChartX, height - (startChartY - 10 * unitDp), startChartX, 0f + 10 * unitDp, textPaint)
    }

    /**
     * 绘制柱形图
     */
    private fun drawColumn(canvas: Canvas?) {
        columnData?.forEachIndexed { index, heartRateBean ->
            var left = startChartX + itemWidth * index + itemWidthInColumn
            // Height is (heartbeat − 50) × 2.3dp, so 80 bpm gives 30 × 2.3 = 69dp, the same height
            // as the "80" label at index 3 (3 × 23dp).
            var top = height - (startChartY + (heartRateBean.heartbeat - (textList.minOrNull()
                    ?: 50)) * (textPaddingY / 10))
            // A Rect is created the first time an index is drawn; after that the cached one is
            // reused.
            val rect: Rect = if (columnRect.size <= index) {
                val right = left + itemWidthInColumn
                val bottom = height - startChartY
                Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt()).also {
                    columnRect.add(it)
                }
            } else {
                columnRect[index].let {
                    // Coordinates are rewritten only if the column moved, which happens when the
                    // height or the data changed.
                    if (left.toInt() != it.left || top.toInt() != it.top) {
                        val right = left + itemWidthInColumn
                        val bottom = height - startChartY
                        it.left = left.toInt()
                        it.top = top.toInt()
                        it.right = right.toInt()
                        it.bottom = bottom.toInt()
                    }
                    it
                }
            }
            canvas?.drawRect(rect, rectPaint)
            // Rect equality compares coordinates, so the selected column still matches after its
            // cached Rect is updated in place.
            if (currentColumnRect == rect) {
                textBlackPaint.getTextBounds("${heartRateBean.heartbeat}", 0, "${heartRateBean.heartbeat}".length, this.rect)
                canvas?.drawText("${heartRateBean.heartbeat}", (rect.left + rect.right) / 2f - this.rect.width() / 2f, rect.top - 6 * unitDp, textBlackPaint)
            }
        }
    }

    // 滑动冲突
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        // Stops a scrolling parent from taking over drags, so touches stay with the chart.
        parent.requestDisallowInterceptTouchEvent(true)
        return super.dispatchTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return true
        val x = event.x
        var targetRect: Rect? = null
        when (event.action) {
            // Only DOWN and MOVE select a column; any other action leaves targetRect null, which
            // clears the highlight.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                targetRect = columnRect.firstOrNull {
                    // Only x is tested, so touching anywhere in a column's vertical strip selects
                    // it.
                    it.left <= x.toInt() && x.toInt() <= it.right
                }
            }
        }
        // Redraws only when the selection changes.
        if (targetRect != currentColumnRect) {
            currentColumnRect = targetRect
            invalidate()
        }
        return true
    }

    /**
     * 刷新数据
     */
    fun upDate(state: HeartRateBean.State? = null) {
        // Replaces the data with the last 10 records from HeartRateDBManager, passing state
        // through.
        columnData = HeartRateDBManager.instance.getLastItemsHeartRate(10, state)
        invalidate()
    }

    /**
     * 添加所有元素
     */
    fun addAll(heartRateBeans: List<HeartRateBean>) {
        // Appends to the current data instead of replacing it.
        columnData?.addAll(heartRateBeans)
        invalidate()
    }

    /**
     * 获取最后一个元素
     */
    fun getLastData(): HeartRateBean? = columnData?.takeIf { it.isNotEmpty() }?.let { it.last() }

    /**
     * 清空数据
     */
    fun clear() {
        columnData?.takeIf { it.isNotEmpty() }?.also {
            it.clear()
        }
        invalidate()
    }
}
