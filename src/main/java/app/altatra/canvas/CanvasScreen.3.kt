package app.altatra.canvas

import android.graphics.Paint
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.setFrom
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.ink.authoring.InkShapeWorkflow
import androidx.ink.authoring.compose.InProgressShapes
import app.altatra.brushes.BrushCatalog
import app.altatra.designsystem.GlassPanel
import app.altatra.designsystem.Ink
import app.altatra.designsystem.UiText
import app.altatra.doc.InkRenderer
import app.altatra.doc.Mark
import kotlinx.coroutines.delay

// The canvas drawing surface: the shown frame with its onion-skin ghosts, the in-progress
// strokes, the edge fades and the hints, toolbars and overlays drawn over it.
@Composable
private fun DrawingSurface(
    model: CanvasViewModel,
    modifier: Modifier,
    optionsEndPadding: Dp = 0.dp,
    workspaceChrome: Boolean? = null,
    showToolOptions: Boolean = true,
) {
    val palette = Ink.tokens
    // Marks of the shown frame, recomputed when the document, the frame or the
    // erase preview changes.
    val marks = remember(model.revision, model.displayFrame, model.erasePreviewRevision) {
        model.frameMarks(model.displayFrame)
    }
    // Run the live brush clock only while something animated is on screen (the
    // effect being drawn, a pending effect, or a saved mark with a live brush).
    // Surfaces using v2 brushes tick at the lower rate.
    val effectDraft = model.effectDraft
    // Any v2 brush on screen, whether drafted, pending or saved, drops the clock to 30 ticks
    // instead of 60, even if that brush is not live itself.
    val usesV2Brush = effectDraft?.stroke?.spec?.id?.endsWith("_v2") == true ||
        model.pendingEffects.any { it.stroke.spec.id.endsWith("_v2") } ||
        marks.any { it is Mark.Ink && it.brushId.endsWith("_v2") }
    // The clock also requires the model's liveBrushMotion switch, so turning it off stops
    // animation even when live brushes are present.
    val liveMotion = model.liveBrushMotion && (
        effectDraft?.stroke?.spec?.live == true ||
            model.pendingEffects.any { it.stroke.spec.live } ||
            marks.any { it is Mark.Ink && BrushCatalog.get(it.brushId).live })
    val state = liveBrushTime(
        liveMotion,
        if (usesV2Brush) 30 else 60,
    )

    // Single-touch drags belong to the frame they started on, so switching frames cancels them.
    LaunchedEffect(model.displayFrame) { model.cancelSingleDrags() }

    val view = LocalView.current
    DisposableEffect(model, view) { observeView(view, model) { onDispose {} } }

    // Keyed on playFrame == null rather than playFrame itself, so stepping through frames during
    // playback does not rebuild the ghosts; playback always yields an empty list.
    val onionGhosts = remember(model.revision, model.displayFrame, model.onionSkin, model.onionBefore, model.onionAfter, model.onionOpacity, model.animationMode, model.playFrame == null) {
        // Ghosts need at least two frames, animation mode, onion skin on and no playback;
        // otherwise nothing is drawn.
        if (!model.animationMode || !model.onionSkin || model.playFrame != null || model.frames.size < 2) emptyList()
        else {
            // Ghosts are listed farthest first (before, then after), so nearer frames come later
            // in the list. An index of -1 from a missing frame is passed through to ghostLayers as
            // is.
            val current = model.frames.indexOf(model.displayFrame)
            (model.onionBefore downTo 1).mapNotNull { ghostLayers(model, current, it, true) } +
                (model.onionAfter downTo 1).mapNotNull { ghostLayers(model, current, it, false) }
        }
    }

    // Snapshot of the layers taken at composition, so the draw pass sees a stable list.
    val layers = model.layers.toList()
    val matrix = remember(model.viewport) { model.worldToScreenMatrix() }
    // The inverse is turned into a Compose Matrix for InProgressShapes, which maps pointer
    // positions into world space.
    val screenToWorld = remember(model.viewport) { Matrix().apply { setFrom(model.screenToWorldMatrix()) } }
    val surfacePaint = remember(palette) {
        Paint().apply {
            color = android.graphics.Color.WHITE
            // The shadow gives the white page a lift: a strong black shadow on dark palettes, a
            // faint tinted one on light.
            setShadowLayer(40f, 0f, 14f, if (palette.isDark) 0x99000000.toInt() else 0x337C4DFF)
        }
    }
    val sizeState = remember { mutableStateOf(IntSize.Zero) }
    val viewSizePx = sizeState.value
    val worldWidth = model.meta.width
    val worldHeight = model.meta.height
    // Even-odd fill of the full view rectangle plus the page quad leaves a hole over the page, so
    // the path covers only the area outside the document. Recomputed when the viewport moves
    // because the corners are mapped to screen space.
    val surfaceClipPath = remember(model.viewport, viewSizePx, worldWidth, worldHeight) {
        val w = worldWidth.toFloat()
        val h = worldHeight.toFloat()
        val corners = listOf(0f to 0f, w to 0f, w to h, 0f to h).map { (x, y) -> model.viewport.toScreen(x, y) }
        Path().apply {
            fillType = PathFillType.EvenOdd
            addRect(Rect(0f, 0f, viewSizePx.width.toFloat(), viewSizePx.height.toFloat()))
            moveTo(corners[0].first, corners[0].second)
            corners.drop(1).forEach { (x, y) -> lineTo(x, y) }
            close()
        }
    }

    // Keyed only on the document size, so the workflow and its clip survive viewport changes; the
    // lambda captures w and h at creation rather than reading model.meta on each call.
    val workflow = remember(model.meta.width, model.meta.height) {
        val w = model.meta.width
        val h = model.meta.height
        InkShapeWorkflow { InkRenderer.clipped(w, h) }
    }

    Box(modifier = modifier.onSizeChanged { onSurfaceSized(model, sizeState, it) }) {
        Box(modifier = Modifier.fillMaxSize().canvasGestures(model)) {
            Canvas(Modifier.fillMaxSize()) {
                drawLayers(
                    model.viewport,
                    model,
                    palette,
                    matrix,
                    surfacePaint,
                    onionGhosts,
                    layers,
                    marks,
                    state,
                    model.displayFrame,
                )
            }

            // The brush is null whenever the spec has an effect, so effect brushes get no
            // in-progress ink here; the lambda repeats the check on each stroke start.
            InProgressShapes(
                workflow,
                model.currentBrush().takeIf { model.brushSpec.effect == null },
                { model.currentBrush().takeIf { model.brushSpec.effect == null } },
                screenToWorld,
                surfaceClipPath = surfaceClipPath,
                onStrokesFinished = model::onStrokesFinished,
            )
        }

        // null means no chrome fades at all; false draws only the top and bottom fades; true adds
        // the left rail fade.
        if (workspaceChrome != null) {
            val density = LocalDensity.current
            val topInset = WindowInsets.statusBars.getTop(density)
            val bottomInset = WindowInsets.navigationBars.getBottom(density)
            Canvas(Modifier.fillMaxSize()) {
                // Fade heights include the system bar insets, so the fade stays the same depth
                // below the status bar and above the navigation bar on any device.
                val topFade = topInset + 104.dp.toPx()
                val bottomFade = bottomInset + 128.dp.toPx()
                val solid = palette.backgroundSolid
                drawRect(
                    brush = Brush.verticalGradient(
                        *arrayOf(
                            0f to solid,
                            0.72f to solid.copy(alpha = 0.96f),
                            1f to Color.Transparent,
                        ),
                        startY = 0f,
                        endY = topFade,
                    ),
                    size = Size(size.width, topFade),
                )
                drawRect(
                    brush = Brush.verticalGradient(
                        *arrayOf(
                            0f to Color.Transparent,
                            0.38f to solid.copy(alpha = 0.96f),
                            1f to solid,
                        ),
                        startY = size.height - bottomFade,
                        endY = size.height,
                    ),
                    topLeft = Offset(0f, size.height - bottomFade),
                    size = Size(size.width, bottomFade),
                )
                if (workspaceChrome) {
                    val railFade = 76.dp.toPx()
                    drawRect(
                        brush = Brush.horizontalGradient(
                            *arrayOf(
                                0f to solid,
                                0.65f to solid.copy(alpha = 0.96f),
                                1f to Color.Transparent,
                            ),
                            startX = 0f,
                            endX = railFade,
                        ),
                        size = Size(railFade, size.height),
                    )
                }
            }
        }

        var hintShown by remember { mutableStateOf(true) }
        // The hint is visible for the first three seconds of this composition only, and only while
        // the frame is empty and no lesson runs.
        LaunchedEffect(Unit) { delay(3000); hintShown = false }
        AnimatedVisibility(
            visible = hintShown && marks.isEmpty() && model.lesson == null,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 110.dp),
            enter = fadeIn() + scaleIn(initialScale = 0.9f),
            exit = fadeOut() + scaleOut(targetScale = 0.9f),
        ) { EmptyHint(model.meta.title.takeIf { it != "Untitled" && !it.startsWith("__") }) }

        // Tool options are hidden during workspace focus and while a lesson is still unfinished.
        if (showToolOptions && !model.workspaceFocus && (model.lesson == null || model.lessonDone)) {
            ToolOptions(
                model,
                Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 60.dp, end = optionsEndPadding),
            )
        }

        // Selection action bar, raised further when the timeline is shown.
        AnimatedVisibility(
            visible = model.selection.isNotEmpty(),
            modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(
                bottom = if (model.tweenPreview != null) 100.dp else if (!model.animationMode) 112.dp else if (model.timelineCollapsed) 176.dp else 250.dp,
            ),
            enter = fadeIn() + scaleIn(initialScale = 0.9f),
            exit = fadeOut(),
        ) { SelectionActions(model) }

        if (model.textRequest != null) TextDialog(model)
        ReferenceWindow(model)

        if (model.lesson != null && !model.lessonDone) CoachCard(
            model,
            Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(
                start = 64.dp, end = 12.dp, bottom = if (!model.animationMode) 104.dp else if (model.timelineCollapsed) 176.dp else 250.dp,
            ),
        )
        if (model.lessonDone) LessonComplete(model)
        BadgeToast(model, Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 64.dp))
        FrameUndoToast(model, Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 72.dp))
        val haptics = LocalHapticFeedback.current
        // Haptic bump whenever snapping becomes armed.
        LaunchedEffect(model.snapArmed) {
            // Fires only on the change to armed; disarming triggers the effect but does nothing.
            if (model.snapArmed) haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        }
        AnimatedVisibility(
            model.busy,
            modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            GlassPanel(
                shape = CircleShape,
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = palette.accent,
                        strokeWidth = 2.5.dp,
                    )
                    Spacer(Modifier.width(10.dp))
                    UiText(
                        "Filling…",
                        color = palette.text,
                        fontWeight = FontWeight.SemiBold,
                    )
                    TextButton(onClick = model::cancelFill) { UiText("Cancel") }
                }
            }
        }
    }
}
