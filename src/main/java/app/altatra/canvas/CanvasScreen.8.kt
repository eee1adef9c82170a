package app.altatra.canvas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.altatra.designsystem.ArtButton
import app.altatra.designsystem.Ink
import app.altatra.designsystem.Outfit
import app.altatra.designsystem.Pacifico
import app.altatra.designsystem.PolishedDialog
import app.altatra.designsystem.UiText
import app.altatra.designsystem.contextIcon
import app.altatra.doc.TextFont

/** Dialog for inserting a text object. */
@Composable
private fun TextDialog(model: CanvasViewModel) {
    val tk = Ink.tokens
    // rememberSaveable keeps the typed text across configuration changes. It starts empty each
    // time the dialog enters composition.
    var value by rememberSaveable { mutableStateOf("") }
    // Dismissing and Cancel both clear textRequest. Insert stays disabled while the text is blank,
    // so addText is never called with empty or whitespace-only input.
    PolishedDialog(
        onDismiss = { model.textRequest = null },
        confirm = { TextButton(onClick = { model.addText(value) }, enabled = value.isNotBlank()) { UiText("Insert") } },
        dismiss = { TextButton(onClick = { model.textRequest = null }) { UiText("Cancel") } },
        title = { UiText("Add text", fontWeight = FontWeight.Bold, color = tk.text) },
        container = tk.panelStrong,
    ) {
        Column {
            // Only Script previews in Pacifico. Every other font, including any added later,
            // previews in Outfit.
            val fam = if (model.textFont == TextFont.Script) Pacifico else Outfit
            // The preview uses the current ink colour so the inserted text looks as it will on the
            // canvas.
            val textColor = Color(model.color)
            // Dark ink on a dark theme falls back to the theme's text colour so the preview stays readable.
            OutlinedTextField(value, { value = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(fontFamily = fam, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, color = if (textColor.luminance() > 0.15f || !tk.isDark) textColor else tk.text),
                placeholder = { UiText("Type something…") },
                label = { UiText("Text") })
            Spacer(Modifier.height(10.dp))
            // Font picker: one button per font.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Every entry other than Bold gets the script icon. Tapping a button sets
                // model.textFont, which also switches the preview family above.
                TextFont.entries.forEach { f ->
                    ArtButton(
                        icon = contextIcon(if (f == TextFont.Bold) "FontBold" else "FontScript"),
                        label = f.label, selected = f == model.textFont, onClick = { model.textFont = f },
                    )
                }
            }
        }
    }
}
