/*
 * Decodes the first audio track of a packaged asset and streams it as 16-bit stereo PCM at 48 kHz
 * into an AudioTrack, keeping a position that survives pause and resume. The constructor reads the
 * duration with a short-lived extractor and builds the track. play() launches a coroutine on the
 * IO dispatcher that opens its own extractor and decoder, seeks to the saved position and writes
 * decoded chunks until output ends or playing turns false. pause() saves the position, stop()
 * resets it to zero, and the decode coroutine and the caller both write playing and positionUs.
 */
package app.audio

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import app.quaneno.quaneno.AudioPlayer_
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class AssetAudioPlayer(private val assetPath: String, private val context: Context) {
    private var audioTrack: AudioTrack? = null
    private var playing = false
    private var decodeFinished = false

    private var playJob: Job? = null
    private var paused = false


    /**
     * Frame count at which the current play() began, taken from positionUs; for example 2_500_000
     * µs gives 2_500_000 * 48000 / 1_000_000 = 120_000 frames.
     */
    private var frameOffset: Long = 0
    /**
     * Position in microseconds used while not playing; pause() stores the live position here,
     * stop() sets 0 and a natural end sets the full duration.
     */
    private var positionUs: Long = 0

    /**
     * Frame readings taken at the first position query after play(); later readings subtract them,
     * so only frames played since that play() count. play(), pause() and stop() clear both.
     */
    private var timestampBase: Long? = null
    private var headBase: Long? = null

    private val sampleRate: Int
    private val channelMask: Int
    private val encoding: Int

    private val scope = CoroutineScope(SupervisorJob()+ Dispatchers.IO)

    val durationSeconds: Double

    init {
        val extractor = MediaExtractor()

        // The track format is fixed here rather than read from the asset, and decoded bytes are
        // later written to the track unchanged.
        sampleRate = 48000
        channelMask = AudioFormat.CHANNEL_OUT_STEREO
        encoding = AudioFormat.ENCODING_PCM_16BIT

        // Obtenir la durée si dispo
        val assetDuration = try {
            // Chargement du fichier dans l'extractor
            AudioPlayer_.assetFileDescriptor(assetPath).use { afd ->
                extractor.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            }

            // Stays 0.0 when no track has an audio/ MIME type or its format has no KEY_DURATION;
            // the key is in microseconds, so 183_500_000 becomes 183.5 seconds.
            var trackDuration = 0.0
            // Boucle sur tous les tracks, en prenant le premier audio/
            for (track in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(track)
                val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("audio/")) {
                    if (format.containsKey(MediaFormat.KEY_DURATION))
                        trackDuration = format.getLong(MediaFormat.KEY_DURATION)/1_000_000.0
                    break
                }
            }
            trackDuration

            } catch (e : Exception) {
                throw RuntimeException(e.localizedMessage)
            }
        extractor.release()
        durationSeconds = assetDuration

        // Init AudioTrack
        createAudioTrack()
    }

    /**
     * Releases any earlier track first, so repeated calls keep only one. The buffer is the
     * platform minimum for this format, and the same volume is applied to every new track.
     */
    fun createAudioTrack() {
        try {
            audioTrack?.release()
        } catch (e : Exception) {
            println(e.localizedMessage)
        }

        val bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, encoding)
        audioTrack = AudioTrack(
            AudioManager.STREAM_MUSIC, sampleRate, channelMask, encoding,
            bufferSize, AudioTrack.MODE_STREAM
        ).apply {
            setVolume(0.075f)
        }
    }

    /**
     * While playing, the result is (frameOffset + frames played since play()) / sampleRate; for
     * example 96_000 + 24_000 frames gives 120_000 / 48000 = 2.5 s. When stopped, paused or
     * without a track, it returns the stored positionUs instead.
     */
    fun getPlaybackPositionSeconds(): Double {
        return if (audioTrack == null || !playing) {
            positionUs / 1_000_000.0
        } else {
            // [1] Essaie getTimestamp (fiable)
            val timestamp = AudioTimestamp()
            val ok = audioTrack!!.getTimestamp(timestamp)
            if (ok) {
                // On the first successful timestamp, the base is the timestamp frame minus how far
                // the head moved since headBase was set. This keeps the result from jumping if
                // earlier calls used the head-position fallback.
                if (timestampBase == null) {
                    // playbackHeadPosition is a signed 32-bit counter; masking reads it as
                    // unsigned, so counts past Int.MAX_VALUE stay positive.
                    val playbackHead = (audioTrack!!.playbackHeadPosition.toLong() and 0xFFFFFFFFL)
                    if (headBase == null) headBase = playbackHead
                    val delta0 = (playbackHead - headBase!!).coerceAtLeast(0L)
                    timestampBase = (timestamp.framePosition - delta0).coerceAtLeast(0L)
                }
                val delta = (timestamp.framePosition - timestampBase!!).coerceAtLeast(0L)
                (frameOffset + delta).toDouble() / sampleRate
            } else {
                // [2] Fallback si l’API échoue
                val playbackHead = (audioTrack!!.playbackHeadPosition.toLong() and 0xFFFFFFFFL)
                // The first fallback call records the head as its base, so that call returns
                // exactly frameOffset.
                if (headBase == null) headBase = playbackHead
                val delta = (playbackHead - headBase!!).coerceAtLeast(0L)
                (frameOffset + delta).toDouble() / sampleRate
            }
        }
    }
    fun isPlaying(): Boolean = playing

    /**
     * Does nothing if already playing. Otherwise it cancels any previous decode job, converts
     * positionUs to frameOffset, readies the track and clears the bases before the track starts,
     * then launches a fresh decode job.
     */
    fun play() {
        if (playing) return

        // Cancel ancien Job si existant
        playJob?.cancel()

        if (positionUs > 0) frameOffset = positionUs * sampleRate / 1_000_000

        if (audioTrack?.state == AudioTrack.STATE_INITIALIZED) {
            // After a pause the track still holds buffered samples from the old position; they are
            // dropped because decoding restarts at positionUs. A track that is not initialized is
            // rebuilt instead.
            if (paused) audioTrack?.flush()
        } else createAudioTrack()

        timestampBase = null
        headBase      = null
        audioTrack!!.play()
        playing = true
        decodeFinished = false
        paused = false

        playJob = scope.launch {
            val extractor = MediaExtractor()
            try {
                AudioPlayer_.assetFileDescriptor(assetPath).use { afd ->
                    extractor.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                }
            } catch (e: Exception) {
                throw RuntimeException(e.localizedMessage)
            }

            var mime: String? = null
            var trackIndex = -1
            var format: MediaFormat? = null
            for (i in 0 until extractor.trackCount) {
                format = extractor.getTrackFormat(i)
                val type = format.getString(MediaFormat.KEY_MIME)
                if (type != null && type.startsWith("audio/")) {
                    trackIndex = i
                    mime = type
                    extractor.selectTrack(trackIndex)
                    break
                }
            }
            // With no audio track the job fails. The SupervisorJob keeps that failure from
            // cancelling the scope.
            if (trackIndex == -1 || mime == null)
                throw RuntimeException()

            // Positionner sur le temps
            if (positionUs > 0)
                // SEEK_TO_CLOSEST_SYNC lands on the sync sample nearest positionUs, which can be
                // slightly before or after it.
                extractor.seekTo(positionUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC)

            val codec = MediaCodec.createDecoderByType(mime)
            codec.configure(format, null, null, 0)
            codec.start()
            var inputEnded  = false
            var outputEnded = false
            try {
                // Runs until the decoder's output ends: past the end of the input the decoder is
                // drained, so its last buffers are played too.
                while (isActive && playing && !outputEnded) {
                    // --- INPUT ---
                    val inputIndex = if (inputEnded) -1 else codec.dequeueInputBuffer(10000)
                    // The dequeue waits up to 10000 µs; a negative index means no input buffer was
                    // free, and the loop moves on to draining output.
                    if (inputIndex >= 0) {
                        val inputBuffer = codec.getInputBuffer(inputIndex)
                        if (inputBuffer != null) {
                            val sampleSize = extractor.readSampleData(inputBuffer, 0)
                            // A negative size means the extractor has no samples left, so an empty
                            // buffer carrying END_OF_STREAM is queued.
                            if (sampleSize < 0) {
                                codec.queueInputBuffer(
                                    inputIndex, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                )
                                inputEnded = true
                            } else {
                                codec.queueInputBuffer(
                                    inputIndex, 0, sampleSize,
                                    extractor.sampleTime, 0
                                )
                                extractor.advance()
                            }
                        }
                    }

                    // --- OUTPUT ---
                    val info = MediaCodec.BufferInfo()
                    val outputIndex = codec.dequeueOutputBuffer(info, 10000)
                    if (outputIndex >= 0) {
                        val outputBuffer = codec.getOutputBuffer(outputIndex)
                        if (outputBuffer != null && info.size > 0) {
                            // The bytes are copied out and read as little-endian 16-bit samples;
                            // 4096 bytes give count 2048 shorts, which is 1024 stereo frames.
                            val chunk = ByteArray(info.size)
                            outputBuffer.get(chunk)
                            outputBuffer.clear()
                            val shorts = ByteBuffer.wrap(chunk)
                                .order(ByteOrder.LITTLE_ENDIAN)
                                .asShortBuffer()
                            val count = info.size / 2
                            val arr = ShortArray(count)
                            shorts.get(arr)
                            audioTrack!!.write(arr, 0, count)
                        }
                        // Every dequeued buffer is handed back, even an empty one; render is false
                        // because no surface is attached.
                        codec.releaseOutputBuffer(outputIndex, false)
                        if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                            outputEnded = true
                    }
                }
            } catch (e: CancellationException) {
                println(e.localizedMessage)
                // The cancellation is rethrown so the job ends as cancelled; finally still runs.
                throw e// Sort proprement si annulé
            } finally {
                // Decoder and extractor are released on every exit from the loop, including
                // cancellation.
                codec.stop(); codec.release()
                extractor.release()
                // Natural end parks the position at full duration. It is skipped after a pause, a
                // stop, or a new play() that cancelled this job, so the position they set stands.
                if ((inputEnded || outputEnded) && !paused && playing && isActive) {
                    positionUs = (durationSeconds * 1_000_000).toLong()
                    decodeFinished = true
                    playing = false
                }
            }
        }
    }

    fun pause() {
        if (!playing) return
        paused = true
        // The position is read before the bases are cleared and playing turns false, because the
        // live computation needs both. paused is set first so the job's finally block does not
        // overwrite this position.
        positionUs = (getPlaybackPositionSeconds() * 1_000_000).toLong()
        timestampBase = null
        headBase      = null
        audioTrack?.apply {
            try {
                pause()
            } catch (e : Exception) {
                throw RuntimeException(e.localizedMessage)
            }
        }
        playing = false
        // Annule complètement le Job (ferme aussi le decodeur, extractor)
        playJob?.cancel()
    }

    fun release() {
        // Cancels the decode job and waits for it, so codec and extractor are released before the
        // track.
        runBlocking { playJob?.cancelAndJoin() }
        scope.cancel()
        audioTrack?.release()
    }

    /**
     * Unlike pause(), this runs even when not playing. The track is flushed here, so paused is
     * cleared and the next play() will not flush it again.
     */
    fun stop() {
        paused = false
        timestampBase = null
        headBase      = null
        audioTrack?.apply {
            try {
                pause()
                flush()
            } catch (e : Exception) {
                throw RuntimeException(e.localizedMessage)
            }
        }
        playing        = false
        // Clearing playing makes a running decode loop exit at its next check; the cancel below
        // also stops it if it is waiting in a call.
        decodeFinished = false
        positionUs     = 0
        frameOffset    = 0
        playJob?.cancel()
    }
}
