package app.altatra.canvas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.runtime.Composable

import app.altatra.designsystem.ActionLabel
import app.altatra.designsystem.UiIcon
import app.altatra.designsystem.UiText
import app.altatra.designsystem.tr

/**
 * Shared composable lambdas used by the brush library screens, held once
 * so they are not recreated on every recomposition.
 */
object ComposableSingletonsBrushLibrary {

    /** Text button content: "Delete preset". */
    val deletePresetLabel: @Composable RowScope.() -> Unit = { ActionLabel("Delete preset") }

    /** Text button content: "Keep preset". */
    val keepPresetLabel: @Composable RowScope.() -> Unit = { ActionLabel("Keep preset") }

    /** Search icon without a content description. */
    val searchIcon: @Composable () -> Unit = { UiIcon(Icons.Rounded.Search, null) }

    /** Clear (X) icon, described as "Clear". */
    val clearIcon: @Composable () -> Unit = { UiIcon(Icons.Rounded.Close, tr("Clear")) }

    /** Text button content: "Reset filters". */
    val resetFiltersLabel: @Composable RowScope.() -> Unit = { ActionLabel("Reset filters") }

    /** Empty composable content. */
    val emptyContent: @Composable () -> Unit = {}

    /** Text button content: "Done". */
    val doneLabel: @Composable RowScope.() -> Unit = { ActionLabel("Done") }

    /** "Brush name" text. */
    val brushNameText: @Composable () -> Unit = { UiText("Brush name") }

    /** Text button content: "Save brush". */
    val saveBrushLabel: @Composable RowScope.() -> Unit = { ActionLabel("Save brush") }

    /** Text button content: "Cancel". */
    val cancelLabel: @Composable RowScope.() -> Unit = { ActionLabel("Cancel") }
}
