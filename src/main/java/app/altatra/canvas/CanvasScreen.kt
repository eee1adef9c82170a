/*
 * Builds the drawing editor screen in Jetpack Compose on top of one CanvasViewModel that holds all
 * document and UI state; the composables read its fields and write changes straight back to them.
 * CanvasScreen opens the document once, then sets up back handling, a lifecycle observer and
 * workspace accent tokens before handing off to CanvasScreenContent. That content goes through
 * CanvasScreenBoxContent, which shows either the bare focus-mode DrawingSurface or compactLayout
 * with its top bar, bottom strip and inspector sheets. DrawingSurface paints through
 * drawCanvasContent on the native canvas with the world-to-screen matrix, then runs the overlay
 * helpers for symmetry axes, tool previews and lesson guides.
 */
package app.altatra.canvas

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Canvas
import android.graphics.ColorMatrixColorFilter
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Redo
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.BlurOn
import androidx.compose.material.icons.rounded.Brush
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Colorize
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.CropPortrait
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Draw
import androidx.compose.material.icons.rounded.EmojiEmotions
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material.icons.rounded.Flare
import androidx.compose.material.icons.rounded.FormatColorFill
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.Gesture
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.IosShare
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.TextFields
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.setFrom
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.ink.authoring.InkShapeWorkflow
import androidx.ink.authoring.compose.InProgressShapes
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import app.altatra.R
import app.altatra.brushes.BrushCatalog
import app.altatra.designsystem.AppearanceOptions
import app.altatra.designsystem.ArtButton
import app.altatra.designsystem.ArtValueChoice
import app.altatra.designsystem.EditorInspector
import app.altatra.designsystem.GlassPanel
import app.altatra.designsystem.Hairline
import app.altatra.designsystem.Ink
import app.altatra.designsystem.InkColors
import app.altatra.designsystem.InkTheme
import app.altatra.designsystem.InkTokens
import app.altatra.designsystem.LocalAppearance
import app.altatra.designsystem.LocalInk
import app.altatra.designsystem.Outfit
import app.altatra.designsystem.OvoButton
import app.altatra.designsystem.OvoButtonVariant
import app.altatra.designsystem.Ovotion
import app.altatra.designsystem.Pacifico
import app.altatra.designsystem.PolishedDialog
import app.altatra.designsystem.PolishedSheet
import app.altatra.designsystem.StudioButton
import app.altatra.designsystem.UiIcon
import app.altatra.designsystem.UiText
import app.altatra.designsystem.contextIcon
import app.altatra.designsystem.inkSpring
import app.altatra.designsystem.pressable
import app.altatra.designsystem.tr
import app.altatra.doc.ALL_FRAMES
import app.altatra.doc.CanvasPreset
import app.altatra.doc.InkRenderer
import app.altatra.doc.Layer
import app.altatra.doc.Mark
import app.altatra.doc.PaintMode
import app.altatra.doc.ProjectKind
import app.altatra.doc.TextFont
import app.altatra.engine.CanvasSize
import app.altatra.engine.Easing
import app.altatra.engine.Geometry
import app.altatra.engine.Pt
import app.altatra.engine.ShapeKind
import app.altatra.engine.SymmetryMode
import app.altatra.engine.Viewport
import java.io.File
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The title a template opens under: a known sample clip's study name, else [title] unchanged. */
fun templateTitle(templateId: String?, title: String) = when (templateId) {
    "flower" -> "Bloom study"
    "rocket" -> "Lift-off study"
    "ball" -> "Bounce study"
    else -> title
}

/** The Canvas screen: opens the drawing in its view model and hosts the
 *  workspace content with the share and sticker sheets. */
@Composable
fun CanvasScreen(
    drawingId: String?,
    preset: CanvasPreset,
    title: String,
    canvasKey: String = "default",
    learnLessonId: String? = null,
    customSize: CanvasSize? = null,
    kind: ProjectKind = ProjectKind.Drawing,
    dark: Boolean,
    onToggleTheme: () -> Unit,
    onBack: () -> Unit,
    onOpenMotionStudio: (() -> Unit)? = null,
    vm: CanvasViewModel = viewModel(
        // An existing drawing keys by its id; a new one by its session inputs.
        key = drawingId ?: "new-$canvasKey-$title-${preset.name}-$learnLessonId",
    ),
) {
    // Open the document once per drawing id before first composition.
    remember(drawingId) {
        // A template title such as "__template_flower" gives the id "flower"; any title without
        // the prefix gives null, so the template-only steps below are skipped.
        val templateId = title.removePrefix("__template_")
            .takeIf { title.startsWith("__template_") }
        // The document opens under the template's study title, so "__template_rocket" opens as
        // "Lift-off study", while "__template_x" keeps the full raw title because templateTitle
        // falls through to its else branch.
        vm.open(
            drawingId,
            preset,
            templateTitle(templateId, title),
            learnLessonId,
            customSize,
            kind,
        )
        // Only template launches get here, so only those get the sample clip loaded for the same
        // id.
        if (templateId != null) {
            vm.loadSampleAnimation(templateId)
            // This has to run after loadSampleAnimation, so that frames already holds the sample
            // clip and playFrame points at its first frame.
            vm.playFrame = vm.frames.first()
        }
        // The test titles below are not templates, so templateId is null for them and they keep
        // their raw title in vm.open.
        if (title == "__brushtest") vm.drawBrushTest()
        // Any "__sample_" title loads the clip named by the rest of the title, e.g.
        // "__sample_ball" loads "ball".
        if (title.startsWith("__sample_")) vm.loadSampleAnimation(title.removePrefix("__sample_"))
        // The value the block returns is never read; the remember block exists only so these calls
        // run once for each drawingId and not on every recomposition.
        true
    }
    // The "music" extra is read but music import stays disabled.
    val activity = LocalActivity.current
    activity?.intent?.getStringExtra("music")
    // music is fixed to null here, so the import call in the export effect below never runs.
    val music: String? = null
    // Sample titles export the loaded animation once on launch.
    if (title.startsWith("__sample_")) {
        // The effect is keyed on Unit and sits inside the title check, so it exists only for
        // sample titles and runs once while the screen stays composed.
        LaunchedEffect(Unit) {
            // With music null the let block is skipped, and the export starts right away.
            music?.let { vm.importMusic(Uri.fromFile(File(it)), "test music") }
            // The MP4 export runs before the GIF export, one after the other in the same coroutine.
            vm.exportAnimation(gif = false, watermark = false, onProgress = {})
            vm.exportAnimation(gif = true, watermark = false, onProgress = {})
            // Logged after both exports have returned, so the line marks the end of the whole
            // sample export.
            Log.i("Cyrink", "sample exported $title")
        }
    }
    // The scope belongs to this composition; exit saves, the notice retry and the close-and-save
    // action all launch their coroutines in it.
    val scope = rememberCoroutineScope()
    // Entering the workspace clears text focus; leaving it restores the
    // workspace viewport after two frames.
    val focusManager = LocalFocusManager.current
    // The effect restarts on every focus toggle. It also runs on first composition with focus off,
    // which means restoreWorkspaceViewport runs two frames after the screen opens.
    LaunchedEffect(vm.workspaceFocus) {
        if (vm.workspaceFocus) {
            focusManager.clearFocus(force = true)
        } else {
            // The two frames give the workspace time to compose again (compactLayout sets the fit
            // insets during composition) before the viewport is restored against those insets.
            repeat(2) { withFrameNanos { } }
            vm.restoreWorkspaceViewport()
        }
    }
    // The holder keeps the workspace's saveable state under the "drawing-workspace" key, so sheet
    // choices survive while focus mode has the workspace out of composition.
    val holder = rememberSaveableStateHolder()
    val context = LocalContext.current

    // Share sheet, opened through openShare.
    var shareOpen by remember { mutableStateOf(false) }
    // The lambda is remembered without keys, so the same instance reaches compactLayout as its
    // onShare on every recomposition.
    val openShare: () -> Unit = remember { { shareOpen = true } }
    // The share sheet exists only while the flag is true; its dismiss callback clears the flag,
    // and that removes the sheet from composition.
    if (shareOpen) {
        val close = remember { { shareOpen = false } }
        ShareSheet(vm = vm, onDismiss = close)
    }
    // Sticker picker sheet.
    if (vm.showStickers) {
        // The close lambda is keyed on vm, so a new view model gets a closer that clears its own
        // showStickers flag.
        val close = remember(vm) { { vm.showStickers = false } }
        // Like the share sheet, the sticker sheet is composed only while the view model's flag is
        // set.
        StickerSheet(vm = vm, onDismiss = close)
    }

    // The exit flag lives outside requestCanvasExit so it survives recomposition between back presses.
    val exitState = remember { mutableStateOf(false) }
    // The back handler is rebuilt when the view model, scope or onBack changes, so it never calls
    // a stale onBack.
    val navigateBack: () -> Unit = remember(vm, scope, onBack) {
        { requestCanvasExit(vm, scope, exitState, onBack) }
    }
    // This handler is always enabled. Handlers composed later, such as the focus-mode one in
    // CanvasScreenContent and the tween one in SelectionActions, are registered after it and win
    // while they are enabled, so this exit path runs only when neither of them is active.
    BackHandler(
        onBack = navigateBack,
    )

    // Observes the host lifecycle for the view model.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle object, so a new lifecycle owner disposes the old observer and
    // registers a new one.
    DisposableEffect(lifecycle) { observeLifecycle(lifecycle, vm) }

    // Midnight and Atelier keep the theme accent; other themes take the
    // workspace accent from the mode's palette.
    val tokens = Ink.tokens
    // Four accents per mode, chosen by the view model's workspaceAccent index; the dark list holds
    // lighter tints and the light list deeper ones.
    val palette = if (tokens.isDark) {
        listOf(
            Color(0xFFB395FF),
            Color(0xFFFF86C8),
            Color(0xFF61DED1),
            Color(0xFF8ABEFF),
        )
    } else {
        listOf(
            Color(0xFF7041D9),
            Color(0xFFAE226B),
            Color(0xFF006E64),
            Color(0xFF245BBA),
        )
    }
    // The appearance theme decides whether the palette is used at all.
    val appearance = LocalAppearance.current
    val accent = if (appearance.theme in setOf(InkTheme.Midnight, InkTheme.Atelier)) {
        tokens.accent
    } else {
        // The index is clamped, so workspaceAccent 5 picks the fourth colour and -1 picks the
        // first, and an out-of-range value never throws.
        palette[vm.workspaceAccent.coerceIn(0, 3)]
    }
    // The soft accent is the chosen accent at 16% alpha, so selected fills and tracks follow
    // whichever accent was picked.
    val workspaceTokens = tokens.copy(
        accent = accent,
        accentSoft = accent.copy(alpha = 0.16f),
    )
    // Everything inside reads Ink.tokens as workspaceTokens, while the unmodified tokens are also
    // passed in so the content can still check isDark against the theme.
    CompositionLocalProvider(LocalInk provides workspaceTokens) {

    // The arguments are positional. accent becomes primary, vm becomes model, dark becomes compact
    // and onToggleTheme becomes onExit; openShare, navigateBack, onOpenMotionStudio and onBack
    // then fill onToolbarAction, onLayerAction, onMenuAction and onShortcut in that order.
    CanvasScreenContent(
        accent,
        tokens = tokens,
        vm,
        dark,
        onToggleTheme,
        scope = scope,
        holder = holder,
        openShare,
        navigateBack,
        onOpenMotionStudio,
        onBack,
    )
    }
}

/** User-initiated exit: cancels the open edit, saves, then leaves when the save succeeded.
 * Ignored while an exit is already running. */
private fun requestCanvasExit(
    model: CanvasViewModel,
    scope: CoroutineScope,
    exiting: MutableState<Boolean>,
    onExit: () -> Unit,
) {
    // While the flag is true the whole call does nothing, so a second back press during the save
    // neither cancels again nor launches a second exitCanvas.
    if (!exiting.value) {
        // Set before anything else, so a second back press or tap during the suspended save does
        // not cancel the edit twice or start a second save.
        exiting.value = true
        // The open edit is cancelled before the save, so the save does not carry a half-finished
        // edit.
        model.cancelCanvasEdit()
        // Leaves only once the save succeeded; a failed save keeps the canvas with its banner.
        scope.launch { exitCanvas(model, onExit, exiting) }
    }
}

// Flush pending work when the app leaves the foreground and stop playback;
// resume foreground work when it comes back.
private fun DisposableEffectScope.observeLifecycle(
    lifecycle: Lifecycle,
    model: CanvasViewModel,
): DisposableEffectResult {
    // One observer handles both events; all other lifecycle events fall through to the empty
    // branch.
    val observer = LifecycleEventObserver { _, e ->
        when (e) {
            // On pause, drags are cancelled and playback is stopped before flush, so flush is the
            // last step and runs after those other changes.
            Lifecycle.Event.ON_PAUSE -> {
                model.cancelSingleDrags()
                // Clearing playFrame before onPlayStop matches what the Animate toggles elsewhere
                // in this file do when they leave playback.
                model.playFrame = null
                model.onPlayStop()
                // flush runs on every pause, including a short trip to another app, not only when
                // the screen closes.
                model.flush()
            }

            // ON_RESUME is the only other event handled; it resumes the view model's foreground
            // work.
            Lifecycle.Event.ON_RESUME -> model.foreground()

            else -> Unit
        }
    }
    // A lifecycle registry replays the events that lead up to its current state to a new observer,
    // so if the host is already resumed, foreground() runs as soon as the effect starts.
    lifecycle.addObserver(observer)
    // Removing the observer on dispose ends lifecycle callbacks once the screen leaves composition
    // or the lifecycle key changes.
    return onDispose {
        lifecycle.removeObserver(observer)
    }
}

/**
 * Themes and wraps the workspace. It shows the save-failure notice and the workspace settings
 * sheet, adds the focus-mode back handler and the Escape key handler, then composes the box
 * content. Its callbacks go on in the same positional order they came in, so their names change
 * again at each level.
 */
