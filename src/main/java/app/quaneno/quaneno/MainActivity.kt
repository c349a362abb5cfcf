/*
 * Hosts the Flutter UI and bridges it to native features. Static initialization loads three native
 * libraries. onCreate hands the audio player and pitch detector classes and an Analytics object to
 * native registration functions. configureFlutterEngine binds five method channels to companion
 * handlers, each of which receives the activity explicitly and answers through result with success
 * or notImplemented. The haptics handler reads vibrator state captured in onCreate. Each store
 * request opens its own billing connection and is answered from BillingConnectionListener.
 */
package app.quaneno.quaneno

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams

import com.facebook.appevents.AppEventsLogger

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    companion object {
        /**
         * The libraries load once, when the companion is initialized and before any external
         * function runs. A library that cannot be found fails with UnsatisfiedLinkError.
         */
        init {
            System.loadLibrary("opencv_java4")
            System.loadLibrary("quaneno")
            System.loadLibrary("microphone")
        }

        /**
         * These external functions have no Kotlin body and are resolved from the native libraries
         * loaded above.
         */
        @JvmStatic
        external fun registerAnalytics(obj: Analytics)

        @JvmStatic
        external fun registerAudioPlayer(cls: Class<*>)

        @JvmStatic
        external fun registerPitchDetector(cls: Class<*>)

        private fun ignorePurchaseUpdate(
            billingResult: BillingResult,
            purchases: MutableList<Purchase>?
        ) {
            // This app intentionally ignores purchase updates.
            // The subscription status is queried on request instead.
        }

        /**
         * Every handler compares call.method against fixed names. Anything else gets
         * notImplemented, which the Dart side receives as a missing-plugin error.
         */
        fun handleAnalyticsCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            if (call.method == "logFacebookStartTrial") {
                AppEventsLogger.newLogger(activity.applicationContext)
                    .logEvent("StartTrial")

                result.success(null)
            } else {
                result.notImplemented()
            }
        }

        fun handleHeadphonesCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            if (call.method == "usesWiredHeadphones") {
                // Returns true if any output device is wired headphones or a wired headset. Other
                // output types do not count.
                result.success(activity.isWiredHeadphonesConnected())
            } else {
                result.notImplemented()
            }
        }

        fun handleHapticsCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "tap", "selection" -> {
                    // Both method names produce the same effect. The call still replies success on
                    // devices without a vibrator, so Dart sees no difference.
                    if (activity.hasVibrator) {
                        activity.vibrator.vibrate(VibrationEffect.createPredefined(activity.hapticEffectId))
                    }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        fun handleStatusBarCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "hideStatusBar" -> {
                    val insetsController = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
                    // Hidden bars can be revealed temporarily by a swipe. showStatusBar does not
                    // reset this behavior.
                    insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    insetsController.hide(WindowInsetsCompat.Type.statusBars())
                    result.success(null)
                }
                "showStatusBar" -> {
                    WindowCompat.getInsetsController(activity.window, activity.window.decorView)
                        .show(WindowInsetsCompat.Type.statusBars())
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        fun handleStoreCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            if (call.method == "deviceSubscriptionStatus") {
                // A missing productIDs argument becomes an empty set. No purchase can then match,
                // so a successful query replies isActive false with a null id.
                val productIds = call.argument<List<String>>("productIDs") ?: emptyList()
                activity.queryPurchases(productIds.toHashSet(), result)
            } else {
                result.notImplemented()
            }
        }
    }

    /**
     * Both fields are set in onCreate, and the haptics handler reads them. A haptic call arriving
     * earlier would throw on the uninitialized vibrator.
     */
    private lateinit var vibrator: Vibrator
    private var hasVibrator: Boolean = false

    private fun queryPurchases(productIds: Set<String>, flutterResult: MethodChannel.Result) {
        // A new client is built for every request. BillingConnectionListener ends the connection
        // in each of its paths, so no client is kept between requests.
        val billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().enablePrepaidPlans().build()
            )
            .setListener { billingResult, purchases ->
                ignorePurchaseUpdate(billingResult, purchases)
            }
            .build()

        billingClient.startConnection(BillingConnectionListener(
            billingClient,
            flutterResult,
            productIds
        ))
    }

    private fun isWiredHeadphonesConnected(): Boolean {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Only output devices are listed, so wired microphones-only inputs are ignored.
        val connectedHeadphones = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).filter { device ->
            device.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || device.type == AudioDeviceInfo.TYPE_WIRED_HEADSET
        }
        return connectedHeadphones.isNotEmpty()
    }

    private val hapticEffectId: Int
        get() =
            if (Build.MANUFACTURER.equals("samsung", ignoreCase = true) && Build.MODEL.startsWith("SM-S", ignoreCase = true)) {
                VibrationEffect.EFFECT_TICK
            } else {
                VibrationEffect.EFFECT_HEAVY_CLICK
            }

    /**
     * Holds one request's client, Flutter result and product IDs. Every path ends the connection
     * and replies with a map of isActive and id.
     */
    private class BillingConnectionListener(
        private val billingClient: BillingClient,
        private val flutterResult: MethodChannel.Result,
        private val productIds: Set<String>
    ) : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            // A failed setup is reported in the same shape as "no subscription": isActive false
            // and id null.
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                billingClient.endConnection()
                flutterResult.success(mapOf(
                    "isActive" to false,
                    "id" to null
                ))
                return
            }

            // Only purchases of product type "subs" are queried.
            billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType("subs")
                    .build()
            ) { queryResult, purchases ->
                // Find purchase with matching product ID
                val purchase = purchases.firstOrNull { purchase ->
                    purchase.purchaseState == 1 &&
                    purchase.isAcknowledged &&
                    purchase.products.any { productIds.contains(it) }
                }

                // The connection is closed before replying, so the client is not left open after
                // the result is delivered.
                billingClient.endConnection()

                flutterResult.success(mapOf(
                    "isActive" to (purchase != null),
                    "id" to purchase?.orderId
                ))
            }
        }

        override fun onBillingServiceDisconnected() {
            billingClient.endConnection()
            flutterResult.success(mapOf(
                "isActive" to false,
                "id" to null
            ))
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A light navigation bar appearance makes the bar's foreground icons dark.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightNavigationBars = true

        // remove navigation bar's background color
        window.setNavigationBarContrastEnforced(false)

        // The context must be stored before registration, since native code may call into
        // AudioPlayer_ once it is registered.
        AudioPlayer_.init(applicationContext)

        // Class objects are passed so native code can reach their @JvmStatic members.
        registerAudioPlayer(AudioPlayer_::class.java)
        registerPitchDetector(PitchDetector_::class.java)
        registerAnalytics(Analytics(applicationContext))

        // hasVibrator is cached once here rather than queried on each haptic call.
        vibrator = getSystemService(VibratorManager::class.java).defaultVibrator
        hasVibrator = vibrator.hasVibrator()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Each channel name maps to one handler, and every lambda passes this activity to it.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app/analytics")
            .setMethodCallHandler { call, result -> MainActivity.handleAnalyticsCall(this, call, result) }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app/headphones")
            .setMethodCallHandler { call, result -> MainActivity.handleHeadphonesCall(this, call, result) }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app/haptics")
            .setMethodCallHandler { call, result -> MainActivity.handleHapticsCall(this, call, result) }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app/statusBar")
            .setMethodCallHandler { call, result -> MainActivity.handleStatusBarCall(this, call, result) }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app/store")
            .setMethodCallHandler { call, result -> MainActivity.handleStoreCall(this, call, result) }
    }

    /**
     * Each event is logged to Firebase Analytics with the description as a string parameter. A
     * name containing "Error" (case-sensitive) is also recorded in Crashlytics as a non-fatal
     * exception. For example, logEvent("LoadError", "x") logs the event and records
     * IllegalStateException("LoadError: x"), while "loaderror" is only logged.
     */
    class Analytics(private val context: Context) {
        fun logEvent(name: String, description: String) {
            FirebaseAnalytics.getInstance(context).logEvent(name, Bundle().apply {
                putString("description", description)
            })

            if (name.contains("Error")) {
                FirebaseCrashlytics.getInstance().recordException(IllegalStateException("$name: $description"))
            }
        }
    }
}
