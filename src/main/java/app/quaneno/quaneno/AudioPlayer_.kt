/*
 * Keeps a small cache of asset-backed audio players keyed by asset path, so that play, pause,
 * stop, position and duration calls on one path share one player. The first call of any kind for a
 * path creates its player. init must run first, because the player lookup checks that the
 * application context has been set. Eviction follows creation order.
 */
package app.quaneno.quaneno

import app.audio.AssetAudioPlayer

import android.content.Context
import android.content.res.AssetFileDescriptor

import io.flutter.FlutterInjector

import java.io.IOException

object AudioPlayer_ {
    private lateinit var applicationContext: Context

    private const val maximumNumberOfAudioPlayers = 4

    private val audioPlayers: MutableList<Pair<String, AssetAudioPlayer>> = ArrayList()

    private val absoluteTime: Double
        get() = System.nanoTime().toDouble() / 1e9

    // Reuses the player of an asset or creates one, releasing the oldest player once the limit is reached.
    private fun audioPlayer(assetPath: String): AssetAudioPlayer {
        check(::applicationContext.isInitialized)
        // A cache hit returns the player without moving it in the list, so eviction ignores recent
        // use. With A, B, C and D cached, asking for A and then E still releases A.
        audioPlayers.firstOrNull { it.first == assetPath }?.let { return it.second }
        val audioPlayer = AssetAudioPlayer(assetPath, applicationContext)
        if (audioPlayers.size >= maximumNumberOfAudioPlayers) {
            audioPlayers.removeAt(0).second.release()
        }
        audioPlayers.add(assetPath to audioPlayer)
        return audioPlayer
    }

    @JvmStatic
    fun currentTime(assetPath: String): DoubleArray =
        doubleArrayOf(audioPlayer(assetPath).getPlaybackPositionSeconds(), absoluteTime)

    @JvmStatic
    fun duration(assetPath: String): Double = audioPlayer(assetPath).durationSeconds

    @JvmStatic
    fun init(applicationContext: Context) {
        this.applicationContext = applicationContext
    }

    @JvmStatic
    fun pause(assetPath: String) {
        audioPlayer(assetPath).pause()
    }

    @JvmStatic
    fun play(assetPath: String) {
        audioPlayer(assetPath).play()
    }

    @JvmStatic
    fun stop(assetPath: String) {
        audioPlayer(assetPath).stop()
    }

    @Throws(IOException::class)
    fun assetFileDescriptor(assetPath: String): AssetFileDescriptor {
        // The Flutter asset path is mapped to its packaged lookup key before opening. This reads
        // the context without a check, so calling it before init throws. A missing asset surfaces
        // as IOException.
        val lookupKey = FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(assetPath)
        return applicationContext.assets.openFd(lookupKey)
    }
}
