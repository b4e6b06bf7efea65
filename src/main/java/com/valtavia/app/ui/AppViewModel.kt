/*
 * Loads the catalog and the update notice over HTTP and holds them as Compose state for the UI.
 * [load] and [checkUpdate] each launch a coroutine on the IO dispatcher that calls [get]. Any
 * failure becomes state (failed, or no notice) instead of an exception. The UI writes [query] and
 * [openVideo] directly. Base URLs are joined by plain concatenation, so they must end in "/".
 */
package com.valtavia.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valtavia.app.platform.Platform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** A clip of the catalog; both URLs are already resolved against mediaBaseUrl. */
data class Video(val id: String, val title: String, val thumbnailUrl: String, val streamUrl: String)

data class UpdateInfo(val versionName: String, val url: String)

class AppViewModel(platform: Platform) {
    val config = platform.config
    private val http = OkHttpClient()
    /**
     * SupervisorJob keeps a failed coroutine from cancelling the other one.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    var videos by mutableStateOf(emptyList<Video>())
        private set
    var loading by mutableStateOf(true)
        private set
    /** The host could not be reached or answered badly. */
    var failed by mutableStateOf(false)
        private set
    var query by mutableStateOf("")
    var update by mutableStateOf<UpdateInfo?>(null)
        private set
    /** The video the player shows; null shows the catalog. */
    var openVideo by mutableStateOf<Video?>(null)

    /**
     * An empty query matches every title, and since case is ignored "BLUE" matches "Ocean blue".
     */
    val shown get() = videos.filter { it.title.contains(query, ignoreCase = true) }

    fun load() {
        loading = true
        failed = false
        scope.launch {
            // A non-JSON body, a missing field or an HTTP error all reach onFailure. The previous
            // list stays in videos, but the catalog shows the error line while failed is set.
            runCatching {
                JSONArray(get(config.apiBaseUrl + "videos")).let { list ->
                    List(list.length()) { i ->
                        val item = list.getJSONObject(i)
                        Video(
                            item.getString("id"),
                            item.getString("title"),
                            config.mediaBaseUrl + item.getString("thumbnail"),
                            config.mediaBaseUrl + item.getString("stream"),
                        )
                    }
                }
            }.onSuccess { videos = it }.onFailure { failed = true }
            loading = false
        }
    }

    /** Shows the notice only for a manifest that names a newer version than this one. */
    fun checkUpdate() {
        val path = config.updateManifestPath ?: return
        scope.launch {
            update = runCatching {
                val manifest = JSONObject(get(config.mediaBaseUrl + path))
                // Only a strictly greater code shows the notice. With this build at 10, a manifest
                // with 11 shows it, one with 10 does not, and unreadable JSON also yields null.
                if (manifest.getInt("versionCode") > config.versionCode) {
                    UpdateInfo(manifest.getString("versionName"), manifest.getString("url"))
                } else null
            }.getOrNull()
        }
    }

    private fun get(url: String): String =
        http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            check(response.isSuccessful) { "HTTP ${response.code} em $url" }
            response.body!!.string()
        }
}