@Composable
private fun CanvasScreenContent(
    primary: Color,
    tokens: InkTokens,
    model: CanvasViewModel,
    compact: Boolean,
    onExit: () -> Unit,
    scope: CoroutineScope,
    holder: SaveableStateHolder,
    onToolbarAction: () -> Unit,
    onLayerAction: () -> Unit,
    onMenuAction: (() -> Unit)?,
    onShortcut: () -> Unit,
) {
    // The canvas theme's primary colour replaces the global one; onPrimary
    // follows the dark/light tokens.
    MaterialTheme(
        colorScheme = MaterialTheme.colorScheme.copy(
            primary = primary,
            onPrimary = if (tokens.isDark) Color(0xFF171124) else Color.White,
        ),
    ) {
        // The dialog is shown whenever canvasNotice holds text, and that text becomes the dialog
        // body.
        model.canvasNotice?.let { notice ->
            PolishedDialog(
                onDismiss = remember(model) { model::dismissCanvasNotice },
                title = { UiText(text = "Picture couldn't be saved") },
                dismissButton = {
                    TextButton(
                        onClick = remember(model) {
                            {
                                // Switching to Vector before dismissing means the notice is gone
                                // only once the mode has already changed.
                                model.paintMode = PaintMode.Vector
                                // The notice is cleared here without saving; only the Try again
                                // button goes through a save.
                                model.dismissCanvasNotice()
                            }
                        },
                    ) { UiText(text = "Vector mode") }
                },
                confirmButton = {
                    TextButton(
                        onClick = remember(scope, model) {
                            { scope.launch { saveAndDismissNotice(model) } }
                        },
                    ) { UiText(text = "Try again") }
                },
                content = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The notice text from the view model is shown as it is, above the fixed
                        // reminder.
                        UiText(text = notice)
                        // The reminder uses the dim text colour and a smaller size so the notice
                        // itself stands out.
                        UiText(
                            text = "Save before leaving this drawing.",
                            color = Ink.tokens.textDim,
                            fontSize = 12.sp,
                        )
                    }
                },
            )
        }

        // Workspace settings open as a sheet over the canvas.
        if (model.workspaceSettingsOpen) {
            // Positionally, compact (which holds the dark flag) fills WorkspaceSheet's dark
            // parameter and onExit (which holds onToggleTheme) fills onToggleTheme.
            WorkspaceSheet(
                model,
                compact,
                onExit,
                onClose = remember(model) { { model.workspaceSettingsOpen = false } },
            )
        }

        // Back leaves workspace focus before anything else.
        BackHandler(model.workspaceFocus, remember(model) { { model.workspaceFocus = false } })

        // The theme's background fills the whole screen, not just the area
        // behind the canvas frame.
        BoxWithConstraints(
            Modifier.fillMaxSize().background(Ink.tokens.background)
                .onPreviewKeyEvent(remember(model) { EscapeKeyHandler(model) }),
        ) {
            // The arguments map as follows: onExit becomes onToggleSearch, onToolbarAction
            // (openShare) becomes onTogglePresent, onLayerAction (navigateBack) becomes onBack,
            // onMenuAction becomes onClose and onShortcut (the raw onBack) becomes onResolveLocal.
            CanvasScreenBoxContent(
                model,
                holder,
                compact,
                onExit,
                onToolbarAction,
                onLayerAction,
                onMenuAction,
                scope,
                onShortcut,
            )
        }
    }
}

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
    // These are the workspace tokens provided by CanvasScreen, so accent-based colours here follow
    // the chosen workspace accent.
    val palette = Ink.tokens
    // Marks of the shown frame, recomputed when the document, the frame or the
    // erase preview changes.
    val marks = remember(model.revision, model.displayFrame, model.erasePreviewRevision) {
        // The list is both drawn and checked for live brushes and for the empty hint, so one
        // snapshot serves all three uses.
        model.frameMarks(model.displayFrame)
    }
    // Run the live brush clock only while something animated is on screen (the
    // effect being drawn, a pending effect, or a saved mark with a live brush).
    // Surfaces using v2 brushes tick at the lower rate.
    val effectDraft = model.effectDraft
    // A brush id ending in "_v2" anywhere on screen, whether in the draft, a pending effect or a
    // saved ink mark, drops the clock's rate argument from 60 to 30.
    val usesV2Brush = effectDraft?.stroke?.spec?.id?.endsWith("_v2") == true ||
        model.pendingEffects.any { it.stroke.spec.id.endsWith("_v2") } ||
        marks.any { it is Mark.Ink && it.brushId.endsWith("_v2") }
    // The clock runs only when the model's liveBrushMotion switch is on and at least one drawn or
    // pending stroke uses a live brush; BrushCatalog is looked up for each ink mark.
    val liveMotion = model.liveBrushMotion && (
        effectDraft?.stroke?.spec?.live == true ||
            model.pendingEffects.any { it.stroke.spec.live } ||
            marks.any { it is Mark.Ink && BrushCatalog.get(it.brushId).live })
    // The returned State is read only inside the Canvas draw block as motionTime, so its ticks
    // redraw the canvas without recomposing this function.
    val state = liveBrushTime(
        liveMotion,
        if (usesV2Brush) 30 else 60,
    )

    // Changing the shown frame cancels any drag that started on the previous frame.
    LaunchedEffect(model.displayFrame) { model.cancelSingleDrags() }

    val view = LocalView.current
    // Window focus is watched on the hosting View; the effect is rebuilt if the model or the view
    // changes.
    DisposableEffect(model, view) { surfaceFocusEffect(view, model, this) }

    // The key uses whether playFrame is null instead of playFrame itself, so ghosts are not
    // rebuilt on every playback tick, only when playback starts or stops.
    val onionGhosts = remember(model.revision, model.displayFrame, model.onionSkin, model.onionBefore, model.onionAfter, model.onionOpacity, model.animationMode, model.playFrame == null) {
        // No ghosts are drawn outside animation mode, with onion skin off, during playback, or
        // when there are fewer than two frames to compare.
        if (!model.animationMode || !model.onionSkin || model.playFrame != null || model.frames.size < 2) emptyList()
        else {
            // Ghosts are listed farthest first (before, then after), so nearer frames come later
            // in the list. An index of -1 from a missing frame is passed through to onionGhost as
            // is.
            val current = model.frames.indexOf(model.displayFrame)
            (model.onionBefore downTo 1).mapNotNull { onionGhost(model, current, it, true) } +
                (model.onionAfter downTo 1).mapNotNull { onionGhost(model, current, it, false) }
        }
    }

    // The layer list is copied here so the draw pass works on a snapshot taken at composition
    // time.
    val layers = model.layers.toList()
    // Both matrices are rebuilt only when the viewport value changes; pan and zoom have to replace
    // model.viewport for the cached matrices to follow.
    val matrix = remember(model.viewport) { model.worldToScreenMatrix() }
    // The inverse is converted into a Compose Matrix because InProgressShapes takes the Compose
    // type, while the drawing code uses the android.graphics one.
    val screenToWorld = remember(model.viewport) { androidx.compose.ui.graphics.Matrix().apply { setFrom(model.screenToWorldMatrix()) } }
    // This paint fills the page rectangle in drawCanvasContent: white with a soft drop shadow that
    // is darker on dark themes.
    val surfacePaint = remember(palette) {
        Paint().apply {
            color = android.graphics.Color.WHITE
            setShadowLayer(40f, 0f, 14f, if (palette.isDark) 0x99000000.toInt() else 0x337C4DFF)
        }
    }
    // The last measured size of the surface; it stays zero until the first onSizeChanged.
    val sizeState = remember { mutableStateOf(IntSize.Zero) }
    val viewSizePx = sizeState.value
    val worldWidth = model.meta.width
    val worldHeight = model.meta.height
    // The path is the whole view rectangle plus the page outline in screen space. With EvenOdd
    // filling, the page area is a hole, so the path covers only the space outside the page; for a
    // 1000×800 view with the page at 100..900 × 50..750 that leaves a 100px and 50px border.
    val surfaceClipPath = remember(model.viewport, viewSizePx, worldWidth, worldHeight) {
        val w = worldWidth.toFloat()
        val h = worldHeight.toFloat()
        // The four page corners are mapped separately, which keeps the outline correct even if the
        // viewport rotates the page.
        val corners = listOf(0f to 0f, w to 0f, w to h, 0f to h).map { (x, y) -> model.viewport.toScreen(x, y) }
        androidx.compose.ui.graphics.Path().apply {
            fillType = PathFillType.EvenOdd
            addRect(Rect(0f, 0f, viewSizePx.width.toFloat(), viewSizePx.height.toFloat()))
            moveTo(corners[0].first, corners[0].second)
            corners.drop(1).forEach { (x, y) -> lineTo(x, y) }
            close()
        }
    }

    // The workflow is rebuilt when the page size changes, and its renderer clips to that size.
    val workflow = remember(model.meta.width, model.meta.height) {
        // Width and height are copied into locals so the renderer lambda keeps the size this
        // workflow was built for.
        val w = model.meta.width
        val h = model.meta.height
        InkShapeWorkflow { InkRenderer.clipped(w, h) }
    }

    // Every size change updates the clip-path key and also tells the view model the new view size.
    Box(modifier = modifier.onSizeChanged { onSurfaceSizeChanged(model, sizeState, it) }) {
        // Gestures sit on the inner box, so the fades, hints and toolbars composed after it in the
        // outer box are drawn above the drawing surface.
        Box(modifier = Modifier.fillMaxSize().canvasGestures(model)) {
            Canvas(Modifier.fillMaxSize()) {
                // In the same order, surfacePaint fills the checker parameter, marks fill
                // strokeMarks, the clock state fills playheadTime and displayFrame fills playhead.
                drawCanvasContent(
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

            // The brush is passed only when the brush spec has no effect, so effect brushes get
            // null; it is passed once directly and once as a lambda that reads the current brush
            // again.
            InProgressShapes(
                workflow,
                model.currentBrush().takeIf { model.brushSpec.effect == null },
                { model.currentBrush().takeIf { model.brushSpec.effect == null } },
                screenToWorld,
                surfaceClipPath = surfaceClipPath,
                onStrokesFinished = model::onStrokesFinished,
            )
        }

        // A null workspaceChrome skips all fades; false draws the top and bottom fades; true also
        // adds the left rail fade.
        if (workspaceChrome != null) {
            val density = LocalDensity.current
            val topInset = WindowInsets.statusBars.getTop(density)
            val bottomInset = WindowInsets.navigationBars.getBottom(density)
            Canvas(Modifier.fillMaxSize()) {
                // Each fade covers the system bar plus a fixed band: 104dp at the top and 128dp at
                // the bottom. On a 3x screen with a 72px status bar the top fade is 72 + 312 =
                // 384px tall.
                val topFade = topInset + 104.dp.toPx()
                val bottomFade = bottomInset + 128.dp.toPx()
                val solid = palette.backgroundSolid
                // The top fade stays solid, at 96% alpha by 72% of its height, then clears, so
                // content scrolls out of sight under the status area.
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
                // The bottom fade mirrors the top one but reaches 96% alpha already at 38% of its
                // height, so the bar area at the bottom stays nearly opaque.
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
                    // The rail fade covers a fixed 76dp on the left edge, across the full height
                    // of the surface.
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

        // The hint starts visible and hides itself after three seconds; drawing a mark or an
        // active lesson hides it sooner.
        var hintShown by remember { mutableStateOf(true) }
        LaunchedEffect(Unit) { delay(3000); hintShown = false }
        AnimatedVisibility(
            visible = hintShown && marks.isEmpty() && model.lesson == null,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 110.dp),
            enter = fadeIn() + scaleIn(initialScale = 0.9f),
            exit = fadeOut() + scaleOut(targetScale = 0.9f),
        ) { EmptyHint(model.meta.title.takeIf { it != "Untitled" && !it.startsWith("__") }) }

        // Tool options stay hidden in focus mode and while a lesson is running but not yet done.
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

        // The text dialog is composed only while a text request is pending.
        if (model.textRequest != null) TextDialog(model)
        // The reference window is always composed; whether it shows anything is decided inside it.
        ReferenceWindow(model)

        // The coach card uses the same bottom padding steps as the selection bar, except 104dp
        // outside animation mode.
        if (model.lesson != null && !model.lessonDone) CoachCard(
            model,
            Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(
                start = 64.dp, end = 12.dp, bottom = if (!model.animationMode) 104.dp else if (model.timelineCollapsed) 176.dp else 250.dp,
            ),
        )
        // The completion view replaces the coach card once lessonDone is set.
        if (model.lessonDone) LessonComplete(model)
        // The badge toast and the frame undo toast sit under the status bar at 64dp and 72dp from
        // the top.
        BadgeToast(model, Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 64.dp))
        FrameUndoToast(model, Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 72.dp))
        val haptics = LocalHapticFeedback.current
        // Haptic bump whenever snapping becomes armed.
        LaunchedEffect(model.snapArmed) {
            if (model.snapArmed) haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        }
        // While the model is busy, a pill with a spinner and a Cancel button appears at the
        // bottom.
        AnimatedVisibility(
            model.busy,
            modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            GlassPanel(
                shape = CircleShape,
                padding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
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
                    // Cancel calls cancelCanvasEdit, the same call used before an exit or a close.
                    TextButton(onClick = model::cancelCanvasEdit) { UiText("Cancel") }
                }
            }
        }
    }
}

/** Cancel single-stroke drags when the window loses focus; the listener is removed on dispose. */
private fun surfaceFocusEffect(
    surface: View, viewModel: CanvasViewModel, scope: DisposableEffectScope,
): DisposableEffectResult = surface.run {
    // Only losing window focus cancels drags; regaining it does nothing.
    val listener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus -> if (!hasFocus) viewModel.cancelSingleDrags() }
    viewTreeObserver.addOnWindowFocusChangeListener(listener)
    // On dispose the listener is removed and drags are cancelled once more, so no single drag
    // outlives the surface.
    scope.onDispose {
        viewTreeObserver.removeOnWindowFocusChangeListener(listener)
        viewModel.cancelSingleDrags()
    }
}

/** One onion-skin ghost layer: the marks of the neighbouring frame, its opacity divided by the distance. */
private fun onionGhost(
    viewModel: CanvasViewModel, at: Int, distance: Int, past: Boolean,
): Pair<List<Mark>, Paint>? {
    // A neighbour outside the frame list returns null, which mapNotNull then drops. For example,
    // with two frames before at index 0 both before-ghosts vanish.
    val frame = viewModel.frames.getOrNull(if (past) at - distance else at + distance) ?: return null
    // Only marks whose frame field equals this exact frame are kept, so anything else frameMarks
    // returns for that frame is not ghosted. Opacity is divided by the distance, so onionOpacity
    // 0.6 at distance 3 gives 0.2.
    return viewModel.frameMarks(frame).filter { it.frame == frame } to
        onionPaint(if (past) OnionPast else OnionFuture, viewModel.onionOpacity / distance)
}

