/*
 * Feeds PitchDetector_.frequency synthetic 2048-sample windows and expects the fundamental within
 * one percent, or null for silence or a wrong length. It also checks that FirCoefficients.decimate
 * gives a quarter as many outputs as inputs.
 */
package app.quaneno.quaneno

import app.audio.FirCoefficients
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PitchDetectorTest {
    // MainActivity's companion loads OpenCV, as in the app.
    @Before
    fun start() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** 2048 samples at 48 kHz of the given (amplitude, Hz) partials. */
    private fun window(vararg partials: Pair<Double, Double>) =
        FloatArray(2048) { i -> partials.sumOf { (amplitude, hz) -> amplitude * sin(2 * PI * hz * i / 48000) }.toFloat() }

    @Test
    fun harmonicToneAndSineComeBackWithinOnePercent() {
        // These are partials at 440, 880 and 1320 Hz with falling amplitude, and the answer must
        // be the fundamental; the delta of 4.4 is one percent of 440.
        val tone = window(0.5 to 440.0, 0.25 to 880.0, 0.1 to 1320.0)
        assertEquals(440.0, PitchDetector_.frequency(tone, false)!!, 4.4)
        assertEquals(110.0, PitchDetector_.frequency(window(1.0 to 110.0), false)!!, 1.1)
    }

    @Test
    fun silenceOrAnotherWindowLengthGivesNoPitch() {
        assertNull(PitchDetector_.frequency(FloatArray(2048), false))
        // A window one sample short of 2048 gives null even though it holds a clean tone.
        assertNull(PitchDetector_.frequency(window(1.0 to 440.0).copyOf(2047), false))
        // Piano bleed removal is unavailable in this test setup.
        assertFalse(PitchDetector_.isPianoBleedRemovalAvailable)
    }

    @Test
    fun decimateFillsTheLastSlotsFromTheLastFullWindows() {
        // Each output stands for four inputs (32 give 8 and 100 give 25), and with only 32 inputs
        // every slot is zero.
        assertEquals(List(8) { 0f }, FirCoefficients.decimate(FloatArray(32) { 1f }).toList())

        val ones = FirCoefficients.decimate(FloatArray(100) { 1f })
        assertEquals(25, ones.size)
        assertEquals(List(8) { 0f }, ones.slice(0..7))
        assertNotEquals(0f, ones[8])
        // Slots 0 to 7 stay zero and slot 8 is the first nonzero. Since every input is 1, each
        // later slot sums the same taps, so slots 8 to 24 share one value.
        assertEquals(List(17) { ones[8] }, ones.slice(8..24))

        // Slot 24 reads inputs 64 to 96, so an impulse at 80 meets the middle tap.
        val impulse = FirCoefficients.decimate(FloatArray(100) { if (it == 80) 1f else 0f })
        // With a single unit input, slot 24 is exactly the tap that input meets, hence the delta
        // of zero.
        assertEquals(0.045269635f, impulse[24], 0f)
    }
}
