package app.quaneno.quaneno

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** The Dart side's part: delivers a method call through the Flutter stand-in's messenger. */
object Dart {
    /** The reply of a channel that replied notImplemented. */
    val notImplemented = Any()

    /** Returns the reply; onReply runs at the moment it comes. */
    fun call(activity: MainActivity, channel: String, method: String, arguments: Map<String, Any?>? = null, onReply: () -> Unit = {}): Any? {
        var reply: Any? = null
        activity.flutterEngine.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                onReply()
                reply = result
            }

            override fun notImplemented() {
                onReply()
                reply = notImplemented
            }
        })
        return reply
    }
}
