/*
 * Shows the brush library, its preset editor and the stroke preview. Each composition re-filters
 * the catalogue from three saved filter states and lists the user's presets above it in one lazy
 * list, so filtering and presets share a single scroll. The editor and the delete confirmation are
 * driven by MutableState holders created in BrushLibrary and passed into the row content:
 * openBrushEditor sets the id and opens the editor, and requestDelete fills the pending preset.
 * BrushEditor seeds its fields from the preset it is given, or from the brush in use when it is
 * given none, and saves through the view model.
 */
package app.altatra.canvas

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.altatra.brushes.BrushCatalog
import app.altatra.brushes.BrushCategory
import app.altatra.brushes.BrushSpec
import app.altatra.designsystem.Ink
import app.altatra.designsystem.InkTokens
import app.altatra.designsystem.PolishedDialog
import app.altatra.designsystem.UiIcon
import app.altatra.designsystem.UiText
import app.altatra.designsystem.tr
import kotlin.math.PI
import kotlin.math.sin

/**
 * The brush library: the catalogue filtered by search, category and favourites, and the user's
 * own brushes, each with its editor. Picking a brush or a preset calls [onClose]; Done calls
 * [onDismiss] and shows only when [showDone] (a host with its own close button hides it).
 */
@Composable
fun BrushLibrary(
    vm: CanvasViewModel,
    modifier: Modifier = Modifier,
    onClose: () -> Unit,
    onDismiss: () -> Unit,
    showDone: Boolean = true,
) {
    val t = Ink.tokens
    // rememberSaveable keeps the query and the two filters below across configuration changes and
    // recreation.
    var query by rememberSaveable { mutableStateOf("") }
    var category by rememberSaveable { mutableStateOf<BrushCategory?>(null) }
    var favoritesOnly by rememberSaveable { mutableStateOf(false) }
    // Held as state objects rather than delegated, so they can be handed to helpers and row
    // content that write them.
    val editingId = rememberSaveable { mutableStateOf<String?>(null) }
    val editorOpen = rememberSaveable { mutableStateOf(false) }
    // Plain remember, so a pending delete confirmation does not outlive recreation, unlike the
    // filters.
    val pendingDelete = remember { mutableStateOf<BrushPreset?>(null) }
    // All three tests must pass. With no category, favourites off and a blank query, the whole
    // catalogue is shown. The query is trimmed and matched case-insensitively against the
    // translated name.
    val shown = BrushCatalog.all.filter { spec ->
        (category == null || spec.category == category) &&
            (!favoritesOnly || spec.id in vm.favoriteBrushes) &&
            (query.isBlank() || tr(spec.name).contains(query.trim(), ignoreCase = true))
    }
    // Copied once, so the item count, the index lookups and the editor's id lookup below all read
    // the same list.
    val presets = vm.customBrushes.toList()
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The clear button exists only while the query has text.
        OutlinedTextField(
            query, { query = it }, Modifier.fillMaxWidth(), singleLine = true,
            leadingIcon = ComposableSingletonsBrushLibrary.searchIcon,
            trailingIcon = if (query.isEmpty()) null else {
                { IconButton({ query = "" }, content = ComposableSingletonsBrushLibrary.clearIcon) }
            },
        )
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(favoritesOnly, { favoritesOnly = !favoritesOnly }, { UiText("Favourites") })
            // One category at a time: tapping the selected chip clears it and shows every category
            // again.
            BrushCategory.entries.forEach { c ->
                FilterChip(category == c, { category = if (category == c) null else c }, { UiText(c.label) })
            }
        }
        // weight(1f) gives the list the leftover height, so the save and Done row below stays on
        // screen.
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (presets.isNotEmpty()) {
                item { UiText("My brushes", color = t.textDim, fontSize = 12.sp) }
                // Keyed by preset id, so each row's state follows its preset rather than its
                // position.
                items(presets.size, { presets[it].id }) { i ->
                    BrushPresetRowContent(presets, t, vm, onClose, vm.color, editingId, editorOpen, pendingDelete)(this, i)
                }
            }
            // Picking a catalogue brush selects it in the view model first, then closes the
            // library.
            items(shown, key = { it.id }) { spec -> BrushRow(vm, spec, t) { vm.selectBrush(spec); onClose() } }
            // The filters apply only to the catalogue, so presets can still be listed above this
            // reset button.
            if (shown.isEmpty()) item {
                TextButton({ query = ""; category = null; favoritesOnly = false }, content = ComposableSingletonsBrushLibrary.resetFiltersLabel)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A new preset starts from the brush and settings in use.
            TextButton({ openBrushEditor(null, editingId, editorOpen) }, content = ComposableSingletonsBrushLibrary.saveBrushLabel)
            if (showDone) TextButton(onDismiss, content = ComposableSingletonsBrushLibrary.doneLabel)
        }
    }
    // A null editingId, or an id no longer among the presets, opens the editor as a new preset.
    // Closing only clears editorOpen.
    if (editorOpen.value) BrushEditor(vm, presets.firstOrNull { it.id == editingId.value }) { editorOpen.value = false }
    // The dialog stays up while a preset is pending. Deleting removes it by id, and dismissing or
    // keeping only clears the pending preset.
    pendingDelete.value?.let { preset ->
        PolishedDialog(
            onDismiss = { pendingDelete.value = null },
            title = { UiText("Delete “${preset.name}”?", translate = false) },
            confirmButton = {
                TextButton({ vm.removeBrushPreset(preset.id); pendingDelete.value = null }, content = ComposableSingletonsBrushLibrary.deletePresetLabel)
            },
            dismissButton = { TextButton({ pendingDelete.value = null }, content = ComposableSingletonsBrushLibrary.keepPresetLabel) },
        ) { UiText("The brush's settings are removed from this device.") }
    }
}

