/*
 * Estimates a fundamental frequency from a 2048-sample window. The window goes through
 * FirCoefficients.decimate, and a cumulative-mean-normalized difference function of the 512
 * resulting samples yields a period in samples at a 12 kHz rate. Goertzel magnitudes at fixed
 * harmonic ratios of that estimate then decide whether to halve or double it. Estimator and
 * Refiner are stateless singletons held in companions. The only state across calls is the
 * correctOctave list a caller hands to Estimator, and estimate passes a fresh one each time.
 */
package app.audio

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * PitchDetector turns a fixed-size sample window into a fundamental-frequency estimate. A normalized
 * difference function gives a first estimate, which harmonic energies then move down or up an octave
 * where the weighted ratios call for it.
 */
object PitchDetector {

    /**
     * Estimates the fundamental frequency from a 2048-sample window.
     */
    fun estimate(signal: FloatArray): Double? {
        if (signal.size != 2048) return null

        val decimated = FirCoefficients.decimate(signal)
        // The refiner indexes its 512-entry analysisWindow by sample position, so exactly 512
        // decimated samples are required.
        if (decimated.size != 512) return null

        // With no reference frequency, selectLag takes the first dip and never touches the list
        // passed here.
        val ac = PitchTracker.estimator.estimateFrequency(decimated, null, mutableListOf()) ?: return null
        val corrected = PitchTables.refiner.refineFrequency(ac, decimated)
        // Infinite or NaN results, and anything at or below 65.41, yield null.
        if (!corrected.isFinite() || corrected <= 65.41f) return null

        return corrected.toDouble()
    }

    fun isSupported(): Boolean =
        false

    abstract class PitchTables {

        class Refiner {

            /** Halves or doubles [frequency] when the harmonic energies point to an octave error. */
            fun refineFrequency(frequency: Float, samples: FloatArray): Float {
                // The samples are scaled by the raised-cosine analysisWindow before any Goertzel
                // pass.
                val windowed = FloatArray(samples.size) { samples[it] * analysisWindow[it] }
                val magnitudes = harmonicMagnitudes(windowed, frequency)
                val half = weightedSum(magnitudes, halfHarmonicWeights)
                val whole = weightedSum(magnitudes, wholeHarmonicWeights)
                val odd = weightedSum(magnitudes, oddHarmonicWeights)
                val oddAndEven = weightedSum(magnitudes, evenHarmonicWeights) + odd
                // oddShare is the odd-harmonic part (ratios 1, 3, 5, 7) of the weighted energy
                // over ratios 1 to 8. A near-silent total falls back to 0.5, which never triggers
                // doubling. For example, odd 0.05 and even 0.95 give 0.05, which is below 0.0806,
                // so the frequency doubles.
                val oddShare = if (oddAndEven > 1e-10f) odd / oddAndEven else 0.5f
                // Halving is tested first. It wins when the weighted energy at the half ratios
                // over that at the whole ratios exceeds 0.1082 and the result stays above 50 Hz.
                // At 80 Hz the halved 40 Hz is refused, and the doubling test below still runs.
                if ((if (whole > 1e-10f) half / whole else 0.0f) > 0.1082f) {
                    val lower = frequency / 2.0f
                    if (lower > 50.0f) {
                        return lower
                    }
                }
                if (oddShare < 0.0806f) {
                    val higher = 2.0f * frequency
                    if (higher < 6000.0f) {
                        return higher
                    }
                }
                return frequency
            }

            /** Goertzel magnitude of [samples] at [frequency], taken at a 12 kHz rate. */
            fun goertzelMagnitude(samples: FloatArray, frequency: Float): Float {
                // omega is the angle per sample at a 12 kHz rate. For example, 3000 Hz gives pi/2,
                // which makes coefficient 0.
                val omega = (frequency * (2 * PI).toFloat() / 12000.0f).toDouble()
                val cosine = cos(omega).toFloat()
                val sine = sin(omega).toFloat()
                val coefficient = 2.0f * cosine
                var current = 0.0f
                var previous = 0.0f
                for (sample in samples) {
                    val next = sample + coefficient * current - previous
                    previous = current
                    current = next
                }
                // After the recursion, current and previous hold the last two states, from which
                // the real and imaginary parts are formed. The magnitude is not normalized by
                // sample count.
                val real = current - cosine * previous
                val imaginary = previous * sine
                return sqrt(real * real + imaginary * imaginary)
            }

