/*
 * Polls a directory named by an environment variable for a command file, runs each command line
 * against the app window and writes a status reply. It mostly sends synthetic mouse and key events
 * straight to Swing components, takes screenshots or reads player test hooks. runDevDriver loops
 * forever: it reads and deletes cmd.txt and hands each trimmed, non-blank line to execute, and the
 * first exception ends the batch and becomes the reply. Most commands switch to the main
 * dispatcher for window access, and every command that completes is followed by a 120 ms pause.
 * Coordinates are content-pane pixels.
 */
package com.valtavia.desktop

import androidx.compose.ui.awt.ComposeWindow
import com.valtavia.app.player.PlayerTestHooks
import java.awt.Component
import java.awt.Container
import java.awt.Frame
import java.awt.Rectangle
import java.awt.Robot
import java.awt.Toolkit
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.io.File
import javax.imageio.ImageIO
import javax.swing.JFrame
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Driver de desenvolvimento: define VALTAVIA_DEV_DRIVER=<dir> para
 * ativar. Lê comandos do arquivo cmd.txt e responde em done.txt
 * ("ok" ou "erro: ..."); alguns comandos escrevem outros arquivos
 * no mesmo diretório (info.txt, player.txt, <nome>.png, burst*.png).
 *
 * Comandos: "max" | "size w h" | "info" | "shot nome" |
 *           "click x y" | "move x y" | "hold x y ms" | "drag x1 y1 x2 y2" |
 *           "wheel x y cliques" | "key NOME" | "type texto" | "holdkey NOME ms" |
 *           "unhover" | "hoverburst x1 y1 x2 y2 passos" | "player" |
 *           "endvideo" | "wait ms"
 */
internal suspend fun runDevDriver(window: Frame) {
    // Without the variable set, the driver returns at once and never polls.
    val dir = System.getenv("VALTAVIA_DEV_DRIVER") ?: return
    // mkdirs is called for its side effect only; an existing directory is fine.
    val base = File(dir).apply { mkdirs() }
    val cmd = File(base, "cmd.txt")
    val done = File(base, "done.txt")

    while (true) {
        // Polling interval: a command file is picked up at most about 150 ms after it appears.
        delay(150)
        if (!cmd.exists()) continue
        // Blank lines are dropped before execution, so they never reach the unknown-command error.
        val lines = cmd.readLines().filter { it.isNotBlank() }
        cmd.delete()
        // One runCatching wraps the whole batch, so the first failing line skips every line after
        // it.
        val status = runCatching {
            for (line in lines) {
                execute(window, base, line.trim())
            }
        }
        // done.txt is overwritten per batch; an exception without a message is written as "erro:
        // null".
        done.writeText(status.exceptionOrNull()?.let { "erro: ${it.message}" } ?: "ok")
    }
}

