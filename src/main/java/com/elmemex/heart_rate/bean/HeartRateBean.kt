package com.elmemex.heart_rate.bean

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.elmemex.heart_rate.R
import java.util.Date

/**
 * 一次心率测量的结果
 *
 * The property names are also the column names of the heart rate table.
 */
class HeartRateBean {
    /**
     * Defaults to the moment the bean is created.
     */
    var dateTime: Date = Date()
    var heartbeat: Int = 0
    var state: State = State.ordinaryState
    var feel: Feel = Feel.normal

    // The min fields start above any real reading and the max fields below, so the first reading
    // sets both.
    var minPulse: Int = Int.MAX_VALUE
    /**
     * Until a reading arrives, min (Int.MAX_VALUE) is greater than max (0), so check before
     * showing them.
     */
    var maxPulse: Int = 0
    var minHeartbeat: Int = Int.MAX_VALUE
    var maxHeartbeat: Int = 0

    /**
     * 测量状态
     */
    enum class State(@DrawableRes val icResId: Int) {
        /**
         * Each state carries the icon drawn for it.
         */
        ordinaryState(R.drawable.ic_state_ordinary_heart),
        restingState(R.drawable.ic_state_resting_heart),
        walkingState(R.drawable.ic_state_walking_heart),
        runState(R.drawable.ic_state_run_heart)
    }

    /**
     * 体感
     */
    enum class Feel(@StringRes val textDesId: Int) {
        /**
         * Each feel carries the string resource used as its label.
         */
        veryGood(R.string.feelVeryGood_heart),
        good(R.string.feelGood_heart),
        normal(R.string.feelNormal_heart),
        disease(R.string.feelDisease_heart),
        veryDisease(R.string.feelVeryDisease_heart)
    }
}
