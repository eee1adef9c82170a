package app.altatra.designsystem

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The app's dialog: [title], a [content] body that scrolls when tall, a [confirmButton] slot and an
 * optional [dismissButton]; [icon] names the art drawn above the title.
 */
@Composable
fun PolishedDialog(
    onDismiss: () -> Unit,
    title: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit = {},
    dismissButton: (@Composable () -> Unit)? = null,
    containerColor: Color = Ink.tokens.panelStrong,
    icon: String? = null,
    content: @Composable () -> Unit,
) {
    // The icon name goes through contextIcon and is drawn at 32 dp in the accent colour. With no
    // name the icon slot is empty.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = confirmButton,
        dismissButton = dismissButton,
        icon = icon?.let { { UiIcon(contextIcon(it), null, Modifier.size(32.dp), Ink.tokens.accent) } },
        title = title,
        text = { Column(Modifier.verticalScroll(rememberScrollState())) { content() } },
        shape = RoundedCornerShape(24.dp),
        containerColor = containerColor,
        titleContentColor = Ink.tokens.text,
        textContentColor = Ink.tokens.text,
    )
}

/** The app's bottom sheet, in the panel colour of the current theme; [enabled] false turns its
 *  drag gestures off. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PolishedSheet(
    onDismiss: () -> Unit,
    sheetState: SheetState = rememberModalBottomSheetState(),
    containerColor: Color = Ink.tokens.panelStrong,
    enabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The default container colour is read from the theme at the call site.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        sheetGesturesEnabled = enabled,
        containerColor = containerColor,
        contentColor = Ink.tokens.text,
        content = content,
    )
}
