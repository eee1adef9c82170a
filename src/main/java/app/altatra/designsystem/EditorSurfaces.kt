/*
 * Provides the Compose pieces of an editor screen: an inspector panel, a rule that picks a posture
 * from window size, and a dock of action buttons. The inspector puts a header with a close button
 * above a body that fills the remaining height and can scroll. The dock lays its actions out as a
 * vertical rail or an evenly split row. Each dock entry becomes a StudioButton whose icon comes
 * from an EditorActions lookup by the action's name.
 */
package app.altatra.designsystem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun EditorInspector(
    title: String,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    scrollBody: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One remembered state drives both the scroll modifier and the hint check below, and it keeps
    // the scroll position across recompositions.
    val scroll = rememberScrollState()
    Surface(modifier = modifier, shape = RoundedCornerShape(22.dp), color = Ink.tokens.panelStrong) {
        Column(
            Modifier.fillMaxSize().imePadding().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                UiText(title, Modifier.weight(1f), Ink.tokens.text, 15.sp)
                StudioButton(contextIcon("Close"), "Close", onClose)
            }
            // weight(1f) gives the body all height left after the header, so the hint below stays
            // pinned at the bottom instead of scrolling away.
            Column(
                Modifier.weight(1f).fillMaxWidth()
                    .then(if (scrollBody) Modifier.verticalScroll(scroll) else Modifier),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) { content() }
            // Hint shown while more scrollable content remains below.
            if (scrollBody && scroll.canScrollForward) {
                UiText("Swipe for more", color = Ink.tokens.textDim, fontSize = 10.sp)
            }
        }
    }
}

/**
 * Both larger postures also need a height of at least 480, so 1000x400 gives Phone and 700x500
 * gives Fold; the widest test runs first so tablet sizes never land on Fold.
 */
fun editorPosture(widthDp: Float, heightDp: Float): EditorPosture = when {
    widthDp >= 960f && heightDp >= 480f -> EditorPosture.Tablet
    widthDp >= 600f && heightDp >= 480f -> EditorPosture.Fold
    else -> EditorPosture.Phone
}

@Composable
fun EditorDock(
    actions: List<EditorDockAction>,
    rail: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // In rail mode entries keep their natural size; in row mode each gets weight 1f, so widths
    // split evenly.
    if (rail) {
        Column(
            modifier, verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { actions.forEach { EditorDockEntry(it) } }
    } else {
        Row(
            modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) { actions.forEach { EditorDockEntry(it, Modifier.weight(1f)) } }
    }
}

@Composable
private fun EditorDockEntry(action: EditorDockAction, modifier: Modifier = Modifier) {
    // A missing match gives null, so the icon falls back to "Tune"; "More tools" always uses the
    // MoreHoriz icon, and three long names get shorter captions.
    val semantic = EditorActions.find(action.name)
    StudioButton(
        icon = if (action.name == "More tools") Icons.Rounded.MoreHoriz else contextIcon(semantic?.art ?: "Tune"),
        label = action.name,
        onClick = action.run,
        modifier = modifier,
        selected = action.selected,
        enabled = action.enabled,
        caption = when (action.name) {
            "Edit points" -> "Points"
            "Combine shapes" -> "Combine"
            "More tools" -> "Tools"
            else -> action.name
        },
        showLabel = true,
    )
}
