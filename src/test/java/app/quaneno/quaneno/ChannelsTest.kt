/*
 * Builds MainActivity under Robolectric before each test and sends calls through Dart.call to the
 * channel handlers on the activity's messenger. Each reply is checked along with what
 * Robolectric's shadows recorded: logs, audio devices, vibrator effects, window insets and billing
 * connection logs. The store test sets the billing answer in static state, which the @After method
 * resets after every test.
 */
package app.quaneno.quaneno

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.vibrator.PrebakedSegment
import android.view.WindowInsets
import android.view.WindowInsetsController
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVibrator

/** The five method channels, each called as the Dart side calls it. */
@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun answerUnpaidAgain() {
        // answerForTest writes static fields, which outlive a test, so this puts back a setup code
        // of OK, no lost connection and no purchases.
        BillingClient.answerForTest(BillingClient.BillingResponseCode.OK, false, emptyList())
    }

    private fun call(channel: String, method: String, arguments: Map<String, Any?>? = null) =
        Dart.call(activity, channel, method, arguments)

    @Test
    fun analyticsLogsStartTrialAndEveryChannelRefusesAnotherMethod() {
        assertEquals(null, call("app/analytics", "logFacebookStartTrial"))
        // The logger writes each event name under its tag, so exactly one event, StartTrial, was
        // sent.
        assertEquals(listOf("StartTrial"), ShadowLog.getLogsForTag("AppEventsLogger").map { it.msg })

        for (channel in listOf("app/analytics", "app/headphones", "app/haptics", "app/statusBar", "app/store")) {
            // The channel name is the assertion message, so a failure names the channel that did
            // not reply notImplemented.
            assertSame(channel, Dart.notImplemented, call(channel, "unknown"))
        }
    }

    @Test
    fun headphonesAreWiredHeadphonesOrAHeadset() {
        assertEquals(false, call("app/headphones", "usesWiredHeadphones"))
        val audioManager = shadowOf(activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
        // A wired headset turns the answer true; it is removed before the headphones case so that
        // each device type is checked alone.
        audioManager.addOutputDevice(headset, false)
        assertEquals(true, call("app/headphones", "usesWiredHeadphones"))
        audioManager.removeOutputDevice(headset, false)
        audioManager.addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build(), false)
        assertEquals(true, call("app/headphones", "usesWiredHeadphones"))
    }

    /** Reads the predefined effects that Robolectric's vibrator has played. */
    private class Vibrations : ShadowVibrator() {
        /**
         * A fresh instance is read each time, and after a tap and then a selection it gives only
         * the tick, so the list holds just the latest effect.
         */
        fun effectIds() = vibrationEffectSegments.map { (it as PrebakedSegment).effectId }
    }

    @Test
    fun hapticsPlayHeavyClickOrTickOnSamsungSModelsAndNothingWithoutAVibrator() {
        assertEquals(null, call("app/haptics", "tap"))
        assertEquals(listOf(VibrationEffect.EFFECT_HEAVY_CLICK), Vibrations().effectIds())
        ShadowBuild.setManufacturer("samsung")
        // With the build reported as a Samsung SM-S918B, selection plays a tick.
        ShadowBuild.setModel("SM-S918B")
        assertEquals(null, call("app/haptics", "selection"))
        assertEquals(listOf(VibrationEffect.EFFECT_TICK), Vibrations().effectIds())

        ShadowBuild.setManufacturer("Google")
        shadowOf(activity.getSystemService(Vibrator::class.java)).setHasVibrator(false)
        // The activity is rebuilt after the vibrator is reported absent. The tap then adds no
        // effect, so the list still shows the earlier tick.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(null, call("app/haptics", "tap"))
        assertEquals(listOf(VibrationEffect.EFFECT_TICK), Vibrations().effectIds())
    }

    @Test
    fun statusBarHidesWithTransientSwipeAndShows() {
        val window = activity.window
        fun statusBarVisible(): Boolean {
            // Runs posted work so that the inset change reaches the decor view before visibility
            // is read.
            ShadowLooper.idleMainLooper()
            return window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.statusBars())
        }

        assertEquals(null, call("app/statusBar", "hideStatusBar"))
        assertFalse(statusBarVisible())
        // Hiding also makes the bars reappear transiently on a swipe.
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, window.insetsController!!.systemBarsBehavior)
        assertEquals(null, call("app/statusBar", "showStatusBar"))
        assertTrue(statusBarVisible())
    }

    @Test
    fun storeReportsAnActiveSubscriptionOnlyForAPurchasedAcknowledgedProduct() {
        // The reply, and whether the billing connection had ended when it came.
        fun status(arguments: Map<String, Any?>? = mapOf("productIDs" to listOf("monthly", "yearly"))): Any? {
            // Set in onReply from the last BillingClient log line, so it tells whether
            // endConnection had already run when the reply came.
            var ended = false
            val reply = Dart.call(activity, "app/store", "deviceSubscriptionStatus", arguments) {
                ended = ShadowLog.getLogsForTag("BillingClient").last().msg == "endConnection"
            }
            // A reply that came before endConnection becomes a string that equals no expected map,
            // so the assertion fails and shows why.
            return if (ended) reply else "replied before the connection ended"
        }
        val inactive = mapOf("isActive" to false, "id" to null)
        fun answer(responseCode: Int, lost: Boolean, vararg purchases: Purchase) =
            BillingClient.answerForTest(responseCode, lost, purchases.toList())
        val ok = BillingClient.BillingResponseCode.OK

        assertEquals(inactive, status())
        // Only GPA.2 is for an asked product, in state 1 and acknowledged, so its order id comes
        // back.
        answer(ok, false, Purchase("GPA.1", listOf("other"), 1, true), Purchase("GPA.2", listOf("yearly"), 1, true))
        assertEquals(mapOf("isActive" to true, "id" to "GPA.2"), status())
        // Without productIDs nothing matches, even though GPA.2 is present.
        assertEquals(inactive, status(null))
        // GPA.3 has state 2, Play Billing's PENDING, and GPA.4 is unacknowledged, so neither
        // counts.
        answer(ok, false, Purchase("GPA.3", listOf("yearly"), 2, true), Purchase("GPA.4", listOf("monthly"), 1, false))
        assertEquals(inactive, status())
        // A setup code other than OK gives inactive even with a matching purchase.
        answer(3, false, Purchase("GPA.2", listOf("yearly"), 1, true))
        assertEquals(inactive, status())
        // A lost connection calls onBillingServiceDisconnected instead of finishing setup, which
        // also gives inactive.
        answer(ok, true, Purchase("GPA.2", listOf("yearly"), 1, true))
        assertEquals(inactive, status())
    }
}
