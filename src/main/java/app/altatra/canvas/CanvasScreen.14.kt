package app.altatra.canvas

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.altatra.designsystem.Ink

/**
 * Compact form factor: the tool rail becomes a bottom bar, the settings panel a
 * sheet, the timeline collapses to a strip. Sheet state lives here (shown as
 * dialogs) so it survives rotation via [rememberSaveable].
 */
@Composable
private fun CompactLayout(
    model: CanvasViewModel,
    dark: Boolean,
    onToggleTheme: () -> Unit,
    share: () -> Unit,
    exit: () -> Unit,
    onMotion: (() -> Unit)? = null,
) {
    val tokens = Ink.tokens
    // Key of the sheet to show first, if any.
    val initialSheetKey: String? = null
    // Only Layers, Project, Tools, Brushes and Options come from keys; "settings" maps to Options.
    // Any other key, including null, starts with no sheet. Only Options and Tools render an
    // overlay below.
    var sheet by rememberSaveable {
        mutableStateOf(
            when (initialSheetKey) {
                "layers" -> Sheet.Layers
                "project" -> Sheet.Project
                "tools" -> Sheet.Tools
                "brushes" -> Sheet.Brushes
                "settings" -> Sheet.Options
                else -> Sheet.None
            }
        )
    }
    // Saved with the sheet so the timeline is collapsed only once per screen instance; after
    // rotation the effect reruns but leaves whatever the user chose in place.
    var initialized by rememberSaveable { mutableStateOf(false) }

    // Opens the given sheet, or closes it if it is already open.
    fun toggle(target: Sheet) {
        // Tapping the same entry point twice closes its sheet. Tapping another entry point
        // replaces the open sheet, so at most one shows at a time.
        sheet = if (sheet == target) Sheet.None else target
    }

    // Commits any pending selection before the tool changes, so switching tools from the insert
    // sheet never drops the selection. Then the sheet closes.
    fun choose(tool: Tool) {
        model.commitSelection()
        model.setTool(tool)
        sheet = Sheet.None
    }

    // Keyed on Unit, so this runs on each entry into composition, including after a configuration
    // change. The saved flag is what makes the collapse one-shot.
    LaunchedEffect(Unit) {
        if (!initialized) {
            // Phones have little vertical room: start with the strip collapsed.
            model.setTimelineCollapsed(true)
            initialized = true
        }
    }
    // A back press dismisses the open canvas sheet instead of leaving the editor.
    BackHandler(enabled = sheet != Sheet.None) { sheet = Sheet.None }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(tokens.background)) {
            CanvasHeader(
                model = model,
                onShare = share,
                onExit = exit,
                onOpenSettings = { toggle(Sheet.Options) },
                compact = true,
            )
            // Canvas owns the middle of the screen.
            Box(Modifier.fillMaxWidth().weight(1f)) {
                // Drawn first so the floating controls below stack above the canvas and take
                // touches before it.
                CanvasArea(model, Modifier.fillMaxSize(), onMotion)
                // Shape confirm: stacked under Done so it never overlaps the bar.
                FloatingShapeConfirm(
                    model = model,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(tokens.spaceL)
                        .padding(bottom = tokens.controlHeightLarge + tokens.spaceS),
                )
                // Selection actions.
                FloatingSelectionBar(
                    model = model,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(horizontal = tokens.spaceM, vertical = tokens.spaceM),
                )
                // Done floats in the corner that follows the pen side.
                FloatingDoneButton(
                    model = model,
                    modifier = Modifier
                        .align(doneAlignment(model.penSide))
                        .padding(tokens.spaceL),
                )
            }
            // The strip and rail sit after the weighted canvas box, so they keep their natural
            // height and the canvas takes whatever is left.
            TimelineStrip(
                model = model,
                modifier = Modifier.fillMaxWidth(),
                compact = true,
            )
            ToolRail(
                model = model,
                onOpenInsert = { toggle(Sheet.Tools) },
                modifier = Modifier.fillMaxWidth(),
                compact = true,
            )
        }
        // Modal overlays for the open sheet.
        when (sheet) {
            // Capped at 90% of the height so a strip of canvas stays visible behind the dialog.
            // The scroll comes last so padding and system bar insets stay inside the scrolled
            // content.
            Sheet.Options -> {
                AdaptiveDialog(onDismissRequest = { sheet = Sheet.None }) {
                    SettingsPanel(
                        model,
                        modifier = Modifier
                            .fillMaxWidth()
                            .fillMaxHeight(0.9f)
                            .background(tokens.surfaceElevated)
                            .padding(tokens.spaceL)
                            .systemBarsPadding()
                            .verticalScroll(rememberScrollState()),
                    )
                }
            }
            Sheet.Tools -> {
                // Dismissing the dialog clears the sheet state. Otherwise it would reopen on the
                // next recomposition.
                AdaptiveDialog(onDismissRequest = { sheet = Sheet.None }) {
                    InsertPanel(
                        model,
                        onChoose = { tool -> choose(tool) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(tokens.surfaceElevated)
                            .padding(tokens.spaceL)
                            .systemBarsPadding()
                            .verticalScroll(rememberScrollState()),
                    )
                }
            }
            else -> Unit
        }
    }
}
