/*
 * Shows a dialog for choosing the pixel width and height of a new drawing or animation. The fields
 * start from the size stored in the "workspace" preferences, or 2048 if none is stored. Both
 * fields hold digit strings. Each recomposition parses them and checks them with CanvasSize.valid,
 * and that one result both enables Create and picks between a size summary and a hint. Create
 * stores the accepted size before calling onCreate, so the next dialog opens with it. Preset chips
 * and Swap only rewrite the two strings.
 */
package app.altatra.home

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.altatra.designsystem.Ink
import app.altatra.designsystem.PolishedDialog
import app.altatra.designsystem.UiText
import app.altatra.designsystem.tr
import app.altatra.doc.ProjectKind
import app.altatra.engine.CanvasSize

@Composable
fun CustomCanvasDialog(
    kind: ProjectKind,
    onDismiss: () -> Unit,
    onCreate: (width: Int, height: Int) -> Unit,
) {
    val tokens = Ink.tokens
    val context = LocalContext.current
    // Kept with remember so the preferences are looked up once, not on every recomposition.
    val storage = remember { context.getSharedPreferences("workspace", Context.MODE_PRIVATE) }
    // rememberSaveable keeps typed text across configuration changes; the stored value is read
    // only when no saved text exists.
    var width by rememberSaveable {
        mutableStateOf(storage.getInt("canvas-width", 2048).toString())
    }
    var height by rememberSaveable {
        mutableStateOf(storage.getInt("canvas-height", 2048).toString())
    }
    // Blank text parses to 0. The fields never hold more than five digits, so parsing cannot
    // overflow an Int.
    val widthPx = width.toIntOrNull() ?: 0
    val heightPx = height.toIntOrNull() ?: 0
    // Computed once here and shared by the Create button's enabled flag and the summary-or-hint
    // branch below.
    val valid = CanvasSize.valid(widthPx, heightPx)
    val presets = listOf(1024 to 1024, 1920 to 1080, 2048 to 2048)
    PolishedDialog(
        onDismiss = onDismiss,
        title = {
            UiText(
                text = if (kind == ProjectKind.Drawing) "Create a drawing" else "Create an animation",
                color = tokens.text,
            )
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (CanvasSize.valid(widthPx, heightPx)) {
                        // The size is stored only on Create, so edits made before a dismiss are
                        // not remembered. apply() writes in the background.
                        storage.edit()
                            .putInt("canvas-width", widthPx)
                            .putInt("canvas-height", heightPx)
                            .apply()
                        onCreate(widthPx, heightPx)
                    }
                },
                enabled = valid,
            ) { Text(tr("Create"), maxLines = 1, softWrap = false) }
        },
        icon = "NewCanvas",
        content = {
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    presets.forEach { preset ->
                        val selected = widthPx == preset.first && heightPx == preset.second
                        // A chip is selected whenever the parsed values match it, even when typed
                        // by hand: 1920 and 1080 highlight the chip. Square presets show their
                        // side length, and the one non-square preset shows "HD".
                        FilterChip(
                            selected = selected,
                            onClick = { width = preset.first.toString(); height = preset.second.toString() },
                            label = {
                                UiText(
                                    if (preset.first == preset.second) "${preset.first}" else "HD"
                                )
                            },
                            modifier = Modifier.heightIn(min = 48.dp),
                        )
                    }
                }
                UiText(text = "Canvas size in pixels", color = tokens.text)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // The filter drops every non-digit, so a pasted "1,920" becomes "1920".
                    // take(5) then caps the value at 99999.
                    OutlinedTextField(
                        value = width,
                        onValueChange = { width = it.filter { ch -> ch in '0'..'9' }.take(5) },
                        singleLine = true,
                        label = { Text(tr("Width"), softWrap = true, maxLines = 2) },
                        suffix = { Text("px") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.weight(1f),
                    )
                    OutlinedTextField(
                        value = height,
                        onValueChange = { height = it.filter { ch -> ch in '0'..'9' }.take(5) },
                        singleLine = true,
                        label = { Text(tr("Height"), softWrap = true, maxLines = 2) },
                        suffix = { Text("px") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.weight(1f),
                    )
                }
                // Swaps the raw text, not the parsed numbers, so blank or invalid input is swapped
                // as it is.
                TextButton(onClick = { val next = width; width = height; height = next }) { Text(tr("Swap"), maxLines = 1, softWrap = false) }
                if (valid) {
                    UiText(text = "$widthPx × $heightPx px", color = tokens.text)
                    // Multiplied as Long. For 1920 × 1080 this gives 2,073,600, which prints as
                    // "2.1 megapixels".
                    val pixels = widthPx.toLong() * heightPx.toLong()
                    UiText(text = "${String.format("%.1f", pixels / 1_000_000.0)} megapixels", color = tokens.textDim)
                    // Assumes 4 bytes per pixel. For 2048 × 2048 this is 4,194,304 × 4 / 1,048,576
                    // = 16.0 MB. String.format uses the default locale, so the decimal mark may be
                    // a comma.
                    val ram = pixels * 4.0 / (1024.0 * 1024.0)
                    UiText(text = "One pixel layer: ${String.format("%.1f", ram)} MB", color = tokens.textDim)
                } else {
                    // Shown whenever the check fails, including when a field is empty.
                    UiText(text = "Use 64–4096 pixels per side, up to 12 megapixels.", color = tokens.accent)
                }
                UiText(
                    text = "More layers and effects need more memory. Canvas size does not change when you zoom.",
                    color = tokens.textDim,
                )
            }
        },
        containerColor = tokens.panelStrong,
    )
}
