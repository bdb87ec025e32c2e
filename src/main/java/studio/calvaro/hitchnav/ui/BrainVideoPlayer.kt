/*
 * Shows raw resources in Compose: one function decodes a raw image into a bitmap that is cached
 * per resource id, and the other hosts a TextureView whose surface drives a MediaPlayerHolder. The
 * holder is started from the texture callback and released both when the surface goes away and
 * when the composable leaves composition or changes resource.
 */
package studio.calvaro.hitchnav.ui

import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.view.TextureView

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

@Composable
internal fun RawImageBitmap(
    rawResId: Int,
    contentDescription: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
) {
    val context = LocalContext.current

    // Decoding runs once per rawResId and is reused on recomposition; an exception while opening
    // or reading, or a stream BitmapFactory cannot decode, leaves the value null.
    val imageBitmap = remember(rawResId) {
        runCatching {
            context.resources.openRawResource(rawResId).use { stream ->
                BitmapFactory.decodeStream(stream)?.asImageBitmap()
            }
        }.getOrNull()
    }

    // A null bitmap draws nothing at all, with no placeholder, so the caller's layout may collapse
    // to empty.
    imageBitmap?.let {
        Image(
            bitmap = it,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale,
        )
    }
}

@Composable
fun LoopingRawVideo(
    rawResId: Int,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current

    // The holder and its disposal effect share the rawResId key, so switching resources releases
    // the old holder before the new one is used.
    val playerHolder = remember(rawResId) { MediaPlayerHolder() }
    DisposableEffect(rawResId) {
        onDispose { playerHolder.release() }
    }

    key(rawResId) { AndroidView(
        modifier = modifier,
        factory = { ctx ->
            TextureView(ctx).apply {
                // A non-opaque TextureView lets content behind the view show through while no
                // frame has been drawn yet.
                isOpaque = false
                surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
                        // Playback can start only here, because the SurfaceTexture it renders into
                        // exists only after this callback fires.
                        playerHolder.start(ctx.applicationContext, rawResId, st)
                    }

                    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) = Unit
                    // Returning true lets the TextureView release the SurfaceTexture itself, so
                    // the holder is released first and stops using it.
                    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                        playerHolder.release()
                        return true
                    }

                    override fun onSurfaceTextureUpdated(st: SurfaceTexture) = Unit
                }
            }
        },
    ) }
}