/**
 * Stores the size for the clip-path key and forwards it to the view model as floats.
 */
private fun onSurfaceSizeChanged(viewModel: CanvasViewModel, surfaceSize: MutableState<IntSize>, size: IntSize) {
    surfaceSize.value = size; viewModel.onViewSize(size.width.toFloat(), size.height.toFloat())
}

/**
 * Paints one frame in a fixed order: ambient glow, dot grid, the page, the layers with ghosts or
 * the live marks, tween ghosts and path, symmetry axes, tool overlays and lesson guides. Each
 * later step is drawn on top of the earlier ones.
 */
private fun DrawScope.drawCanvasContent(
    vp: Viewport, viewModel: CanvasViewModel, tokens: InkTokens, m: android.graphics.Matrix,
    checker: Paint, ghostPaints: List<Pair<List<Mark>, Paint>>, committed: List<Layer>,
    strokeMarks: List<Mark>, playheadTime: State<Float>, playhead: Long,
) {
        // Ambient background wash: a soft radial glow in the accent colour, centred on the document.
        val centre = vp.toScreen(viewModel.meta.width / 2f, viewModel.meta.height / 2f)
        // Gradient and circle share a radius of 75% of the view's smaller side, e.g. 810px on a
        // 1080×2000 view, so the glow fades out exactly at the circle's edge.
        drawCircle(
            brush = Brush.radialGradient(
                listOf(tokens.accent.copy(alpha = if (tokens.isDark) 0.12f else 0.08f), Color.Transparent),
                center = Offset(centre.first, centre.second), radius = size.minDimension * 0.75f,
            ),
            radius = size.minDimension * 0.75f,
            center = Offset(centre.first, centre.second),
        )
        // Faint dot grid behind the document.
        val spacing = 26.dp.toPx()
        // At 3.5% alpha the dots are barely visible; with 26dp spacing on a 3x screen they fall
        // every 78px, starting at 39px.
        val dotColor = tokens.text.copy(alpha = 0.035f)
        // The grid starts half a step in, so the dots sit evenly between the edges and do not
        // touch them.
        var gy = spacing / 2f
        while (gy < size.height) {
            var gx = spacing / 2f
            while (gx < size.width) {
                drawCircle(dotColor, radius = 1.3.dp.toPx(), center = Offset(gx, gy))
                gx += spacing
            }
            gy += spacing
        }
        // The rest is drawn on the native Android canvas, because the renderer and the overlay
        // helpers take android.graphics types.
        val native = drawContext.canvas.nativeCanvas
        native.save()
        // Concatenating the world-to-screen matrix lets the page rectangle be given in document
        // units, and restore undoes it before anything else draws.
        native.concat(m)
        // The page rectangle is filled with surfacePaint, so the white page and its shadow move
        // with pan and zoom.
        native.drawRect(0f, 0f, viewModel.meta.width.toFloat(), viewModel.meta.height.toFloat(), checker)
        native.restore()
        // Without ghosts, a single renderer pass draws the layers, paper, selection, pixel
        // override and wet effects.
        if (ghostPaints.isEmpty()) {
            viewModel.renderer.draw(
                native, viewModel.meta.width, viewModel.meta.height, committed, strokeMarks,
                m, viewModel.meta.paper, selection = viewModel.selection,
                selectionMatrix = viewModel.selectionMatrix,
                // Reading the ticks makes the canvas redraw when pixels or effects change.
                pixelOverride = viewModel.pixelOverride.also { viewModel.pixelTick },
                motionTime = playheadTime.value,
                wetEffects = (viewModel.pendingEffects.filter {
                    it.frame == playhead || it.frame == ALL_FRAMES
                } + listOfNotNull(viewModel.effectDraft)).also { viewModel.effectTick },
            )
        } else {
            // With ghosts, the first pass draws the committed layers with no marks but with the
            // paper; the ghost and top passes pass null for paper, so the paper is drawn once,
            // under the ghosts.
            viewModel.renderer.draw(
                native, viewModel.meta.width, viewModel.meta.height, committed, emptyList(), m, viewModel.meta.paper,
            )
            // Each ghost goes through its own saveLayer with the onion paint, so its alpha and
            // tint apply to the whole ghost, not to each stroke separately.
            ghostPaints.forEach { (marks, paint) ->
                native.saveLayer(null, paint)
                viewModel.renderer.draw(native, viewModel.meta.width, viewModel.meta.height, committed, marks, m, null)
                native.restore()
            }
            // The current frame's marks are drawn last, over the ghosts, with the same selection,
            // pixel and effect inputs as the single-pass branch.
            viewModel.renderer.draw(
                native, viewModel.meta.width, viewModel.meta.height, committed, strokeMarks, m, null,
                selection = viewModel.selection, selectionMatrix = viewModel.selectionMatrix,
                pixelOverride = viewModel.pixelOverride.also { viewModel.pixelTick },
                motionTime = playheadTime.value,
                wetEffects = (viewModel.pendingEffects.filter {
                    // Wet effects count only when they belong to the shown frame or to ALL_FRAMES;
                    // the effect still being drawn is added whatever its frame.
                    it.frame == playhead || it.frame == ALL_FRAMES
                } + listOfNotNull(viewModel.effectDraft)).also { viewModel.effectTick },
            )
        }
        // The tween preview is drawn only while tweenPreview is set, which SelectionActions does
        // while its animate options are open.
        viewModel.tweenPreview?.also {
            val ghosts = viewModel.tweenGhosts()
            ghosts.forEachIndexed { index, marks ->
                val alpha = 0.28f + (index + 1) * 0.22f / ghosts.size
                native.saveLayer(null, onionPaint(Color(0xFF8B5CFF), alpha))
                viewModel.renderer.draw(native, viewModel.meta.width, viewModel.meta.height, committed, marks, m, null)
                native.restore()
            }
            // Dashed motion path with larger dots at its ends.
            val path = viewModel.tweenPath()
            // A path of fewer than two points draws nothing, neither line nor dots.
            if (path.size >= 2) {
                // Points are flattened to x0, y0, x1, y1 and so on, then mapped to screen in place
                // by mapPoints.
                val points = path.flatMap { listOf(it.first, it.second) }.toFloatArray()
                m.mapPoints(points)
                val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE
                    strokeWidth = 5f
                    color = 0xFF3EDCF2.toInt()
                    pathEffect = DashPathEffect(floatArrayOf(14f, 10f), 0f)
                }
                val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF3EDCF2.toInt() }
                // n points give n − 1 dashed segments, each from point i to point i + 1.
                repeat(points.size / 2 - 1) {
                    val index = it * 2
                    native.drawLine(points[index], points[index + 1], points[index + 2], points[index + 3], line)
                }
                repeat(points.size / 2) {
                    val index = it * 2
                    // The first and last points get 11px dots and the inner points 7px, so three
                    // points draw dots of 11, 7 and 11.
                    native.drawCircle(points[index], points[index + 1], if (it == 0 || it == points.size / 2 - 1) 11f else 7f, dot)
                }
            }
        }
        // Symmetry axes are drawn only when a mode is on; the helper handles each of the four
        // non-Off modes.
        if (viewModel.symmetry != SymmetryMode.Off) drawSymmetryGuides(native, viewModel, m)
        // The tool overlays and lesson guides draw on screen after the symmetry axes, so they
        // appear above them.
        drawToolOverlays(native, viewModel, m)
        drawLessonGuides(native, viewModel, m)
}

// The SelectionActions composable: back handling, the tween preview effects, the
// disposal hook and the selection toolbar shown over the canvas.
// Members used here but declared elsewhere in this file:
// @Composable private fun BoxScope.selectionActionsContent(model: CanvasViewModel, tokens: InkTokens, previewOpen: MutableState<Boolean>, frameCount: MutableState<Int>, easing: MutableState<Easing>, squash: MutableState<Boolean>)

/**
 * Floating actions for the moving selection: flip horizontally/vertically, duplicate,
 * delete, animate and commit (✓).
 */
@Composable
private fun SelectionActions(model: CanvasViewModel) {
    // The tween choices are held as MutableState objects instead of plain delegates, so that
    // selectionActionsContent can write them directly.
    val tokens = Ink.tokens
    val tweenOpenState = remember { mutableStateOf(false) } // the animate/tween options popover
    var tweenOpen by tweenOpenState
    // Defaults: six in-between frames, EaseInOut easing and squash on; they are kept only while
    // this composable stays in composition.
    val stepsState = remember { mutableStateOf(6) }
    val steps by stepsState
    val easingState = remember { mutableStateOf(Easing.EaseInOut) }
    val easing by easingState
    val squashState = remember { mutableStateOf(true) }
    val squash by squashState

    // Back closes the tween options while they are open.
    BackHandler(enabled = tweenOpen) {
        // Back closes the options and clears the preview at once, without waiting for the effect
        // below to do so.
        tweenOpen = false
        model.tweenPreview = null
    }

    // Drive a live, editor-wide preview of the tween while the animate options are active.
    LaunchedEffect(tweenOpen, steps, easing, squash, model.canTween) {
        // Every change of steps, easing, squash or canTween republishes the preview; when canTween
        // turns false it is cleared even while the options are open.
        model.tweenPreview = if (tweenOpen && model.canTween) Triple(steps, easing, squash) else null
    }
    // Leaving the composition ends the preview.
    DisposableEffect(Unit) { onDispose { model.tweenPreview = null } }

    // Two containers, one at a time. The tween options open as their own glass
    // bubble instead of the toolbar pill — a separate floating card, not a row inside
    // the pill. Both share the GlassPanel look.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The options need both tweenOpen and canTween, so if canTween turns false the pill
        // returns while tweenOpen stays true.
        if (tweenOpen && model.canTween) {
            // Tween options in their own glass bubble, at most 640dp wide and centered.
            GlassPanel(
                Modifier.widthIn(max = 640.dp),
                RoundedCornerShape(22.dp),
                PaddingValues(12.dp),
                true,
            ) { selectionActionsContent(model, tokens, tweenOpenState, stepsState, easingState, squashState) }

            // The spacer exists only alongside the options card, since the pill is hidden in that
            // case.
            Spacer(Modifier.height(8.dp))
        }

        // Actions pill — hidden while the tween options are open, so the two never
        // render together.
        if (!(tweenOpen && model.canTween)) {
            GlassPanel(
                Modifier,
                CircleShape,
                PaddingValues(horizontal = 6.dp, vertical = 4.dp),
                true,
            ) {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The count comes from the selection's size and is shown in dim text at the
                    // start of the pill.
                    UiText(
                        text = "${model.selection.size} selected",
                        modifier = Modifier.padding(horizontal = 10.dp),
                        color = tokens.textDim,
                        fontSize = 13.sp,
                    )
                    StudioButton(contextIcon("FlipHorizontal"), "Flip horizontally", { model.flipSelection(horizontal = true) })
                    StudioButton(contextIcon("FlipVertical"), "Flip vertically", { model.flipSelection(horizontal = false) })
                    StudioButton(Icons.Rounded.ContentCopy, "Duplicate", { model.duplicateSelection() })
                    StudioButton(Icons.Rounded.DeleteOutline, "Delete", { model.deleteSelection() })
                    // The Animate button is offered only in animation mode, and it is disabled
                    // while canTween is false.
                    if (model.animationMode) {
                        // Animate toggles tweenOpen, which makes the options card replace the
                        // pill.
                        StudioButton(Icons.Rounded.Movie, "Animate", { tweenOpen = !tweenOpen }, selected = tweenOpen, enabled = model.canTween)
                    }
                    StudioButton(contextIcon("Check"), "Keep move", { model.commitSelection() }) // ✓ commit the moved content
                }
            }
        }
    }
}

// State readers and writers and the motion preview panel content used by the selection actions.
private fun readPreviewOpen(state: MutableState<Boolean>): Boolean = state.value
private fun writePreviewOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFrameCount(state: MutableState<Int>): Int = state.value
private fun writeFrameCount(state: MutableState<Int>, value: Int) { state.value = value }
private fun readEasing(state: MutableState<Easing>): Easing = state.value
private fun readSquash(state: MutableState<Boolean>): Boolean = state.value
private fun writeSquash(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Returns a closer that both lowers the options flag and clears the model's preview, unlike the
 * close button in the panel below, which only lowers the flag.
 */
private fun closeTweenPreview(model: CanvasViewModel, previewOpen: MutableState<Boolean>): () -> Unit = {
    writePreviewOpen(previewOpen, false)
    model.tweenPreview = null
}

/**
 * Content of the motion preview card: a title row with a close button, the frame count, easing and
 * squash chips, and the apply button. It reads and writes the states passed in from
 * SelectionActions, whose effect turns those states into the model's live preview.
 */
@Composable
private fun BoxScope.selectionActionsContent(
    model: CanvasViewModel,
    tokens: InkTokens,
    previewOpen: MutableState<Boolean>,
    frameCount: MutableState<Int>,
    easing: MutableState<Easing>,
    squash: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            UiText(
                "Motion preview",
                Modifier.weight(1f),
                tokens.text,
                14.sp,
                fontWeight = FontWeight.Bold,
            )
            // Closing only writes the flag; the LaunchedEffect in SelectionActions then sees
            // tweenOpen false and sets tweenPreview to null.
            StudioButton(Icons.Rounded.Close, "Close preview", { writePreviewOpen(previewOpen, false) })
        }
        Spacer(Modifier.height(6.dp))
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The selected count reads "6 frames", the others just "3", "9" or "12"; both forms
            // start with a digit, so TweenChip gives them the Movie icon.
            listOf(3, 6, 9, 12).forEach { count ->
                TweenChip(
                    if (count == readFrameCount(frameCount)) "$count frames" else count.toString(),
                    count == readFrameCount(frameCount),
                ) { selectFrameCount(count, frameCount) }
            }
            // A thin vertical divider in the panel border colour separates the frame counts from
            // the easing chips.
            Box(Modifier.width(1.dp).height(24.dp).background(tokens.panelBorder))
            // One chip per Easing entry, showing its label; the label also picks the chip's icon
            // in TweenChip.
            Easing.entries.forEach { entry ->
                TweenChip(entry.label, entry == readEasing(easing)) { selectEasing(entry, easing) }
            }
            Box(Modifier.width(1.dp).height(24.dp).background(tokens.panelBorder))
            // The squash chip's label gains a check and a note about the extra landing frame while
            // it is on.
            TweenChip(
                if (readSquash(squash)) "✓ Squash & stretch (+1 landing frame)" else "Squash & stretch",
                readSquash(squash),
            ) { writeSquash(squash, !readSquash(squash)) }
        }
        Spacer(Modifier.height(8.dp))
        // With squash on the label counts one extra frame, so 6 frames reads "Apply 7 frames ·
        // squash & stretch".
        StudioButton(
            icon = contextIcon("Check"),
            label = if (readSquash(squash)) {
                "Apply ${readFrameCount(frameCount) + 1} frames · squash & stretch"
            } else {
                "Apply ${readFrameCount(frameCount)} frames"
            },
            onClick = { applyTween(model, previewOpen, frameCount, easing, squash) },
            size = 56.dp,
        )
    }
}

