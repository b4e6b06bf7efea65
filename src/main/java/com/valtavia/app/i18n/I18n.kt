/*
 * Keeps the UI strings in one table per language and returns the one for the current language.
 * [init] restores the saved choice and gives [toggle] a store to write to. Before [init], lookups
 * use Portuguese and [toggle] switches without saving. [language] is Compose state, so every
 * composable that read [t] recomposes after a switch.
 */
package com.valtavia.app.i18n

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valtavia.app.platform.Prefs

/** Every string the UI shows, in Portuguese (the default) and English. */
object I18n {
    private val tables = mapOf(
        "pt" to mapOf(
            "search" to "Buscar",
            "loading" to "Carregando…",
            "error" to "Não foi possível carregar os vídeos.",
            "retry" to "Tentar de novo",
            "empty" to "Nada encontrado.",
            "exit" to "Sair",
            "language" to "English",
            "update" to "Versão %s disponível",
            "copyLink" to "Copiar link",
            "copied" to "Link copiado",
            "copyFailed" to "Não foi possível copiar o link",
            "play" to "Reproduzir",
            "pause" to "Pausar",
            "back" to "Voltar",
            "streamError" to "Não foi possível abrir o vídeo",
        ),
        "en" to mapOf(
            "search" to "Search",
            "loading" to "Loading…",
            "error" to "Could not load the videos.",
            "retry" to "Retry",
            "empty" to "Nothing found.",
            "exit" to "Exit",
            "language" to "Português",
            "update" to "Version %s available",
            "copyLink" to "Copy link",
            "copied" to "Link copied",
            "copyFailed" to "Could not copy the link",
            "play" to "Play",
            "pause" to "Pause",
            "back" to "Back",
            "streamError" to "Could not open the video",
        ),
    )

    private var prefs: Prefs? = null

    var language by mutableStateOf("pt")
        private set

    /** Restores the language saved by [toggle]. */
    fun init(prefs: Prefs) {
        this.prefs = prefs
        // A saved value that names no table, or no saved value, falls back to "pt", so [t] never
        // looks up a missing language.
        language = prefs["language"]?.takeIf { it in tables } ?: "pt"
    }

    fun toggle() {
        language = if (language == "pt") "en" else "pt"
        prefs?.set("language", language)
    }

    /**
     * Both lookups throw when the key is absent. [args] fill the placeholders: t("update",
     * "1.1.0") gives "Versão 1.1.0 disponível" in Portuguese.
     */
    fun t(key: String, vararg args: Any): String = tables.getValue(language).getValue(key).format(*args)
}
