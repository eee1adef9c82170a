package app.altatra.home

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.altatra.designsystem.GlassPanel
import app.altatra.designsystem.InkTokens
import app.altatra.designsystem.pressable

/**
 * LazyList item body for the templates section; each card starts a new drawing.
 */
private class TemplateItemContent(
    private val items: List<Triple<*, *, *>>,
    private val onNew: Function3<*, *, *, *>,
    private val tokens: InkTokens,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Elements are untyped triples; TemplateCardContent and the action interpret them, so item
        // order must match their expectations.
        val item = items[index]
        // Remembered per callback and item so recomposition reuses the click action until either
        // changes.
        val create = remember(onNew, item) { NewFromTemplateAction(onNew, item) }
        GlassPanel(
            modifier = Modifier.pressable(onClick = create),
            shape = RoundedCornerShape(18.dp),
            padding = PaddingValues(16.dp),
        ) { TemplateCardContent(item, tokens) }
    }
}