/**
 * Writing the count republishes the live preview through the effect in SelectionActions.
 */
private fun selectFrameCount(count: Int, frameCount: MutableState<Int>) {
    writeFrameCount(frameCount, count)
}

/**
 * Goes through setSelectionEasing, which writes the state like the other setters.
 */
private fun selectEasing(entry: Easing, easing: MutableState<Easing>) {
    setSelectionEasing(easing, entry)
}

private fun applyTween(
    model: CanvasViewModel,
    previewOpen: MutableState<Boolean>,
    frameCount: MutableState<Int>,
    easing: MutableState<Easing>,
    squash: MutableState<Boolean>,
) {
    // The tween is applied with the current choices; squash is passed as a flag, and the extra
    // landing frame shown in the label follows from it.
    model.tweenSelection(readFrameCount(frameCount), readEasing(easing), readSquash(squash))
    // Lowering the flag after applying lets the effect in SelectionActions clear the preview.
    writePreviewOpen(previewOpen, false)
}

// Easing choice tile; a label starting with a digit is also shown as the tile's value.
@Composable
private fun TweenChip(label: String, on: Boolean, onClick: () -> Unit) {
    // A label starting with a digit marks a frame-count chip, e.g. "12" or "6 frames".
    val isHold = label.firstOrNull()?.isDigit() == true
    // The icon follows the kind of chip: Movie for frame counts, FlipVertical for any label
    // containing "Squash", and otherwise an Ease icon picked by the easing label.
    val icon = when {
        isHold -> "Movie"
        // Matching on contains catches both squash labels, including the one that starts with "✓".
        label.contains("Squash") -> "FlipVertical"
        else -> "Ease" + when (label) {
            "Linear" -> "Linear"; "Slow down" -> "Out"; "Speed up" -> "In"
            "Smooth" -> "Smooth"; "Overshoot" -> "Back"; else -> "Bounce"
        }
    }
    // Only frame-count chips pass their label as the tile value as well; the others pass null.
    ArtValueChoice(icon, label, if (isHold) label else null, on, onClick)
}

/**
 * Tile row for the active tool's variants; tapping a tile applies that variant to the model.
 */
