/*
 * Draws one canvas preset as a choice card wrapped in Entrance; tapping it calls onNew with the
 * fixed kind, a null string and that preset.
 */
package app.altatra.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.altatra.doc.CanvasPreset
import app.altatra.doc.ProjectKind

class PresetItem(
    private val items: List<CanvasPreset>,
    private val onNew: (ProjectKind?, String?, CanvasPreset?) -> Unit,
    private val kind: ProjectKind,
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
            val pr = items[i]
            // Entrance gets an index shifted by two, so preset 0 passes 2.
            Entrance(i + 2) {
                ChoiceCard(pr.icon, pr.title, pr.subtitle) { onNew(kind, null, pr) }
            }
        }
}