            /** Magnitudes at each harmonic ratio of [frequency] that lies strictly between 50 Hz and 6 kHz. */
            fun harmonicMagnitudes(samples: FloatArray, frequency: Float): Map<Float, Float> {
                val magnitudes = LinkedHashMap<Float, Float>()
                for (ratio in harmonicRatios) {
                    val harmonic = frequency * ratio
                    // The bounds are strict. At 1000 Hz, ratios 6, 7 and 8 give 6000 Hz or more
                    // and are left out, so weightedSum counts them as zero.
                    if (harmonic > 50.0f && harmonic < 6000.0f) {
                        magnitudes[ratio] = goertzelMagnitude(samples, harmonic)
                    }
                }
                return magnitudes
            }

            /** Sum of weight times magnitude over [weights]; missing magnitudes count as zero. */
            fun weightedSum(magnitudes: Map<Float, Float>, weights: Map<Float, Float>): Float {
                var sum = 0.0f
                for ((ratio, weight) in weights) {
                    // The lookup needs exact Float key matches. The magnitudes are keyed by ratios
                    // taken from the same weight-map keys, and whole and half values are exact in
                    // Float.
                    sum += weight * (magnitudes[ratio] ?: 0.0f)
                }
                return sum
            }
        }

        companion object {
            val refiner = Refiner()

            /**
             * The filters below split these keys into the half ratios 0.5, 1.5, 2.5, 3.5 and the
             * whole ratios 1 through 8. The key % 1.0f test is exact for these values.
             */
            private val subharmonicWeights = mapOf(
                0.5f to 0.4099f,
                1.0f to 0.4326f,
                1.5f to 0.4816f,
                2.0f to 1.4087f,
                2.5f to 0.4695f,
                3.0f to 1.3865f,
                3.5f to 0.4712f,
                4.0f to 1.3923f,
                5.0f to 1.4389f,
                6.0f to 1.4746f,
                7.0f to 1.483f,
                8.0f to 1.4937f
            )

            /**
             * Split into odd ratios 1, 3, 5, 7 and even ratios 2, 4, 6, 8 by the integer value of
             * each key.
             */
            private val oddEvenWeights = mapOf(
                1.0f to 0.6757f,
                2.0f to 1.2232f,
                3.0f to 0.6419f,
                4.0f to 1.4844f,
                5.0f to 0.4639f,
                6.0f to 1.5334f,
                7.0f to 0.3999f,
                8.0f to 1.1461f
            )

            /**
             * Raised-cosine shape: 0 at index 0, peaking at index 256 at twice the 0.8165 factor.
             * Its size fixes the sample count refineFrequency accepts, since longer inputs would
             * index past it.
             */
            private val analysisWindow = FloatArray(512) { ((1.0 - cos(it * 2 * PI / 512.0)) * 0.8165).toFloat() }

            private val halfHarmonicWeights = subharmonicWeights.filter { it.key % 1.0f != 0.0f }

            private val wholeHarmonicWeights = subharmonicWeights.filter { it.key % 1.0f == 0.0f }

            private val oddHarmonicWeights = oddEvenWeights.filter { it.key.toInt() % 2 != 0 }

            private val evenHarmonicWeights = oddEvenWeights.filter { it.key.toInt() % 2 == 0 }

            /**
             * Twelve distinct ratios, sorted from 0.5 to 8, so a ratio present in both tables gets
             * only one Goertzel pass.
             */
            private val harmonicRatios = (subharmonicWeights.keys union oddEvenWeights.keys).sorted()
        }
    }

    abstract class PitchTracker {

        class Estimator {

            /** Normalized difference function of [signal], with the value at lag 0 set to 1. */
            fun normalizedDifference(signal: FloatArray): FloatArray {
                val difference = differenceFunction(signal)
                // For a 512-entry difference, lags is 0, 1, ..., 511, the divisors that turn
                // running sums into running means.
                val lags = CvArrays.ops.linspace(0.0f, (difference.size - 1).toFloat(), difference.size)
                val zeros = FloatArray(difference.size - 1) { 0.0f }
                val ones = FloatArray(difference.size + 1) { 1.0f }
                // padded holds N-1 zeros followed by N+1 ones. Correlating it with the reversed
                // difference makes entry i the running sum d[0] + ... + d[i]. For N = 4 and d =
                // [0, 2, 4, 6], entry 2 is 0 + 2 + 4 = 6.
                val padded = zeros + ones
                val reversed = difference.reversedArray()
                val ops = CvArrays.ops
                // Each difference value is divided by its running mean (the sum up to i, divided
                // by i). The outer divide takes its length from difference. In the example, d[2] =
                // 4 over 6 / 2 = 3 gives 1.333.
                val normalized = ops.divide(difference, ops.divide(ops.convolve(padded, reversed), lags))
                // Lag 0, where the mean divides by zero, is pinned to 1.
                normalized[0] = 1.0f
                return normalized
            }

