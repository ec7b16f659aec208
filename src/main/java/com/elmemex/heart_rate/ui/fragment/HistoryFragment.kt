/*
 * Lists stored heart-rate readings grouped under month headers, with a column chart of recent
 * readings, optionally filtered by one state picked from a popup. upData rebuilds recyclerData and
 * the chart from HeartRateDBManager, and MyAdapter renders recyclerData by position.
 * heartRateState is shared by the popup, upData and the delete handler; null means no filter. A
 * swipe menu deletes a reading from the list, the database and the chart, then posts the chart's
 * last data over EventBus. A footer holds an ad container whose AdController is created in
 * initView and destroyed in onDestroy.
 */
package com.elmemex.heart_rate.ui.fragment

import android.annotation.SuppressLint
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.ad.manager.AdController
import com.elmemex.base_library.baseclass.BaseFragment
import com.elmemex.base_library.baseclass.BaseViewHolder
import com.elmemex.heart_rate.R
import com.elmemex.heart_rate.bean.HeartRateBean
import com.elmemex.heart_rate.bean.HeartRateBean.State.ordinaryState
import com.elmemex.heart_rate.bean.HeartRateBean.State.restingState
import com.elmemex.heart_rate.bean.HeartRateBean.State.runState
import com.elmemex.heart_rate.bean.HeartRateBean.State.walkingState
import com.elmemex.heart_rate.manager.HeartRateDBManager
import com.elmemex.heart_rate.view.ColumnChart
import com.yanzhenjie.recyclerview.SwipeMenuItem
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import com.yanzhenjie.recyclerview.widget.DefaultItemDecoration
import java.text.DateFormat
import java.util.Calendar
import java.util.HashSet
import org.greenrobot.eventbus.EventBus

class HistoryFragment : BaseFragment() {
    override fun getLayoutId(): Int = R.layout.fragment_history_heart
    private val heartRateDBManager by lazy { HeartRateDBManager.instance }
    /**
     * Mixed list: String entries are month headers and HeartRateBean entries are readings. Each
     * header sits before the readings of its month, which the adapter and the delete handler both
     * rely on.
     */
    private val recyclerData by lazy { ArrayList<Any>() }
    /**
     * Month keys (year*12+month) that already have a header during the current rebuild; cleared at
     * the start of each upData.
     */
    private val saveDate by lazy { HashSet<Int>() }
    /**
     * One Calendar reused for every reading in upData to pull out year and month.
     */
    private val calendar by lazy { Calendar.getInstance() }

    // 状态
    private var heartRateState: HeartRateBean.State? = null

    private val adapter by lazy { MyAdapter() }

    /**
     * Chooses the row layout by the runtime type of the element at each position, not by a stored
     * flag.
     */
    inner class MyAdapter : RecyclerView.Adapter<BaseViewHolder>() {

        private val titleViewType = 1
        private val itemViewType = 2

        /**
         * Anything that is not a HeartRateBean, in practice the month header strings, gets the
         * title layout.
         */
        override fun getItemViewType(position: Int): Int {
            val get = recyclerData[position]
            return if (get is HeartRateBean) {
                itemViewType
            } else {
                titleViewType
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            val rootView: View = if (viewType == titleViewType) {
                LayoutInflater.from(context)
                    .inflate(R.layout.item_history_title_heart, parent, false)
            } else {
                LayoutInflater.from(context)
                    .inflate(R.layout.item_history_heart, parent, false)
            }
            return BaseViewHolder(rootView)
        }

        override fun getItemCount() = recyclerData.size

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            val get = recyclerData[position]

            when (holder.itemViewType) {
                itemViewType -> {
                    // Guards against a type mismatch between the view type and the element, so a
                    // bad row is left unbound rather than cast wrongly.
                    if (get !is HeartRateBean) return
                    holder.setImage(R.id.stateIcon, get.state.icResId)
                    holder.setText(R.id.testFeel, get.feel.textDesId)
                    holder.setText(R.id.heartRate, get.heartbeat.toString())
                    holder.setText(
                        R.id.dateTime,
                        DateFormat.getInstance().format(get.dateTime)
                    )
                }
                titleViewType -> {
                    if (get !is String) return
                    holder.setText(R.id.dateTimeTitle, get)
                }
            }

        }

    }

