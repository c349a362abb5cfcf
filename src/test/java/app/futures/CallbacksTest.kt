/*
 * Checks what four callback classes hand the completer. On success it gets the caller's own
 * results list, with the value, or null for a void success, put in front of what the list already
 * held. On failure it gets a new list of class name, message and cause, and the results list is
 * left as it was.
 */
package app.futures

import async.AsyncOps
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class CallbacksTest {
    private var completed: Any? = null
    private val completer = AsyncOps.ResultCompleter { completed = it }
    /**
     * The seeded entry shows insertion at the front rather than appending or replacing: a success
     * must leave [value, "earlier"].
     */
    private val results = arrayListOf<Any?>("earlier")

    @Test
    fun valueCallbackPutsTheValueFirstInTheSameList() {
        SequenceStringCallbackQ(results, completer).onSuccess("value")
        assertSame(results, completed)
        assertEquals(listOf("value", "earlier"), results)
    }

    @Test
    fun voidCallbackPutsNullFirstInTheSameList() {
        BatchVoidCallbackA(results, completer).onSuccess()
        assertSame(results, completed)
        assertEquals(listOf(null, "earlier"), results)
    }

    @Test
    fun failureCompletesWithClassMessageAndCauseLeavingTheResultsOut() {
        val cause = IOException("disk")
        PipelineTaskCallbackA(results, completer).onFailure(IllegalStateException("lost", cause))
        assertEquals(listOf("java.lang.IllegalStateException", "lost", cause), completed)
        SequenceVoidCallbackE(results, completer).onFailure(RuntimeException("gone"))
        // An exception made without a cause gives null as the third element.
        assertEquals(listOf("java.lang.RuntimeException", "gone", null), completed)
        assertEquals(listOf("earlier"), results)
    }
}
