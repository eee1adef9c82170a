/*
 * Renders one new-drawing template card for the gallery's lazy list. Each item is an untyped
 * triple holding the project kind, the title string and the canvas preset. Tapping calls onNew
 * with those three values in order. The card's body casts them back to their types to show the
 * preset icon, a title and a kind-and-subtitle line. Any other element type makes these casts
 * throw when the card is drawn.
 */
package app.altatra.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.altatra.canvas.templateTitle
import app.altatra.designsystem.GlassPanel
import app.altatra.designsystem.InkTokens
import app.altatra.designsystem.UiIcon
import app.altatra.designsystem.UiText
import app.altatra.designsystem.pressable
import app.altatra.designsystem.tr
import app.altatra.doc.CanvasPreset
import app.altatra.doc.ProjectKind

class TemplateItemContent(
    private val items: List<Triple<*, *, *>>,
    private val onNew: Function3<*, *, *, *>,
    private val tokens: InkTokens,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Remembered on onNew and item, so the click handler stays the same instance across
        // recompositions.
        val create = remember(onNew, item) { NewFromTemplateAction(onNew, item) }
        GlassPanel(
            modifier = Modifier.pressable(onClick = create),
            shape = RoundedCornerShape(18.dp),
            padding = PaddingValues(16.dp),
        ) { TemplateCardContent(item, tokens) }
    }
}

/** A template is (kind, title, preset), the arguments of the gallery's onNew in that order. */
private class NewFromTemplateAction(
    private val onNew: Function3<*, *, *, *>,
    private val item: Triple<*, *, *>,
) : () -> Unit {
    /**
     * Because of erasure this cast itself succeeds for any Function3, and a mismatch only surfaces
     * inside onNew. Its return value is discarded.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        (onNew as (Any?, Any?, Any?) -> Any?)(item.first, item.second, item.third)
    }
}

@Composable
private fun TemplateCardContent(item: Triple<*, *, *>, tokens: InkTokens) {
    // These casts throw ClassCastException if the triple's first value is not a ProjectKind or its
    // third is not a CanvasPreset.
    val kind = item.first as ProjectKind
    val preset = item.third as CanvasPreset
    Column(Modifier.width(150.dp)) {
        UiIcon(preset.icon, null, Modifier.size(28.dp), tokens.accent)
        Spacer(Modifier.height(8.dp))
        val title = item.second as String
        // For "__template_sketch", templateTitle gets "sketch" and the full string. A title
        // without the prefix is passed unchanged as both arguments.
        UiText(templateTitle(title.removePrefix("__template_"), title), color = tokens.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        // Only the kind name goes through tr; the preset subtitle is appended as is.
        UiText("${tr(kind.name)} · ${preset.subtitle}", color = tokens.textDim, fontSize = 12.sp, maxLines = 1, translate = false)
    }
}