    override fun initView() {
        setContentText(R.string.history_heart)
        // upData calls requireView, so it can only run here, once the fragment's view exists.
        upData(heartRateState)

        val recyclerView = requireView().findViewById<SwipeRecyclerView>(R.id.swipeRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)

        // The alpha byte is 00, so the divider colour is invisible and the decoration only adds
        // spacing.
        val color = Color.parseColor("#00FBFBFB")
        val defaultItemDecoration = DefaultItemDecoration(
            color,
            1,
            18
        )
        requireView().findViewById<SwipeRecyclerView>(R.id.swipeRecyclerView)
            .addItemDecoration(defaultItemDecoration)
        requireView().findViewById<SwipeRecyclerView>(R.id.swipeRecyclerView)
            .setSwipeMenuCreator { _, rightMenu, i ->
                val get = recyclerData[i]
                // Month headers get no menu, so only readings can be swiped and deleted.
                if(get is String) return@setSwipeMenuCreator
                val deleteItem = SwipeMenuItem(context)
                deleteItem.setBackgroundColor(Color.parseColor("#FFFF1C1C"))
                deleteItem.setText(R.string.delete_heart)
                deleteItem.setTextColor(Color.WHITE)
                deleteItem.setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                // 46.5dp converted to pixels for the current screen density.
                deleteItem.setWidth(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    46.5f,
                    resources.displayMetrics
                ).toInt())
                rightMenu.addMenuItem(deleteItem)
            }
        requireView().findViewById<SwipeRecyclerView>(R.id.swipeRecyclerView)
            .setOnItemMenuClickListener { menuBridge, adapterPosition ->
                menuBridge.closeMenu()
                // A reading always has its header somewhere before it, so adapterPosition-1 is at
                // least 0 for reading rows. If the previous element is a header and the next is
                // not a reading, the deleted reading was the only one in its month, so the header
                // goes too. Example: for [H1, A, H2, B], deleting A at 1 sees H1 before it and H2
                // after it, so the list becomes [H2, B].
                val lastTitle = recyclerData[adapterPosition -1]
                val item = recyclerData[adapterPosition]
                val nextTitle = if(recyclerData.size> adapterPosition+1) recyclerData[adapterPosition+1] else null
                if(lastTitle is String && nextTitle !is HeartRateBean){
                    recyclerData.remove(lastTitle)
                }
                // Removal is by object, so the earlier header removal shifting indices does not
                // affect which reading is removed.
                if (item is HeartRateBean) {
                    recyclerData.remove(item)
                    heartRateDBManager.delete(item)
                    // The chart is reloaded with the current filter so it no longer shows the
                    // deleted reading.
                    requireView().findViewById<ColumnChart>(R.id.columnChart).upDate(heartRateState)
                    val newHeartRateBean = requireView().findViewById<ColumnChart>(R.id.columnChart).getLastData()
                    newHeartRateBean?.let {
                        // Other EventBus subscribers receive whatever the chart now reports as its
                        // last data; nothing is posted if that is null.
                        EventBus.getDefault().post(it)
                    }

                }
                // A full refresh is used because one or two rows may have disappeared.
                adapter.notifyDataSetChanged()
            }
        // The swipe menu creator and item menu listener are set before the adapter;
        // SwipeRecyclerView rejects setting the menu creator after an adapter has been attached.
        requireView().findViewById<SwipeRecyclerView>(R.id.swipeRecyclerView).adapter = adapter


