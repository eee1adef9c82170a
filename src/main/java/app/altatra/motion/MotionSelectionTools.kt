/*
 * A Compose panel that shows status text and editing buttons for the current selection and edit
 * mode of a MotionViewModel. Each composition reads the model's current object, mode, lock state
 * and isolation state, and every button tap calls back into a model method, so the panel keeps no
 * state of its own. The enabled flag from the caller disables all buttons, and editing actions are
 * also disabled while the object is locked. The mode then picks a hint or a tool row, and Nodes
 * mode on a path offers node type, straighten, insert, remove and pivot actions.
 */
package app.altatra.motion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.altatra.designsystem.Ink
import app.altatra.designsystem.StudioButton
import app.altatra.designsystem.UiText
import app.altatra.designsystem.contextIcon
import app.altatra.designsystem.tr
import app.altatra.engine.NodeKind
import app.altatra.engine.VectorKind

@Composable
fun MotionSelectionTools(model: MotionViewModel, enabled: Boolean, showFinish: Boolean = true) {
    // large is true at 600dp width or more, so a 411dp-wide screen in Nodes mode gets only the
    // one-line status text instead of the header row.
    val accent = Ink.tokens.accent; val large = LocalConfiguration.current.screenWidthDp >= 600
    // Lock and isolate buttons use enabled alone rather than editable, so a locked object can
    // still be unlocked.
    val obj = model.objectNow(); val mode = model.mode; val locked = model.effectiveLocked(); val editable = enabled && !locked
    Column(Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 3.dp)) {
        if (large || mode != "Nodes") Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                UiText(if (model.autoKey) "Record · changes create a key at this time" else "Design · edit the whole animation", color = if (model.autoKey) accent else Ink.tokens.text, fontSize = 12.sp)
                UiText(if (obj == null) tr(if (mode == "Nodes") "Select a vector object to edit its points" else "Select an object to edit") else model.breadcrumb(), color = Ink.tokens.textDim, fontSize = 11.sp, maxLines = 2)
            }
            if (obj != null) {
                StudioButton(contextIcon(if (locked) "MotionUnlock" else "MotionLock"), if (locked) "Unlock object" else "Lock object", { model.toggleLock() }, selected = locked, enabled = enabled, caption = if (locked) "Unlock" else "Lock")
                StudioButton(contextIcon("MotionIsolate"), if (model.isolated != null) "Exit isolation" else "Isolate object", { if (model.isolated != null) model.exitIsolation() else model.isolate() }, selected = model.isolated != null, enabled = enabled, caption = "Isolate")
            }
            // Finish returns to the Move tool and is hidden when Move is already active or the
            // caller passes showFinish as false.
            if (showFinish && mode != "Move") StudioButton(contextIcon("Close"), "Finish point editing", { model.activateTool("Move") }, enabled = enabled)
        } else UiText(if (model.autoKey) "Record · changes create a key at this time" else "Design · edit the whole animation", color = Ink.tokens.textDim, fontSize = 11.sp)
        // This banner sits outside the header row, so in the compact Nodes layout it is the only
        // way to exit isolation.
        if (model.isolated != null) Row(verticalAlignment = Alignment.CenterVertically) { UiText("Isolated selection", color = accent, fontSize = 11.sp, modifier = Modifier.weight(1f)); StudioButton(contextIcon("Close"), "Exit isolation", { model.exitIsolation() }, enabled = enabled) }
        when (mode) {
            "Pivot" -> UiText("Drag to place the pivot. The object stays in place.", color = Ink.tokens.textDim, fontSize = 11.sp)
            "Nodes" -> if (obj != null) {
                if (obj.kind == VectorKind.Path) {
                    // node is null when selectedNode matches none of this object's nodes, and that
                    // disables every action that needs a point.
                    val node = obj.nodes.firstOrNull { it.id == model.selectedNode }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalArrangement = Arrangement.spacedBy(0.dp)) {
                        // One button per NodeKind entry; the when is an expression over the enum,
                        // so a new kind will not compile until it gets an icon here.
                        NodeKind.entries.forEach { kind -> StudioButton(contextIcon(when (kind) { NodeKind.Corner -> "MotionCorner"; NodeKind.Smooth -> "MotionSmooth"; NodeKind.Symmetric -> "MotionSymmetric" }), kind.name, { model.nodeKind(kind) }, selected = node?.nodeKind == kind, enabled = editable && node != null) }
                        StudioButton(contextIcon("MotionStraight"), "Straighten point", { model.straightenNode() }, enabled = editable && node != null, caption = "Straighten")
                        // On open paths a node can't be inserted after the last node of its contour.
                        StudioButton(contextIcon("MotionInsertNode"), "Insert node", { model.addNode() }, enabled = editable && node != null && obj.morphs.isEmpty() && obj.nodes.size < 4096 && (obj.closed || obj.nodes.last { it.contour == node.contour }.id != node.id), caption = "Insert")
                        // Each contour keeps a minimum: on a closed path a 4-node contour can drop
                        // to 3 but no lower, and on an open path a contour must have more than 2
                        // nodes.
                        StudioButton(contextIcon("MotionRemoveNode"), "Remove node", { model.removeNode() }, enabled = editable && node != null && obj.morphs.isEmpty() && obj.nodes.count { candidate -> candidate.contour == node.contour } > (if (obj.closed) 3 else 2), caption = "Remove")
                        // Pivot editing needs only editable, not a selected node.
                        StudioButton(contextIcon("MotionPivot"), "Edit pivot", { model.activateTool("Pivot") }, enabled = editable, caption = "Pivot")
                    }
                    UiText(if (node == null) "Tap a point. Only its handles will appear." else "Drag the point or its handles. One gesture, one undo.", color = Ink.tokens.textDim, fontSize = 11.sp)
                    // Explains why insert and remove stay disabled while the shape has morphs.
                    if (obj.morphs.isNotEmpty()) UiText("Animated shape: point count is protected.", color = Ink.tokens.textDim, fontSize = 10.sp)
                } else Row(verticalAlignment = Alignment.CenterVertically) { UiText("Convert this shape to edit its points.", color = Ink.tokens.textDim, fontSize = 11.sp, modifier = Modifier.weight(1f)); StudioButton(contextIcon("MotionNodes"), "Convert to editable path", { model.convertShape() }, enabled = editable && obj.kind in listOf(VectorKind.Ellipse, VectorKind.Rectangle, VectorKind.Star)) }
            }
            "Pen" -> UiText("Tap to add path points. Use Nodes to curve them.", color = Ink.tokens.textDim, fontSize = 11.sp)
            else -> if (obj != null) FlowRow(verticalArrangement = Arrangement.spacedBy(0.dp)) {
                StudioButton(contextIcon("MotionPivot"), "Edit pivot", { model.activateTool("Pivot") }, enabled = editable, caption = "Pivot")
                UiText("Drag to move. Corners scale. The round handle rotates.", color = Ink.tokens.textDim, fontSize = 11.sp, modifier = Modifier.padding(8.dp))
            }
        }
    }
}
