/*
 * Checks the catalog against a local host. It covers search filtering, the error line and retry,
 * an unreachable host, the update notice, and the language choice kept across a restart. Each test
 * gets a fresh home, so I18n starts in Portuguese and the expected texts are Portuguese.
 */
package com.valtavia.app.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilExactlyOneExists
import com.valtavia.app.RecordedActions
import com.valtavia.app.TestHost
import com.valtavia.app.i18n.I18n
import com.valtavia.app.platform.AppConfig
import com.valtavia.app.platform.desktopPlatform
import com.valtavia.app.showApp
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/**
 * Thumbnail and stream names are relative, and the view model prefixes them with the media base
 * URL.
 */
const val VIDEOS = """[
    {"id": "1", "title": "Ocean blue", "thumbnail": "ocean-blue.png", "stream": "ocean-blue.webm"},
    {"id": "2", "title": "Forest green", "thumbnail": "forest-green.png", "stream": "forest-green.webm"}
]"""

@OptIn(ExperimentalTestApi::class)
class CatalogTest {
    @TempDir
    lateinit var home: File

    @Test
    fun `cards are filtered by the search text`() = runComposeUiTest {
        TestHost(mutableMapOf("/videos" to VIDEOS)).use { host ->
            showApp(host.url, home)
            waitUntilExactlyOneExists(hasText("Forest green"), 5000)
            // The field is found by its placeholder. After input, it is found by its text "BLUE"
            // below.
            onNodeWithText("Buscar").performTextInput("BLUE")
            onNodeWithText("Ocean blue").assertExists()
            onNodeWithText("Forest green").assertDoesNotExist()
            // "BLUEx" matches no title, so the empty line shows.
            onNodeWithText("BLUE").performTextInput("x")
            onNodeWithText("Nada encontrado.").assertExists()
        }
    }

    @Test
    fun `a missing or bad answer shows the error line and retry loads again`() = runComposeUiTest {
        // With no entry in answers, the test expects /videos to fail.
        TestHost(mutableMapOf()).use { host ->
            showApp(host.url, home)
            waitUntilExactlyOneExists(hasText("Não foi possível carregar os vídeos."), 5000)
            // An HTML body is a successful response that fails JSON parsing, so the error line
            // comes back.
            host.answers["/videos"] = "<html>"
            onNodeWithText("Tentar de novo").performClick()
            // Retry sets loading first, which hides the button. The wait passes once the failed
            // load brings it back.
            waitUntilExactlyOneExists(hasText("Tentar de novo"), 5000)
            host.answers["/videos"] = VIDEOS
            onNodeWithText("Tentar de novo").performClick()
            waitUntilExactlyOneExists(hasText("Ocean blue"), 5000)
        }
    }

    @Test
    fun `an unreachable host shows the error line`() = runComposeUiTest {
        // The host is closed before the app starts, so the request to its port fails.
        val url = TestHost(mutableMapOf()).use { it.url }
        showApp(url, home)
        waitUntilExactlyOneExists(hasText("Tentar de novo"), 5000)
    }

    @Test
    fun `only a newer version shows the update notice, whose button copies its url`() {
        val newer = """{"versionCode": 11, "versionName": "1.1.0", "url": "http://localhost/v11"}"""
        // Three separate UI runs: a newer manifest, the same one with 11 turned into 10, and
        // unparseable JSON. The replace also rewrites the url, which only the newer case checks.
        for (manifest in listOf(newer, newer.replace("11", "10"), "{")) runComposeUiTest {
            TestHost(mutableMapOf("/videos" to VIDEOS, "/latest.json" to manifest)).use { host ->
                val actions = RecordedActions()
                val vm = showApp(host.url, home, actions)
                waitUntilExactlyOneExists(hasText("Ocean blue"), 5000)
                if (manifest == newer) {
                    waitUntilExactlyOneExists(hasText("Versão 1.1.0 disponível"), 5000)
                    onNodeWithText("Copiar link").performClick()
                    assertEquals(listOf("http://localhost/v11"), actions.copied)
                    assertEquals(listOf("Link copiado"), actions.messages)
                } else {
                    // Nothing marks a check that found no update, so the test waits a fixed time
                    // before reading update.
                    Thread.sleep(500)
                    assertEquals(null, vm.update)
                }
            }
        }
    }

    @Test
    fun `the language button switches the strings and the choice survives a restart`() = runComposeUiTest {
        TestHost(mutableMapOf("/videos" to VIDEOS)).use { host ->
            showApp(host.url, home)
            onNodeWithText("English").performClick()
            onNodeWithText("Search").assertExists()
            onNodeWithText("Exit").assertExists()
            // A new platform reads the same i18n.properties under the test's home, as a restart
            // would.
            I18n.init(desktopPlatform(AppConfig(host.url, host.url, 10, "1.0.9")).prefs("i18n"))
            assertEquals("en", I18n.language)
        }
    }
}