@Composable
private fun ToolOptions(model: CanvasViewModel, modifier: Modifier) {
    // Builds one tile per variant of the active tool. options and pick are assigned exactly once
    // in each branch, and tools with nothing to offer return before any UI is composed.
    val ink = Ink.tokens
    // (label, selected) per tile, read from the model so the selected tile follows it.
    val options: List<Pair<String, Boolean>>
    val pick: (Int) -> Unit
    when (model.tool) {
        // For Brush the row appears only for a live brush in Pixel mode, with one selected note
        // tile whose tap does nothing.
        Tool.Brush -> {
            // A live brush only shows a static note in Pixel mode.
            if (model.paintMode == PaintMode.Pixel && model.brushSpec.live) {
                options = listOf("Static in Pixel mode" to true); pick = { }
            } else return
        }
        Tool.Eraser -> {
            // Pixel mode offers only the soft eraser, shown as already selected.
            if (model.paintMode == PaintMode.Pixel) {
                options = listOf("Soft (pixels)" to true)
            } else {
                options = listOf(
                    "Whole stroke" to !model.softEraser,
                    "Soft (pixels)" to model.softEraser,
                )
            }
            // In Pixel mode any tap sets softEraser true; in Vector mode index 1 turns it on and
            // index 0 turns it off.
            pick = { model.softEraser = model.paintMode == PaintMode.Pixel || it == 1 }
        }
        Tool.Shape -> {
            // Tiles follow ShapeKind.entries in order, so the tapped index maps straight back to
            // the enum entry.
            options = ShapeKind.entries.map { it.label to (it == model.shapeKind) }
            pick = { model.shapeKind = ShapeKind.entries[it] }
        }
        Tool.Fill -> {
            // Fill gap closing is stored as its index: 0 for Off, 1 for Small, 2 for Big.
            options = listOf("Off", "Small", "Big").mapIndexed { i, l -> l to (model.fillGaps == i) }
            pick = { model.fillGaps = it }
        }
        Tool.Lasso -> {
            options = listOf(
                "Freehand" to !model.rectSelect, "Rectangle" to model.rectSelect,
            )
            // Index 1 (Rectangle) turns rectangle select on; index 0 (Freehand) turns it off.
            pick = { model.rectSelect = it == 1 }
        }
        Tool.Text -> {
            // Tiles follow TextFont.entries, so the index picks the font directly.
            options = TextFont.entries.map { it.label to (it == model.textFont) }
            pick = { model.textFont = TextFont.entries[it] }
        }
        Tool.Smudge, Tool.Blur -> {
            // A strength tile counts as selected when the current strength is within 0.05 of its
            // value: 0.58 selects Medium, while 0.4 (set with a slider elsewhere) selects none.
            val strengths = listOf("Gentle" to 0.25f, "Medium" to 0.6f, "Strong" to 1.0f)
            options = strengths.map { (l, v) -> l to (abs(model.pixelStrength - v) < 0.05f) }
            pick = { model.pixelStrength = strengths[it].second }
        }
        else -> return
    }
    // The tiles wrap onto more rows once they pass 360dp.
    FlowRow(
        modifier = modifier.widthIn(max = 360.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        options.forEachIndexed { i, (label, on) ->
            val icon = when (model.tool) {
                Tool.Brush -> "Brush"
                // The eraser icon shows the soft form whenever the soft option applies, i.e. in
                // Pixel mode or on the second tile.
                Tool.Eraser -> if (model.paintMode == PaintMode.Pixel || i == 1) "EraseSoft" else "EraseStroke"
                Tool.Shape -> when (ShapeKind.entries[i].label) {
                    "Rectangle" -> "ShapeRectangle"; "Star" -> "ShapeStar"
                    "Line" -> "ShapeLine"; "Ellipse" -> "ShapeEllipse"; else -> "ShapeHeart"
                }
                Tool.Fill -> listOf("GapOff", "GapSmall", "GapBig")[i]
                Tool.Lasso -> if (i == 0) "SelectFreehand" else "SelectRectangle"
                Tool.Text -> if (i == 0) "FontBold" else "FontScript"
                Tool.Smudge, Tool.Blur -> listOf("StrengthGentle", "StrengthMedium", "StrengthStrong")[i]
                else -> "Brush"
            }
            // Fill tiles get a translated "Gap closing" prefix, e.g. "Gap closing: Small"; other
            // tools use the bare label.
            val tip = if (model.tool == Tool.Fill) "${tr("Gap closing")}: ${tr(label)}" else label
            StudioButton(contextIcon(icon), tip, { pick(i) }, selected = on)
        }
    }
}

/** Dialog for inserting a text object. */
@Composable
private fun TextDialog(model: CanvasViewModel) {
    // Text is entered here and handed to model.addText; the dialog is composed only while
    // model.textRequest is non-null.
    val tk = Ink.tokens
    // rememberSaveable keeps the typed text across configuration changes while the dialog stays
    // open.
    var value by rememberSaveable { mutableStateOf("") }
    PolishedDialog(
        onDismiss = { model.textRequest = null },
        confirmButton = { TextButton(onClick = { model.addText(value) }, enabled = value.isNotBlank()) { UiText("Insert") } },
        dismissButton = { TextButton(onClick = { model.textRequest = null }) { UiText("Cancel") } },
        title = { UiText("Add text", fontWeight = FontWeight.Bold, color = tk.text) },
        containerColor = tk.panelStrong,
    ) {
        Column {
            // The preview font follows the model's text font: Pacifico for Script and Outfit
            // otherwise.
            val fam = if (model.textFont == TextFont.Script) Pacifico else Outfit
            // model.color is an ARGB Int, so it is wrapped in a Compose Color for the preview.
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
                // Each font button writes model.textFont directly, and the preview style above
                // follows it on the next recomposition.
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

/**
 * A mascot avatar beside the hint text; a null prompt gives the generic blank-page message.
 */
@Composable
private fun EmptyHint(prompt: String?) {
    val t = Ink.tokens
    GlassPanel(shape = CircleShape, padding = PaddingValues(6.dp, 6.dp, 16.dp, 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(R.drawable.mascot),
                contentDescription = null,
                modifier = Modifier.size(32.dp).clip(CircleShape).background(Color.White),
            )
            Spacer(Modifier.width(10.dp))
            UiText(
                if (prompt != null) "Let's draw: $prompt ✨" else "Blank page, big dreams! ✨",
                color = t.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * A single-line prompt field; Go sends the trimmed text to onGenerate and then closes, and the
 * field is disabled while canGenerate is false.
 */
@Composable
private fun PromptInput(
    onGenerate: (String) -> Unit,
    onClose: () -> Unit,
    canGenerate: Boolean,
    generating: Boolean,
) {
    var text by remember { mutableStateOf("") }
    val t = Ink.tokens
    val focus = remember { FocusRequester() }
    // Focus is requested once on entry, and runCatching swallows any exception the request throws,
    // so a failed request only leaves the field unfocused.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Whitespace-only input is ignored; otherwise onGenerate runs before onClose.
    val send = {
        val v = text.trim()
        if (v.isNotEmpty()) { onGenerate(v); onClose() }
    }
    val shape = RoundedCornerShape(18.dp)
    BasicTextField(
        value = text,
        onValueChange = { text = it },
        singleLine = true,
        enabled = canGenerate,
        cursorBrush = SolidColor(t.accent),
        textStyle = TextStyle(color = t.text, fontSize = 15.sp),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
        keyboardActions = KeyboardActions(onGo = { send() }),
        modifier = Modifier.fillMaxWidth().focusRequester(focus),
        decorationBox = { inner ->
            Box(
                Modifier.animateContentSize()
                    .shadow(if (canGenerate) 8.dp else 2.dp, shape,
                        spotColor = t.accent.copy(alpha = if (canGenerate) 0.30f else 0.05f),
                        ambientColor = t.accent.copy(alpha = if (canGenerate) 0.30f else 0.05f))
                    .clip(shape)
                    .background(t.panel)
                    .border(Hairline, t.panelBorder, shape)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder shows only while the field is empty, and it tells the user to
                // sign in when generation is unavailable.
                if (text.isEmpty()) {
                    UiText(
                        if (canGenerate) "Describe your art…" else "Describe + sign in to generate",
                        color = t.textDim, fontSize = 15.sp,
                    )
                }
                // The actual text field is drawn inside the decorated box, over the placeholder.
                inner()
            }
        },
    )
}

// Wide layout: tool rail and sliders, the canvas with its overlays, and the layer and color panels.
@Composable
private fun StudioLayout(
    model: CanvasViewModel,
    dark: Boolean,
    onToggleTheme: () -> Unit,
    share: () -> Unit,
    exit: () -> Unit,
) {
    // Three panel flags saved across configuration changes; the library flag is kept as a
    // MutableState so the helper functions below can read and write it.
    var brushOptionsOpen by rememberSaveable { mutableStateOf(false) }
    var adjustOpen by rememberSaveable { mutableStateOf(false) }
    val brushLibraryOpen = rememberSaveable { mutableStateOf(false) }
    // The wide layout has three columns: the tool rail with its sliders, the canvas column, and
    // the 320dp layers and colours column.
    Row(
        Modifier.fillMaxSize()
            .statusBarsPadding().navigationBarsPadding()
            .padding(12.dp),
    ) {
        Column(
            Modifier.fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            UiText(
                "TOOLS",
                Modifier.padding(start = 8.dp, top = 6.dp),
                Ink.tokens.textDim, 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                GlassPanel(padding = PaddingValues(8.dp)) {
                    Column(
                        Modifier.verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The Brush tile is labelled with the first word of the brush name; its
                        // preview colour is the brush's fixed colour if it has one, otherwise a
                        // theme-dependent constant while Brush is active, and model.color when it
                        // is not.
                        RailTool(Icons.Rounded.Brush, model.brushSpec.name.substringBefore(' '),
                            model.tool == Tool.Brush,
                            preview = {
                                BrushPreview(model.brushSpec, model.brushSpec.fixedColor ?: (if (model.tool == Tool.Brush) {
                                    if (Ink.tokens.isDark) -15265500 else -1
                                } else model.color), Modifier.width(46.dp).height(24.dp))
                            }) {
                            // Tapping Brush while it is already the tool toggles the options panel
                            // instead of selecting it again.
                            if (model.tool == Tool.Brush) brushOptionsOpen = !brushOptionsOpen else model.tool = Tool.Brush
                        }
                        RailTool(InkIcons.Eraser, "Eraser", model.tool == Tool.Eraser) {
                            model.tool = Tool.Eraser; brushOptionsOpen = false
                        }
                        RailTool(Icons.Rounded.FormatColorFill, "Fill", model.tool == Tool.Fill) {
                            model.tool = Tool.Fill; brushOptionsOpen = false
                        }
                        RailTool(Icons.Rounded.Colorize, "Picker", model.tool == Tool.Eyedropper) {
                            model.tool = Tool.Eyedropper; brushOptionsOpen = false
                        }
                        RailTool(Icons.Rounded.Gesture, "Lasso", model.tool == Tool.Lasso) {
                            model.tool = Tool.Lasso; brushOptionsOpen = false
                        }
                        // Adjust toggles its own panel and also switches the tool back to Brush.
                        RailTool(Icons.Rounded.Tune, "Adjust", adjustOpen) {
                            adjustOpen = !adjustOpen; model.tool = Tool.Brush; brushOptionsOpen = false
                        }
                        RailTool(Icons.Rounded.Fingerprint, "Smudge", model.tool == Tool.Smudge) {
                            model.tool = Tool.Smudge; brushOptionsOpen = false
                        }
                        RailTool(Icons.Rounded.BlurOn, "Blur", model.tool == Tool.Blur) {
                            model.tool = Tool.Blur; brushOptionsOpen = false
                        }
                        RailTool(Icons.Rounded.Category, "Shapes", model.tool == Tool.Shape) {
                            model.tool = Tool.Shape; brushOptionsOpen = false
                        }
                        // Stickers opens the sticker sheet through the model flag that
                        // CanvasScreen watches.
                        RailTool(Icons.Rounded.EmojiEmotions, "Stickers", model.showStickers) {
                            model.showStickers = true; brushOptionsOpen = false
                        }
                        RailTool(Icons.Rounded.TextFields, "Text", model.tool == Tool.Text) {
                            model.tool = Tool.Text; brushOptionsOpen = false
                        }
                        // The tile's label is the current symmetry mode's label, and it is
                        // highlighted whenever symmetry is not Off.
                        RailTool(Icons.Rounded.Flare, model.symmetry.label, model.symmetry != SymmetryMode.Off) {
                            model.cycleSymmetry()
                        }
                        RailTool(Icons.Rounded.CropPortrait, "9:16 guide", model.reelGuide) {
                            model.reelGuide = !model.reelGuide
                        }
                        Spacer(Modifier.height(4.dp))
                        // The label shows the current input mode, "Pen only" or "Touch".
                        RailTool(Icons.Rounded.Draw, if (model.stylusMode) "Pen only" else "Touch", model.stylusMode) {
                            model.stylusMode = !model.stylusMode
                        }
                        // This opens the same workspace settings sheet that CanvasScreenContent
                        // shows from the model flag.
                        RailTool(Icons.Rounded.Settings, "Appearance & language", false) {
                            model.workspaceSettingsOpen = true
                        }
                    }
                }
                // The slider panel is 64dp wide and 82% of the column's height; each visible
                // slider takes an equal weighted share of it.
                GlassPanel(Modifier.width(64.dp).fillMaxHeight(0.82f),
                    padding = PaddingValues(horizontal = 6.dp, vertical = 12.dp)) {
                    Column(Modifier, horizontalAlignment = Alignment.CenterHorizontally) {
                        // Despite its name, drawTool is true only for the eraser, which routes
                        // size reads and writes to eraserSize.
                        val drawTool = model.tool == Tool.Eraser
                        val showSize = model.tool in setOf(Tool.Brush, Tool.Shape, Tool.Eraser, Tool.Smudge, Tool.Blur)
                        val showOpacity = model.tool in setOf(Tool.Brush, Tool.Shape, Tool.Fill)
                        // Strength shows for Smudge and Blur, and for the eraser only in soft
                        // mode.
                        val showStrength = model.tool in setOf(Tool.Smudge, Tool.Blur) ||
                            (drawTool && model.softEraser)
                        if (showSize) {
                            // The size label is truncated toward zero, so 12.7 reads "12".
                            SliderLabel("Size", "${(if (drawTool) model.eraserSize else model.size).toInt()}")
                            VerticalSlider(if (drawTool) model.eraserSize else model.size, 1f..TOOL_SIZE_MAX,
                                { if (drawTool) model.eraserSize = it else model.size = it },
                                Modifier.weight(1f))
                        }
                        if (showOpacity) {
                            Spacer(Modifier.height(12.dp))
                            SliderLabel("Opacity", "${(model.opacity * 100).toInt()}%")
                            VerticalSlider(model.opacity, 0.05f..1f, { model.opacity = it },
                                Modifier.weight(1f))
                        }
                        if (showStrength) {
                            Spacer(Modifier.height(12.dp))
                            SliderLabel("Strength", "${(model.pixelStrength * 100).toInt()}%")
                            VerticalSlider(model.pixelStrength, 0f..1f, { model.pixelStrength = it },
                                Modifier.weight(1f))
                        }
                        // Tools with neither a size nor an opacity slider, e.g. Lasso or
                        // Eyedropper, show the translated tool name instead.
                        if (!showSize && !showOpacity) {
                            UiText(model.tool.name.tr(), color = Ink.tokens.text, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            // compact is false here, so the top bar leaves out its Layers button.
            TopBar(model, share, exit, compact = false)
            Spacer(Modifier.height(10.dp))
            Box(
                Modifier.weight(1f).fillMaxWidth().clip(RoundedCornerShape(24.dp)),
            ) {
                DrawingSurface(model, Modifier.fillMaxSize())
                // The brush library is drawn inside the rounded canvas box, over the surface,
                // while its flag is set.
                if (readFlag(brushLibraryOpen)) brushPanelContent(model, brushLibraryOpen)
                androidx.compose.animation.AnimatedVisibility(
                    model.animationMode,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(12.dp),
                    enter = fadeIn() + slideInVertically { it },
                    exit = fadeOut() + slideOutVertically { it },
                ) { Timeline(model) }
                // Brush options grow out of the top-left corner with a spring and shrink back into
                // that corner.
                androidx.compose.animation.AnimatedVisibility(brushOptionsOpen,
                    enter = fadeIn(inkSpring()) + scaleIn(inkSpring(), 0.85f, TransformOrigin(0f, 0f)),
                    exit = fadeOut() + scaleOut(targetScale = 0.9f, transformOrigin = TransformOrigin(0f, 0f))) {
                    // Opening the library from the options sets the library flag and closes the
                    // options panel in the same tap.
                    GlassPanel(Modifier.padding(12.dp).width(400.dp), opaque = true) { BrushOptionsPanel(model) { writeFlag(brushLibraryOpen, true); brushOptionsOpen = false } }
                }
                androidx.compose.animation.AnimatedVisibility(adjustOpen,
                    modifier = Modifier.align(Alignment.BottomStart),
                    enter = fadeIn(inkSpring()) + scaleIn(inkSpring(), 0.85f, TransformOrigin(0f, 1f)),
                    exit = fadeOut()) {
                    // Closing the adjust panel cancels the adjustment before hiding it.
                    AdjustPanel(model, Modifier.padding(12.dp)) { model.cancelAdjust(); adjustOpen = false }
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(
            Modifier.width(320.dp).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Both side panels animate their size changes with the same spring.
            GlassPanel(Modifier.fillMaxWidth().animateContentSize(inkSpring())) { LayersPanel(model) }
            GlassPanel(Modifier.fillMaxWidth().animateContentSize(inkSpring())) { ColorPanel(model) }
        }
    }
}

// Private helpers for the studio layout: flag reads and writes, a toggle handler,
// and the brush library panel drawn inside the glass panel.
private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Flips the adjust flag, cancels the adjustment only when closing, and always closes the brush
 * library.
 */
private fun toggleFlags(
    vm: CanvasViewModel,
    adjustFlag: MutableState<Boolean>,
    brushFlag: MutableState<Boolean>,
) {
    val opened = !readFlag(adjustFlag)
    writeFlag(adjustFlag, opened)
    if (!opened) {
        vm.cancelAdjust()
    }
    writeFlag(brushFlag, false)
}

@Composable
private fun BoxScope.brushPanelContent(
    vm: CanvasViewModel,
    brushFlag: MutableState<Boolean>,
) {
    // Closing and dismissing the library both just clear its flag.
    BrushLibrary(
        vm = vm,
        onClose = {
            writeFlag(brushFlag, false)
        },
        onDismiss = {
            writeFlag(brushFlag, false)
        },
    )
}

@Composable
private fun TopBar(model: CanvasViewModel, onShare: () -> Unit, onGallery: () -> Unit, compact: Boolean, onLayers: () -> Unit = {}) {
    // Top bar for the wide layout: gallery, undo and redo, zoom, animate, paint mode, image menu,
    // focus and share.
    val t = Ink.tokens
    // Read so the bar recomposes whenever the document changes.
    model.revision
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        GlassPanel(shape = CircleShape, padding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SmallIcon(Icons.Rounded.Home, "Gallery", onClick = onGallery)
            }
        }
        GlassPanel(shape = CircleShape, padding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)) {
            Row {
                // Undo and redo are enabled from the history flags; reading revision above makes
                // them refresh after each edit.
                SmallIcon(Icons.AutoMirrored.Rounded.Undo, "Undo", model.history.canUndo, onClick = model::undo)
                SmallIcon(Icons.AutoMirrored.Rounded.Redo, "Redo", model.history.canRedo, onClick = model::redo)
                // The Layers button appears only in the compact form, where layers are not always
                // on screen.
                if (compact) SmallIcon(Icons.Rounded.Layers, "Layers", onClick = onLayers)
            }
        }
        // The zoom chip shows the viewport's zoom percent; tapping it fits the page to the screen.
        GlassPanel(
            shape = CircleShape,
            padding = PaddingValues(horizontal = 14.dp, vertical = 9.dp),
            modifier = Modifier.clickable { model.fitToScreen() },
        ) {
            UiText("${model.viewport.zoomPercent}%", color = t.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        // The animate chip toggles animation mode and also clears playFrame, so entering or
        // leaving the mode never starts mid-playback.
        GlassPanel(
            shape = CircleShape,
            padding = PaddingValues(horizontal = 12.dp, vertical = 9.dp),
            modifier = Modifier.pressable { model.animationMode = !model.animationMode; model.playFrame = null },
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                UiIcon(Icons.Rounded.Movie, "Animate", Modifier.size(36.dp), if (model.animationMode) InkColors.pink else t.text)
            }
        }
        PaintModeChip(model)
        ImageMenuButton(model)
        // This flag switches CanvasScreenBoxContent to the bare focus-mode surface.
        SmallIcon(Icons.Rounded.Fullscreen, "Focus mode") { model.workspaceFocus = true }
        Spacer(Modifier.weight(1f))
        ArtButton(Icons.Rounded.IosShare, "Share art", onShare)
    }
}

@Composable
private fun RailTool(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    preview: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    // Maps a rail entry onto a 56dp ArtButton with the given icon, label, selection state and
    // click action.
    ArtButton(
        icon = icon,
        label = label,
        onClick = onClick,
        selected = selected,
        size = 56.dp,
    )
}

/** Small caption followed by its value in bold. */
@Composable
private fun SliderLabel(label: String, value: String) {
    // Caption in dim 11sp text, the value in bold 13sp, then a 6dp gap before the slider below.
    val t = Ink.tokens
    UiText(label, color = t.textDim, fontSize = 11.sp)
    UiText(value, color = t.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
}

/**
 * A vertical slider. Drawn fill from the bottom up so a large value reads as a tall stroke.
 * [cyan] selects a cyan→violet gradient; otherwise a pink→violet gradient is used. Tap or
 * drag anywhere to set the value.
 */
@Composable
private fun VerticalSlider(
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    cyan: Boolean = false,
) {
    val t = Ink.tokens
    // The position is the value's share of the range, clamped to 0..1: a size of 30 in 1..120
    // gives 29 / 119 ≈ 0.244.
    val fraction = ((value - range.start) / (range.endInclusive - range.start)).coerceIn(0f, 1f)
    val fillBrush = if (cyan) {
        listOf(Color(0xFF3EDCF2), Color(0xFF6A5CFF))
    } else {
        listOf(Color(0xFFFF4FB8), Color(0xFF8B5CFF))
    }
    // Maps a y position to a value; the top of the slider is the range's end.
    fun valueAt(y: Float, height: Float): Float {
        // y = 0 gives the range's end and y = height its start: on a 400px slider, y = 100 gives
        // 0.75, i.e. 1 + 0.75 × 119 ≈ 90.3 for a 1..120 range.
        val f = (1f - (y / height).coerceIn(0f, 1f))
        return range.start + f * (range.endInclusive - range.start)
    }
    // The gesture handler outlives recompositions, so it reads the latest callback each time.
    val latestOnChange = rememberUpdatedState(onChange)
    Canvas(
        modifier = modifier
            .width(28.dp)
            .pointerInputDrag { y, h -> latestOnChange.value(valueAt(y, h)) },
    ) {
        // The track is 10dp wide and centred in the 28dp slider.
        val w = 10.dp.toPx()
        val cx = size.width / 2f
        // Track.
        drawRoundRect(
            color = if (t.isDark) t.panelStrong else t.accentSoft,
            topLeft = androidx.compose.ui.geometry.Offset(cx - w / 2f, 0f),
            size = androidx.compose.ui.geometry.Size(w, size.height),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(w, w),
        )
        // Filled portion grows from the bottom with the value.
        val fillTop = size.height * (1f - fraction)
        drawRoundRect(
            brush = Brush.verticalGradient(fillBrush, fillTop, size.height),
            topLeft = androidx.compose.ui.geometry.Offset(cx - w / 2f, fillTop),
            size = androidx.compose.ui.geometry.Size(w, size.height - fillTop),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(w, w),
        )
        // Thumb.
        val thumbH = 22.dp.toPx()
        // The thumb centre is clamped half a thumb inside each end, so at the minimum it sits at
        // height − 11dp instead of hanging off the bottom.
        val cy = fillTop.coerceIn(thumbH / 2f, size.height - thumbH / 2f)
        drawCircle(color = androidx.compose.ui.graphics.Color.White, radius = thumbH / 2f, center = androidx.compose.ui.geometry.Offset(cx, cy))
    }
}

/** Reports the pointer's y position and the element's height on tap and while dragging. */
private fun Modifier.pointerInputDrag(onY: (Float, Float) -> Unit): Modifier =
    this
        .pointerInput(Unit) { detectTapGestures { o -> onY(o.y, size.height.toFloat()) } }
        .pointerInput(Unit) {
            // Taps and drags are detected by separate pointerInput blocks; the drag block also
            // reports the start point and consumes each move.
            detectDragGestures(
                onDragStart = { o -> onY(o.y, size.height.toFloat()) },
                onDrag = { change, _ ->
                    onY(change.position.y, size.height.toFloat())
                    change.consume()
                },
            )
        }

// Content of the compact layout's bottom sheet, one branch per sheet kind.
@Composable
private fun CompactSheet(
    model: CanvasViewModel,
    state: MutableState<Sheet>,
    tk: InkTokens,
    onVectorWorkbench: (() -> Unit)?,
) {
    // Each Sheet value selects one body; None composes nothing.
    when (state.value) {
        Sheet.None -> Unit
        // Brushes shows the library at full size, and both of its close callbacks return the sheet
        // to None.
        Sheet.Brushes ->
            BrushLibrary(
                model,
                Modifier.fillMaxSize(),
                onClose = { state.value = Sheet.None },
                onDismiss = { state.value = Sheet.None },
                false,
            )
        // Nine tools chunked by three give three rows of equal-width buttons.
        Sheet.Tools -> {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                val tools = listOf(
                    Triple(Icons.Rounded.Brush, "Brush", Tool.Brush),
                    Triple(InkIcons.Eraser, "Eraser", Tool.Eraser),
                    Triple(Icons.Rounded.FormatColorFill, "Fill", Tool.Fill),
                    Triple(Icons.Rounded.Gesture, "Lasso", Tool.Lasso),
                    Triple(Icons.Rounded.Category, "Shapes", Tool.Shape),
                    Triple(Icons.Rounded.TextFields, "Text", Tool.Text),
                    Triple(Icons.Rounded.Colorize, "Picker", Tool.Eyedropper),
                    Triple(Icons.Rounded.Fingerprint, "Smudge", Tool.Smudge),
                    Triple(Icons.Rounded.BlurOn, "Blur", Tool.Blur),
                )
                // Choosing a tool commits any moving selection, switches the tool and closes the
                // sheet.
                tools.chunked(3).forEach { row ->
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        row.forEach { (icon, label, tool) ->
                            StudioButton(icon, label, { compactLayoutChooseTool(tool, model, state) }, Modifier.weight(1f), model.tool == tool)
                        }
                    }
                }
                // The vector studio entry appears only when a callback was provided. In this file
                // that callback is onExitEdit, which cancels the edit, commits the selection and
                // awaits saveNow before calling the host's close.
                if (onVectorWorkbench != null) {
                    HorizontalDivider(color = tk.panelBorder)
                    OutlinedButton(
                        onClick = { compactLayoutDismissAndInvoke(onVectorWorkbench, state) },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                    ) {
                        UiText(L.vectorWorkbench)
                    }
                    UiText("Open a separate vector project. Your drawing is saved first.", color = tk.textDim, fontSize = 11.sp)
                }
            }
        }
        // The project sheet has two rows of three actions, then the image menu, the symmetry cycle
        // and the 9:16 guide toggle.
        Sheet.Project -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth()) {
                StudioButton(Icons.Rounded.Fullscreen, "Focus", { compactLayoutFocusWorkspace(model, state) }, Modifier.weight(1f))
                StudioButton(
                    Icons.Rounded.Movie,
                    "Animate",
                    {
                        // Toggling animation also collapses the timeline, clears playFrame and
                        // closes the sheet, so the canvas is visible right after the switch.
                        model.animationMode = !model.animationMode
                        model.timelineCollapsed = true
                        model.playFrame = null
                        state.value = Sheet.None
                    },
                    Modifier.weight(1f),
                    model.animationMode,
                )
                StudioButton(
                    Icons.Rounded.CropPortrait,
                    "Fit canvas",
                    {
                        model.fitToScreen()
                        state.value = Sheet.None
                    },
                    Modifier.weight(1f),
                )
            }
            Row(Modifier.fillMaxWidth()) {
                StudioButton(Icons.Rounded.EmojiEmotions, "Stickers", { compactLayoutShowStickers(model, state) }, Modifier.weight(1f))
                StudioButton(
                    Icons.Rounded.Tune,
                    "Adjust",
                    {
                        // Adjust always starts the HueSat kind and closes the sheet, so the adjust
                        // panel in compactLayout takes over.
                        model.startAdjust(AdjustKind.HueSat)
                        state.value = Sheet.None
                    },
                    Modifier.weight(1f),
                )
                StudioButton(
                    Icons.Rounded.Settings,
                    "Appearance & language",
                    { compactLayoutOpenWorkspaceSettings(model, state) },
                    Modifier.weight(1f),
                )
            }
            ImageMenuButton(model)
            TextButton(onClick = { model.cycleSymmetry() }) { UiText(model.symmetry.label) }
            TextButton(onClick = { model.reelGuide = !model.reelGuide }) { UiText(L.reelGuide) }
        }
        Sheet.Options -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            UiText("Drawing mode", color = tk.text, fontSize = 13.sp)
            Row(Modifier.fillMaxWidth()) {
                // Both paint-mode buttons are disabled while a stroke is in progress, the model is
                // busy, or effects are pending.
                PaintMode.entries.forEach { mode ->
                    StudioButton(
                        contextIcon(if (mode == PaintMode.Vector) "ModeVector" else "ModePixel"),
                        if (mode == PaintMode.Vector) "Vector" else "Pixel",
                        { model.paintMode = mode },
                        Modifier.weight(1f),
                        model.paintMode == mode,
                        enabled = !model.stroking && !model.busy && model.pendingEffects.isEmpty(),
                    )
                }
            }
            // Shape recognition and keeping the original stroke exist only in Vector mode, and
            // they are locked under the same conditions as the mode buttons.
            if (model.paintMode == PaintMode.Vector) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    UiText("Automatic shape recognition", Modifier.weight(1f), color = tk.text, fontSize = 12.sp)
                    Switch(
                        checked = model.recognizeOnLift,
                        onCheckedChange = { model.recognizeOnLift = it },
                        enabled = !model.stroking && !model.busy && model.pendingEffects.isEmpty(),
                    )
                }
                if (model.canKeepOriginalStroke) {
                    TextButton(onClick = { model.keepOriginalStroke() }) { UiText(L.keepOriginalStroke) }
                }
            }
            // The options sheet reuses the canvas tile row and the context slider, followed by the
            // stabilizer row.
            ToolOptions(model, Modifier.fillMaxWidth())
            ContextBrushSlider(model, Modifier.fillMaxWidth())
            StabilizerRow(model)
            if (model.tool == Tool.Lasso) UiText("Drag a selection to move it. Pinch to resize and rotate.", color = tk.textDim, fontSize = 12.sp)
        }
        Sheet.Colors -> ColorPanel(model)
        Sheet.Layers -> LayersPanel(model)
    }
}

/**
 * Adapts the argument order for compactLayoutChoose, which takes the tool last.
 */
private fun compactLayoutChooseTool(
    tool: Tool,
    model: CanvasViewModel,
    sheet: MutableState<Sheet>,
) = compactLayoutChoose(model, sheet, tool)

/** A compact panel action: close the sheet first, then run the action. */
private fun compactLayoutDismissAndInvoke(invoke: () -> Unit, sheet: MutableState<Sheet>) {
    // The sheet closes before the action runs, so the action starts with no sheet open.
    setCompactSheet(sheet, Sheet.None)
    invoke()
}

private fun compactLayoutFocusWorkspace(
    model: CanvasViewModel,
    sheet: MutableState<Sheet>,
) {
    // The sheet closes first; then focus mode replaces the whole workspace with the bare surface.
    setCompactSheet(sheet, Sheet.None)
    model.workspaceFocus = true
}

private fun compactLayoutShowStickers(
    model: CanvasViewModel,
    sheet: MutableState<Sheet>,
) {
    setCompactSheet(sheet, Sheet.None)
    model.showStickers = true
}

private fun compactLayoutOpenWorkspaceSettings(
    model: CanvasViewModel,
    sheet: MutableState<Sheet>,
) {
    setCompactSheet(sheet, Sheet.None)
    model.workspaceSettingsOpen = true
}

@Composable
private fun IconTool(icon: ImageVector, description: String, active: Boolean, onClick: () -> Unit) {
    ArtButton(icon, description, onClick, selected = active)
}

/**
 * The largest brush, shape and eraser size the sliders and steppers allow, in pixels.
 */
private const val TOOL_SIZE_MAX = 120f

/**
 * The context-sensitive brush slider. It reads the active tool and binds to the
 * matching [CanvasViewModel] value with the right range and step: size, opacity
 * for Brush/Shape/Fill, strength for Smudge/Blur and the soft eraser, and a text
 * hint for Text, Lasso and Eyedropper instead of a slider.
 */
@Composable
private fun ContextBrushSlider(model: CanvasViewModel, modifier: Modifier) {
    val ink = Ink.tokens
    // false: the size field is edited; true: the opacity or strength field.
    val showSizePx = rememberSaveable { mutableStateOf(false) }
    val tool = model.tool
    // Tools with no slider get a hint instead (text via canvas tap, rect
    // selection via drag, the eyedropper by touching the canvas), never a
    // px/% readout.
    val hint = when (tool) {
        Tool.Text -> "Tap canvas to add text"
        Tool.Lasso -> if (model.rectSelect) "Drag a selection rectangle" else "Draw around an area to select"
        Tool.Eyedropper -> "Touch canvas to pick a colour"
        else -> null
    }
    // Text, Lasso and Eyedropper return right after the hint, so they never compose a slider.
    if (hint != null) {
        UiText(
            hint,
            modifier = modifier.heightIn(min = 64.dp).padding(horizontal = 10.dp, vertical = 8.dp),
            color = ink.text, fontSize = 12.sp,
        )
        return
    }
    // Which field this tool's stroke uses — drives the mode buttons and the
    // label. The soft eraser and Smudge/Blur carry a strength; Brush/Shape/Fill
    // carry an opacity; the fill bucket has no size.
    val isEraser = tool == Tool.Eraser
    val isFill = tool == Tool.Fill
    val showSize = !isFill
    val showOpacity = tool == Tool.Brush || tool == Tool.Shape || isFill
    val isSmudge = tool == Tool.Smudge || tool == Tool.Blur
    val showStrength = isSmudge || (isEraser && model.softEraser)
    // Fill has no size, so it is always on the second field. A whole-stroke eraser has neither
    // opacity nor strength, so it stays on size whatever the flag says.
    val byOpacity = !showSize || ((showOpacity || showStrength) && showSizePx.value)
    // Strength is only ever a case of byOpacity, so every strength tool also takes the 0.05 step
    // and the percent readout.
    val byStrength = showStrength && byOpacity

    // The readout, range and step swap with the value: strength 0–100 %,
    // opacity 5–100 % with 5 % stepper steps, size 1–120 px.
    val value = when {
        byStrength -> model.pixelStrength
        byOpacity -> model.opacity
        // Eraser size is kept separate from brush size, so the two tools keep their own sizes.
        isEraser -> model.eraserSize
        else -> model.size
    }
    val readout = when {
        byStrength -> "${(value * 100).toInt()}%"
        byOpacity -> "${(value * 100).toInt()}%"
        else -> "${value.toInt()} px"
    }
    val range = when {
        byStrength -> 0f..1f
        byOpacity -> 0.05f..1f
        else -> 1f..TOOL_SIZE_MAX
    }
    // The setter uses the same branch order as the value, so the slider writes back to the field
    // it displays.
    val set: (Float) -> Unit = {
        when {
            byStrength -> model.pixelStrength = it
            byOpacity -> model.opacity = it
            isEraser -> model.eraserSize = it
            else -> model.size = it
        }
    }
    // Percent fields step by 0.05 and sizes by 1 px.
    val step = if (byOpacity) 0.05f else 1f
    Column(
        modifier = modifier
            .heightIn(min = 64.dp)
            .animateContentSize(animationSpec = inkSpring()) // value swap eases, not jumps
            .padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Mode buttons for the fields this tool carries (the active one
        // selected), then the current value.
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (showSize) {
                StudioButton(contextIcon("BrushSize"), label = "Size", onClick = { showSizePx.value = false }, selected = !byOpacity)
            }
            if (showOpacity) {
                StudioButton(contextIcon("PaintOpacity"), label = "Opacity", onClick = { showSizePx.value = true }, selected = byOpacity)
            }
            if (showStrength) {
                // Strength and Opacity both set the flag to true; a tool shows at most one of the
                // two buttons, since Brush, Shape and Fill have no strength and Smudge, Blur and
                // the eraser have no opacity.
                StudioButton(contextIcon("StrengthStrong"), label = "Strength", onClick = { showSizePx.value = true }, selected = byOpacity)
            }
            UiText(readout, color = ink.text, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Steppers clamp to the range: at opacity 0.05, minus stays at 0.05, and at size 120,
            // plus stays at 120.
            Stepper("\u2212") { set((value - step).coerceIn(range)) }
            Slider(
                value = value,
                onValueChange = set,
                valueRange = range,
                colors = SliderDefaults.colors(
                    thumbColor = ink.text,
                    activeTrackColor = ink.accent,
                    inactiveTrackColor = ink.textDim.copy(alpha = 0.7f),
                ),
                modifier = Modifier
                    .weight(1f)
                    .height(32.dp)
                    .semantics {
                        // Screen readers hear the tool name and the field, e.g. "Smudge strength".
                        contentDescription = "${tool.name} " + when {
                            byStrength -> "strength"
                            byOpacity -> "opacity"
                            else -> "size"
                        }
                    },
            )
            Stepper("+") { set((value + step).coerceIn(range)) }
        }
    }
}

@Composable
private fun LabeledSlider(
    label: String,
    display: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    val tokens = Ink.tokens
    // 5% steps for fractions, unit steps for whole-number values.
    val step = if (range.endInclusive <= 1f) 0.05f else 1f
    Column(
        modifier = modifier.padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.Top) {
            UiText(
                label,
                modifier = Modifier.weight(1f).padding(start = 30.dp),
                color = tokens.textDim,
                fontSize = 11.sp,
            )
            UiText(
                display,
                modifier = Modifier.padding(end = 30.dp),
                color = tokens.text,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The stepper lambdas are keyed on the value, so each one steps from the current value
            // rather than from the one captured earlier.
            val stepDown = remember(onChange, value, step, range) {
                { onChange((value - step).coerceIn(range)) }
            }
            Stepper(symbol = "−", onClick = stepDown)
            Slider(
                value = value,
                onValueChange = onChange,
                modifier = Modifier.weight(1f).height(26.dp),
                valueRange = range,
                colors = SliderDefaults.colors(
                    thumbColor = tokens.text,
                    activeTrackColor = tokens.accent,
                    inactiveTrackColor = tokens.textDim.copy(alpha = 0.7f),
                ),
            )
            val stepUp = remember(onChange, value, step, range) {
                { onChange((value + step).coerceIn(range)) }
            }
            Stepper(symbol = "+", onClick = stepUp)
        }
    }
}

@Composable
private fun Stepper(
    symbol: String,
    onClick: () -> Unit,
) {
    // Only "+" gives the Add icon and the "Increase" label; any other symbol, including both minus
    // characters used in this file, means decrease.
    StudioButton(
        icon = if (symbol == "+") Icons.Rounded.Add else Icons.Rounded.Remove,
        label = if (symbol == "+") "Increase" else "Decrease",
        onClick = onClick,
    )
}

@Composable
private fun MoreTools(
    model: CanvasViewModel,
    dark: Boolean,
    onToggleTheme: () -> Unit,
    close: () -> Unit,
) {
    // Grid of secondary tools; each tile closes the panel after acting, except symmetry, which
    // stays open so the user can keep cycling.
    UiText("More tools", color = Ink.tokens.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(12.dp))
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        RailTool(Icons.Rounded.Colorize, "Picker", model.tool == Tool.Eyedropper) { model.tool = Tool.Eyedropper; close() }
        RailTool(Icons.Rounded.Category, "Shapes", model.tool == Tool.Shape) { model.tool = Tool.Shape; close() }
        RailTool(Icons.Rounded.EmojiEmotions, "Stickers", false) { model.showStickers = true; close() }
        RailTool(Icons.Rounded.Fingerprint, "Smudge", model.tool == Tool.Smudge) { model.tool = Tool.Smudge; close() }

        // Adjust shows as active while an adjustment exists, and it always starts the HueSat kind.
        RailTool(Icons.Rounded.Tune, "Adjust", model.adjust != null) {
            model.startAdjust(AdjustKind.HueSat)
            close()
        }
        RailTool(Icons.Rounded.BlurOn, "Blur", model.tool == Tool.Blur) { model.tool = Tool.Blur; close() }
        RailTool(Icons.Rounded.TextFields, "Text", model.tool == Tool.Text) { model.tool = Tool.Text; close() }
        RailTool(Icons.Rounded.Flare, model.symmetry.label, model.symmetry != SymmetryMode.Off) { model.cycleSymmetry() }
        RailTool(Icons.Rounded.CropPortrait, "9:16 guide", model.reelGuide) { model.reelGuide = !model.reelGuide; close() }
        // Settings closes this panel before setting the flag that opens the workspace sheet.
        RailTool(Icons.Rounded.Settings, "Appearance & language", false) { close(); model.workspaceSettingsOpen = true }
    }
}

@Composable
private fun DockTool(icon: ImageVector, selected: Boolean, label: String, onClick: () -> Unit) {
    ArtButton(icon, label, onClick = onClick, selected = selected)
}

/** Guías de simetría: ejes discontinuos en coords de canvas, recortados al lienzo. */
private fun drawSymmetryGuides(canvas: Canvas, vm: CanvasViewModel, worldToScreen: Matrix) {
    val w = vm.meta.width.toFloat()
    val h = vm.meta.height.toFloat()
    val cx = w / 2f
    val cy = h / 2f
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xAA8B5CFF.toInt()
        strokeWidth = 3f
        style = Paint.Style.STROKE
        pathEffect = DashPathEffect(floatArrayOf(18f, 12f), 0f)
    }
    // Radial axes are as long as the larger page side, so from the centre they always reach past
    // the page edges, and the clip below trims them.
    val axesLen = max(w, h)
    // n is the number of radial axes; Mirror and Quad use their own branches below, so their
    // values of n are not used there.
    val n = when (vm.symmetry) {
        SymmetryMode.Off -> 0
        SymmetryMode.Mirror -> 1
        SymmetryMode.Quad -> 2
        SymmetryMode.Radial6 -> 6
        SymmetryMode.Radial8 -> 8
    }
    // Each entry is x1, y1, x2, y2 in canvas coordinates.
    val lines = mutableListOf<FloatArray>()
    when (vm.symmetry) {
        SymmetryMode.Mirror -> lines.add(floatArrayOf(cx, 0f, cx, h))
        SymmetryMode.Quad -> {
            lines.add(floatArrayOf(cx, 0f, cx, h))
            lines.add(floatArrayOf(0f, cy, w, cy))
        }
        else -> repeat(n) { i ->
            val ang = i * (2 * Math.PI) / n - Math.PI / 2
            lines.add(floatArrayOf(cx, cy, (axesLen * cos(ang)).toFloat() + cx, (axesLen * sin(ang)).toFloat() + cy))
        }
    }
    canvas.save()
    // The page rectangle is mapped to screen before clipping, so the dashes end at the page edges
    // at any zoom.
    val fence = Path().apply {
        addRect(0f, 0f, w, h, Path.Direction.CW)
        transform(worldToScreen)
    }
    canvas.clipPath(fence)
    for (line in lines) {
        // mapPoints writes in place, so each line is copied and the copy is mapped.
        val pts = line.copyOf()
        worldToScreen.mapPoints(pts)
        canvas.drawLine(pts[0], pts[1], pts[2], pts[3], paint)
    }
    canvas.restore()
}

// Draws the reel guide, the shape-drag preview, the lasso and the selection box over the canvas.
private fun drawToolOverlays(canvas: Canvas, vm: CanvasViewModel, worldToScreen: Matrix) {
    // Projects doc-space points to screen and joins them into a path.
    fun pathOf(pts: List<Pt>, closed: Boolean) = android.graphics.Path().apply {
        // Each point is mapped to screen on its own and then joined into the path, so the dash
        // length stays in screen pixels whatever the zoom.
        pts.forEachIndexed { i, p -> val s = floatArrayOf(p.x, p.y); worldToScreen.mapPoints(s); if (i == 0) moveTo(s[0], s[1]) else lineTo(s[0], s[1]) }
        if (closed) close()
    }
    // One dashed violet stroke paint is shared by the shape preview, the lasso and, after a colour
    // change, the selection box.
    val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        style = android.graphics.Paint.Style.STROKE
        strokeWidth = 3.5f
        color = 0xFF8B5CFF.toInt()
        pathEffect = DashPathEffect(floatArrayOf(16f, 10f), 0f)
    }
    // Reel guide: dimmed flanks outside a dashed 9:16 safe-area rect, drawn in doc coords.
    if (vm.reelGuide) {
        val w = vm.meta.width.toFloat(); val h = vm.meta.height.toFloat()
        // The safe area is the largest 9:16 rectangle that fits the page: for a 2000×1500 page it
        // is 843.75×1500, centred at x 578..1422; a 1080×1920 page is already 9:16, so nothing is
        // dimmed.
        val safeW = min(w, h * 9f / 16f); val safeH = min(h, w * 16f / 9f)
        val safe = RectF((w - safeW) / 2f, (h - safeH) / 2f, (w + safeW) / 2f, (h + safeH) / 2f)
        canvas.save(); canvas.concat(worldToScreen)
        val dim = android.graphics.Paint().apply { color = 0x44000000 }
        // Four flank rectangles dim everything outside the safe area, and strips that reach zero
        // size draw nothing.
        canvas.drawRect(0f, 0f, safe.left, h, dim); canvas.drawRect(safe.right, 0f, w, h, dim)
        canvas.drawRect(0f, 0f, w, safe.top, dim); canvas.drawRect(0f, safe.bottom, w, h, dim)
        val border = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            // The border width and dash lengths scale with page width (6, 30 and 18 units on a
            // 2000-wide page), so they look the same relative to the page at any size.
            style = android.graphics.Paint.Style.STROKE; strokeWidth = w * 6f / 2000f; color = 0xFF3EDCF2.toInt()
            pathEffect = DashPathEffect(floatArrayOf(w * 30f / 2000f, w * 18f / 2000f), 0f)
        }
        canvas.drawRect(safe, border)
        canvas.restore()
    }
    // Shape-drag preview, clipped to the document.
    vm.shapeDraft?.let { (a, b) ->
        canvas.save(); val clip = android.graphics.Path().apply { addRect(0f,0f,vm.meta.width.toFloat(),vm.meta.height.toFloat(), android.graphics.Path.Direction.CW); transform(worldToScreen) }; canvas.clipPath(clip)
        // The draft shape's points come from Geometry.shape for the current kind, and the path is
        // drawn unclosed inside the page clip.
        canvas.drawPath(pathOf(Geometry.shape(vm.shapeKind, a, b), false), paint); canvas.restore()
    }
    // Lasso path.
    if (vm.lassoPath.size > 1) {
        // The lasso gets a faint violet fill under its dashed outline and is closed back to its
        // first point.
        val fill = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = 0x228B5CFF }
        val lasso = pathOf(vm.lassoPath, true)
        canvas.drawPath(lasso, fill); canvas.drawPath(lasso, paint)
    }
    // Selection box + 4 handle dots.
    vm.selectionBounds()?.let { rect ->
        worldToScreen.mapRect(rect)
        canvas.drawRoundRect(rect, 12f, 12f, android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = 0x148B5CFF })
        // The shared paint turns pink here, after the lasso has already been drawn with it in
        // violet.
        paint.color = 0xFFFF4FB8.toInt()
        canvas.drawRoundRect(rect, 12f, 12f, paint)
        val handle = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); setShadowLayer(6f, 0f, 2f, 0x66000000) }
        // Handles sit on the four corners of the screen-space box, as white 9px dots with a small
        // shadow.
        listOf(rect.left to rect.top, rect.right to rect.top, rect.left to rect.bottom, rect.right to rect.bottom)
            .forEach { (hx, hy) -> canvas.drawCircle(hx, hy, 9f, handle) }
    }
}

