package app.quaneno.quaneno

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start, with Robolectric as the host: starts MainActivity, then delivers each call in the file
 * named by the system property "calls", one a line, `<channel> <method> [JSON object of arguments]`,
 * and prints each reply. No test: `mvn -q test -Dtest=Launcher -Dcalls=calls.txt` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        File(System.getProperty("calls")).forEachLine { line ->
            if (line.isNotBlank()) {
                val parts = line.trim().split(Regex("\\s+"), 3)
                val arguments = parts.getOrNull(2)?.let { plain(JSONObject(it)) as Map<String, Any?> }
                val reply = Dart.call(activity, parts[0], parts[1], arguments)
                println("${parts[0]} ${parts[1]} -> " + if (reply === Dart.notImplemented) "notImplemented" else "success $reply")
            }
        }
    }

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> List(value.length()) { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
