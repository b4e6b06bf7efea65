/*
 * Runs the built program and the stub media host as separate processes and drives the program
 * through files in a temporary directory. Each test sends a batch of commands with [drive] and
 * waits for the answer. It then checks files the driver wrote, screenshots or the clipboard. One
 * instance serves the whole class and the tests run in order, each starting from the state the
 * previous one left. The last test ends the program.
 */
package com.valtavia.desktop

import androidx.compose.ui.graphics.toArgb
import com.valtavia.app.ui.theme.FpColors
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/**
 * The program as its users start it: the stand-in host from stubs/ and Main under the display of
 * the README's test command (1600x900 with a window manager), driven through its dev driver.
 * Coordinates are those of that maximized window.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ProgramTest {
    private val dir = Files.createTempDirectory("valtavia").toFile()
    /**
     * The socket is closed at once, so the host process can bind the port found free here.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val java = File(System.getProperty("java.home"), "bin/java").path
    private val host = ProcessBuilder(java, "stubs/MediaHost.java", "$port", "stubs/media").inheritIO().start()
    private val program = ProcessBuilder(
        java, "-Duser.home=$dir", "-cp", System.getProperty("java.class.path"), "com.valtavia.desktop.MainKt",
    ).inheritIO().apply {
        // The temporary directory serves as both the program's home and the dev driver's exchange
        // directory. Both base URLs point at the stub host.
        environment() += mapOf(
            "VALTAVIA_API_URL" to "http://localhost:$port/",
            "VALTAVIA_MEDIA_URL" to "http://localhost:$port/",
            "VALTAVIA_DEV_DRIVER" to "$dir",
            "SKIKO_RENDER_API" to "SOFTWARE",
        )
    }.start()

    /** Runs the commands as one batch and returns the driver's answer. */
    private fun drive(vararg commands: String): String {
        // Deleted first, so an answer left by the previous batch is not taken for this one.
        val done = File(dir, "done.txt").apply { delete() }
        // Written under another name and then renamed, so the program never reads a half-written
        // batch.
        File(dir, "cmd.tmp").apply { writeText(commands.joinToString("\n")) }.renameTo(File(dir, "cmd.txt"))
        val end = System.currentTimeMillis() + 30_000
        while (!done.exists() && System.currentTimeMillis() < end) Thread.sleep(50)
        // If no answer comes within 30 s, reading the missing file throws and fails the test.
        return done.readText()
    }

    private fun player() = drive("player").also { assertEquals("ok", it) }.let { File(dir, "player.txt").readText() }

    private fun shot() = drive("shot s").let { ImageIO.read(File(dir, "s.png")) }

    @AfterAll
    fun stop() {
        program.destroy()
        host.destroy()
    }

    @Test
    @Order(1)
    fun `the window opens maximized on the background`() {
        // The first batch also waits for the program to start.
        assertEquals("ok", drive("wait 4000", "info"))
        assertTrue("estado=6" in File(dir, "info.txt").readText())
        // A pixel near the lower left edge must still be the bare background.
        assertEquals(FpColors.background.toArgb(), shot().getRGB(5, 860))
    }

    @Test
    @Order(2)
    fun `F11 switches between maximized and normal size`() {
        // The first press leaves the maximized state and the second restores it, so the
        // coordinates in later tests still hold.
        assertEquals("ok", drive("key F11", "wait 300", "info"))
        assertTrue("estado=0" in File(dir, "info.txt").readText())
        assertEquals("ok", drive("key F11", "wait 300", "info"))
        assertTrue("estado=6" in File(dir, "info.txt").readText())
    }

    @Test
    @Order(3)
    fun `arrow keys move focus from the top bar to a card`() {
        // Tab reaches the search field, then the language button; down goes to the update notice's
        // button and on to the card below it, which Enter opens.
        assertEquals("ok", drive("key TAB", "key TAB", "key DOWN", "key DOWN", "key ENTER", "wait 500"))
        assertTrue(player().startsWith("Ocean blue"))
        assertEquals("ok", drive("key ESCAPE"))
    }

    @Test
    @Order(4)
    fun `copy link puts the url on the clipboard and shows a message for a while`() {
        val bar = FpColors.surfaceRaised.toArgb()
        // The message bar counts as shown when any pixel along that row has its color. After 4 s
        // it must be gone.
        fun messageShown() = shot().let { image -> (600..1000).any { image.getRGB(it, 820) == bar } }
        assertEquals("ok", drive("click 1480 163"))
        assertEquals(
            JSONObject(File("stubs/media/app/windows/latest.json").readText()).getString("url"),
            Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor),
        )
        assertTrue(messageShown())
        Thread.sleep(4000)
        assertTrue(!messageShown())
    }

    @Test
    @Order(5)
    fun `a card plays until the stream ends`() {
        assertEquals("ok", drive("click 217 325", "wait 1000"))
        assertTrue(player().matches(Regex("Forest green \\| PLAYING \\| \\d+ ms / 3000 ms")))
        // Once the stream is ended, the player reports no open video, and a second attempt to end
        // it is refused.
        assertEquals("ok", drive("endvideo"))
        assertEquals("nenhum vídeo aberto", player())
        assertEquals("erro: nenhum vídeo aberto", drive("endvideo"))
    }

    @Test
    @Order(6)
    fun `an unknown command is refused`() {
        assertEquals("erro: comando desconhecido: fly 1 2", drive("fly 1 2"))
    }

    @Test
    @Order(7)
    fun `the exit button ends the program`() {
        // The driver's answer is not checked here. What counts is that the program exits within 10
        // s with code 0.
        drive("click 1524 63")
        assertTrue(program.waitFor(10, TimeUnit.SECONDS))
        assertEquals(0, program.exitValue())
    }
}
