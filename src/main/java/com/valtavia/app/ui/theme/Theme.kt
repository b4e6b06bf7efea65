/*
 * Defines the app's fixed colors and a dark Material scheme built from them, which wraps the whole
 * UI.
 */
package com.valtavia.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object FpColors {
    val background = Color(0xFF10141C)
    val surfaceRaised = Color(0xFF222A38)
    val textPrimary = Color(0xFFF2F4F8)
    val textSecondary = Color(0xFFA9B2C3)
    /** Focus rings and the main buttons. */
    val accent = Color(0xFFFFB02E)
}

@Composable
fun ValtaViaTheme(content: @Composable () -> Unit) {
    // Material components with no explicit color take these, so filled buttons use accent with
    // text in the background color.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = FpColors.accent,
            onPrimary = FpColors.background,
            background = FpColors.background,
            onBackground = FpColors.textPrimary,
            surface = FpColors.surfaceRaised,
            onSurface = FpColors.textPrimary,
            onSurfaceVariant = FpColors.textSecondary,
        ),
        content = content,
    )
}
