/*
 * Composes the whole UI: the catalog, or the player in its place while the view model has an open
 * video. The catalog reads the view model's state to show one of four things: loading, an error
 * with retry, the empty line, or a grid of cards. An update notice appears above it when one was
 * found. Cards and the player's close write openVideo to switch screens. Strings come from I18n,
 * and messages and closing go through the host's PlatformActions.
 */
package com.valtavia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.valtavia.app.i18n.I18n
import com.valtavia.app.platform.LocalPlatformActions
import com.valtavia.app.player.PlayerScreen
import com.valtavia.app.ui.theme.FpColors

@Composable
fun ValtaViaApp(vm: AppViewModel) {
    // Started after the first composition is applied: an answer that arrived while it ran would
    // not recompose it.
    LaunchedEffect(vm) {
        vm.load()
        vm.checkUpdate()
    }
    // Read once so the smart cast holds for the call below.
    val video = vm.openVideo
    if (video != null) {
        // Closing sets openVideo to null, which removes PlayerScreen from the composition and so
        // releases its player.
        PlayerScreen(video, onClose = { vm.openVideo = null })
    } else {
        Catalog(vm)
    }
}

@Composable
private fun Catalog(vm: AppViewModel) {
    val actions = LocalPlatformActions.current
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(
                "ValtaVia ${vm.config.versionName}",
                color = FpColors.textPrimary,
                style = MaterialTheme.typography.headlineSmall,
            )
            OutlinedTextField(
                vm.query,
                onValueChange = { vm.query = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text(I18n.t("search")) },
                singleLine = true,
            )
            // Switching language recomposes every label here, since each one reads I18n.t.
            OutlinedButton(onClick = I18n::toggle) { Text(I18n.t("language")) }
            Button(onClick = actions::closeApp) { Text(I18n.t("exit")) }
        }
        // Present only after checkUpdate found a newer version. The button tells the user whether
        // the copy worked.
        vm.update?.let { update ->
            Row(
                Modifier.fillMaxWidth().background(FpColors.surfaceRaised, RoundedCornerShape(12.dp)).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(I18n.t("update", update.versionName), Modifier.weight(1f), color = FpColors.textPrimary)
                Button(onClick = {
                    val copied = actions.copyToClipboard(update.url)
                    actions.message(I18n.t(if (copied) "copied" else "copyFailed"))
                }) { Text(I18n.t("copyLink")) }
            }
        }
        // Computed once, so the empty check and the grid use the same filtered list.
        val shown = vm.shown
        // The order matters. Loading hides everything else, and an error hides the stale list that
        // a failed retry leaves in videos.
        when {
            vm.loading -> Text(I18n.t("loading"), color = FpColors.textSecondary)
            vm.failed -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(I18n.t("error"), color = FpColors.textPrimary)
                Button(onClick = vm::load) { Text(I18n.t("retry")) }
            }
            shown.isEmpty() -> Text(I18n.t("empty"), color = FpColors.textSecondary)
            else -> LazyVerticalGrid(
                GridCells.Adaptive(240.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Adaptive fits as many columns as there is room for, each at least 240 dp wide.
                // Keying by id keeps each card's state with its video when the filter changes the
                // list.
                items(shown, key = { it.id }) { video -> VideoCard(video) { vm.openVideo = video } }
            }
        }
    }
}

/** A focusable card; a click, or Enter while focused, opens the video. */
@Composable
private fun VideoCard(video: Video, onOpen: () -> Unit) {
    // Local to the card, and used only for the border color.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    // The border keeps its width when unfocused, only turning transparent, so the card's size does
    // not change as focus moves.
    Column(
        Modifier
            .onFocusChanged { focused = it.isFocused }
            .border(3.dp, if (focused) FpColors.accent else Color.Transparent, shape)
            .clip(shape)
            .background(FpColors.surfaceRaised)
            .clickable(onClick = onOpen),
    ) {
        // At 16:9, a 240 dp wide card gets a 135 dp tall thumbnail.
        AsyncImage(
            video.thumbnailUrl,
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
            contentScale = ContentScale.Crop,
        )
        Text(video.title, Modifier.padding(12.dp), color = FpColors.textPrimary)
    }
}
