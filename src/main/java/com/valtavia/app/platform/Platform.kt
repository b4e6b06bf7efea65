package com.valtavia.app.platform

import androidx.compose.runtime.staticCompositionLocalOf
import coil3.ImageLoader
import coil3.PlatformContext
import coil3.disk.DiskCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import okio.Path.Companion.toOkioPath
import java.io.File
import java.util.Properties

data class AppConfig(
    val apiBaseUrl: String,
    val mediaBaseUrl: String,
    val versionCode: Int,
    val versionName: String,
    val updateManifestPath: String? = null,
)

/** What the app asks of the program that hosts it. */
interface PlatformActions {
    /** False when the text could not be put on the clipboard. */
    fun copyToClipboard(text: String): Boolean
    /** Shows a short message to the user. */
    fun message(text: String)
    fun closeApp()
}

val LocalPlatformActions = staticCompositionLocalOf<PlatformActions> {
    error("PlatformActions não foi fornecido")
}

class Platform(val config: AppConfig, private val home: File) {
    val cacheDir = File(home, "cache")

    fun prefs(name: String) = Prefs(File(home, "$name.properties"))
}

/** A small key-value store kept in a properties file. */
class Prefs(private val file: File) {
    private val values = Properties().apply {
        if (file.exists()) file.inputStream().use { load(it) }
    }

    operator fun get(key: String): String? = values.getProperty(key)

    operator fun set(key: String, value: String) {
        values.setProperty(key, value)
        file.parentFile.mkdirs()
        file.outputStream().use { values.store(it, null) }
    }
}

/**
 * The platform of the desktop program, kept under the user's home. VALTAVIA_API_URL and
 * VALTAVIA_MEDIA_URL, when set, replace the two base URLs.
 */
fun desktopPlatform(config: AppConfig) = Platform(
    config.copy(
        apiBaseUrl = System.getenv("VALTAVIA_API_URL") ?: config.apiBaseUrl,
        mediaBaseUrl = System.getenv("VALTAVIA_MEDIA_URL") ?: config.mediaBaseUrl,
    ),
    File(System.getProperty("user.home"), ".valtavia"),
)

fun buildImageLoader(ctx: PlatformContext, cacheDir: File): ImageLoader =
    ImageLoader.Builder(ctx)
        .components { add(OkHttpNetworkFetcherFactory()) }
        .diskCache { DiskCache.Builder().directory(cacheDir.toOkioPath()).build() }
        .build()