            /** Difference function built from the correlation of [signal] with its first half and the windowed energies. */
            fun differenceFunction(signal: FloatArray): FloatArray {
                // Correlating the signal with its first half gives, at index t, the sum of x[j] *
                // x[j + t] over j < n/2.
                val half = signal.copyOfRange(0, signal.size / 2)
                val correlation = CvArrays.ops.convolve(signal, half)
                val energyAtZero = FloatArray(correlation.size) { correlation[0] }
                val squared = CvArrays.ops.square(signal)
                // Correlating the squares with n/2 ones gives the energy of the window starting at
                // each lag. Energy at 0, plus that window energy, minus twice the cross term
                // equals the sum of (x[j] - x[j + t])^2, so entry 0 is 0.
                val ones = FloatArray(signal.size / 2) { 1.0f }
                val ops = CvArrays.ops
                // Every entry shares correlation[0], the energy at lag 0. The output takes the
                // length of that array.
                return ops.subtract(ops.add(energyAtZero, ops.convolve(squared, ones)), ops.multiplyByScalar(2.0f, correlation))
            }

            fun estimateFrequency(samples: FloatArray, referenceFrequency: Float?, correctOctave: MutableList<Boolean>): Float? {
                val normalized = normalizedDifference(samples)
                val lag = selectLag(normalized, referenceFrequency, correctOctave) ?: return null
                // Converts the interpolated lag to Hz at 12 kHz; a lag of 40 gives 300 Hz.
                return 12000.0f / interpolateLag(lag, normalized)
            }

            /**
             * Picks the first dip below the 0.12 threshold. When the recent history in [correctOctave] mostly agrees
             * with [referenceFrequency], the deepest dip within 1.5 times of it is preferred.
             */
            fun selectLag(normalized: FloatArray, referenceFrequency: Float?, correctOctave: MutableList<Boolean>): Int? {
                val ops = CvArrays.ops
                // Subtracting the threshold makes the crossings below the points where normalized
                // passes 0.12.
                val shifted = ops.subtract(normalized, FloatArray(normalized.size) { 0.12f })
                // A crossing at i is recorded when shifted moves across or off zero between i - 1
                // and i. Index 0 has no predecessor.
                val crossings = ArrayList<Int>()
                for (i in shifted.indices) {
                    if (i != 0) {
                        val previous = shifted[i - 1]
                        val current = shifted[i]
                        if (previous >= 0.0f && current < 0.0f || previous <= 0.0f && current > 0.0f) {
                            crossings.add(i)
                        }
                    }
                }
                val minima = ArrayList<Int>()
                // The first half of the crossings each start a range that runs to the next
                // crossing, and the index of the smallest value in that range is kept. For
                // example, crossings [30, 45] give one range, 30..45.
                for (i in 0 until crossings.size / 2) {
                    val start = crossings[i]
                    val end = crossings[min(i + 1, shifted.size - 1)]
                    val lowest = shifted.slice(start..end).min()
                    minima.add(shifted.slice(start..end).indexOf(lowest) + start)
                }
                // With fewer than two crossings no range is searched, and the result is null.
                val lag = minima.firstOrNull()
                if (lag != null && referenceFrequency != null) {
                    val lower = referenceFrequency / 1.5f
                    val upper = referenceFrequency * 1.5f
                    // For a 200 Hz reference, the bounds are 133.3 and 300 Hz, so expected covers
                    // lags 40 to 90.
                    val expected = IntRange(Math.round(12000.0f / upper), Math.round(12000.0f / lower))
                    // The caller's list is changed in place and keeps the last 50 in-range
                    // outcomes, dropping the oldest.
                    correctOctave.add(lag in expected)
                    if (correctOctave.size > 50) {
                        correctOctave.removeAt(0)
                    }
                    val hits = correctOctave.count { it }
                    // Above 60% agreement, the in-range minimum with the smallest normalized value
                    // replaces the first dip. If no minimum is in range, the first dip stays.
                    if (hits.toFloat() / correctOctave.size > 0.6f) {
                        val candidate = minima.filter { it in expected }.minByOrNull { normalized[it] }
                        return candidate ?: lag
                    }
                }
                return lag
            }

            /** Parabolic interpolation of the dip around [lag]. */
            fun interpolateLag(lag: Int, normalized: FloatArray): Float {
                // A parabola through the three values moves the lag toward the lower neighbour.
                // For example, lag 40 with neighbours 0.3 and 0.2 around 0.1 gives 40 + 0.1 / 0.6
                // ≈ 40.17, about 298.8 Hz. Lags at either end keep their integer value.
                if (lag > 0 && lag < normalized.size - 1) {
                    val before = normalized[lag - 1]
                    val after = normalized[lag + 1]
                    return lag + (after - before) / ((normalized[lag] * 2.0f - after - before) * 2.0f)
                }
                return lag.toFloat()
            }
        }

        companion object {
            val estimator = Estimator()
        }
    }
}