// Lesson guides: normalized 0..1 points scaled to the document, then projected to screen.
private fun drawLessonGuides(canvas: Canvas, vm: CanvasViewModel, worldToScreen: Matrix) {
    val lesson = vm.lesson ?: return
    // Guides are hidden when switched off or once the lesson is done.
    if (!vm.showGuides || vm.lessonDone) return
    val w = vm.meta.width.toFloat(); val h = vm.meta.height.toFloat()
    // Stroke widths follow the current zoom, with a minimum in pixels.
    val scale = worldToScreen.let { m -> FloatArray(9).also { m.getValues(it) }[android.graphics.Matrix.MSCALE_X] }
    val ghost = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        style = android.graphics.Paint.Style.STROKE
        strokeWidth = kotlin.math.max(2f, 6f * scale); color = 0x228B5CFF
        strokeCap = android.graphics.Paint.Cap.ROUND; strokeJoin = android.graphics.Paint.Join.ROUND
    }
    val target = Paint(ghost).apply {
        // At a scale of 0.5 the ghost is 3px, the target 13px and the glow 3.5px, with 11px dashes
        // and 8px gaps.
        strokeWidth = kotlin.math.max(10f, 26f * scale); color = 0x33FF4FB8
    }
    val glow = Paint(ghost).apply { strokeWidth = kotlin.math.max(3f, 7f * scale); color = 0xCCFF4FB8.toInt() }
    glow.pathEffect = DashPathEffect(floatArrayOf(kotlin.math.max(10f, 22f * scale), kotlin.math.max(8f, 14f * scale)), 0f)

    fun path(points: List<Pt>) = android.graphics.Path().apply {
        // Lesson points are fractions of the page, so (0.5, 0.5) maps to the page centre before
        // the screen transform.
        points.forEachIndexed { i, p -> val s = floatArrayOf(p.x * w, p.y * h); worldToScreen.mapPoints(s); if (i == 0) moveTo(s[0], s[1]) else lineTo(s[0], s[1]) }
    }
    // Faint guides for the other steps (not in animation mode), then the current step highlighted.
    lesson.steps.forEachIndexed { idx, st ->
        if (idx == vm.lessonStep || vm.animationMode) return@forEachIndexed
        st.guides.forEach { canvas.drawPath(path(it.points), ghost) }
    }
    // The current step is drawn twice: a wide soft pink band, then a dashed bright pink line on
    // top.
    lesson.steps[vm.lessonStep].guides.forEach { s -> val p = path(s.points); canvas.drawPath(p, target); canvas.drawPath(p, glow) }
}

