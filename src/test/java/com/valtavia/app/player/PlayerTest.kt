/*
 * Drives the player through the catalog UI against stub media. One test pauses and seeks a playing
 * clip; the other checks that a stream the host cannot serve is reported and the catalog stays.
 * Progress is read from PlayerTestHooks.describe.
 */
package com.valtavia.app.player

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilExactlyOneExists
import com.valtavia.app.RecordedActions
import com.valtavia.app.TestHost
import com.valtavia.app.showApp
import com.valtavia.app.ui.VIDEOS
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

@OptIn(ExperimentalTestApi::class)
class PlayerTest {
    @TempDir
    lateinit var home: File

    /**
     * Empty when no video is open, so the waits below keep polling.
     */
    private fun described() = PlayerTestHooks.describe?.invoke().orEmpty()

    @Test
    fun `pause stops the clip and the slider seeks in it`() = runComposeUiTest {
        TestHost(mutableMapOf("/videos" to VIDEOS)).use { host ->
            showApp(host.url, home)
            waitUntilExactlyOneExists(hasText("Forest green"), 5000)
            onNodeWithText("Forest green").performClick()
            // "Pausar" appears only once libVLC reports playing.
            waitUntilExactlyOneExists(hasText("Pausar"), 5000)
            onNodeWithText("Pausar").performClick()
            waitUntil(timeoutMillis = 5000) { "| PAUSED |" in described() }
            // SetProgress reaches VideoPlayer.seek through the slider. For a 3000 ms clip, 0.9 is
            // 2700 ms, past the 2500 ms checked below.
            onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(0.9f) }
            // The clip is paused, so the reported time reflects the seek and not playback.
            waitUntil(timeoutMillis = 5000) { Regex("\\| (\\d+) ms /").find(described())!!.groupValues[1].toInt() >= 2500 }
            onNodeWithText("Voltar").performClick()
            waitUntilExactlyOneExists(hasText("Ocean blue"), 5000)
            // onDispose cleared the hook when the player left the composition.
            assertNull(PlayerTestHooks.describe)
        }
    }

    @Test
    fun `a stream that cannot be opened is reported and the catalog stays`() = runComposeUiTest {
        TestHost(mutableMapOf("/videos" to VIDEOS.replace("ocean-blue.webm", "gone.webm"))).use { host ->
            val actions = RecordedActions()
            showApp(host.url, home, actions)
            waitUntilExactlyOneExists(hasText("Ocean blue"), 5000)
            onNodeWithText("Ocean blue").performClick()
            // The error arrives on libVLC's thread only after it has tried the stream, so this
            // wait is longer.
            waitUntil(timeoutMillis = 10_000) { actions.messages.isNotEmpty() }
            assertEquals(listOf("Não foi possível abrir o vídeo"), actions.messages)
            waitUntilExactlyOneExists(hasText("Forest green"), 5000)
            assertNull(PlayerTestHooks.endStream)
        }
    }
}
