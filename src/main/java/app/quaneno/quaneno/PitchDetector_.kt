/*
 * Static wrappers that let native code estimate a signal's frequency and query detector support.
 */
package app.quaneno.quaneno

import app.audio.PitchDetector

object PitchDetector_ {
    @JvmStatic
    fun frequency(signal: FloatArray, removePianoBleed: Boolean): Double? =
        PitchDetector.estimate(signal)

    @JvmStatic
    val isPianoBleedRemovalAvailable: Boolean
        get() = PitchDetector.isSupported()
}
