package app.quaneno.quaneno

import android.media.MediaFormat
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** What the app's native library calls, done here after MainActivity has started, as in the app. */
@RunWith(RobolectricTestRunner::class)
class NativeCallsTest {
    private lateinit var activity: MainActivity
    private val samples = ByteArray(3000) { (it % 251).toByte() }

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // What a device would hold: a 1.5 s raw audio track in each test asset, and a decoder for it
        // that, as real ones do, gives each buffer out one call late and the last at end of stream.
        DataSource.setFileDescriptorTransform { _, offset -> "asset@$offset" }
        for (name in listOf("a", "b", "c", "d", "e")) {
            val offset = activity.assets.openFd("flutter_assets/$name.raw").use { it.startOffset }
            val format = MediaFormat().apply {
                setString(MediaFormat.KEY_MIME, "audio/raw")
                setLong(MediaFormat.KEY_DURATION, 1_500_000)
            }
            ShadowMediaExtractor.addTrack(DataSource.toDataSource("asset@$offset"), format, samples)
        }
        var held = ByteArray(0)
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(1024, 1024) { input, output ->
            output.put(held)
            held = ByteArray(input.remaining()).also { input.get(it) }
        })
    }

    private fun position(name: String) = AudioPlayer_.currentTime("$name.raw")[0]

    /** Plays an asset to its end, where the position parks at its duration. */
    private fun playToEnd(name: String) {
        AudioPlayer_.play("$name.raw")
        val deadline = System.currentTimeMillis() + 10_000
        while (position(name) != 1.5 && System.currentTimeMillis() < deadline) Thread.sleep(10)
    }

    @Test
    fun logEventGoesToAnalyticsAndErrorNamesAlsoToCrashlytics() {
        val analytics = MainActivity.Analytics(activity.applicationContext)
        analytics.logEvent("LoadError", "timeout")
        analytics.logEvent("loaderror", "quiet")

        assertEquals(
            listOf("LoadError description=timeout", "loaderror description=quiet"),
            ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg })
        val nonFatals = ShadowLog.getLogsForTag("FirebaseCrashlytics").map { it.throwable }
        assertEquals(1, nonFatals.size)
        assertTrue(nonFatals[0] is IllegalStateException)
        assertEquals("LoadError: timeout", nonFatals[0].message)
    }

    @Test
    fun playPauseStopAndTimesOfAnAsset() {
        val written = ByteArrayOutputStream()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> synchronized(written) { written.write(data) } }

        assertEquals(1.5, AudioPlayer_.duration("a.raw"), 0.0)
        AudioPlayer_.stop("a.raw")
        assertEquals(0.0, position("a"), 0.0)
        playToEnd("a")
        assertEquals(1.5, position("a"), 0.0)
        assertArrayEquals(samples, synchronized(written) { written.toByteArray() })

        AudioPlayer_.pause("a.raw")
        assertEquals(1.5, position("a"), 0.0)
        AudioPlayer_.stop("a.raw")
        assertEquals(0.0, position("a"), 0.0)

        val before = System.nanoTime() / 1e9
        val first = AudioPlayer_.currentTime("a.raw")[1]
        val second = AudioPlayer_.currentTime("a.raw")[1]
        assertTrue(before <= first && first <= second && second <= System.nanoTime() / 1e9)
    }

    @Test
    fun aFifthAssetReleasesTheOldestEvenIfItWasPlayedAgain() {
        for (name in listOf("b", "c", "d", "e")) playToEnd(name)
        // The cache now holds b, c, d and e, in that order, each at its end.
        // From here each write takes as long as on a device, and b plays again from its start.
        val replayed = ByteArrayOutputStream()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> synchronized(replayed) { replayed.write(data) }; Thread.sleep(200) }
        AudioPlayer_.stop("b.raw")
        AudioPlayer_.play("b.raw")
        assertEquals(0.0, position("a"), 0.0)
        // Releasing b stopped its playback rather than waiting for it to play out.
        assertTrue(synchronized(replayed) { replayed.size() } < samples.size)
        // a came in for b, which was the oldest though played last; b comes back new, for c.
        assertEquals(0.0, position("b"), 0.0)
        assertEquals(1.5, position("d"), 0.0)
    }
}
