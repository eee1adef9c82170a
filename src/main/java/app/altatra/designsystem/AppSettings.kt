/*
 * Builds the appearance and language settings UI. The two tr functions look strings up in
 * AppStrings. AppearanceOptions reads the current choice from LocalAppearance and sends changes
 * back through its chooseLanguage and chooseTheme callbacks, or through ActionNames for the two
 * toggles. AppearanceButton keeps a local open flag and, while the flag is true, shows a dialog
 * whose body is AppearanceOptions. In both pickers the highlighted tile is the entry equal to
 * appearance.language or appearance.theme, so it moves only when the Appearance read from
 * LocalAppearance changes.
 */
package app.altatra.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The app-wide user preferences (theme and language) exposed through a CompositionLocal.
 */
val LocalAppearance = staticCompositionLocalOf { Appearance(InkTheme.Studio, AppLanguage.English, {}, {}) }

/**
 * Translates [source] through the [AppStrings] table.
 */
fun tr(source: String): String = AppStrings.text(source)

/** The same as [tr], for a receiver: `"Close".tr()`. */
@JvmName("trReceiver")
fun String.tr(): String = AppStrings.text(this)

/**
 * The settings content: the action-name and learning-caption toggles followed by the language and
 * theme pickers. The pickers read the current choice from [LocalAppearance] and report picks through
 * its callbacks.
 */
