package app.altatra.canvas

import android.net.Uri
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import app.altatra.designsystem.Ink
import app.altatra.designsystem.InkTheme
import app.altatra.designsystem.LocalAppearance
import app.altatra.designsystem.LocalInk
import app.altatra.doc.CanvasPreset
import app.altatra.doc.ProjectKind
import app.altatra.engine.CanvasSize
import java.io.File

/** The Canvas screen: opens the drawing in its view model and hosts the
 *  workspace content with the share and sticker sheets. */
@Composable
fun CanvasScreen(
    drawingId: String?,
    preset: CanvasPreset,
    title: String,
    sessionKey: String = "default",
    lessonId: String? = null,
    customSize: CanvasSize? = null,
    projectKind: ProjectKind? = ProjectKind.Drawing,
    darkTheme: Boolean,
    onToggleTheme: () -> Unit,
    onExit: () -> Unit,
    onMotion: (() -> Unit)? = null,
    vm: CanvasViewModel = viewModel(
        // An existing drawing keys by its id; a new one by its session inputs.
        key = drawingId ?: "new-$sessionKey-$title-${preset.name}-$lessonId",
    ),
) {
    // Open the document once per drawing id before first composition.
    remember(drawingId) {
        // Only titles starting with "__template_" yield a template id, e.g. "__template_rocket"
        // gives "rocket"; any other title gives null.
        val templateId = title.removePrefix("__template_")
            .takeIf { title.startsWith("__template_") }
        // Known template ids open under a display title, while other ids and plain titles pass
        // through unchanged.
        vm.open(
            drawingId,
            preset,
            when (templateId) {
                "flower" -> "Bloom study"
                "rocket" -> "Lift-off study"
                "ball" -> "Bounce study"
                else -> title
            },
            lessonId,
            customSize,
            projectKind,
        )
        if (templateId != null) {
            vm.loadSampleAnimation(templateId)
            // A template's first frame becomes the playing frame; first() throws if loading left
            // no frames.
            vm.playFrame = vm.frames.first()
        }
        if (title == "__brushtest") vm.drawBrushTest()
        if (title.startsWith("__sample_")) vm.loadSampleAnimation(title.removePrefix("__sample_"))
        // The value is unused; remember only serves to run the block again when drawingId changes.
        true
    }
    // The "music" extra is read but music import stays disabled.
    val activity = LocalActivity.current
    activity?.intent?.getStringExtra("music")
    // Music stays null, so the importMusic call below never runs.
    val music: String? = null
    // Sample titles export the loaded animation once on launch.
    if (title.startsWith("__sample_")) {
        LaunchedEffect(Unit) {
            music?.let { vm.importMusic(Uri.fromFile(File(it)), "test music") }
            // WebP export runs before GIF export, one after the other in the same coroutine.
            vm.exportAnimation(isGif = false, isWebp = true, onProgress = {})
            vm.exportAnimation(isGif = true, isWebp = false, onProgress = {})
            Log.i("Cyrink", "sample exported $title")
        }
    }
    val scope = rememberCoroutineScope()
    // Entering the workspace clears text focus; leaving it restores the
    // workspace viewport after two frames.
    val focusManager = LocalFocusManager.current
    // This effect restarts whenever workspaceFocus flips, cancelling any pending frame wait from
    // the previous value.
    LaunchedEffect(vm.workspaceFocus) {
        if (vm.workspaceFocus) {
            focusManager.clearFocus(force = true)
        } else {
            // Waiting two frames lets the layout settle before the viewport is restored; restoring
            // in the same frame would act on stale bounds.
            repeat(2) { withFrameNanos { } }
            vm.restoreWorkspaceViewport()
        }
    }
    val holder = rememberSaveableStateHolder()
    val context = LocalContext.current

    // Share sheet, opened through openShare.
    var shareOpen by remember { mutableStateOf(false) }
    // The lambda is remembered so openShare keeps one identity across recompositions.
    val openShare: () -> Unit = remember { { shareOpen = true } }
    if (shareOpen) {
        val close = remember { { shareOpen = false } }
        ShareSheet(vm = vm, onDismissRequest = close)
    }
    // Sticker picker sheet.
    if (vm.showStickers) {
        val close = remember(vm) { { vm.showStickers = false } }
        StickerSheet(vm = vm, onDismiss = close)
    }

    // The exit flag lives outside handleBack so it survives recomposition between back presses.
    val exitState = remember { mutableStateOf(false) }
    // The back handler is rebuilt when the view model, scope or onExit changes, so it never calls
    // a stale onExit.
    val navigateBack: () -> Unit = remember(vm, scope, onExit) {
        { handleBack(vm, scope, exitState, onExit) }
    }
    BackHandler(
        onBack = navigateBack,
    )

    // Observes the host lifecycle for the view model.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The observer is tied to this lifecycle instance and is disposed and set up again if the
    // owner changes.
    DisposableEffect(lifecycle) { observeLifecycle(lifecycle, vm, this) }

    // Midnight and Atelier keep the theme accent; other themes take the
    // workspace accent from the mode's palette.
    val tokens = Ink.tokens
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
    val appearance = LocalAppearance.current
    val accent = if (appearance.theme in setOf(InkTheme.Midnight, InkTheme.Atelier)) {
        tokens.accent
    } else {
        // The accent index is clamped to the four palette entries, so 7 picks the last colour and
        // -1 the first.
        palette[vm.workspaceAccent.coerceIn(0, 3)]
    }
    val workspaceTokens = tokens.copy(
        accent = accent,
        accentTint = accent.copy(alpha = 0.16f),
    )
    CompositionLocalProvider(LocalInk provides workspaceTokens) {

    canvasScreenContent(
        accent = accent,
        tokens = tokens,
        vm = vm,
        darkTheme = darkTheme,
        onToggleTheme = onToggleTheme,
        scope = scope,
        holder = holder,
        openShare = openShare,
        onBack = navigateBack,
        onMotion = onMotion,
        onExit = onExit,
    )
    }
}
