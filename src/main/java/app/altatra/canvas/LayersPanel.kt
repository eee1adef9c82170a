/*
 * Builds the Compose layer panel for a canvas: it reads layer state from CanvasViewModel and turns
 * each tap, slide or rename into a call back on it. The header row collapses the panel and adds,
 * moves and deletes layers. When expanded, the panel lists the layers top-first, shows paper
 * swatches and, if an active layer is found, that layer's opacity, actions, rename dialog and
 * blend grid. SmallIcon and LayerToggle are thin wrappers over StudioButton, and SectionHeader is
 * a separate collapsible title row. Apart from the chevron animation, the only local state is the
 * rename dialog's open flag and draft name.
 */
package app.altatra.canvas

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Crop
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.altatra.designsystem.BlendArt
import app.altatra.designsystem.Ink
import app.altatra.designsystem.PolishedDialog
import app.altatra.designsystem.StudioButton
import app.altatra.designsystem.UiText
import app.altatra.designsystem.contextIcon
import app.altatra.designsystem.pressable
import app.altatra.designsystem.tr
import app.altatra.doc.LayerBlend
import app.altatra.doc.PaperColors

@Composable
fun LayersPanel(vm: CanvasViewModel, modifier: Modifier = Modifier) {
    val tokens = Ink.tokens
    // Read once here and handed to every row's content.
    val revision = vm.revision
    // This is null when no layer has the active id, and then the whole active-layer section below
    // is skipped.
    val active = vm.layers.firstOrNull { it.id == vm.activeLayerId }

    Column(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The chevron only flips vm.layersCollapsed; unlike SectionHeader it does not rotate.
            SmallIcon(
                Icons.Rounded.ExpandMore,
                "Layers",
            ) { vm.layersCollapsed = !vm.layersCollapsed }

            Spacer(Modifier.weight(1f))
            // Move and delete act on vm.activeLayerId and are hidden while collapsed, but Add
            // stays visible either way.
            if (!vm.layersCollapsed) {
                SmallIcon(Icons.Rounded.ArrowUpward, "Move layer up") { vm.moveLayer(vm.activeLayerId, true) }
                SmallIcon(Icons.Rounded.ArrowDownward, "Move layer down") { vm.moveLayer(vm.activeLayerId, false) }
                // Delete is disabled when only one layer remains, so this button cannot empty the
                // stack.
                SmallIcon(
                    Icons.Rounded.DeleteOutline, "Delete layer",
                    enabled = vm.layers.size > 1,
                ) { vm.deleteLayer(vm.activeLayerId) }
            }
            SmallIcon(Icons.Rounded.Add, "Add layer") { vm.addLayer() }
        }

        if (!vm.layersCollapsed) {
            Spacer(Modifier.height(6.dp))
            // Top of the stack first.
            LazyColumn(
                modifier = Modifier.heightIn(max = 260.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // vm.layers runs bottom to top, so [A, B, C] with C on top gives [C, B, A] here;
                // index 0 of this list is the top layer.
                val topFirst = vm.layers.reversed()
                // Both the key and the content index into topFirst, not vm.layers, so keys and
                // rows stay consistent with the reversed order.
                items(topFirst.size, LayerItemKey({ it.id }, topFirst)) { LayerItemContent(topFirst, vm, revision, tokens)(this, it) }
            }

            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                UiText("Paper", modifier = Modifier.width(56.dp), color = tokens.textDim, fontSize = 12.sp)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each PaperColors entry serves as both the swatch fill, through Color(color),
                    // and the value passed to setPaper.
                    items(PaperColors) { color ->
                        Box(Modifier.size(20.dp).pressable(scaleDown = 0.88f) { vm.setPaper(color) }.background(Color(color), CircleShape))
                    }
                }
            }

            active?.let { layer ->
                Spacer(Modifier.height(8.dp))
                // Opacity for the active layer.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    UiText("Opacity", modifier = Modifier.width(56.dp), color = tokens.textDim, fontSize = 12.sp)
                    // Every slider move calls setLayerOpacity straight away; there is no separate
                    // commit step when the drag ends.
                    Slider(
                        value = layer.opacity,
                        onValueChange = { vm.setLayerOpacity(layer.id, it) },
                        modifier = Modifier.weight(1f).height(28.dp),
                        colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = tokens.accent),
                    )
                    // toInt truncates, so an opacity of 0.555 shows as 55%.
                    UiText("${(layer.opacity * 100).toInt()}%", modifier = Modifier.width(40.dp), color = tokens.text, fontSize = 12.sp)
                }

                // The open flag uses plain remember and resets if the composable is recreated.
                var renaming by remember { mutableStateOf(false) }
                FlowRow(
                    modifier = Modifier.padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    LayerToggle("Duplicate", false) { vm.duplicateLayer(layer.id) }
                    // Index 0 is the bottom layer, so Merge down appears only when something lies
                    // beneath; indexOf also returns -1 when the layer is not found, which hides
                    // it.
                    if (vm.layers.indexOf(layer) > 0) {
                        LayerToggle("Merge down", false) { vm.mergeDown(layer.id) }
                    }
                    LayerToggle("Rename", false) { renaming = true }
                    // isSetting makes these two buttons announce On or Off, while the three action
                    // buttons above do not.
                    LayerToggle("Clip to below", layer.clipped, isSetting = true) { vm.toggleClip(layer.id) }
                    LayerToggle("Lock alpha", layer.alphaLocked, isSetting = true) { vm.toggleAlphaLock(layer.id) }
                }
                if (renaming) {
                    // The draft is keyed on layer.id, so switching the active layer restarts the
                    // draft from that layer's current name.
                    var name by rememberSaveable(layer.id) { mutableStateOf(layer.name) }
                    PolishedDialog(
                        onDismiss = { renaming = false },
                        title = { UiText("Rename layer", color = tokens.text, fontWeight = FontWeight.Bold) },
                        content = { OutlinedTextField(value = name, onValueChange = { name = it }, label = { UiText("Name") }, singleLine = true) },
                        confirmButton = { TextButton(onClick = { vm.renameLayer(layer.id, name); renaming = false }, enabled = name.isNotBlank()) { UiText("Rename") } },
                        dismissButton = { TextButton(onClick = { renaming = false }) { UiText("Cancel") } },
                        containerColor = tokens.panelStrong,
                        icon = "Layers",
                    )
                }
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    maxItemsInEachRow = 3,
                ) {
                    // One BlendArt is drawn per LayerBlend entry, at most three per row, and only
                    // the entry equal to layer.blend is marked on.
                    LayerBlend.entries.forEach { blend ->
                        val selected = blend == layer.blend
                        BlendArt(
                            blend.name,
                            blend.label,
                            on = selected,
                        ) { vm.setLayerBlend(layer.id, blend) }
                    }
                }
            }
        }
    }
}