@Composable
fun AppearanceOptions() {
    // LocalAppearance is a static CompositionLocal, so providing a new Appearance above this point
    // recomposes the whole subtree, not just the places that read it.
    val appearance = LocalAppearance.current
    // These tokens colour the surrounding chrome, the selection ring and the labels. Each theme
    // tile draws its preview with its own palette from tokensFor instead.
    val tokens = Ink.tokens
    // The Context is handed to the ActionNames setters together with each new switch value.
    val context = androidx.compose.ui.platform.LocalContext.current
    androidx.compose.foundation.layout.Column(
        androidx.compose.ui.Modifier.fillMaxWidth(),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
    ) {
        androidx.compose.foundation.layout.Row(
            androidx.compose.ui.Modifier.fillMaxWidth(),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            androidx.compose.foundation.layout.Column(androidx.compose.ui.Modifier.weight(1f)) {
                Text(tr("Show action names"), color = tokens.text)
                Text(
                    tr("Show the tool name when you tap a button."),
                    color = tokens.textDim,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The switch is controlled. Its position is whatever ActionNames.enabled returns
            // during composition, so it moves only if setEnabled changes that value and a
            // recomposition follows.
            Switch(
                checked = ActionNames.enabled,
                onCheckedChange = { ActionNames.setEnabled(context, it) },
            )
        }
        androidx.compose.foundation.layout.Row(
            androidx.compose.ui.Modifier.fillMaxWidth(),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            androidx.compose.foundation.layout.Column(androidx.compose.ui.Modifier.weight(1f)) {
                Text(tr("Learning captions"), color = tokens.text)
                Text(
                    tr("Keep short labels under unfamiliar tools."),
                    color = tokens.textDim,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Same controlled pattern as above, backed by ActionNames.learningCaptions and
            // setLearningCaptions.
            Switch(
                checked = ActionNames.learningCaptions,
                onCheckedChange = { ActionNames.setLearningCaptions(context, it) },
            )
        }
        Spacer(androidx.compose.ui.Modifier.height(12.dp))

        // Language picker: one flag tile per language with its native name underneath.
        Text(tr("Language"), color = tokens.text, style = MaterialTheme.typography.titleMedium)
        FlowRow(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceEvenly,
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
        ) {
            // Tiles appear in the declaration order of AppLanguage. The when below is used as an
            // expression, so every entry needs a flag branch or the code will not compile.
            AppLanguage.entries.forEach { lang ->
                val selected = lang == appearance.language
                androidx.compose.foundation.layout.Column(
                    modifier = androidx.compose.ui.Modifier.width(80.dp),
                    horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
                ) {
                    val flag = when (lang) {
                        AppLanguage.English -> "🇬🇧"    // 🇬🇧
                        AppLanguage.French  -> "🇫🇷"    // 🇫🇷
                        AppLanguage.Spanish -> "🇪🇸"    // 🇪🇸
                    }
                    // The 56dp box holds both the click handler and the semantics. A screen reader
                    // therefore announces the native name and selected state on the same element
                    // the user taps.
                    Box(
                        modifier = androidx.compose.ui.Modifier
                            .size(56.dp)
                            .semantics {
                                contentDescription = lang.nativeName
                                // The qualifier is required because the local val selected shadows
                                // the semantics property inside this lambda. Without it, the
                                // assignment targets the read-only local.
                                this.selected = selected
                            }
                            .clickable(role = Role.Button) { appearance.chooseLanguage(lang) },
                        contentAlignment = androidx.compose.ui.Alignment.Center,
                    ) {
                        Text(flag, fontSize = 30.sp)
                    }
                    // The native name stays in its own script. The selected language shows in the
                    // accent colour and every other language in textDim.
                    Text(
                        lang.nativeName,
                        color = if (selected) tokens.accent else tokens.textDim,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }

        Spacer(androidx.compose.ui.Modifier.height(12.dp))
        Text(
            tr("Workspace theme"),
            color = tokens.text,
            style = MaterialTheme.typography.titleMedium,
        )
        // One tile per workspace theme: a miniature workspace drawn in that theme's own colours,
        // with an accent ring around the active one.
        FlowRow(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceEvenly,
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
            maxItemsInEachRow = 2,
        ) {
            // t is the palette of the tile's theme and is used only to draw its miniature. For
            // example, a tile for a dark theme shows dark colours even while a light theme is
            // active.
            InkTheme.entries.forEach { theme ->
                val t = tokensFor(theme)
                val selected = theme == appearance.theme
                // The selected state and the translated theme name sit on the whole column,
                // covering both the preview and its caption.
                androidx.compose.foundation.layout.Column(
                    modifier = androidx.compose.ui.Modifier
                        .width(124.dp)
                        .semantics { this.selected = selected; contentDescription = tr(theme.name) }
                        .then(androidx.compose.ui.Modifier),
                    horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = androidx.compose.ui.Modifier
                            .size(88.dp)
                            .clickable(role = Role.Button) { appearance.chooseTheme(theme) },
                        contentAlignment = androidx.compose.ui.Alignment.Center,
                    ) {
                        // The 76dp canvas sits centred in the 88dp clickable box, leaving 6dp on
                        // each side. Offsets are given in dp and converted with toPx, so the
                        // drawing keeps its proportions at any density. For example, the toolbar
                        // strip is 76 - 10 = 66dp wide, starting 5dp in from the left edge.
                        Canvas(androidx.compose.ui.Modifier.size(76.dp)) {
                            val radius = CornerRadius(12.dp.toPx(), 12.dp.toPx())
                            val stroke = 3.dp.toPx()
                            // This fill covers the full canvas with 12dp corners. The later shapes
                            // are drawn on top of it in order.
                            drawRoundRect(t.backgroundSolid, cornerRadius = radius)
                            // Top toolbar strip.
                            drawRoundRect(
                                color = t.panelStrong,
                                topLeft = Offset(5.dp.toPx(), 5.dp.toPx()),
                                size = Size(size.width - 10.dp.toPx(), 12.dp.toPx()),
                                cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx()),
                            )
                            // Canvas square in plain white.
                            drawRect(
                                color = Color.White,
                                topLeft = Offset(18.dp.toPx(), 23.dp.toPx()),
                                size = Size(43.dp.toPx(), 43.dp.toPx()),
                            )
                            // Color dot on the left, in the theme's own accent.
                            drawCircle(
                                color = t.accent,
                                radius = 5.dp.toPx(),
                                center = Offset(9.dp.toPx(), 31.dp.toPx()),
                            )
                            // A single stroke slash on the canvas.
                            drawLine(
                                color = t.accent,
                                start = Offset(27.dp.toPx(), 53.dp.toPx()),
                                end = Offset(51.dp.toPx(), 35.dp.toPx()),
                                strokeWidth = 4.dp.toPx(),
                                cap = StrokeCap.Round,
                            )
                            // The ring is drawn last so it overlays the preview. It uses the
                            // active theme's accent, so the selection marker looks the same on
                            // every tile whatever that tile's palette is.
                            if (selected) drawRoundRect(
                                color = tokens.accent,
                                cornerRadius = radius,
                                style = Stroke(width = stroke),
                            )
                        }
                    }
                    // The enum constant's name doubles as the lookup key for tr, so renaming a
                    // theme changes which translation is found.
                    Text(
                        tr(theme.name),
                        color = if (selected) tokens.accent else tokens.textDim,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/**
 * Gear button that opens [AppearanceOptions] in a dialog.
 */
@Composable
fun AppearanceButton() {
    // This flag survives recomposition only. It is not saved, so the dialog closes if this
    // composable leaves composition or the activity is recreated.
    var open by remember { mutableStateOf(false) }

    // Tapping only sets the flag. The dialog appears on the recomposition that follows.
    ArtButton(Icons.Rounded.Settings, "Appearance & language", onClick = { open = true })
    if (open) {
        // Dismissing the dialog and pressing Done both just clear the flag. Nothing is applied on
        // close, because each pick has already been reported through the callbacks.
        PolishedDialog(
            onDismiss = { open = false },
            confirmButton = {
                TextButton(onClick = { open = false }) { Text(tr("Done")) }
            },
            title = { Text(tr("Settings")) },
            content = { AppearanceOptions() },
            containerColor = Ink.tokens.panelStrong,
            icon = "Settings",
        )
    }
}
