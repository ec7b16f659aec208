/*
 * Shows stored heart-rate readings as a list grouped under year-and-month title rows, with a
 * column chart of the last ten readings, optionally filtered by one measurement state. upData
 * rebuilds the shared recyclerData list, the saveDate set and the chart from HeartRateDBManager.
 * The adapter picks each row's layout from whether its element is a HeartRateBean or a String
 * title. A popup from the action-bar icon sets heartRateState and reloads, and tapping the
 * already-selected option clears the filter. Swiping an entry reveals a delete button that removes
 * it from the list and the database, refreshes the chart and posts the chart's latest bean on
 * EventBus.
 */
package com.elmemex.heart_rate.ui.activity

import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.base_library.baseclass.BaseActivity
import com.elmemex.base_library.baseclass.BaseViewHolder
import com.elmemex.heart_rate.R
import com.elmemex.heart_rate.bean.HeartRateBean
import com.elmemex.heart_rate.manager.HeartRateDBManager
import com.elmemex.heart_rate.view.ColumnChart
import com.yanzhenjie.recyclerview.SwipeMenuItem
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import com.yanzhenjie.recyclerview.widget.DefaultItemDecoration
import java.text.DateFormat
import java.util.Calendar
import kotlinx.android.synthetic.main.fragment_history_heart.*
import org.greenrobot.eventbus.EventBus

class HistoryActivity : BaseActivity() {

    private val heartRateDBManager by lazy { HeartRateDBManager.instance }
    /**
     * Holds String title rows and HeartRateBean entries in display order; the adapter, swipe menu
     * and delete handler all index into it by position.
     */
    private val recyclerData by lazy { ArrayList<Any>() }
    /**
     * Null means no filter. It is read by the chart refresh after a delete and by the popup to
     * mark the current option.
     */
    private var heartRateState: HeartRateBean.State? = null
    /**
     * Keys year * 12 + month that already have a title in the current build. Month runs 1..12, so
     * keys never collide across years: December 2023 gives 24288 and January 2024 gives 24289.
     */
    private val saveDate by lazy { HashSet<Int>() }
    private val calendar by lazy { Calendar.getInstance() }

    override fun getLayoutId(): Int = R.layout.fragment_history_heart

