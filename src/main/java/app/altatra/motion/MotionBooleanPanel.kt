/*
 * A Compose panel for combining two filled shapes with a boolean operation: a launcher row opens a
 * dialog and can restore earlier sources, and the dialog picks shapes A and B, previews the result
 * and applies it. When the dialog opens it captures the scene and the current time once. Every
 * preview and the final apply use that capture, not the live scene. Each change of A, B or
 * operation restarts a background computation of the result object, and the confirm button hands
 * that same object to the view model's applyBoolean.
 */
package app.altatra.motion

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.altatra.designsystem.Ink
import app.altatra.designsystem.PolishedDialog
import app.altatra.designsystem.StudioButton
import app.altatra.designsystem.UiText
import app.altatra.designsystem.contextIcon
import app.altatra.designsystem.tr
import app.altatra.engine.MotionObject
import app.altatra.engine.MotionScene
import app.altatra.engine.VectorKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

@Composable
private fun BooleanPreview(scene: MotionScene, time: Long, label: String) {
    // The bitmap is re-rendered only when the scene or time changes. The scale keeps the longer
    // side near 400 pixels without enlarging small scenes: a 1920×1080 scene gets 400/1920 ≈ 0.21,
    // while a 300×200 scene gets 400/300 ≈ 1.33, which is capped to 1.
    val bitmap = remember(scene, time) {
        MotionRenderer.bitmap(scene, time, minOf(1f, 400f / maxOf(scene.width, scene.height)))
    }
    // The effect is keyed on the bitmap, so its disposal runs when a new bitmap replaces this one
    // or when the preview leaves composition.
    DisposableEffect(bitmap) { BooleanPreviewDisposable(bitmap) }
    Column(Modifier.fillMaxWidth()) {
        UiText(label, color = Ink.tokens.textDim, fontSize = 11.sp)
        Image(bitmap.asImageBitmap(), tr(label), Modifier.fillMaxWidth().height(130.dp))
    }
}