        // ad
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        // A 300dp-wide ad container, centred horizontally inside a full-width footer.
        val adLayout = FrameLayout(context!!)
        val adWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            300f,
            resources.displayMetrics
        ).toInt()
        layout.addView(adLayout, LinearLayout.LayoutParams(adWidth, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        })
        requireView().findViewById<SwipeRecyclerView>(R.id.swipeRecyclerView).addFooterView(layout)
        // The AdController is kept in a field so onDestroy can release it.
        adController = AdController.Builder(activity!!, "history").setContainer(adLayout).create()
        adController?.show()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun upData(state: HeartRateBean.State? = null) {
        saveDate.clear()
        recyclerData.clear()
        requireView().findViewById<ColumnChart>(R.id.columnChart).clear()
        val allHeartRate = if (state == null) {
            heartRateDBManager.getAllHeartRate()
        } else {
            heartRateDBManager.getStateHeartRate(state)
        }
        if (allHeartRate != null) {
            // The list walks the database result in reverse, while the chart takes the last ten in
            // the original order. Example: a result of r1..r12 lists r12 first and charts r3..r12.
            for (item in allHeartRate.reversed()) {
                calendar.time = item.dateTime
                val year = calendar[Calendar.YEAR]
                val month = calendar[Calendar.MONTH] + 1

                // Months run from 1 to 12, so year*12+month is distinct for every month. add
                // returns true only the first time a month is seen, so its header is inserted just
                // before the first reading of that month in iteration order.
                if (saveDate.add(year * 12 + month)) {
                    recyclerData.add(
                        String.format(
                            getString(R.string.dateFromYearMonth_heart),
                            year,
                            month
                        )
                    )
                }
                recyclerData.add(item)
            }
            // Fed only when the query returned a list; otherwise the chart stays cleared.
            requireView().findViewById<ColumnChart>(R.id.columnChart)
                .addAll(allHeartRate.takeLast(10))
        }

        adapter.notifyDataSetChanged()
    }


    override fun initListener() {
        // The action bar's right icon opens the state filter popup.
        getRightIcon()?.apply {
            setImageResource(R.mipmap.order)
            setOnClickListener {
                showPopupWindow(it)
            }
        }
    }

    @SuppressLint("UseRequireInsteadOfGet")
    private fun showPopupWindow(view: View) {
        // 创建布局
        val contentView = LayoutInflater.from(context)
            .inflate(R.layout.popup_window_history_heart, null)

        // The popup spans the full screen width and is 89.5dp tall.
        val width = resources.displayMetrics.widthPixels
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            89.5f,
            resources.displayMetrics
        )
        // 创建弹出窗口
        val popupWindow = PopupWindow(
            contentView,
            width, // 设置宽度
            px.toInt()// 设置高度
        )

        val ordinary = contentView.findViewById<View>(R.id.ordinary)
        ordinary.setOnClickListener {
            // Tapping the state that is already selected clears the filter instead of reapplying
            // it, so each option works as a toggle.
            if (it.isSelected) {
                heartRateState = null
                upData()
                popupWindow.dismiss()
                return@setOnClickListener
            }
            heartRateState = ordinaryState
            upData(heartRateState)
            popupWindow.dismiss()
        }
        val resting = contentView.findViewById<View>(R.id.resting)
        resting.setOnClickListener {
            if (it.isSelected) {
                heartRateState = null
                upData()
                popupWindow.dismiss()
                return@setOnClickListener
            }
            heartRateState = restingState
            upData(heartRateState)
            popupWindow.dismiss()
        }
        val walking = contentView.findViewById<View>(R.id.walking)
        walking.setOnClickListener {
            if (it.isSelected) {
                heartRateState = null
                upData()
                popupWindow.dismiss()
                return@setOnClickListener
            }
            heartRateState = walkingState
            upData(heartRateState)
            popupWindow.dismiss()
        }
        val run = contentView.findViewById<View>(R.id.run)
        run.setOnClickListener {
            if (it.isSelected) {
                heartRateState = null
                upData()
                popupWindow.dismiss()
                return@setOnClickListener
            }
            heartRateState = runState
            upData(heartRateState)
            popupWindow.dismiss()
        }

        // Selection is reset and then set from heartRateState every time the popup opens, so the
        // highlighted option matches the filter that is in effect.
        ordinary.isSelected =false
        resting.isSelected =false
        walking.isSelected =false
        run.isSelected =false
        when(heartRateState){
            ordinaryState -> ordinary.isSelected =true
            restingState -> resting.isSelected =true
            walkingState -> walking.isSelected =true
            runState ->run.isSelected =true
            else -> {}
        }

        // 设置焦点能够获取，使得点击外部可以关闭
        popupWindow.isFocusable = true

        // 显示窗口
        popupWindow.showAsDropDown(view)
    }

    override fun isActionBar(): Boolean {
        return true
    }

    private var adController: AdController? = null

    /**
     * The ad is released when the fragment is destroyed; the controller is null if initView never
     * ran.
     */
    override fun onDestroy() {
        super.onDestroy()
        adController?.destroy()
    }

}
