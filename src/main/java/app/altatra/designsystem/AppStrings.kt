/*
 * Translates English UI text into the current language using a JSON catalog read from assets. load
 * must run first; until then, text returns its input unchanged. text tries an exact key, then
 * placeholder patterns, then retries after stripping leading symbols. language is Compose state,
 * so readers recompose when it changes.
 */
package app.altatra.designsystem

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject
import kotlin.text.Regex
import kotlin.text.RegexOption

object AppStrings {
    var language by mutableStateOf(AppLanguage.English)
        private set

    @JvmName("chooseLanguage")
    fun setLanguage(language: AppLanguage) {
        this.language = language
    }

    private var catalog = JSONObject()
    private var patterns: List<Pair<Regex, JSONObject>> = emptyList()

    fun load(context: Context) {
        ActionNames.load(context)
        catalog = JSONObject(
            context.assets.open("ui-translations.json").bufferedReader().use { it.readText() }
        )
        // Only keys containing "{0}" become anchored regexes, sorted so the template with the
        // longest literal text is tried first; "Delete {0} items" matches lazily as "Delete (.*?)
        // items".
        patterns = catalog.keys().asSequence()
            .filter { "{0}" in it }
            .sortedByDescending { key -> key.replace(Regex("""\{[0-9]+\}"""), "").length }
            .map { key ->
                val regex = Regex("""\{[0-9]+\}""").split(key).joinToString("(.*?)") {
                    Regex.escape(it)
                }
                Regex("^$regex$", RegexOption.DOT_MATCHES_ALL) to catalog.getJSONObject(key)
            }
            .toList()
    }

    fun text(source: String): String {
        // English is the source language, so no lookup is made.
        if (language == AppLanguage.English) {
            return source
        }
        val exact = catalog.optJSONObject(source)?.optString(language.code).orEmpty()
        if (exact.isNotEmpty()) return exact
        patterns.forEach { (regex, translation) ->
            val match = regex.matchEntire(source) ?: return@forEach
            val template = translation.optString(language.code)
            if (template.isEmpty()) return@forEach
            // Each "{n}" in the translation takes capture group n+1, so "{0}" gets group 1; an
            // index with no group keeps its token.
            return Regex("""\{([0-9]+)\}""").replace(template) { token ->
                match.groupValues.getOrNull(token.groupValues[1].toInt() + 1) ?: token.value
            }
        }
        // Leading symbols (no letters or digits) are kept and the rest is translated on its own
        val markerPrefix = Regex("^([^\\p{L}\\p{N}]+)(.+)$", RegexOption.DOT_MATCHES_ALL)
            .matchEntire(source)
        if (markerPrefix != null) {
            val inner = markerPrefix.groupValues[2]
            val translation = text(inner)
            // The prefix is kept only if the inner text was translated, so "• Save" becomes "• "
            // plus the translation of "Save".
            if (translation != inner) return markerPrefix.groupValues[1] + translation
        }
        return source
    }
}
