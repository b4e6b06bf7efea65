/*
 * Plays one catalog video inside the Compose window. [VideoPlayer] has libVLC decode into a memory
 * buffer, copies each frame into a Skia image and mirrors the play state and position into Compose
 * state. [PlayerScreen] builds one player per video, starts the stream and draws the latest frame
 * with a slider and buttons. It releases libVLC when it leaves the composition or the video
 * changes. A player that cannot be built, or a stream that fails, turns into a message and a
 * return to the catalog. While a video is open, [PlayerTestHooks] exposes its status and a way to
 * end it.
 */
package com.valtavia.app.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.valtavia.app.i18n.I18n
import com.valtavia.app.platform.LocalPlatformActions
import com.valtavia.app.ui.Video
import com.valtavia.app.ui.theme.FpColors
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.RenderCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.format.RV32BufferFormat
import java.nio.ByteBuffer

/** Set while a video is open, for the dev driver; both are null otherwise. */
object PlayerTestHooks {
    var describe: (() -> String)? = null
    var endStream: (() -> Unit)? = null
}

/**
 * A libVLC media player whose frames are copied into [frame] for Compose to draw. [onEnd] and
 * [onError] run on libVLC's event thread.
 */
class VideoPlayer(onEnd: () -> Unit, onError: () -> Unit) {
    private val factory = MediaPlayerFactory()
    private val player = factory.mediaPlayers().newEmbeddedMediaPlayer()

    var frame by mutableStateOf<ImageBitmap?>(null)
        private set
    var playing by mutableStateOf(false)
        private set
    /** From 0 to 1. */
    var position by mutableStateOf(0f)
        private set

    init {
        // The format callback writes this and the render callback reads it; until libVLC has
        // reported a size, frames are dropped.
        var info: ImageInfo? = null
        val formatCallback = object : BufferFormatCallback {
            override fun getBufferFormat(width: Int, height: Int): BufferFormat {
                // RV32 is B, G, R, X in memory: Skia's BGRA with the alpha left out.
                info = ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.OPAQUE)
                return RV32BufferFormat(width, height)
            }

            override fun allocatedBuffers(buffers: Array<out ByteBuffer>) {}
        }
        val renderCallback = RenderCallback { _, buffers, _ ->
            val image = info ?: return@RenderCallback
            // The frame is copied into a new array, so the bitmap does not share libVLC's buffer.
            // duplicate() reads it without moving that buffer's position.
            val bytes = ByteArray(buffers[0].remaining()).also { buffers[0].duplicate().get(it) }
            // Each row is width times 4 bytes, so a 1280-pixel-wide frame has rows of 5120 bytes.
            frame = Image.makeRaster(image, bytes, image.width * 4).toComposeImageBitmap()
        }
        player.videoSurface().set(factory.videoSurfaces().newVideoSurface(formatCallback, renderCallback, true))
        // playing follows libVLC's own playing and paused events rather than the button presses.
        // The label in [PlayerScreen] therefore shows the state libVLC reports.
        player.events().addMediaPlayerEventListener(object : MediaPlayerEventAdapter() {
            override fun playing(mediaPlayer: MediaPlayer) { playing = true }
            override fun paused(mediaPlayer: MediaPlayer) { playing = false }
            override fun positionChanged(mediaPlayer: MediaPlayer, newPosition: Float) { position = newPosition }
            override fun finished(mediaPlayer: MediaPlayer) = onEnd()
            override fun error(mediaPlayer: MediaPlayer) = onError()
        })
    }

    fun play(mrl: String) = player.media().play(mrl)

    fun togglePause() = player.controls().pause()

    /** The slider follows at once, as libVLC reports no position while paused. */
    fun seek(to: Float) {
        position = to
        player.controls().setPosition(to)
    }

    fun describe(title: String) = player.status().let {
        "$title | ${it.state()} | ${it.time()} ms / ${it.length()} ms"
    }

    fun release() {
        // The player is released before the factory it came from.
        player.release()
        factory.release()
    }
}

/** Plays [video]; Escape, back and the end of the stream call [onClose]. */
@Composable
fun PlayerScreen(video: Video, onClose: () -> Unit) {
    val actions = LocalPlatformActions.current
    // Tells the user and leaves the player. Used both when libVLC cannot be built and when it
    // reports a stream error.
    val failed = {
        actions.message(I18n.t("streamError"))
        onClose()
    }
    // Without libVLC the video cannot be opened either.
    val player = remember(video) { runCatching { VideoPlayer(onClose, failed) }.getOrNull() }
    // Keyed on the player. When the video changes, the old effect's onDispose clears the hooks and
    // releases the old player before the new one starts playing.
    DisposableEffect(player) {
        if (player == null) failed() else {
            player.play(video.streamUrl)
            PlayerTestHooks.describe = { player.describe(video.title) }
            // endStream calls [onClose] directly, the same path as libVLC's finished event.
            PlayerTestHooks.endStream = onClose
        }
        onDispose {
            PlayerTestHooks.describe = null
            PlayerTestHooks.endStream = null
            player?.release()
        }
    }
    // Without a player there is nothing to draw, and failed() above has already asked to leave.
    if (player == null) return
    val focus = remember { FocusRequester() }
    // Focus is requested once, so the Escape handler below receives keys without a click first.
    LaunchedEffect(Unit) { focus.requestFocus() }
    Column(
        Modifier
            .fillMaxSize()
            .onKeyEvent {
                // Only KeyDown counts, so one Escape press closes once and not again on key up.
                if (it.type == KeyEventType.KeyDown && it.key == Key.Escape) {
                    onClose()
                    true
                } else {
                    false
                }
            }
            .focusRequester(focus)
            .focusable()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(video.title, color = FpColors.textPrimary, style = MaterialTheme.typography.headlineSmall)
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            player.frame?.let { Image(it, contentDescription = video.title, Modifier.fillMaxSize()) }
        }
        // The slider's default 0..1 range matches [position], and every drag step calls seek.
        Slider(player.position, onValueChange = player::seek, Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Button(onClick = player::togglePause) { Text(I18n.t(if (player.playing) "pause" else "play")) }
            OutlinedButton(onClick = onClose) { Text(I18n.t("back")) }
        }
    }
}