/** One catalogue brush: its stroke, name and favourite star. */
@Composable
private fun BrushRow(vm: CanvasViewModel, spec: BrushSpec, t: InkTokens, onPick: () -> Unit) {
    // The brush in use is marked by matching ids, and its name is drawn in the accent colour.
    val selected = vm.brushSpec.id == spec.id
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onPick).padding(horizontal = 6.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BrushPreview(spec, vm.color, Modifier.width(72.dp).height(32.dp))
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            UiText(spec.name, color = if (selected) t.accent else t.text, fontWeight = FontWeight.SemiBold)
            UiText(spec.blurb, color = t.textDim, fontSize = 11.sp, maxLines = 1)
        }
        val favorite = spec.id in vm.favoriteBrushes
        // The star icon and its spoken description both flip with the favourite state.
        IconButton({ vm.toggleFavorite(spec.id) }) {
            UiIcon(if (favorite) Icons.Rounded.Star else Icons.Rounded.StarBorder, if (favorite) tr("Unfavourite") else tr("Favourite"), tint = if (favorite) t.accent else t.textDim)
        }
    }
}

/** Names a preset and picks its base brush, size, opacity and smoothing; saves on confirm. */
@Composable
private fun BrushEditor(vm: CanvasViewModel, editing: BrushPreset?, onDone: () -> Unit) {
    val t = Ink.tokens
    // These are seeded only when the dialog enters composition, so each reopening reads the preset
    // or the brush in use afresh.
    var name by rememberSaveable { mutableStateOf(editing?.name ?: tr(vm.brushSpec.name)) }
    val base = rememberSaveable { mutableStateOf(editing?.base ?: vm.brushSpec.id) }
    // Clamped to the slider's 1..100 range, so a current size of 150 starts at 100.
    var size by rememberSaveable { mutableFloatStateOf(editing?.size ?: vm.size.coerceIn(1f, 100f)) }
    var opacity by rememberSaveable { mutableFloatStateOf(editing?.opacity ?: vm.opacity) }
    var smoothing by rememberSaveable { mutableIntStateOf(editing?.smoothing ?: vm.stabilizer) }
    PolishedDialog(
        onDismiss = onDone,
        title = { UiText(if (editing == null) "Save brush" else "Edit brush") },
        confirmButton = {
            TextButton({ if (vm.saveBrushPreset(name, base.value, size, opacity, smoothing, editing?.id)) onDone() }, enabled = name.isNotBlank(), content = ComposableSingletonsBrushLibrary.saveBrushLabel)
        },
        dismissButton = { TextButton(onDone, content = ComposableSingletonsBrushLibrary.cancelLabel) },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), singleLine = true, label = ComposableSingletonsBrushLibrary.brushNameText)
            val specs = BrushCatalog.all
            LazyRow { items(specs.size) { i -> BrushPresetItem(specs, base, vm, t).run { invoke(i) } } }
            // The label word is translated on its own and the number appended, so the whole string
            // is passed with translate off.
            UiText("${tr("Size")} ${size.toInt()}", color = t.textDim, fontSize = 12.sp, translate = false)
            Slider(size, { size = it }, valueRange = 1f..100f)
            // Shown as a truncated percentage: 0.425 reads "42%".
            UiText("${tr("Opacity")} ${(opacity * 100).toInt()}%", color = t.textDim, fontSize = 12.sp, translate = false)
            Slider(opacity, { opacity = it }, valueRange = 0.05f..1f)
            UiText("${tr("Smoothing")} $smoothing", color = t.textDim, fontSize = 12.sp, translate = false)
            // With steps = 4 the slider has six stops, 0 to 5.
            Slider(smoothing.toFloat(), { smoothing = it.toInt() }, valueRange = 0f..5f, steps = 4)
        }
    }
}

