/*
 * Shows a live sound level from the microphone. startRecording checks the permission, builds and
 * starts a 16-bit mono AudioRecord at SAMPLE_RATE, and starts a worker thread; each failure
 * releases what was made and shows a toast. The worker reads a buffer, converts it with decibels
 * and posts the text to the UI thread until isRecording turns false. stopRecording clears the
 * flag, waits for the worker and releases the recorder.
 */
package com.elmemex.ui

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.elmemex.base_library.baseclass.BaseActivity
import com.elmemex.base_library.utils.toast
import com.elmemex.ruler.R
import kotlin.math.log10

/**
 * 分贝仪：后台线程从麦克风（AudioRecord）读取采样，算出分贝值后在界面上显示。
 */
class SoundActivity : BaseActivity() {

    private var audioRecord: AudioRecord? = null
    private var recordThread: Thread? = null
    /**
     * Written on the UI thread and read by the worker, so the loop sees the false that
     * stopRecording writes.
     */
    @Volatile
    private var isRecording = false

    override fun getLayoutId(): Int {
        return R.layout.activity_sound
    }

    override fun initView() {
        setContentText(R.string.toolDb_ruler)
    }

    override fun initListener() {
    }

    override fun getStatusBarColor() = R.color.them_ruler

    override fun onResume() {
        super.onResume()
        startRecording()
    }

    override fun onPause() {
        super.onPause()
        stopRecording()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopRecording()
    }

    private fun startRecording() {
        // Stops a second onResume from opening another recorder.
        if (isRecording) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            toast(R.string.soundError_ruler)
            return
        }
        val bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT)
        // getMinBufferSize returns a negative error code when the format is not supported.
        if (bufferSize <= 0) {
            toast(R.string.soundError_ruler)
            return
        }
        val record = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize)
        } catch (e: Exception) {
            null
        }
        // A recorder that was constructed can still fail to initialize, so its state is checked
        // and it is released.
        if (record == null || record.state != AudioRecord.STATE_INITIALIZED) {
            record?.release()
            toast(R.string.soundError_ruler)
            return
        }
        try {
            record.startRecording()
        } catch (e: IllegalStateException) {
            record.release()
            toast(R.string.soundError_ruler)
            return
        }
        audioRecord = record
        isRecording = true
        // bufferSize is in bytes; each 16-bit sample takes two.
        val buffer = ShortArray(bufferSize / 2)
        // The worker uses the local record and buffer, not the fields.
        recordThread = Thread {
            while (isRecording) {
                val read = record.read(buffer, 0, buffer.size)
                // A negative result is an error code and 0 means nothing was read; both are
                // skipped.
                if (read > 0) {
                    val db = decibels(buffer, read)
                    runOnUiThread {
                        findViewById<TextView>(R.id.dbText).text = getString(R.string.soundValue_ruler, db)
                    }
                }
                // About ten readings a second are enough for the display.
                try {
                    Thread.sleep(100)
                } catch (e: InterruptedException) {
                    break
                }
            }
        }.apply { start() }
    }

    private fun stopRecording() {
        isRecording = false
        // Waits at most 500 ms; the worker notices the flag after its current read and sleep.
        recordThread?.join(500)
        recordThread = null
        audioRecord?.let {
            try {
                it.stop()
            } catch (e: IllegalStateException) {
            }
            it.release()
        }
        audioRecord = null
    }

    companion object {
        const val SAMPLE_RATE = 8000

        /**
         * Sound level of the first [read] samples: 10 * log10 of their mean square, so full scale
         * is about 90 dB and silence 0 dB.
         */
        @JvmStatic
        fun decibels(buffer: ShortArray, read: Int): Double {
            if (read <= 0) return 0.0
            var sum = 0.0
            for (i in 0 until read) {
                sum += buffer[i].toDouble() * buffer[i]
            }
            val meanSquare = sum / read
            // If every sample is 100, the mean square is 10000 and the result is 40 dB. A mean
            // square below 1 would give a negative value and is shown as 0.
            return if (meanSquare < 1.0) 0.0 else 10 * log10(meanSquare)
        }
    }
}
