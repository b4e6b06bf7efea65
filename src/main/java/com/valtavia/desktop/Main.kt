/*
 * Starts the desktop app: it chooses the OpenGL render backend unless the environment already
 * names one, builds the platform services, and opens one maximized window that hosts the shared
 * app UI. The window's key handlers read state that the content fills in after composition. F11
 * needs the AWT frame, and the arrow keys need the focus manager and a focus flag, so arrow
 * navigation works only once something inside the window has focus. Platform actions send short
 * texts into a message flow, and a bottom overlay shows each text and clears it after a delay. All
 * content is drawn at a density derived from the window size.
 */
package com.valtavia.desktop

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.window.Window

import coil3.SingletonImageLoader

import com.valtavia.app.i18n.I18n
import com.valtavia.app.platform.AppConfig
import com.valtavia.app.platform.LocalPlatformActions
import com.valtavia.app.platform.PlatformActions
import com.valtavia.app.platform.buildImageLoader
import com.valtavia.app.platform.desktopPlatform
import com.valtavia.app.ui.AppViewModel
import com.valtavia.app.ui.ValtaViaApp
import com.valtavia.app.ui.theme.FpColors
import com.valtavia.app.ui.theme.ValtaViaTheme

import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

import javax.imageio.ImageIO

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

import org.jetbrains.skiko.hostOs

