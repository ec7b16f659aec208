/*
 * Copies a YUV_420_888 camera Image into one tightly packed byte array in planar, semi-planar or
 * NV21 layout, and expands such a semi-planar buffer into packed ARGB pixels.
 * getBytesFromImageAsType strips row padding and pixel stride from each plane before writing the
 * chosen layout. Its NV21 output puts V before U in each chroma pair, which is the order that
 * decodeYUV420SP here and the red-average decoder both read.
 */
package com.elmemex.heart_rate.data_processing

import android.graphics.ImageFormat
import android.media.Image
import com.elmemex.base_library.utils.eLog

/**
 * 图片处理
 */
object ImageUtil {
    /**
     * Layout selectors for getBytesFromImageAsType; any other value leaves the chroma part of the
     * result as zeros.
     */
    val YUV420P = 0
    val YUV420SP = 1
    val NV21 = 2


    /**
     * 将YUV_420_888数据转换为YUV420P, YUV420SP或NV21数据
     *
     * @param type  YUV420P、YUV420SP或NV21
     */
    fun getBytesFromImageAsType(image: Image, type: Int): ByteArray? {
        try {
            //Get the source data, if it is YUV_420_888 format
            val planes = image.planes
            val width = image.width
            val height = image.height
            val y_len = width * height
            val uv_len = width * height / 4
            // YUV_420_888 reports 12 bits per pixel, which is 1.5 bytes per pixel: for 640x480
            // that is 307200 luma bytes plus two 76800-byte chroma blocks, 460800 in all.
            val yuvBytes = ByteArray(ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) * y_len / 8)
            val uBytes = ByteArray(width * height / 4)
            val vBytes = ByteArray(width * height / 4)
            var iy = 0
            var iu = 0
            var iv = 0
            //Retrieve the Y, U, V component of the byte to yuvBytes, uBytes, vBytes.
            for (i in planes.indices) {
                val pixelStride_Y = planes[i].pixelStride
                val rowStride_Y = planes[i].rowStride
                val buffer = planes[i].buffer
                // The whole plane buffer is read, padding included, and is then indexed using that
                // plane's own strides.
                val bytes = ByteArray(buffer.capacity())
                //Read data from buffer to byte.
                buffer.get(bytes)
                if (i == 0) {
                    for (j in 0 until height) {
                        // Copies only width bytes from each row, dropping the rowStride - width
                        // padding at its end.
                        System.arraycopy(bytes, j * rowStride_Y, yuvBytes, iy, width)
                        iy += width
                    }
                } else if (i == 1) {
                    var srcIndex = 0
                    for (j in 0 until height / 2) {
                        for (k in 0 until width / 2) {
                            uBytes[iu] = bytes[srcIndex]
                            srcIndex += pixelStride_Y
                            iu++
                        }
                        // 跳过本行剩余的填充字节
                        when (pixelStride_Y) {
                            1 -> srcIndex += rowStride_Y - width / 2
                            2 -> srcIndex += rowStride_Y - width
                        }
                    }
                } else if (i == 2) {
                    var srcIndex = 0
                    for (j in 0 until height / 2) {
                        for (k in 0 until width / 2) {
                            vBytes[iv] = bytes[srcIndex]
                            srcIndex += pixelStride_Y
                            iv++
                        }
                        // 跳过本行剩余的填充字节
                        when (pixelStride_Y) {
                            1 -> srcIndex += rowStride_Y - width / 2
                            2 -> srcIndex += rowStride_Y - width
                        }
                    }
                }
            }
            // Chroma starts at iy = width*height, because the luma loop wrote exactly width bytes
            // for each of the height rows.
            if (type == YUV420P) {
                System.arraycopy(uBytes, 0, yuvBytes, iy, uv_len)
                System.arraycopy(vBytes, 0, yuvBytes, iy + uv_len, uv_len)
            } else if (type == YUV420SP) {
                var i = 0
                while (i < uv_len) {
                    // YUV420SP interleaves U then V in each pair; the NV21 branch below swaps that
                    // order.
                    yuvBytes[iy++] = uBytes[i]
                    yuvBytes[iy++] = vBytes[i]
                    i++
                }
            } else if (type == NV21) {
                var i = 0
                while (i < uv_len) {
                    yuvBytes[iy++] = vBytes[i]
                    yuvBytes[iy++] = uBytes[i]
                    i++
                }
            }
            return yuvBytes
        } catch (e: Exception) {
            // On failure the image is closed and null is returned; on success the image is left
            // open for the caller to close.
            image.close()
            eLog(e.message ?: "image to yuvBytes 异常")
        }
        return null
    }

    /**
     * Uses the same fixed-point conversion as the red-average decoder, but keeps every pixel
     * instead of summing the red bytes.
     */
    fun decodeYUV420SP(yuv420sp: ByteArray, width: Int, height: Int): IntArray {
        val frameSize = width * height
        // Each entry is 0xAARRGGBB, with alpha forced to 0xff by the -0x1000000 term and red,
        // green and blue taken from bits 10-17 of their clamped values.
        val rgb = IntArray(frameSize)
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
                var r = y1192 + 1634 * v
                var g = y1192 - 833 * v - 400 * u
                var b = y1192 + 2066 * u

                if (r < 0) r = 0 else if (r > 262143) r = 262143
                if (g < 0) g = 0 else if (g > 262143) g = 262143
                if (b < 0) b = 0 else if (b > 262143) b = 262143

                // rgb 8bit 为一个单位  [-1 -> 240 - 255    R 16 - 23 G 8 - 15 B 0-7   max - 255]
                rgb[yp] = -0x1000000 or (r shl 6 and 0xff0000) or (g shr 2 and 0xff00) or (b shr 10 and 0xff)
                yp++
                i++
            }
            j++
        }
        return rgb
    }
}