    override fun initView() {
        setContentText(R.string.history_heart)
        // heartRateState is still null here, so the first load shows every reading.
        upData(heartRateState)

        swipeRecyclerView.layoutManager = LinearLayoutManager(this)
        swipeRecyclerView.addItemDecoration(
            DefaultItemDecoration(
                Color.parseColor("#00FBFBFB"), 1, 18
            )
        )
        // title rows get no delete menu
        swipeRecyclerView.setSwipeMenuCreator { _, rightMenu, position ->
            recyclerData[position].let {
                if (it is String) return@setSwipeMenuCreator
            }
            // The delete button fills the row height and is 46.5dp wide, converted to pixels for
            // the current screen density.
            val item = SwipeMenuItem(this).apply {
                setBackgroundColor(Color.parseColor("#FFFF1C1C"))
                setText(R.string.delete_heart)
                setTextColor(Color.WHITE)
                height = WindowManager.LayoutParams.MATCH_PARENT
                width = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    46.5F,
                    resources.displayMetrics
                ).toInt()
            }
            rightMenu.addMenuItem(item)
        }
        swipeRecyclerView.setOnItemMenuClickListener { menuBridge, position ->
            menuBridge.closeMenu()
            // The menu exists only on entry rows, and upData never puts an entry first, so
            // position - 1 is a valid index.
            val frontItemBean = recyclerData[position - 1]
            val itemBean = recyclerData[position]
            val nextItemBean = recyclerData.getOrNull(position + 1)
            // drop the month title when its last entry is deleted
            if (frontItemBean is String && nextItemBean !is HeartRateBean) recyclerData.remove(
                frontItemBean
            )
            // The entry is removed by value, so dropping the title first does not shift it. For
            // example, in [title1, A, title2, B], deleting A finds title2 after it, removes title1
            // and then A, leaving [title2, B].
            if (itemBean is HeartRateBean) {
                recyclerData.remove(itemBean)
                heartRateDBManager.delete(itemBean)

                // The chart is reloaded for the current filter, and its last bean is posted on the
                // default EventBus only when it is non-null.
                columnChart.upDate(heartRateState)
                columnChart.getLastData()?.let { bean ->
                    EventBus.getDefault().post(bean)
                }
            }
            // A full refresh is used because one or two rows may have gone.
            adapter.notifyDataSetChanged()
        }
        swipeRecyclerView.adapter = adapter
    }

    override fun isActionBar(): Boolean {
        return true
    }

    /**
     * Clears all three views of the data before refilling, so repeated calls never stack titles or
     * chart columns.
     */
    private fun upData(state: HeartRateBean.State? = null) {
        saveDate.clear()
        recyclerData.clear()
        columnChart.clear()

        val allData = if (state == null) {
            heartRateDBManager.getAllHeartRate()
        } else {
            heartRateDBManager.getStateHeartRate(state)
        }
        // Iterates the query result in reverse, so the list shows the reverse of the database
        // order, and a title is inserted the first time each month appears.
        allData.reversed().forEach {
            calendar.time = it.dateTime
            val year = calendar[Calendar.YEAR]
            val month = calendar[Calendar.MONTH] + 1
            // one title row per year and month
            if (saveDate.add(year * 12 + month)) {
                val title =
                    String.format(getString(R.string.dateFromYearMonth_heart), year, month)
                recyclerData.add(title)
            }
            recyclerData.add(it)
        }
        // The chart gets the last ten readings in the original, unreversed order. Fewer than ten
        // gives all of them, and an empty result gives none.
        columnChart.addAll(allData.takeLast(10))
        adapter.notifyDataSetChanged()
    }

    override fun initListener() {
        getRightIcon()?.apply {
            setImageResource(R.mipmap.order)
            setOnClickListener { showPopupWindow(it) }
        }
    }

    /**
     * Builds a full-width popup 89.5dp tall with four state options. Each option applies its
     * state, or clears the filter when it is already selected, then reloads and dismisses.
     */
    private fun showPopupWindow(view: View) {
        val popupView = LayoutInflater.from(this)
            .inflate(R.layout.popup_window_history_heart, null)
        val popupWidth = resources.displayMetrics.widthPixels
        val popupHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            89.5F,
            resources.displayMetrics
        ).toInt()
        val popupWindow = PopupWindow(popupView, popupWidth, popupHeight)

        val ordinary = popupView.findViewById<View>(R.id.ordinary)
        // A selected option acts as a toggle: it resets to no filter instead of reapplying the
        // same state.
        ordinary.setOnClickListener {
            when {
                it.isSelected -> {
                    heartRateState = null
                    upData()
                    popupWindow.dismiss()
                }
                else -> {
                    heartRateState = HeartRateBean.State.ordinaryState
                    upData(heartRateState)
                    popupWindow.dismiss()
                }
            }
        }

        val resting = popupView.findViewById<View>(R.id.resting)
        resting.setOnClickListener {
            when {
                it.isSelected -> {
                    heartRateState = null
                    upData()
                    popupWindow.dismiss()
                }
                else -> {
                    heartRateState = HeartRateBean.State.restingState
                    upData(heartRateState)
                    popupWindow.dismiss()
                }
            }
        }

        val walking = popupView.findViewById<View>(R.id.walking)
        walking.setOnClickListener {
            when {
                it.isSelected -> {
                    heartRateState = null
                    upData()
                    popupWindow.dismiss()
                }
                else -> {
                    heartRateState = HeartRateBean.State.walkingState
                    upData(heartRateState)
                    popupWindow.dismiss()
                }
            }
        }

        val run = popupView.findViewById<View>(R.id.run)
        run.setOnClickListener {
            when {
                it.isSelected -> {
                    heartRateState = null
                    upData()
                    popupWindow.dismiss()
                }
                else -> {
                    heartRateState = HeartRateBean.State.runState
                    upData(heartRateState)
                    popupWindow.dismiss()
                }
            }
        }

        // Every option is reset before the current filter is marked, so at most one shows as
        // selected; with no filter, none is selected.
        ordinary.isSelected = false
        resting.isSelected = false
        walking.isSelected = false
        run.isSelected = false

        when (heartRateState) {
            HeartRateBean.State.ordinaryState -> ordinary.isSelected = true
            HeartRateBean.State.restingState -> resting.isSelected = true
            HeartRateBean.State.walkingState -> walking.isSelected = true
            HeartRateBean.State.runState -> run.isSelected = true
            else -> {}
        }

        // The popup takes focus and is then anchored below the tapped icon.
        popupWindow.isFocusable = true
        popupWindow.showAsDropDown(view)
    }

    private val adapter by lazy { MyAdapter() }

    /**
     * Renders two row kinds from recyclerData without a separate model: entries and month titles.
     */
    inner class MyAdapter : RecyclerView.Adapter<BaseViewHolder>() {
        private val titleViewType = 1
        private val itemViewType = 2
        /**
         * Any element that is not a HeartRateBean, which in practice is a String title, gets the
         * title layout.
         */
        override fun getItemViewType(position: Int): Int {
            return if (recyclerData[position] is HeartRateBean) {
                itemViewType
            } else {
                titleViewType
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            val view = if (viewType == titleViewType) LayoutInflater.from(this@HistoryActivity)
                .inflate(R.layout.item_history_title_heart, parent, false)
            else LayoutInflater.from(this@HistoryActivity)
                .inflate(R.layout.item_history_heart, parent, false)
            return BaseViewHolder(view)
        }

        override fun getItemCount(): Int {
            return recyclerData.size
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            val data = recyclerData[position]
            // The type checks inside each branch keep a view type and element class that do not
            // match from binding anything.
            when (holder.itemViewType) {
                itemViewType -> {
                    if (data is HeartRateBean) {
                        // The state icon, feel text resource, heartbeat count and date come
                        // straight from the bean. The date uses the default DateFormat instance
                        // for the device locale.
                        holder.setImage(R.id.stateIcon, data.state.icResId)
                        holder.setText(R.id.testFeel, data.feel.textDesId)
                        holder.setText(R.id.heartRate, data.heartbeat.toString())
                        holder.setText(
                            R.id.dateTime,
                            DateFormat.getInstance().format(data.dateTime)
                        )
                    }
                }
                titleViewType -> {
                    if (data is String) {
                        // The title text is already formatted by upData, so it is set as is.
                        holder.setText(R.id.dateTimeTitle, data)
                    }
                }
            }
        }
    }
}