/** A brush's stroke as a wave in [baseColor] (or the brush's own colour), at its size and opacity. */
@Composable
fun BrushPreview(
    spec: BrushSpec,
    baseColor: Int,
    modifier: Modifier = Modifier,
    size: Float = spec.defaultSize,
    opacity: Float = 1f,
    smoothing: Int = 0,
) {
    Canvas(modifier) {
        // this.size is the canvas size; the size parameter shadows the plain name.
        val h = this.size.height
        val wave = Path()
        // 25 points from 10% to 90% of the width trace one sine period of quarter-height
        // amplitude. For example, i = 6 lands at 0.3·width, 0.75·h.
        val steps = 24
        for (i in 0..steps) {
            val x = this.size.width * (0.1f + 0.8f * i / steps)
            val y = h / 2f + sin(i * 2f * PI.toFloat() / steps) * h * 0.25f
            if (i == 0) wave.moveTo(x, y) else wave.lineTo(x, y)
        }
        // A brush's fixed colour overrides baseColor. Alpha is opacity·alphaScale kept in 0.05..1.
        // The width is size/120 of the height kept in 1.5..h/2, so size 30 on a 32 px canvas gives
        // 8 px.
        drawPath(
            wave,
            Color(spec.fixedColor ?: baseColor).copy(alpha = (opacity * spec.alphaScale).coerceIn(0.05f, 1f)),
            style = Stroke(width = (size / 120f * h).coerceIn(1.5f, h * 0.5f), cap = StrokeCap.Round),
        )
    }
}

internal fun selectedPresetBase(base: MutableState<String>): String = base.value

internal fun selectPresetBase(base: MutableState<String>, id: String) {
    base.value = id
}

/**
 * The preset is applied to the view model before the callback runs.
 */
internal fun pickPreset(vm: CanvasViewModel, preset: BrushPreset, onPicked: () -> Unit) {
    vm.useBrushPreset(preset)
    onPicked()
}

/** Opens the preset editor on [preset], or on a new preset when it is null. */
internal fun openBrushEditor(preset: BrushPreset?, editingId: MutableState<String?>, editorOpen: MutableState<Boolean>) {
    editingId.value = preset?.id
    editorOpen.value = true
}

/**
 * A non-null value makes BrushLibrary show its delete confirmation.
 */
internal fun requestDelete(preset: BrushPreset, pendingDelete: MutableState<BrushPreset?>) {
    pendingDelete.value = preset
}

/**
 * The Edit icon takes the plain text colour; the delete icon below takes the dimmed one.
 */
@Composable
internal fun EditIconContent(t: InkTokens) = UiIcon(Icons.Rounded.Edit, tr("Edit brush"), tint = t.text)

@Composable
internal fun DeleteIconContent(t: InkTokens) = UiIcon(Icons.Rounded.DeleteOutline, tr("Delete preset"), tint = t.textDim)
