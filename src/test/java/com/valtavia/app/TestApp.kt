/*
 * Test helpers that run the real UI against a local HTTP host. [TestHost] serves canned answers
 * and stub files, [RecordedActions] records what the app asks of its host program, and [showApp]
 * points the app at both.
 */
package com.valtavia.app

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import com.sun.net.httpserver.HttpServer
import com.valtavia.app.i18n.I18n
import com.valtavia.app.platform.AppConfig
import com.valtavia.app.platform.LocalPlatformActions
import com.valtavia.app.platform.PlatformActions
import com.valtavia.app.platform.desktopPlatform
import com.valtavia.app.ui.AppViewModel
import com.valtavia.app.ui.ValtaViaApp
import com.valtavia.app.ui.theme.ValtaViaTheme
import java.io.File
import java.net.InetSocketAddress

/** An HTTP host on this machine answering each path with its body; other paths get 404. */
class TestHost(val answers: MutableMap<String, String>) : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, which is read back into url.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { exchange ->
            exchange.use {
                val path = it.requestURI.path
                // Entries in answers win, and tests may change them while the host runs. Otherwise
                // a file under stubs/media, relative to the working directory, is served.
                val body = answers[path]?.toByteArray()
                    ?: File("stubs/media$path").takeIf(File::isFile)?.readBytes()
                // A length of -1 sends no body, which is how the 404 goes out.
                it.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let(it.responseBody::write)
            }
        }
        start()
    }
    val url = "http://localhost:${server.address.port}/"

    override fun close() = server.stop(0)
}

/** What the app asked of its host program. */
class RecordedActions : PlatformActions {
    val copied = mutableListOf<String>()
    val messages = mutableListOf<String>()
    /**
     * Adding to a list returns true, so every copy is reported as successful.
     */
    override fun copyToClipboard(text: String) = copied.add(text)
    override fun message(text: String) { messages += text }
    override fun closeApp() {}
}

/** Joins the app as Main does, against [url], with its settings kept under [home]. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.showApp(url: String, home: File, actions: PlatformActions = RecordedActions()): AppViewModel {
    // Set before desktopPlatform reads it, so settings go to the test's own directory.
    // VALTAVIA_API_URL or VALTAVIA_MEDIA_URL in the environment would still override [url].
    System.setProperty("user.home", home.path)
    val platform = desktopPlatform(AppConfig(url, url, 10, "1.0.9", updateManifestPath = "latest.json"))
    I18n.init(platform.prefs("i18n"))
    val vm = AppViewModel(platform)
    setContent {
        CompositionLocalProvider(LocalPlatformActions provides actions) {
            ValtaViaTheme { ValtaViaApp(vm) }
        }
    }
    return vm
}
