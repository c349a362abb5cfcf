/*
 * Element-wise arithmetic on FloatArrays, done by copying each array into a one-row CV_32F OpenCV
 * Mat, running a Core or Imgproc routine and copying the result into a new array. One stateless
 * Ops instance in the companion serves every caller, and each call builds fresh Mats. The OpenCV
 * native library has to be loaded before any Mat-based method runs.
 */
package app.audio

import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

internal abstract class CvArrays {

    internal class Ops {

        /**
         * The result length comes from lhs, and rhs is written into a Mat of that width, so both
         * arrays are expected to have the same size.
         */
        fun subtract(lhs: FloatArray, rhs: FloatArray): FloatArray {
            val sz = lhs.size
            val m1 = Mat(1, sz, CvType.CV_32F).apply { put(0, 0, lhs) }
            val m2 = Mat(1, sz, CvType.CV_32F).apply { put(0, 0, rhs) }
            val dst = Mat().also { Core.subtract(m1, m2, it) }
            return FloatArray(sz).also { dst.get(0, 0, it) }
        }

        fun square(signal: FloatArray): FloatArray {
            val m = Mat(1, signal.size, CvType.CV_32F).apply { put(0, 0, signal) }
            val dst = Mat().also { Core.multiply(m, m, it) }
            return FloatArray(signal.size).also { dst.get(0, 0, it) }
        }

        fun multiplyByScalar(s: Float, vector: FloatArray): FloatArray {
            val sz = vector.size
            val m = Mat(1, sz, CvType.CV_32F).apply { put(0, 0, vector) }
            val dst = Mat().also { Core.multiply(m, Scalar(s.toDouble()), it) }
            return FloatArray(sz).also { dst.get(0, 0, it) }
        }

        /**
         * Pure Kotlin with both ends included, so linspace(0, 511, 512) gives 0, 1, ..., 511 with
         * a step of 1.
         */
        fun linspace(start: Float, end: Float, count: Int): FloatArray {
            val out = FloatArray(count)
            val step = (end - start) / (count - 1)
            for (i in 0 until count) out[i] = start + i.toFloat() * step
            return out
        }

        /**
         * filter2D computes correlation, not flipped convolution. With the anchor at 0 and a zero
         * border, dst[i] is the sum over j of kernel[j] * signal[i + j], samples past the end read
         * as 0, and the output keeps the signal's length. For example, signal [1, 2, 3] and kernel
         * [1, 1] give [3, 5, 3].
         */
        fun convolve(signal: FloatArray, kernel: FloatArray): FloatArray {
            val signalMat = Mat(1, signal.size, CvType.CV_32F)
            signalMat.put(0, 0, signal)
            val kernelMat = Mat(1, kernel.size, CvType.CV_32F)
            kernelMat.put(0, 0, kernel)
            val dst = Mat()
            Imgproc.filter2D(
                signalMat,
                dst,
                -1,
                kernelMat,
                Point(0.0, 0.0),
                0.0,
                Core.BORDER_CONSTANT
            )
            return FloatArray(dst.cols()).also { dst.get(0, 0, it) }
        }

        fun divide(lhs: FloatArray, rhs: FloatArray): FloatArray {
            val sz = lhs.size
            val lhsMat = Mat(1, sz, CvType.CV_32F)
            val rhsMat = Mat(1, sz, CvType.CV_32F)
            lhsMat.put(0, 0, lhs)
            rhsMat.put(0, 0, rhs)
            val result = Mat()
            Core.divide(lhsMat, rhsMat, result)
            return FloatArray(sz).also { result.get(0, 0, it) }
        }

        fun add(lhs: FloatArray, rhs: FloatArray): FloatArray {
            val sz = lhs.size
            val m1 = Mat(1, sz, CvType.CV_32F)
            val m2 = Mat(1, sz, CvType.CV_32F)
            m1.put(0, 0, lhs)
            m2.put(0, 0, rhs)
            val dst = Mat()
            Core.add(m1, m2, dst)
            return FloatArray(sz).also { dst.get(0, 0, it) }
        }
    }

    companion object {
        val ops = Ops()
    }
}
