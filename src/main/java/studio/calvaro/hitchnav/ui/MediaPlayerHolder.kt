/*
 * Plays a raw resource as silent, endlessly looping video onto a SurfaceTexture. Each start call
 * first releases the previous player and surface, so one instance holds at most one of each.
 */
package studio.calvaro.hitchnav.ui

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface

/** Owns one looping, muted MediaPlayer that renders into a Surface. */
private class MediaPlayerHolder {
    private var player: MediaPlayer? = null
    private var surface: Surface? = null

    fun start(
        context: Context,
        rawResId: Int,
        surfaceTexture: SurfaceTexture,
    ) {
        release()
        val activeSurface = Surface(surfaceTexture)
        surface = activeSurface
        runCatching {
            // A null descriptor returns from start, leaving the new surface held but no player
            // created.
            val descriptor = context.resources.openRawResourceFd(rawResId) ?: return
            val mediaPlayer = MediaPlayer()
            mediaPlayer.setSurface(activeSurface)
            mediaPlayer.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
            descriptor.close()
            mediaPlayer.isLooping = true
            mediaPlayer.setVolume(0f, 0f)
            // Playback begins only after asynchronous preparation finishes, so start returns
            // before any video appears.
            mediaPlayer.setOnPreparedListener { it.start() }
            mediaPlayer.prepareAsync()
            player = mediaPlayer
        }
    }

    fun release() {
        // Each step has its own runCatching, so a failure in stop still lets release and the
        // surface cleanup run. A second call finds both fields null and does nothing.
        runCatching { player?.stop() }
        runCatching { player?.release() }
        player = null
        runCatching { surface?.release() }
        surface = null
    }
}