private suspend fun execute(window: Frame, dir: File, line: String) {
    // limit = 2 keeps everything after the first space as one argument, so "type" text may contain
    // spaces.
    val op = line.split(" ", limit = 2)
    // Commands without arguments get an empty string here.
    val arg = op.getOrNull(1).orEmpty()

    // Pressiona/solta o botão esquerdo num ponto já convertido do componente
    fun send(target: Component, at: java.awt.Point, id: Int, buttons: Int) =
        target.dispatchEvent(MouseEvent(
            target, id, System.currentTimeMillis(),
            buttons, at.x, at.y, 1, false, MouseEvent.BUTTON1,
        ))

    when (op[0]) {
        "max" -> withContext(Dispatchers.Main) {
            window.extendedState = Frame.MAXIMIZED_BOTH
        }
        "size" -> withContext(Dispatchers.Main) {
            // Extra numbers are ignored; fewer than two, or a non-number, throws and is reported
            // as "erro".
            val (w, h) = arg.split(" ").map { it.toInt() }
            // The maximized state is cleared first so the explicit size is not overridden by
            // MAXIMIZED_BOTH.
            window.extendedState = Frame.NORMAL
            window.setSize(w, h)
            // A null reference centers the window on the screen.
            window.setLocationRelativeTo(null)
        }
        "info" -> withContext(Dispatchers.Main) {
            val gc = window.graphicsConfiguration
            val screen = gc.bounds
            // Insets are the space the screen reserves, such as a taskbar, on the window's current
            // screen.
            val insets = Toolkit.getDefaultToolkit().getScreenInsets(gc)
            File(dir, "info.txt").writeText(
                "janela=${window.bounds} estado=${window.extendedState} " +
                    "decorada=${!window.isUndecorated}\n" +
                    "tela=$screen barra=$insets\n" +
                    "desenho=${(window as? ComposeWindow)?.renderApi}\n"
            )
        }
        "shot" -> withContext(Dispatchers.Main) {
            // A minimized window would not be on screen, so the capture would show whatever lies
            // beneath.
            check(window.extendedState and Frame.ICONIFIED == 0) {
                "a janela do ValtaVia está minimizada"
            }
            // A janela fica acima de tudo durante a captura da tela.
            val onTop = window.isAlwaysOnTop
            window.isAlwaysOnTop = true
            try {
                window.toFront()
                // Gives the window time to come to the front and repaint; delay suspends rather
                // than blocking the main thread.
                delay(400)
                val pane = window.contentPane()
                // Capture covers only the content pane's on-screen rectangle, so title bar and
                // borders are excluded; the argument becomes the file name.
                val at = pane.locationOnScreen
                val image = Robot().createScreenCapture(
                    Rectangle(at.x, at.y, pane.width, pane.height)
                )
                ImageIO.write(image, "png", File(dir, "$arg.png"))
            } finally {
                window.isAlwaysOnTop = onTop
            }
        }
        "click" -> withContext(Dispatchers.Main) {
            val (x, y) = arg.split(" ").map { it.toInt() }
            val pane = window.contentPane()
            // The event goes to the deepest component under the point, falling back to the pane
            // itself.
            val target = SwingUtilities.getDeepestComponentAt(pane, x, y)
                ?: pane
            // MouseEvent coordinates must be relative to the target, not the pane.
            val at = SwingUtilities
                .convertPoint(pane, x, y, target)
            val now = System.currentTimeMillis()
            // Timestamps are offsets from one base time (0, 10, 60, 61 ms) while all four events
            // are dispatched immediately; only PRESSED carries BUTTON1_DOWN_MASK and MOVED has
            // click count 0.
            for ((id, dt) in listOf(
                MouseEvent.MOUSE_MOVED to 0,
                MouseEvent.MOUSE_PRESSED to 10,
                MouseEvent.MOUSE_RELEASED to 60,
                MouseEvent.MOUSE_CLICKED to 61,
            )) {
                target.dispatchEvent(MouseEvent(
                    target, id, now + dt,
                    if (id == MouseEvent.MOUSE_PRESSED) InputEvent.BUTTON1_DOWN_MASK else 0,
                    at.x, at.y,
                    if (id == MouseEvent.MOUSE_MOVED) 0 else 1,
                    false,
                    MouseEvent.BUTTON1,
                ))
            }
        }
        "move" -> withContext(Dispatchers.Main) {
            val (x, y) = arg.split(" ").map { it.toInt() }
            val pane = window.contentPane()
            val target = SwingUtilities.getDeepestComponentAt(pane, x, y)
                ?: pane
            val at = SwingUtilities
                .convertPoint(pane, x, y, target)
            // Hover only: no button and a click count of 0.
            target.dispatchEvent(MouseEvent(
                target, MouseEvent.MOUSE_MOVED,
                System.currentTimeMillis(), 0, at.x, at.y, 0, false,
            ))
        }
        "hoverburst" -> withContext(Dispatchers.Main) {
            // x1 y1 x2 y2 passos: move o mouse de um ponto a outro e, a cada
            // passo, captura a tela com a janela acima de tudo.
            val (x1, y1, x2, y2, steps) = arg.split(" ").map { it.toInt() }
            val pane = window.contentPane()
            val onTop = window.isAlwaysOnTop
            window.isAlwaysOnTop = true
            val report = StringBuilder()
            try {
                window.toFront()
                delay(400)
                val robot = Robot()
                // The range is inclusive, giving steps + 1 positions; steps of 0 divides by zero
                // and fails. Example: x1 = 0, x2 = 100, steps = 4 gives x = 0, 25, 50, 75, 100.
                for (i in 0..steps) {
                    val x = x1 + (x2 - x1) * i / steps
                    val y = y1 + (y2 - y1) * i / steps
                    val target = SwingUtilities
                        .getDeepestComponentAt(pane, x, y) ?: pane
                    val at = SwingUtilities
                        .convertPoint(pane, x, y, target)
                    target.dispatchEvent(MouseEvent(
                        target, MouseEvent.MOUSE_MOVED,
                        System.currentTimeMillis(), 0, at.x, at.y, 0, false,
                    ))
                    // A short pause so the UI can react to the hover before the capture.
                    delay(8)
                    // The origin is read on every step so a window that moves mid-burst is still
                    // captured in place.
                    val origin = pane.locationOnScreen
                    val shot = robot.createScreenCapture(
                        Rectangle(origin.x, origin.y, pane.width, pane.height)
                    )
                    // linha preta: corrida de pixels pretos de >=120px
                    var blackRows = 0
                    var firstBlack = -1
                    // Only every second row and column is sampled; run grows by 2 per black
                    // sample, so best approximates a pixel length, e.g. 60 consecutive black
                    // samples give 120 and the row counts.
                    for (yy in 0 until shot.height step 2) {
                        var run = 0
                        var best = 0
                        for (xx in 0 until shot.width step 2) {
                            // The alpha byte is masked off; only pure RGB black counts.
                            if (shot.getRGB(xx, yy) and 0xFFFFFF == 0) {
                                run += 2; if (run > best) best = run
                            } else run = 0
                        }
                        if (best >= 120) {
                            blackRows++
                            if (firstBlack < 0) firstBlack = yy
                        }
                    }
                    // Only steps that found a black run are saved; files from earlier bursts are
                    // not removed.
                    if (blackRows > 0) {
                        ImageIO.write(
                            shot, "png",
                            File(dir, "burst$i.png")
                        )
                    }
                    // blackRows is doubled to scale sampled rows back to approximate pixel rows;
                    // firstBlack stays -1 when none were found.
                    report.append("$i ($x,$y): linhas pretas=${blackRows * 2} primeira=$firstBlack\n")
                }
            } finally {
                window.isAlwaysOnTop = onTop
            }
            // appendText lets burst.txt accumulate across runs, each run headed by its arguments.
            File(dir, "burst.txt").appendText("== hoverburst $arg\n$report")
        }
        "drag" -> withContext(Dispatchers.Main) {
            // x1 y1 x2 y2: arrasto com o botão esquerdo de um ponto a outro,
            // em 20 passos.
            val (x1, y1, x2, y2) = arg.split(" ").map { it.toInt() }
            val pane = window.contentPane()
            // The target is fixed at the start point, so every drag event goes to it even after
            // the pointer leaves its bounds.
            val target = SwingUtilities.getDeepestComponentAt(pane, x1, y1) ?: pane
            // This local send shadows the outer one and converts each point into the target's
            // coordinates, which may fall outside it.
            fun send(id: Int, x: Int, y: Int, mods: Int) {
                val at = SwingUtilities.convertPoint(pane, x, y, target)
                target.dispatchEvent(MouseEvent(target, id,
                    System.currentTimeMillis(), mods, at.x, at.y,
                    if (id == MouseEvent.MOUSE_DRAGGED) 0 else 1, false, MouseEvent.BUTTON1))
            }
            send(MouseEvent.MOUSE_MOVED, x1, y1, 0)
            send(MouseEvent.MOUSE_PRESSED, x1, y1, InputEvent.BUTTON1_DOWN_MASK)
            // 20 steps of 16 ms take about 320 ms; i = 20 lands exactly on (x2, y2).
            for (i in 1..20) {
                delay(16)
                send(MouseEvent.MOUSE_DRAGGED, x1 + (x2 - x1) * i / 20,
                    y1 + (y2 - y1) * i / 20, InputEvent.BUTTON1_DOWN_MASK)
            }
            send(MouseEvent.MOUSE_RELEASED, x2, y2, 0)
        }
        "unhover" -> withContext(Dispatchers.Main) {
            // Diz ao componente que o mouse saiu dele.
            val pane = window.contentPane()
            // The component at the fixed point (5, 5) receives the exit event, placed at (-1, -1)
            // outside it.
            val target = SwingUtilities
                .getDeepestComponentAt(pane, 5, 5)
                ?: pane
            target.dispatchEvent(MouseEvent(target, MouseEvent.MOUSE_EXITED,
                System.currentTimeMillis(), 0, -1, -1, 0, false))
        }
        "hold" -> {
            // The press and release run on the main dispatcher, but the wait between them does
            // not, so the main thread stays free during the hold.
            val (x, y, ms) = arg.split(" ").map { it.toInt() }
            val pane = window.contentPane()
            val target = withContext(Dispatchers.Main) {
                SwingUtilities.getDeepestComponentAt(pane, x, y) ?: pane
            }
            val at = SwingUtilities.convertPoint(pane, x, y, target)
            withContext(Dispatchers.Main) {
                send(target, at, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_DOWN_MASK)
            }
            // Unlike the other commands, this delay runs outside withContext, so the main
            // dispatcher stays free for the whole hold.
            delay(ms.toLong())
            withContext(Dispatchers.Main) { send(target, at, MouseEvent.MOUSE_RELEASED, 0) }
        }
        "wheel" -> withContext(Dispatchers.Main) {
            // clicks is passed as the wheel rotation.
            val (x, y, clicks) = arg.split(" ").map { it.toInt() }
            val pane = window.contentPane()
            val target = SwingUtilities.getDeepestComponentAt(pane, x, y)
                ?: pane
            val at = SwingUtilities
                .convertPoint(pane, x, y, target)
            // negativo sobe, positivo desce
            target.dispatchEvent(MouseWheelEvent(
                target, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(),
                0, at.x, at.y, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL,
                3, clicks,
            ))
        }
        "key" -> withContext(Dispatchers.Main) {
            // nome de KeyEvent: ESCAPE, RIGHT, UP...
            val code = KeyEvent::class.java
                .getField("VK_" + arg).getInt(null)
            val target = target(window)
            // O Enter também gera um KEY_TYPED com '\n'.
            val now = System.currentTimeMillis()
            // Press and release share a base time 30 ms apart; KEY_TYPED uses key code 0
            // (VK_UNDEFINED), as that event type requires.
            target.dispatchEvent(KeyEvent(target, KeyEvent.KEY_PRESSED, now,
                0, code, KeyEvent.CHAR_UNDEFINED))
            if (code == KeyEvent.VK_ENTER)
                target.dispatchEvent(KeyEvent(target, KeyEvent.KEY_TYPED, now,
                    0, 0, '\n'))
            target.dispatchEvent(KeyEvent(target, KeyEvent.KEY_RELEASED, now + 30,
                0, code, KeyEvent.CHAR_UNDEFINED))
        }
        "type" -> withContext(Dispatchers.Main) {
            // Texto como KEY_TYPED no componente com foco.
            val target = target(window)
            // Only KEY_TYPED is sent, with no press or release, so handlers listening to
            // KEY_PRESSED never see this text.
            for (ch in arg)
                target.dispatchEvent(KeyEvent(target, KeyEvent.KEY_TYPED,
                    System.currentTimeMillis(), 0, 0, ch))
        }
        "player" -> withContext(Dispatchers.Main) {
            // A null describe hook writes a placeholder instead of failing.
            File(dir, "player.txt").writeText(
                PlayerTestHooks.describe?.invoke() ?: "nenhum vídeo aberto"
            )
        }
        "endvideo" -> withContext(Dispatchers.Main) {
            // Without an end hook the command fails with an error reply.
            val endStream = PlayerTestHooks.endStream ?: error("nenhum vídeo aberto")
            endStream()
        }
        "holdkey" -> {
            // nome ms: a tecla fica segura (KEY_PRESSED repetido a cada
            // 50 ms, KEY_RELEASED ao fim).
            val (name, ms) = arg.split(" ")
            val code = KeyEvent::class.java.getField("VK_" + name).getInt(null)
            // Wall-clock deadline: e.g. ms = 200 gives about four presses 50 ms apart; ms of 0 or
            // less sends only the release.
            val until = System.currentTimeMillis() + ms.toLong()
            while (System.currentTimeMillis() < until) {
                withContext(Dispatchers.Main) {
                    // The target is looked up again on each repeat, so a focus change during the
                    // hold is followed.
                    val target = target(window)
                    target.dispatchEvent(KeyEvent(target, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                        0, code, KeyEvent.CHAR_UNDEFINED))
                }
                delay(50)
            }
            withContext(Dispatchers.Main) {
                val target = target(window)
                target.dispatchEvent(KeyEvent(target, KeyEvent.KEY_RELEASED, System.currentTimeMillis(),
                    0, code, KeyEvent.CHAR_UNDEFINED))
            }
        }
        "wait" -> delay(arg.toLong())
        else -> error("comando desconhecido: $line")
    }
    // Runs after every command that completes, including "wait", spacing consecutive lines of a
    // batch.
    delay(120)
}

/**
 * A Frame that is not a JFrame throws ClassCastException here, reported as "erro".
 */
private fun Frame.contentPane(): Container = (this as JFrame).contentPane

// Componente com foco; senão o mais fundo em (10,10); senão a própria janela.
private fun target(window: Frame): Component =
    window.mostRecentFocusOwner
        ?: SwingUtilities.getDeepestComponentAt(window.contentPane(), 10, 10)
        ?: window
