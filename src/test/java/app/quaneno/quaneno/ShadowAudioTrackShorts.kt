package app.quaneno.quaneno

import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Robolectric 4.18.1 has no shadow for AudioTrack.write(short[]): this hands the samples on as
 * little-endian bytes to the byte path, which reaches the audio data listeners.
 */
@Implements(AudioTrack::class)
class ShadowAudioTrackShorts : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, format: Int, isBlocking: Boolean): Int {
        val bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts)
        val written = native_write_byte(bytes.array(), 0, sizeInShorts * 2, format, isBlocking)
        return if (written < 0) written else written / 2
    }
}
