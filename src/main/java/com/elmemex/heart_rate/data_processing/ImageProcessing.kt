/*
 * Reduces an NV21-ordered YUV frame to the mean red channel value of its pixels, from 0 to 255,
 * for use as beat-detection input. Each pixel is converted to RGB in fixed-point integer
 * arithmetic, only its red byte is summed, and the sum is divided by the pixel count.
 */
package com.elmemex.heart_rate.data_processing

/**
 * 图片计算
 */
class ImageProcessing private constructor() {
    companion object {
        val instance: ImageProcessing by lazy {
            ImageProcessing()
        }
    }


    /**
     * Chroma pairs start right after the width*height luma bytes; each row of pairs serves two
     * luma rows, each pair serves two pixels, and V is read before U.
     */
    private fun decodeYUV420SPtoRedSum(yuv420sp: ByteArray, width: Int, height: Int): Int {
        val frameSize = width * height
        var sum = 0
        var j = 0
        var yp = 0
        while (j < height) {
            var uvp = frameSize + (j shr 1) * width
            var u = 0
            var v = 0
            var i = 0
            while (i < width) {
                var y = (0xff and yuv420sp[yp].toInt()) - 16
                if (y < 0) y = 0
                if (i and 1 == 0) {
                    v = (0xff and yuv420sp[uvp++].toInt()) - 128
                    u = (0xff and yuv420sp[uvp++].toInt()) - 128
                }

                /*
                * R <- (1.164 * Y) + (1.596 * V)
                * G <- (1.164 * Y) - (0.391 * U) - (0.813 * V)
                * B <- (1.164 * Y) + (2.018 * U)
                * */

                val y1192 = 1192 * y
                // The coefficients are the commented ones times 1024, and the 0..262143 clamp
                // keeps 18 bits, so bits 10-17 become the 8-bit channel; e.g. Y byte 116 with V
                // byte 128 gives r = 119200 and a red value of 116.
                var r = y1192 + 1634 * v
                var g = y1192 - 833 * v - 400 * u
                var b = y1192 + 2066 * u

                if (r < 0) r = 0 else if (r > 262143) r = 262143
                if (g < 0) g = 0 else if (g > 262143) g = 262143
                if (b < 0) b = 0 else if (b > 262143) b = 262143

                // rgb 8bit 为一个单位  [-1 -> 240 - 255    R 16 - 23 G 8 - 15 B 0-7   max - 255]
                sum = sum.plus((-0x1000000 or (r shl 6 and 0xff0000) or (g shr 2 and 0xff00) or (b shr 10 and 0xff)).shr(16).and(0xff))
                yp++
                i++
            }
            j++
        }
        return sum
    }


    fun decodeYUV420SPtoRedAvg(yuv420sp: ByteArray?, width: Int, height: Int): Int {
        if (yuv420sp == null) return 0
        // Integer division truncates the mean, and a null buffer yields 0.
        return decodeYUV420SPtoRedSum(yuv420sp, width, height) / (width * height)
    }
}