// Onion-skin ghost paint: alpha set from `alpha`, colours pulled 65% toward `tint`.
private fun onionPaint(tint: Color, alpha: Float): Paint {
    val ghost = Paint().apply {
        // Alpha is clamped before scaling, so 0.5 gives 127 and values above 1 give 255.
        this.alpha = (255 * alpha.coerceIn(0f, 1f)).toInt()
        val s = 0.65f
        // Each channel keeps 35% of itself and adds 65% of the tint: a red channel of 200 with
        // tint red 1.0 becomes 0.35 × 200 + 165.75 ≈ 235.8.
        colorFilter = ColorMatrixColorFilter(
            floatArrayOf(
                1 - s, 0f, 0f, 0f, 255 * s * tint.red,
                0f, 1 - s, 0f, 0f, 255 * s * tint.green,
                0f, 0f, 1 - s, 0f, 255 * s * tint.blue,
                0f, 0f, 0f, 1f, 0f,
            ),
        )
    }
    return ghost
}

@Composable
private fun SaveErrorBanner(message: String, onRetry: () -> Unit, onLeave: () -> Unit, modifier: Modifier) {
    // The copied flag is kept for as long as the banner stays composed.
    var copied by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // The banner is an assertive live region, so screen readers announce it as soon as it appears.
    GlassPanel(modifier.widthIn(max = 640.dp).semantics { liveRegion = LiveRegionMode.Assertive }, RoundedCornerShape(20.dp), PaddingValues(12.dp), opaque = true) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Tapping puts the message on the clipboard and flips the icon to the check state,
            // which it never resets.
            Row(Modifier.weight(1f, fill = false).clickable {
                context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("Save error", message))
                copied = true
            }, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Long messages are cut to two lines with an ellipsis, while the copied text is
                // always the full message.
                Text(message, color = Ovotion.ColorTextMain, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                Icon(if (copied) Ovotion.IconCheck else Ovotion.IconCopy, contentDescription = if (copied) "Copied" else "Copy", tint = if (copied) Ovotion.ColorSuccess else Ovotion.ColorTextMuted, modifier = Modifier.size(16.dp))
            }
            // Retry and Leave are the only two exits from the banner; Leave is whatever callback
            // the caller passes in.
            OvoButton(onClick = onRetry) { Text("Retry", fontWeight = FontWeight.Bold) }
            OvoButton(onClick = onLeave, variant = OvoButtonVariant.Muted) { Text("Leave", fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * Content of the canvas screen's constraints box: either the focus-mode canvas
 * or the regular workspace, plus the save-error banner when a save failed.
 */
@Composable
private fun BoxWithConstraintsScope.CanvasScreenBoxContent(
    model: CanvasViewModel,
    workspaceState: SaveableStateHolder,
    isCompactWorkspace: Boolean,
    onToggleSearch: () -> Unit,
    onTogglePresent: () -> Unit,
    onBack: () -> Unit,
    onClose: (() -> Unit)?,
    scope: CoroutineScope,
    onResolveLocal: () -> Unit,
) {
    // Workspace focus mode: hide every edit tool.
    if (model.workspaceFocus) {
        // In focus mode no tool rails/bars shrink the host, so every screen edge is clear.
        model.setFitInsets(
            t = 0f,
            l = 0f,
            b = 0f,
            r = 0f,
        )
        // Full-canvas editing with no clutter: the drawing fills the whole
        // box, with only a tiny exit affordance floating in the corner.
        DrawingSurface(
            model = model,
            modifier = Modifier.fillMaxSize(),
        )
        // The exit panel floats in the top-end corner below the status bar; it is opaque so it
        // stays readable over the drawing.
        GlassPanel(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(12.dp),
            padding = PaddingValues(8.dp),
            opaque = true,
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    UiText(
                        text = "Focus mode",
                        color = Ink.tokens.textDim,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The button only clears the focus flag; the next recomposition brings back
                    // the workspace and its saved state.
                    FilledTonalButton(
                        onClick = remember(model) { { model.workspaceFocus = false } },
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) {
                        Icon(Icons.Default.FullscreenExit, contentDescription = null, modifier = Modifier.size(18.dp))
                    }
                }
                // Back also works because CanvasScreenContent enables a back handler while focus
                // mode is on.
                UiText(
                    text = "Tools are hidden · Back also restores them",
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
                    color = Ink.tokens.textDim,
                    fontSize = 11.sp,
                )
            }
        }
    } else {
        // Keep the workspace's saveable state across focus-mode toggles.
        workspaceState.SaveableStateProvider("drawing-workspace") {
            // Only offered when the host can close the editor.
            val onExitEdit: (() -> Unit)? = onClose?.let { close ->
                remember(model, scope, close) {
                    {
                        // The open edit is cancelled and the selection committed before the save
                        // starts, so the save includes the committed selection.
                        model.cancelCanvasEdit()
                        model.commitSelection()
                        scope.launch {
                            // Commits the pending effects and writes now, suspending until the
                            // write ends, so closing never drops unsaved work. It runs in the
                            // caller's scope, so the wait lives
                            // on after this composable leaves.
                            model.saveNow()
                            // close runs only after saveNow has returned, inside the same
                            // coroutine.
                            close()
                        }
                    }
                }
            }
            // onTogglePresent (openShare) becomes the share action, onBack (navigateBack) the
            // Gallery button, and onExitEdit the vector studio action in the Tools sheet.
            compactLayout(
                model = model,
                tokens = Ink.tokens,
                sheet = rememberSaveable { mutableStateOf(Sheet.None) },
                onShare = onTogglePresent,
                onBack = onBack,
                onAction = onExitEdit,
            )
        }
    }
    // A failed save is shown with a one-tap retry.
    model.saveError?.let { message ->
        SaveErrorBanner(
            message = message,
            onRetry = remember(model) { { model.retrySave() } },
            onLeave = onResolveLocal,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(start = 12.dp, top = 64.dp, end = 12.dp),
        )
    }
}

// Compact canvas layout: drawing surface, top bar, bottom tool strip, adjust panel
// and the sheet inspector, which docks to the right on wide windows.
@Composable
private fun BoxWithConstraintsScope.compactLayout(
    model: CanvasViewModel,
    tokens: InkTokens,
    sheet: MutableState<Sheet>,
    onBack: () -> Unit,
    onShare: () -> Unit,
    onAction: (() -> Unit)?,
) {
    // A window counts as a wide tablet at 840dp wide and 320dp tall; there the inspector docks on
    // the right instead of rising from the bottom.
    val wideTablet = maxWidth >= 840.dp && maxHeight >= 320.dp
    val inspectorWidth = 300.dp
    // The bottom inspector is 60% of the height, capped at 440dp: a 600dp-tall window gets 360dp.
    val inspectorHeight = minOf(maxHeight * 0.6f, 440.dp)
    val density = LocalDensity.current
    val status = WindowInsets.statusBars.getTop(density)
    val navigation = WindowInsets.navigationBars.getBottom(density)
    with(density) {
        // Insets are recomputed on every recomposition. The third grows to 20dp plus the 300dp
        // inspector while a sheet is docked on a wide tablet; the fourth reserves 220dp with the
        // timeline or 132dp without it, plus the navigation bar.
        model.setFitInsets(
            12.dp.toPx(),
            56.dp.toPx() + status,
            if (wideTablet && sheet.value != Sheet.None) (20.dp + inspectorWidth).toPx() else 12.dp.toPx(),
            (if (model.animationMode) 220.dp else 132.dp).toPx() + navigation,
        )
    }
    DrawingSurface(model, Modifier.fillMaxSize())
    Row(
        Modifier.align(Alignment.TopCenter).statusBarsPadding().fillMaxWidth().background(tokens.backgroundSolid).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StudioButton(Icons.Rounded.Home, "Gallery", onBack)
        Column(
            Modifier.weight(1f).heightIn(min = 48.dp).clickable {
                // Tapping the title toggles the Project sheet.
                toggleSheet(sheet, Sheet.Project)
            }.padding(horizontal = 6.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            UiText(model.meta.title, color = tokens.text, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, translate = false)
            Row(verticalAlignment = Alignment.CenterVertically) {
                UiText(if (model.animationMode) "Frame animation" else "Drawing", fontSize = 10.sp, color = tokens.textDim)
                Icon(Icons.Rounded.MoreHoriz, null, Modifier.padding(start = 6.dp).size(16.dp), tokens.textDim)
            }
        }
        // Reading revision makes the undo and redo buttons refresh after each edit.
        model.revision
        StudioButton(Icons.AutoMirrored.Rounded.Undo, "Undo", { model.undo() }, enabled = model.history.canUndo)
        StudioButton(Icons.AutoMirrored.Rounded.Redo, "Redo", { model.redo() }, enabled = model.history.canRedo)
        // Share closes any sheet before opening the share sheet.
        StudioButton(Icons.Rounded.IosShare, "Share", { sheet.value = Sheet.None; onShare() })
    }

    Column(
        Modifier.align(Alignment.BottomCenter).navigationBarsPadding().fillMaxWidth().background(tokens.backgroundSolid),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The timeline is hidden while a tween preview runs, so the selection bar can sit lower.
        if (model.animationMode && model.tweenPreview == null) {
            Timeline(model, Modifier.fillMaxWidth().heightIn(max = 156.dp))
        }
        // The tool info row is hidden while something is selected or a lesson is running.
        if (model.selection.isEmpty() && model.lesson == null) {
            Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                UiText(
                    if (model.tool == Tool.Brush) model.brushSpec.name else tr(model.tool.name),
                    Modifier.weight(1f),
                    color = tokens.textDim,
                    fontSize = 11.sp,
                    maxLines = 1,
                    translate = false,
                )
                TextButton({ toggleSheet(sheet, Sheet.Options) }) {
                    UiText(if (model.tool == Tool.Lasso) "Selection settings" else "Tool settings", fontSize = 12.sp)
                }
                if (model.tool == Tool.Brush || model.tool == Tool.Eraser) {
                    // The px readout shows only for Brush and Eraser, truncated toward zero.
                    UiText((if (model.tool == Tool.Eraser) model.eraserSize else model.size).toInt().toString() + " px", color = tokens.text, fontSize = 11.sp, translate = false)
                }
            }
        }
        HorizontalDivider(color = tokens.panelBorder)
        Row(
            Modifier.widthIn(max = 560.dp).fillMaxWidth().padding(horizontal = 4.dp, vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // compactLayoutChoose sets the sheet to None first, so toggleSheet always opens
            // Brushes and never closes it.
            StudioButton(Icons.Rounded.Brush, "Brush library", { compactLayoutChoose(model, sheet, Tool.Brush); toggleSheet(sheet, Sheet.Brushes) }, Modifier.weight(1f), selected = model.tool == Tool.Brush, caption = "Brush")
            StudioButton(Icons.Rounded.Category, "Tool picker", { toggleSheet(sheet, Sheet.Tools) }, Modifier.weight(1f), selected = sheet.value == Sheet.Tools, caption = "Tools")
            // Select switches to Lasso and closes any open sheet.
            StudioButton(contextIcon("MotionSelect"), "Select", { compactLayoutChoose(model, sheet, Tool.Lasso) }, Modifier.weight(1f), selected = model.tool == Tool.Lasso)
            StudioButton(contextIcon(if (model.paintMode == PaintMode.Vector) "ModeVector" else "ModePixel"), if (model.paintMode == PaintMode.Vector) "Vector" else "Pixel", { toggleSheet(sheet, Sheet.Options) }, Modifier.weight(1f), selected = sheet.value == Sheet.Options)
            StudioButton(Icons.Rounded.Colorize, "Colors", { toggleSheet(sheet, Sheet.Colors) }, Modifier.weight(1f), selected = sheet.value == Sheet.Colors, caption = "Color")
            StudioButton(Icons.Rounded.Layers, "Layers", { toggleSheet(sheet, Sheet.Layers) }, Modifier.weight(1f), selected = sheet.value == Sheet.Layers)
        }
    }

    // The adjust panel shows under the top bar whenever an adjustment exists, whether it was
    // started from the sheet or from elsewhere.
    if (model.adjust != null) AdjustPanel(model, Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 56.dp))
    if (sheet.value != Sheet.None) {
        // The Project sheet falls to the else branch and is titled "Your workspace".
        val title = when (sheet.value) {
            Sheet.Tools -> "Tool picker"
            Sheet.Options -> "Tool settings"
            Sheet.Brushes -> "Brush library"
            Sheet.Layers -> "Layers"
            Sheet.Colors -> "Colors"
            else -> "Your workspace"
        }
        EditorInspector(
            title = title,
            onClose = { sheet.value = Sheet.None },
            modifier = if (wideTablet) {
                // Docked: 300dp wide on the right, between the top bar and the bottom strip.
                // Otherwise: full width above the strip, inspectorHeight tall.
                Modifier.align(Alignment.TopEnd).statusBarsPadding().navigationBarsPadding().padding(top = 58.dp, end = 8.dp, bottom = 132.dp).width(inspectorWidth)
            } else {
                Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(start = 8.dp, end = 8.dp, bottom = 70.dp).fillMaxWidth().height(inspectorHeight)
            },
            scrollBody = sheet.value != Sheet.Brushes,
        ) {
            // onAction is passed as the vector workbench callback, so that entry appears only when
            // the host supplied a close action.
            CompactSheet(model, sheet, tokens, onAction)
        }
    }
}

/**
 * Writing this state republishes the tween preview through the effect in SelectionActions.
 */
private fun setSelectionEasing(state: MutableState<Easing>, easing: Easing) {
    state.value = easing
}

private fun setDialogText(state: MutableState<String>, text: String) {
    state.value = text
}

/**
 * All compact sheet changes in the helpers go through this one setter.
 */
private fun setCompactSheet(state: MutableState<Sheet>, sheet: Sheet) {
    state.value = sheet
}

@Composable
private fun PaintModeChip(model: CanvasViewModel) {
    // The chip is just the paint-mode tile.
    PaintModeArt(model)
}

/** The compact layout's sheets; None shows none. */
private enum class Sheet { None, Tools, Brushes, Colors, Layers, Options, Project }

/** Captions of the compact sheets' actions. */
private object L {
    const val vectorWorkbench = "Vector studio · points & combine"
    const val reelGuide = "9:16 guide"
    const val keepOriginalStroke = "Keep original stroke"
}

/** Opens [target], or closes it when it is already the open sheet. */
private fun toggleSheet(sheet: MutableState<Sheet>, target: Sheet) {
    // Tapping the open sheet's button closes it: with Colors open, Colors gives None, while Layers
    // switches straight to Layers.
    setCompactSheet(sheet, if (sheet.value == target) Sheet.None else target)
}

/** Commits a moving selection, switches to [tool] and closes the sheet. */
private fun compactLayoutChoose(model: CanvasViewModel, sheet: MutableState<Sheet>, tool: Tool) {
    // The moving selection is committed before the tool changes, so switching tools never leaves
    // it floating.
    model.commitSelection()
    model.tool = tool
    setCompactSheet(sheet, Sheet.None)
}

/** Workspace settings: the workspace colour, pen only, then appearance and language. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WorkspaceSheet(model: CanvasViewModel, dark: Boolean, onToggleTheme: () -> Unit, onClose: () -> Unit) {
    // Workspace settings: the accent swatch, the pen-only switch and the shared appearance
    // options.
    PolishedSheet(onDismiss = onClose) {
        Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                UiText("Workspace colour", Modifier.weight(1f), Ink.tokens.text)
                // Each tap moves to the next of the four workspace accents.
                Swatch(Ink.tokens.accent.toArgb(), true) { model.setWorkspaceAccent((model.workspaceAccent + 1) % 4) }
            }
            // With pen only on, a finger pans and only a pen draws.
            Row(verticalAlignment = Alignment.CenterVertically) {
                UiText("Pen only", Modifier.weight(1f), Ink.tokens.text)
                // The switch writes stylusMode, the same flag the rail's Touch / Pen only tile
                // toggles.
                Switch(checked = model.stylusMode, onCheckedChange = { model.stylusMode = it })
            }
            AppearanceOptions()
        }
    }
}

/** The brush's size or opacity and its stabilizer, with the way into the brush library. */
@Composable
private fun BrushOptionsPanel(model: CanvasViewModel, onOpenLibrary: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The same context slider as the compact Options sheet, followed by the stabilizer and a
        // link to the library.
        ContextBrushSlider(model, Modifier.fillMaxWidth())
        StabilizerRow(model)
        // The library callback decides how the library opens; in StudioLayout it also closes this
        // panel.
        TextButton(onClick = onOpenLibrary) { UiText("Brush library") }
    }
}

/** The paint mode as a tile; a tap switches between vector and pixel painting. */
@Composable
private fun PaintModeArt(model: CanvasViewModel) {
    // The tile shows the current mode, and a tap switches to the other mode.
    val vector = model.paintMode == PaintMode.Vector
    StudioButton(
        contextIcon(if (vector) "ModeVector" else "ModePixel"),
        if (vector) "Vector" else "Pixel",
        { model.paintMode = if (vector) PaintMode.Pixel else PaintMode.Vector },
        enabled = !model.stroking && !model.busy && model.pendingEffects.isEmpty(),
    )
}
