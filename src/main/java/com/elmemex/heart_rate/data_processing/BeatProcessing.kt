/*
 * Detects heartbeats from a stream of per-frame average red values and turns them into a timed BPM
 * measurement. Each inputData call compares the value with the mean of a sliding window of the
 * last 50 accepted values, marks the frame RED or GREEN, and counts a beat on each GREEN-to-RED
 * change; the first such change starts a 30 s test. Per-beat state is reported directly through
 * onState on the calling thread, while pulse counts, running BPM, start, wait and the final result
 * are posted to BaseConstant.mainHandler. A value below 150, or the end of a test, clears all
 * counters through reset.
 */
package com.elmemex.heart_rate.data_processing

import com.elmemex.base_library.utils.BaseConstant
import com.elmemex.base_library.utils.iLog

class BeatProcessing {
    companion object{
        /**
         * Test length in milliseconds, measured from the moment begin() runs.
         */
        const val testTime = 30 * 1000L
    }
    /**
     * Start of the current input run; samples that arrive within 300 ms of it are not added to the
     * baseline window.
     */
    private var startInputTime = System.currentTimeMillis()
    private val redPxSize = 50
    private var redPxAvg = 0.0
    /**
     * Baseline window of up to redPxSize values; its mean splits frames into RED (above it) and
     * GREEN (at or below it).
     */
    private val redPxContainer: ArrayList<Double> by lazy { arrayListOf() }

    /**
     * Clears counters and the window without notifying the callback, so the next input begins a
     * fresh warm-up.
     */
    fun cleanData() {
        startInputTime = System.currentTimeMillis()
        isStart = false
        redPxContainer.clear()
        heartBateContainer.clear()
        preHeartbeatState = null
        heartRates = 0
        heartRate = 0
    }

    /**
     * Unlike cleanData, also posts onWaitBeat; it runs when a value is below 150 and after each
     * final result.
     */
    private fun reset() {
        cleanData()
        BaseConstant.mainHandler.post {
            beatCallBack?.onWaitBeat()
        }
    }

    private var isStart = false
    private var beginTime = 0L
    private var endTime = 0L
    /**
     * Runs on the first counted beat; lastHeartRate and lastPulseTime restart here, so the first
     * BPM window and the first pulse window are both measured from this moment.
     */
    private fun begin() {
        isStart = true
        BaseConstant.mainHandler.post {
            beatCallBack?.onStartBeat()
        }
        beginTime = System.currentTimeMillis()
        lastHeartRate = beginTime
        lastPulseTime = beginTime
    }

    private fun end() {
        isStart = false
        BaseConstant.mainHandler.post {
            // Adding 0.5 before toInt rounds the mean of the stored BPM samples to the nearest
            // integer, e.g. 72.6 becomes 73.
            beatCallBack?.onResultBeat((heartBateContainer.average() + 0.5).toInt())
            reset()
        }
    }


    private var heartRate = 0   //本次计算周期内的心跳次数

    private var pulse = 0       //当前脉冲


    private var lastHeartRate = 0L      //最后一次心跳计算累计时间
    private var lastPulseTime = 0L      //最后一次脉冲通知累计时间

    private var currentHeartbeatState: HeartbeatState = HeartbeatState.RED       //当前心跳状态
    private var preHeartbeatState: HeartbeatState? = null                       //上一次心跳状态

    private enum class HeartbeatState {
        RED,//红色
        GREEN//绿色
    }

    private var heartRates = 0      //当前心跳次数
    /**
     * One BPM estimate per window longer than 3000 ms, kept only when it lies strictly between 20
     * and 180.
     */
    private val heartBateContainer: ArrayList<Double> by lazy { arrayListOf() }

    var beatCallBack: BeatCallBack? = null

    fun inputData(redAvg: Double) {

        if (redAvg < 150) {
            reset()
            return
        }

        // Fills the baseline window first; samples stored here skip beat detection entirely.
        if (redPxContainer.size < redPxSize && System.currentTimeMillis() - startInputTime > 300) {
            redPxContainer.add(redAvg)
            return
        }

        redPxAvg = redPxContainer.average()

        var currentTime = System.currentTimeMillis()

        //判断心跳状态
        if (redAvg > redPxAvg) {
            currentHeartbeatState = HeartbeatState.RED
            //如果上一心跳状态为绿色，则认为是心跳累加
            if (currentHeartbeatState != preHeartbeatState && preHeartbeatState != null) {
                beatCallBack?.onState(true)

                if (!isStart) {
                    lastPulseTime = currentTime
                    begin()
                }
                heartRates++
                pulse++
                heartRate++
            }

        } else {
            currentHeartbeatState = HeartbeatState.GREEN
            if (currentHeartbeatState != preHeartbeatState) {
                beatCallBack?.onState(false)
            }
        }

        //计算心率
        var timeTag = (currentTime - lastHeartRate).toInt()
        // Example: 4 beats counted over 3200 ms gives 4 / 3200 * 1000 * 60 = 75 BPM, which falls
        // within range and is stored.
        if (timeTag > 3000) {
            lastHeartRate = currentTime
            var bpm = heartRate.toDouble() / timeTag * 1000 * 60
            if (bpm > 20 && bpm < 180) {
                heartBateContainer.add(bpm)
                iLog("当前心跳:$bpm")
            }
            heartRate = 0
        }

        //根据脉冲次数
        if (currentTime - lastPulseTime > 1000) {
            lastPulseTime = currentTime
            var pulseCache = pulse
            pulse = 0
            BaseConstant.mainHandler.post {
                beatCallBack?.onPulse(pulseCache)
                if (heartBateContainer.isNotEmpty()) {
                    val dpm = heartBateContainer.average().toInt()

                    beatCallBack?.onCurrentBeat(dpm)
                }
            }
        }

        //终止测试

        if (currentTime - beginTime >= testTime && isStart) {
            end()
        }

        // Once the window is full it slides, with the oldest value dropped and the current one
        // appended.
        if (redPxContainer.size >= redPxSize) {
            redPxContainer.removeAt(0)
            redPxContainer.add(redAvg)
        }

        preHeartbeatState = currentHeartbeatState
    }

    interface BeatCallBack {
        /**
         * 结果心跳
         */
        fun onResultBeat(dpm: Int)

        /**
         * 当前心跳
         */
        fun onCurrentBeat(dpm: Int)

        /**
         * 等待测试
         */
        fun onWaitBeat()

        /**
         * 开始测试
         */
        fun onStartBeat()

        /**
         * 心跳次数
         */
        fun onPulse(pulse:Int)

        /**
         * 当前心跳状态
         */
        fun onState(isRed:Boolean)
    }

}