/**
 * Icon-only StudioButton: the label is still passed along but with showLabel set to false, and the
 * button is enabled by default.
 */
@Composable
fun SmallIcon(
    icon: ImageVector,
    label: String,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) = StudioButton(
    icon = icon,
    label = label,
    onClick = onClick,
    modifier = modifier,
    enabled = enabled,
    showLabel = false,
)

/**
 * Tappable title row whose chevron animates between open and collapsed; the caller owns the
 * collapsed flag and flips it in onToggle.
 */
@Composable
fun SectionHeader(title: String, collapsed: Boolean, modifier: Modifier = Modifier, onToggle: () -> Unit) {
    val tokens = Ink.tokens
    // Chevron turns sideways while the section is collapsed.
    val rotation by animateFloatAsState(if (collapsed) -90f else 0f, label = "chevron")
    Row(
        modifier = modifier.pressable(scaleDown = 0.98f, onClick = onToggle),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description is given, so the title text beside the icon is what labels the
        // row.
        Icon(
            Icons.Rounded.ExpandMore,
            contentDescription = null,
            modifier = Modifier.size(20.dp).rotate(rotation),
            tint = tokens.textDim,
        )
        Spacer(Modifier.width(4.dp))
        UiText(title, color = tokens.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun LayerToggle(label: String, on: Boolean, isSetting: Boolean = false, onClick: () -> Unit) {
    // The icon is picked by matching the exact label text, and any label not listed, including
    // "Lock alpha", falls through to the lock icon, so changing a label string can change its
    // icon.
    StudioButton(
        icon = when (label) {
            "Rename" -> contextIcon("FamilySketch")
            "Duplicate" -> Icons.Rounded.ContentCopy
            "Merge down" -> contextIcon("MergeLayers")
            "Clip to below" -> Icons.Rounded.Crop
            else -> Icons.Rounded.Lock
        },
        label = label,
        selected = on,
        onClick = onClick,
        modifier = Modifier.semantics {
            // Only settings get a state description, passed through tr, which reflects the on flag
            // given by the caller.
            if (isSetting) stateDescription = tr(if (on) "On" else "Off")
        },
    )
}