fun main() {
    // The property is set only when the environment variable is absent, so a backend chosen
    // explicitly in the environment is left alone; it is set before the application block creates
    // any window.
    if (System.getenv("SKIKO_RENDER_API") == null) {
        System.setProperty("skiko.renderApi", "OPENGL")
    }

    val platform = desktopPlatform(
        AppConfig(
            "https://api.media-host.example/",
            "https://media-host.example/",
            10,
            "1.0.9",
            updateManifestPath = "app/windows/latest.json",
        )
    )
    // Localisation is set up from its own preferences store before any UI is composed.
    I18n.init(platform.prefs("i18n"))
    // setSafe installs a factory for the process-wide image loader, and the loader it builds
    // caches under the platform cache directory.
    SingletonImageLoader.setSafe { ctx -> buildImageLoader(ctx, platform.cacheDir) }
    // Null means no message is shown. PlatformActions.message writes to this flow, and MessageBar
    // clears it.
    val messages = MutableStateFlow<String?>(null)
    // App logo used as the window icon.
    val appIcon = object {}.javaClass.getResourceAsStream("/valtavia.png")?.use {
        // If the resource is missing, getResourceAsStream yields null, so appIcon stays null and
        // the window opens without a custom icon; use closes the stream after reading.
        val image = ImageIO.read(it)
        BitmapPainter(image.toComposeImageBitmap())
    }

    application {
        // remember keeps one view model for the life of the application scope, not a new one on
        // each recomposition.
        val vm = remember { AppViewModel(platform) }
        // The window starts maximized, so outside Windows the first F11 press restores it to
        // normal size.
        val windowState = rememberWindowState(placement = WindowPlacement.Maximized)
        // The object is remembered so that the value given to LocalPlatformActions stays the same
        // instance across recompositions.
        val actions = remember {
            object : PlatformActions {
                override fun copyToClipboard(text: String): Boolean {
                    return try {
                        // Any exception while setting the clipboard, for example when none is
                        // available, makes the call return false.
                        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
                        true
                    } catch (e: Exception) { false }
                }
                /**
                 * StateFlow ignores a value equal to the current one, so sending the same text
                 * again while it is shown does not restart the hide timer.
                 */
                override fun message(text: String) { messages.value = text }
                override fun closeApp() { exitApplication() }
            }
        }
        // Focus state and the AWT window, used by the window's key handlers.
        val focusManager = remember { mutableStateOf<FocusManager?>(null) }
        val anythingFocused = remember { mutableStateOf(false) }
        // This stays null until the first LaunchedEffect runs, and until then F11 falls through
        // unhandled.
        val awtWindow = remember { mutableStateOf<Frame?>(null) }

        Window(
            onCloseRequest = ::exitApplication,
            state = windowState,
            title = "ValtaVia",
            icon = appIcon,
            onPreviewKeyEvent = { event: KeyEvent ->
                // F11 switches the AWT window between maximized and normal size; on Windows it
                // switches borderless fullscreen on and off, restoring the maximized state.
                val frame = awtWindow.value
                if (frame != null && event.type == KeyEventType.KeyDown && event.key == Key.F11) {
                    if (hostOs.isWindows) {
                        WindowsFullscreen.toggle(frame)
                    } else {
                        // Any state other than fully maximized, including normal, goes to maximized.
                        frame.extendedState =
                            if (frame.extendedState == Frame.MAXIMIZED_BOTH) Frame.NORMAL else Frame.MAXIMIZED_BOTH
                    }
                    // Returning true consumes F11 before the content sees it.
                    true
                } else {
                    false
                }
            },
            onKeyEvent = { event: KeyEvent ->
                val direction = arrowDirection(event.key)
                when {
                    // onKeyEvent runs only for events the focused content did not consume, so a
                    // focused widget handles arrow keys first. Without a captured focus manager
                    // this returns false and the event propagates.
                    direction != null && event.type == KeyEventType.KeyDown && anythingFocused.value ->
                        focusManager.value?.moveFocus(direction) ?: false
                    else -> false
                }
            },
        ) {
            LaunchedEffect(Unit) {
                // ComposeWindow is a Frame, so the F11 handler can read and change its
                // extendedState.
                awtWindow.value = window
            }
            // The dev driver polls off the EDT; without VALTAVIA_DEV_DRIVER it returns at once.
            LaunchedEffect(Unit) {
                withContext(Dispatchers.IO) { runDevDriver(window) }
            }
            // Bring the window forward so it receives key input from the start.
            LaunchedEffect(Unit) {
                window.toFront()
                window.requestFocus()
            }
            CompositionLocalProvider(LocalPlatformActions provides actions) {
                // Scale the UI to the size of the window.
                DesktopScale {
                    ValtaViaTheme {
                        // Captured so the arrow-key handler above can move focus.
                        val localFocusManager = LocalFocusManager.current
                        // SideEffect runs after every successful composition, which keeps the
                        // captured manager current.
                        SideEffect { focusManager.value = localFocusManager }
                        Box(
                            Modifier
                                .fillMaxSize()
                                .background(FpColors.background)
                                .onFocusChanged { anythingFocused.value = it.hasFocus },
                        ) {
                            ValtaViaApp(vm)
                            // MessageBar is placed after the app in the Box, so it draws above it.
                            MessageBar(messages)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Any other key maps to null, and the window handler then leaves the event unconsumed.
 */
private fun arrowDirection(key: Key): FocusDirection? = when (key) {
    Key.DirectionUp -> FocusDirection.Up
    Key.DirectionDown -> FocusDirection.Down
    Key.DirectionLeft -> FocusDirection.Left
    Key.DirectionRight -> FocusDirection.Right
    else -> null
}

@Composable
private fun DesktopScale(content: @Composable () -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val base = LocalDensity.current
        // A 1280x720 pixel window gets density 1; the density is clamped to 0.75..3.
        val referenceWidth = 1280f
        val referenceHeight = 720f
        // Constraints are in pixels, so the scale follows the physical window size rather than the
        // platform density.
        val widthPx = constraints.maxWidth.toFloat()
        val heightPx = constraints.maxHeight.toFloat()
        // The tighter axis wins. For 1920x1080, min(1.5, 1.5) gives 1.5. For 1920x800, min(1.5,
        // 1.11) gives 1.11. For 800x600, min(0.625, 0.83) gives 0.625, which is clamped up to
        // 0.75.
        val scaleFactor = minOf(widthPx / referenceWidth, heightPx / referenceHeight)
            .coerceIn(0.75f, 3f)
        // The platform density is replaced, but the user's font scale is kept.
        CompositionLocalProvider(LocalDensity provides Density(scaleFactor, base.fontScale)) {
            content()
        }
    }
}

@Composable
private fun MessageBar(messages: MutableStateFlow<String?>) {
    val message by messages.collectAsState()
    // The effect restarts whenever message changes. A new text within 3.5 seconds cancels the
    // pending clear and starts a fresh delay, and the null branch does nothing.
    LaunchedEffect(message) {
        if (message != null) {
            delay(3500)
            messages.value = null
        }
    }
    // The bubble is centered 28dp above the bottom edge; these dp values are also scaled by
    // DesktopScale.
    Box(Modifier.fillMaxSize().padding(bottom = 28.dp), contentAlignment = Alignment.BottomCenter) {
        AnimatedVisibility(message != null, enter = fadeIn(), exit = fadeOut()) {
            Text(
                message.orEmpty(),
                modifier = Modifier
                    .widthIn(max = 560.dp)
                    .background(FpColors.surfaceRaised, RoundedCornerShape(14.dp))
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                color = FpColors.textPrimary,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
