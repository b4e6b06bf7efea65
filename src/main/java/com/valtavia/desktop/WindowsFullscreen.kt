/*
 * Switches a Windows frame between its normal decorated state and a borderless window covering its
 * whole monitor, calling user32 through JNA. toggle is the only entry point, and it picks enter or
 * exit by whether a Saved snapshot is held, so that field is the only state. enter reads the
 * style, rectangle and monitor bounds before it stores anything. exit puts the saved style and
 * rectangle back before it lets AWT maximize the window again.
 */
package com.valtavia.desktop

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.awt.Frame

/**
 * Borderless fullscreen for a window on Windows.
 *
 * Entering strips `WS_CAPTION`, `WS_THICKFRAME` and `WS_MAXIMIZE` from the window
 * style and spans the window over its monitor's exact `rcMonitor` bounds. The
 * previous style, window rectangle and maximized state are remembered and put
 * back when leaving.
 */
object WindowsFullscreen {

    /**
     * JNA binds each method here to the user32 export with the same name, so the W-suffixed names
     * must stay exactly as they are.
     */
    private interface User32 : Library {
        fun GetWindowLongPtrW(hWnd: Pointer, index: Int): Long
        fun SetWindowLongPtrW(hWnd: Pointer, index: Int, value: Long): Long
        fun SetWindowPos(
            hWnd: Pointer,
            insertAfter: Pointer?,
            x: Int, y: Int, cx: Int, cy: Int,
            flags: Int,
        ): Boolean
        fun GetWindowRect(hWnd: Pointer, rect: Memory): Boolean
        fun MonitorFromWindow(hWnd: Pointer, flags: Int): Pointer?
        fun GetMonitorInfoW(monitor: Pointer, info: Memory): Boolean
    }

    /**
     * Null when the library cannot load, for example off Windows, which turns both enter and exit
     * into no-ops.
     */
    private val user32: User32? by lazy {
        runCatching { Native.load("user32", User32::class.java) }.getOrNull()
    }

    /**
     * rect holds left, top, right and bottom in screen pixels, as GetWindowRect filled them.
     */
    private class Saved(val style: Long, val maximized: Boolean, val rect: IntArray)

    /**
     * Non-null only while fullscreen is on; enter sets it only after every lookup it makes has
     * succeeded.
     */
    private var saved: Saved? = null

    val isOn: Boolean get() = saved != null

    fun toggle(window: Frame) {
        if (isOn) exit(window) else enter(window)
    }

    private fun enter(window: Frame) {
        val u = user32 ?: return
        val hwnd = Native.getComponentPointer(window) ?: return

        // Maximized state is dropped before the style and rectangle are read, and remembered so
        // exit can maximize the window again.
        val wasMaximized = window.extendedState and Frame.MAXIMIZED_BOTH == Frame.MAXIMIZED_BOTH
        if (wasMaximized) window.extendedState = Frame.NORMAL

        val style = u.GetWindowLongPtrW(hwnd, GWL_STYLE)
        val rect = Memory(16).also { u.GetWindowRect(hwnd, it) }.getIntArray(0, 4)

        val monitor = u.MonitorFromWindow(hwnd, MONITOR_DEFAULTTONEAREST) ?: return
        // MONITORINFO is 40 bytes: cbSize, rcMonitor, rcWork and dwFlags; cbSize must be filled in
        // for GetMonitorInfoW to accept the buffer.
        val info = Memory(40).apply {
            clear()
            setInt(0, 40) // cbSize: MONITORINFO
        }
        if (!u.GetMonitorInfoW(monitor, info)) return

        val mon = info.getIntArray(4, 4) // rcMonitor: left, top, right, bottom
        val left = mon[0]
        val top = mon[1]
        // A monitor with rcMonitor (-1920, 0, 0, 1080) gives left -1920, top 0, width 1920 and
        // height 1080.
        val width = mon[2] - left
        val height = mon[3] - top

        saved = Saved(style, wasMaximized, rect)

        u.SetWindowLongPtrW(hwnd, GWL_STYLE, style and FULLSCREEN_REMOVED_STYLES.inv())
        // FRAME_CHANGED makes Windows recompute the frame after the style change, and the z-order
        // flags keep the window's stacking position.
        u.SetWindowPos(hwnd, null, left, top, width, height, FRAME_CHANGED or NO_Z_ORDER or NO_OWNER_Z_ORDER)
    }

    private fun exit(window: Frame) {
        val s = saved ?: return
        // Cleared before the lookups below, so fullscreen reads as off even when the restore
        // cannot run.
        saved = null
        val u = user32 ?: return
        val hwnd = Native.getComponentPointer(window) ?: return

        // WS_MAXIMIZE is masked so the saved rectangle is applied to a normal window; maximizing
        // is left to the extendedState step at the end.
        u.SetWindowLongPtrW(hwnd, GWL_STYLE, s.style and WS_MAXIMIZE.inv())

        val r = s.rect
        u.SetWindowPos(hwnd, null, r[0], r[1], r[2] - r[0], r[3] - r[1], FRAME_CHANGED or NO_Z_ORDER or NO_OWNER_Z_ORDER)

        if (s.maximized) window.extendedState = Frame.MAXIMIZED_BOTH
    }

    /**
     * Index passed to GetWindowLongPtrW and SetWindowLongPtrW to select the window style.
     */
    private const val GWL_STYLE = -16
    private const val WS_CAPTION = 0x00C00000L
    private const val WS_THICKFRAME = 0x00040000L
    private const val WS_MAXIMIZE = 0x01000000L
    private const val FULLSCREEN_REMOVED_STYLES = WS_CAPTION or WS_THICKFRAME or WS_MAXIMIZE
    private const val MONITOR_DEFAULTTONEAREST = 2
    private const val FRAME_CHANGED = 0x0020
    private const val NO_Z_ORDER = 0x0004
    private const val NO_OWNER_Z_ORDER = 0x0200
}