@Composable
fun MotionBooleanPanel(
    vm: MotionViewModel,
    enabled: Boolean,
    initialOpen: Boolean = false,
    showLauncher: Boolean = true,
    onClose: () -> Unit = { },
) {
    // Nothing is drawn unless there is both a scene and an active object.
    val scene = vm.scene ?: return
    val active = vm.objectNow() ?: return
    val tk = Ink.tokens
    var open by remember { mutableStateOf(initialOpen) }
    if (showLauncher) Row(verticalAlignment = Alignment.CenterVertically) {
        StudioButton(contextIcon("MotionUnion"), "Combine shapes",
            { vm.playing = false; open = true}, selected = false,
            enabled = enabled && MotionBoolean.eligible(scene, active, vm.time))
        UiText("Combine shapes", Modifier.weight(1f),
            color = tk.text, fontSize = 12.sp)
        if (active.booleanSources.isNotEmpty()) StudioButton(
            contextIcon("MotionRestore"), "Show originals",
            { vm.restoreBooleanSources() }, selected = false, enabled = enabled)
    }
    // The state below is remembered only while the dialog is open, so each opening captures a
    // fresh time and snapshot.
    if (!open) return
    val currentTime = remember { vm.time }
    // The dialog works on the scene as it was when it was opened.
    val snapshot = remember { scene }
    // The State holder itself is kept so it can be handed to createBooleanResult, while the
    // delegate gives plain reads and writes here.
    val leftState = remember { mutableStateOf(active.id) }; var left by leftState
    val rightState = remember { mutableStateOf(snapshot.objects.firstOrNull {
        // B defaults to the first other object that is eligible at the captured time, or null if
        // there is none.
        it.id != active.id && MotionBoolean.eligible(snapshot, it, currentTime) }?.id) }; var right by rightState
    val opState = remember { mutableStateOf(BooleanOperation.Union) }; var op by opState
    var preview by remember { mutableStateOf<MotionObject?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var applying by remember { mutableStateOf(false) }
    val a = snapshot.objects.find { it.id == left }
    val b = snapshot.objects.find { it.id == right }
    // Changing any key cancels a running computation and starts a new one, so only the latest
    // choice fills preview.
    LaunchedEffect(snapshot, currentTime, left, right, op) {
        preview = null; message = null
        // With no B there is nothing to combine, so only the hint is shown and busy stays false.
        if (right == null) { message = "Add another closed filled shape first."; return@LaunchedEffect }
        busy = true
        try {
            // The geometry work runs on Dispatchers.Default and is given the state holders rather
            // than their read values.
            preview = withContext(Dispatchers.Default) { createBooleanResult(snapshot, currentTime, leftState, rightState, opState) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a computation replaced by a newer key ends quietly
            // instead of showing an error.
            throw e
        } catch (e: Exception) {
            // An exception with no message falls back to a generic text, and preview stays null,
            // so Apply remains disabled.
            message = e.message ?: "The shapes could not be combined. Originals were kept."
        } finally {
            busy = false
        }
    }
    PolishedDialog(
        onDismiss = { open = false; onClose() }, title = { UiText("Combine shapes") },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FlowRow {
                    for (choice in BooleanOperation.entries) StudioButton(
                        contextIcon("Motion${choice.name}"), choice.name,
                        { op = choice }, selected = op == choice)
                }
                UiText(op.name, color = tk.accent, fontSize = 16.sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // Object names are shown as they are, without translation.
                        UiText("A · ${a?.name ?: ""}", color = tk.text, fontSize = 12.sp, translate = false)
                        UiText("B · ${b?.name ?: tr("None")}", color = tk.textDim, fontSize = 12.sp, translate = false)
                    }
                    StudioButton(contextIcon("MotionSwap"), "Swap A and B", {
                        // This swaps A and B, for example left 7 and right 9 become left 9 and
                        // right 7. The changed keys then restart the preview.
                        right?.let { val x = left; left = it; right = x } }, enabled = right != null)
                }
                // The else branch covers Intersect and any other operation entry.
                UiText(when (op) {
                    BooleanOperation.Union -> "Union joins both filled areas."
                    BooleanOperation.Subtract -> "Subtract removes B from A."
                    else -> "Intersect keeps only the shared area."
                }, color = tk.textDim, fontSize = 12.sp)
                UiText("Current frame snapshot. Curves stay editable. Originals are kept.",
                    color = tk.textDim, fontSize = 11.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Box(Modifier.weight(1f)) { BooleanPreview(snapshot, currentTime, "Before") }
                    Box(Modifier.weight(1f)) {
                        // The result is previewed by applying the computed object to the snapshot.
                        // Until it exists, only the label shows, with a spinner while busy.
                        preview?.let { BooleanPreview(MotionBoolean.applied(snapshot, it), currentTime, "Result") }
                            ?: Column { UiText("Result", color = tk.textDim, fontSize = 11.sp)
                                if (busy) CircularProgressIndicator(Modifier.padding(24.dp).size(26.dp)) }
                    }
                }
                message?.let { UiText(it, color = tk.accent, fontSize = 12.sp) }
                UiText("Choose shape B", color = tk.textDim, fontSize = 12.sp)
                // Candidates for B exclude the current A and are checked against the snapshot at
                // the captured time, not the live scene.
                for (candidate in snapshot.objects.filter {
                    it.id != left && MotionBoolean.eligible(snapshot, it, currentTime) }) {
                    // Both the row and its button select B, and both follow the enabled flag.
                    Row(Modifier.fillMaxWidth().clickable(enabled) { right = candidate.id },
                        verticalAlignment = Alignment.CenterVertically) {
                        StudioButton(contextIcon(when (candidate.kind) {
                            VectorKind.Ellipse -> "ShapeEllipse"; VectorKind.Rectangle -> "ShapeRectangle"
                            // Kinds without their own icon fall back to the node icon.
                            VectorKind.Star -> "ShapeStar"; else -> "MotionNodes" }),
                            "Use shape B", { right = candidate.id },
                            selected = right == candidate.id, enabled = enabled)
                        UiText(candidate.name, Modifier.weight(1f), tk.text, fontSize = 12.sp, translate = false)
                    }
                }
                UiText("Show originals keeps your edited result hidden and recoverable.",
                    color = tk.textDim, fontSize = 11.sp)
            }
        },
        confirmButton = {
            StudioButton(contextIcon("Check"), "Apply boolean", {
                // The applying flag blocks a second tap while an apply is in progress.
                if (!applying) preview?.let {
                    applying = true
                    // The dialog closes only when applyBoolean reports success. On false, applying
                    // is reset so the user can try again.
                    if (vm.applyBoolean(snapshot, currentTime, it)) { open = false; onClose() } else applying = false
                } },
                enabled = enabled && preview != null && !busy && !applying)
        })
}
