/*
 * Persists custom brush presets as one JSON array string under a single SharedPreferences key:
 * save serializes each preset's fields, and load parses them back through BrushPreset.validated,
 * dropping bad entries.
 */
package app.altatra.canvas

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Device-local custom brushes, stored as JSON in SharedPreferences.
 */
class BrushPresetStore(context: Context) {
    private val prefs = context.getSharedPreferences("custom_brushes", Context.MODE_PRIVATE)

    /**
     * If the stored string is not a JSON array, this yields an empty list; among duplicate ids the
     * first occurrence wins.
     */
    fun load(): List<BrushPreset> = runCatching {
        val arr = JSONArray(prefs.getString("presets_v1", "[]"))
        buildList {
            for (i in 0 until arr.length().coerceAtMost(100)) {
                // Each entry parses separately, so a missing field or a preset that validated
                // rejects is skipped without failing the load.
                runCatching {
                    val o = arr.getJSONObject(i)
                    BrushPreset.validated(
                        o.getString("id"), o.getString("name"), o.getString("base"),
                        o.getDouble("size").toFloat(), o.getDouble("opacity").toFloat(),
                        o.getInt("smoothing"),
                    )
                }.getOrNull()?.let { add(it) }
            }
        }.distinctBy { it.id }
    }.getOrDefault(emptyList())

    fun save(presets: List<BrushPreset>): Boolean = runCatching {
        val arr = JSONArray()
        presets.forEach { arr.put(JSONObject()
            .put("id", it.id).put("name", it.name).put("base", it.base)
            .put("size", it.size).put("opacity", it.opacity).put("smoothing", it.smoothing)) }
        // commit writes synchronously and its result is returned; an exception while building the
        // JSON also gives false.
        prefs.edit().putString("presets_v1", arr.toString()).commit()
    }.getOrDefault(false)
}
