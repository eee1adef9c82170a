/*
 * Builds the canvas side panels, which read and write CanvasViewModel state directly. A picked
 * image goes through decode, which shrinks it, and then either becomes vm.reference or is imported
 * as a layer through vm.importPhoto. ReferenceWindow shows vm.reference as a floating panel, and a
 * tap on it sends a sampled pixel to vm.selectColor. AdjustPanel edits the single active vm.adjust
 * through vm.updateAdjust and ends with applyAdjust or the close handler. StabilizerRow maps
 * vm.stabilizer to a labelled six-step slider.
 */
package app.altatra.canvas

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.altatra.designsystem.ArtButton
import app.altatra.designsystem.GlassPanel
import app.altatra.designsystem.Ink
import app.altatra.designsystem.InkColors
import app.altatra.designsystem.PolishedDialog
import app.altatra.designsystem.UiIcon
import app.altatra.designsystem.UiText
import app.altatra.designsystem.contextIcon
import app.altatra.designsystem.pressable
import kotlin.math.roundToInt

/**
 * Called only from the picker callback in ImageMenuButton, so large photos are never held at full
 * resolution. Returns null when no stream can be opened or the data is not an image.
 */
private fun decode(context: Context, uri: Uri, maxSide: Int = 2048): Bitmap? {
    // With inJustDecodeBounds set, the decoder fills outWidth and outHeight and allocates no
    // pixels, which makes this first pass cheap even for huge files.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // First pass only reads the image size.
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    // A sample of 1 means full size, so an image already within maxSide, such as 1600x1200,
    // decodes unscaled.
    var sample = 1
    // Halve until the longer side fits maxSide; a power-of-two inSampleSize keeps the decoder's
    // scaling exact. Example: 5000x3000 with maxSide 2048 goes to sample 4, giving 1250x750. If
    // the bounds pass fails, outWidth and outHeight stay non-positive and sample stays 1.
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maxSide) sample *= 2
    // A second stream is opened because the bounds pass consumed the first one; this pass returns
    // null when the provider gives no stream or the data is not decodable.
    return context.contentResolver.openInputStream(uri)?.use {
        // A fresh Options object is used, so inJustDecodeBounds is false here and real pixels are
        // produced at the chosen sample size.
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}

/** One compact button grouping image imports and workspace options. */
@Composable
fun ImageMenuButton(vm: CanvasViewModel) {
    val tokens = Ink.tokens
    val context = LocalContext.current
    // Controls whether the dialog is composed; every menu action sets it back to false so the
    // dialog disappears as the chosen action starts.
    var menuOpen by remember { mutableStateOf(false) }
    // Picks where the next picked image goes: true sends it to the reference window and false
    // imports it as a layer.
    var addReference by remember { mutableStateOf(false) }
    // One launcher serves both picker buttons. A cancelled pick delivers a null uri, and a failed
    // decode yields null; both leave the view model untouched.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        val bitmap = uri?.let { decode(context, it) } ?: return@rememberLauncherForActivityResult
        // The flag is read when the result arrives, so it must be set before launch; each picker
        // button assigns it right before calling launch.
        if (addReference) vm.reference = bitmap else vm.importPhoto(bitmap)
    }
    // Anchors the trigger button at the top start of its own area; the dialog below is a separate
    // window and is not positioned by this box.
    Box(contentAlignment = Alignment.TopStart) {
        ArtButton(
            Icons.Rounded.AddPhotoAlternate,
            "Images and workspace",
            { menuOpen = true }
        )
        // The dialog exists only while menuOpen is true, so dismissing it or choosing any action
        // removes it on the next recomposition.
        if (menuOpen) {
            PolishedDialog(
                onDismiss = { menuOpen = false },
                icon = "AddPhotoAlternate",
                title = { UiText("Images and workspace", color = tokens.text) },
                content = {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                    // The label and the selected state both read vm.liveBrushMotion, so the button
                    // always reflects the current setting when the menu is drawn.
                    ArtButton(
                        contextIcon("FamilyLive"),
                        if (vm.liveBrushMotion) "Live brush effects: on" else "Live brush effects: off",
                        {
                            // The menu closes after toggling, so the new on/off label is seen the
                            // next time the menu opens.
                            vm.liveBrushMotion = !vm.liveBrushMotion
                            menuOpen = false
                        },
                        selected = vm.liveBrushMotion,
                        size = 56.dp
                    )
                    // The menu is closed before the settings flag is set, so only the settings
                    // surface stays on screen instead of both at once.
                    ArtButton(
                        Icons.Rounded.Settings,
                        "Workspace settings",
                        {
                            menuOpen = false
                            vm.workspaceSettingsOpen = true
                        },
                        size = 56.dp
                    )
                    // Focus mode is only flagged on the view model here; leaving it is handled
                    // wherever vm.workspaceFocus is read.
                    ArtButton(contextIcon("Fullscreen"), "Focus mode", {
                        menuOpen = false
                        vm.workspaceFocus = true
                    }, size = 56.dp)
                    // Sets addReference to false before launching, so a result imports as a layer
                    // even if the previous pick went to the reference window.
                    ArtButton(Icons.Rounded.Image, "Photo as a layer", {
                        menuOpen = false
                        addReference = false
                        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }, size = 56.dp)
                    // Same picker as the layer button, with the flag flipped so the decoded bitmap
                    // replaces vm.reference.
                    ArtButton(contextIcon("Description"), "Reference window", {
                        menuOpen = false
                        addReference = true
                        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }, size = 56.dp)
                    }
                },
                containerColor = tokens.panelStrong,
            )
        }
    }
}

/** Draggable, resizable reference panel; tapping it picks a color from the image. */
@Composable
fun ReferenceWindow(vm: CanvasViewModel) {
    // Returning early drops this composable's remembered position and width, so after a close the
    // next reference opens at the default spot and size.
    val reference = vm.reference ?: return
    // Conversion is keyed on the reference so a new bitmap is wrapped once, not on every
    // recomposition.
    val bitmap = remember(reference) { reference.asImageBitmap() }
    val density = LocalDensity.current
    // Position and width are all stored in pixels. The starting x is a raw 24px, while y and width
    // start from dp values converted at the current density.
    var x by remember { mutableFloatStateOf(24f) }
    var y by remember { mutableFloatStateOf(with(density) { 96.dp.toPx() }) }
    var width by remember { mutableFloatStateOf(with(density) { 260.dp.toPx() }) }
    // Screen size comes in dp and is converted below, so the limits follow rotation and window
    // resizes on each recomposition.
    val screen = LocalConfiguration.current
    // Both limits keep a 120px floor so tiny or split screens still leave a usable window.
    val maxW = with(density) { (screen.screenWidthDp - 24).dp.toPx() }.coerceAtLeast(120f)
    // With safeTop added, the panel's bottom edge never goes below maxH + safeTop. Example: an
    // 800dp-tall screen at density 2 gives maxH 1200px and safeTop 176px, so the bottom stays at
    // or above 1376px.
    val maxH = with(density) { (screen.screenHeightDp - 200).dp.toPx() }.coerceAtLeast(120f)
    // Top limit for the panel, used as the lower bound of y below.
    val safeTop = with(density) { 88.dp.toPx() }
    // Width is clamped every recomposition so the panel's derived height never exceeds maxH and
    // its width never exceeds maxW. Example: a 1000x2000 reference with maxH 1200px caps width at
    // 600px.
    width = width.coerceAtMost(minOf(maxW, reference.width * maxH / reference.height))
    // Height is derived from width to keep the bitmap's aspect ratio, so only width is stored as
    // state.
    val height = width * reference.height / reference.width
    // Position is clamped after the size is known, so a drag or a resize can never push the panel
    // past the right edge or above safeTop.
    x = x.coerceIn(0f, (maxW - width).coerceAtLeast(0f))
    // The lower bound safeTop keeps the panel below the top bar area; when the panel is taller
    // than the space, y pins to safeTop.
    y = y.coerceIn(safeTop, (maxH + safeTop - height).coerceAtLeast(safeTop))
    // Modifier order matters here. Offset moves the whole panel, clip bounds both the image and
    // the corner buttons to the rounded shape, and size fixes the drawn area that the tap math
    // divides by.
    Box(
        Modifier
            .offset { IntOffset(x.roundToInt(), y.roundToInt()) }
            .shadow(18.dp, RoundedCornerShape(16.dp))
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .border(2.dp, InkColors.violet, RoundedCornerShape(16.dp))
            .size(with(density) { width.toDp() }, with(density) { height.toDp() })
            .pointerInput(reference) {
                // Drag only adds raw deltas; the clamps above pull the position back into range on
                // the next recomposition.
                detectDragGestures { change, amount ->
                    change.consume()
                    x += amount.x
                    y += amount.y
                }
            }
            .pointerInput(reference) {
                // Tap coordinates are scaled from the drawn size to bitmap pixels and clamped,
                // because a tap on the far edge maps to exactly width or height, which getPixel
                // rejects.
                detectTapGestures { point ->
                    vm.selectColor(
                        reference.getPixel(
                            (point.x / size.width * reference.width).toInt().coerceIn(0, reference.width - 1),
                            (point.y / size.height * reference.height).toInt().coerceIn(0, reference.height - 1)
                        )
                    )
                }
            }
    ) {
        // matchParentSize takes the box's size from the modifier chain, so the image is stretched
        // exactly to width x height, which already keeps the bitmap's ratio.
        Image(bitmap, "Reference", Modifier.matchParentSize())
        // Setting vm.reference to null makes the next recomposition hit the early return, which
        // removes the whole window.
        Box(
            Modifier.align(Alignment.TopEnd).padding(6.dp)
                .size(48.dp).clip(CircleShape).background(Color(0xAA000000))
                .pressable(onClick = { vm.reference = null }),
            contentAlignment = Alignment.Center
        ) { UiIcon(Icons.Rounded.Close, "Close reference", Modifier.size(28.dp), Color.White) }
        // Resize handle in the bottom corner. Only horizontal drag counts, and height follows from
        // width, so the aspect ratio is kept while resizing.
        Box(
            Modifier.align(Alignment.BottomEnd).padding(4.dp)
                .size(26.dp).clip(CircleShape).background(InkColors.violet)
                .pointerInput(reference) {
                    // Width grows and shrinks by the drag's x delta. Example: dragging 50px right
                    // from 260px gives 310px, before the screen-based clamp runs on recomposition.
                    detectDragGestures { change, amount ->
                        change.consume()
                        // The 120..1400 range limits the handle itself; the screen-based cap above
                        // can shrink the width further.
                        width = (width + amount.x).coerceIn(120f, 1400f)
                    }
                }
        )
    }
}

/** Live non-destructive adjustment panel. */
@Composable
fun AdjustPanel(
    vm: CanvasViewModel,
    modifier: Modifier = Modifier,
    onClose: () -> Unit = vm::cancelAdjust
) {
    // Design tokens for the current theme, used for the title, hint and button colors.
    val tokens = Ink.tokens
    // Read once per composition; null means no adjustment is being previewed, which decides
    // between the hint and the editing controls.
    val adjust = vm.adjust
    // Caps the panel at 360dp but lets it fill narrower containers, so it fits phones and stays
    // compact on tablets.
    GlassPanel(modifier.widthIn(max = 360.dp).fillMaxWidth(), opaque = true) {
        Column {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                UiText("Adjust layer", Modifier.weight(1f), tokens.text, 18.sp, fontWeight = FontWeight.Bold)
                // The header close and the Cancel button both call onClose without applying, so by
                // default they discard the preview through cancelAdjust.
                ArtButton(Icons.Rounded.Close, "Close", onClose)
            }
            Spacer(Modifier.height(10.dp))
            // AdjustKind.entries is passed whole with the index, so each chip can look up its own
            // kind and compare it with the active adjust.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Every AdjustKind gets a chip even when no adjustment is active, which lets the
                // user start one from this row.
                itemsIndexed(AdjustKind.entries) { i, _ -> AdjustKindRow(AdjustKind.entries, adjust, vm)(this, i) }
            }
            // With no active adjustment only the hint shows; the sliders and Apply need an
            // adjustment to edit.
            if (adjust == null) {
                Spacer(Modifier.height(10.dp))
                UiText(
                    "Pick an adjustment to preview it on the current layer.",
                    color = tokens.textDim, fontSize = 13.sp
                )
            } else {
                Spacer(Modifier.height(8.dp))
                // Only the sliders for the active kind are shown. Each callback copies the current
                // adjust with one field changed, so other fields keep their values.
                when (adjust.kind) {
                    // Hue and saturation share the panel with brightness; all three feed the same
                    // HueSat adjustment.
                    AdjustKind.HueSat -> {
                        // Hue is shown in degrees; the other sliders show their -1..1 or 0..1
                        // value scaled to a whole percentage, e.g. 0.374 shows as 37.
                        AdjustSlider("Hue", adjust.hue, -180f..180f, "${adjust.hue.roundToInt()}°") { value ->
                            vm.updateAdjust { it.copy(hue = value) }
                        }
                        // Saturation runs from -1 to 1, so the readout goes from -100 to 100 with
                        // no percent sign.
                        AdjustSlider(
                            "Saturation", adjust.saturation, -1f..1f,
                            "${(adjust.saturation * 100).roundToInt()}"
                        ) { value -> vm.updateAdjust { it.copy(saturation = value) } }
                        AdjustSlider(
                            "Brightness", adjust.brightness, -1f..1f,
                            "${(adjust.brightness * 100).roundToInt()}"
                        ) { value -> vm.updateAdjust { it.copy(brightness = value) } }
                    }
                    // Contrast uses the same -1..1 range and -100..100 readout as saturation.
                    AdjustKind.Contrast -> AdjustSlider(
                        "Contrast", adjust.contrast, -1f..1f,
                        "${(adjust.contrast * 100).roundToInt()}"
                    ) { value -> vm.updateAdjust { it.copy(contrast = value) } }
                    // Blur is the one unscaled value: the readout shows the raw 0..60 amount
                    // rounded, e.g. 12.6 shows as 13.
                    AdjustKind.Blur -> AdjustSlider(
                        "Amount", adjust.blur, 0f..60f,
                        adjust.blur.roundToInt().toString()
                    ) { value -> vm.updateAdjust { it.copy(blur = value) } }
                    // A gradient map has two controls: a preset swatch row and a strength slider.
                    AdjustKind.GradientMap -> {
                        // Each swatch gets the current adjust, so it can compare its preset with
                        // the chosen one, and the view model, so it can change it.
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            itemsIndexed(GradientPresets) { i, _ ->
                                GradientSwatchRow(GradientPresets, vm, adjust, tokens)(this, i)
                            }
                        }
                        // Strength runs from 0 to 1 and is shown with a percent sign, e.g. 0.5
                        // shows as 50%.
                        AdjustSlider(
                            "Strength", adjust.mix, 0f..1f,
                            "${(adjust.mix * 100).roundToInt()}%"
                        ) { value -> vm.updateAdjust { it.copy(mix = value) } }
                    }
                }
                // The action row appears only while an adjustment exists, since neither Cancel nor
                // Apply has anything to act on otherwise.
                Spacer(Modifier.height(10.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Cancel and the header close button share onClose, so overriding onClose
                    // changes both.
                    ArtButton(Icons.Rounded.Close, "Cancel", onClose)
                    // Apply commits first and then runs onClose, whose default is cancelAdjust;
                    // the order matters so the commit happens before the close handler runs.
                    ArtButton(Icons.Rounded.Check, "Apply", { vm.applyAdjust(); onClose() }, selected = true)
                }
            }
        }
    }
}

/**
 * Stateless row. The caller supplies the value and receives each drag through onChange, so the
 * thumb moves only when the caller writes the new value back.
 */
@Composable
private fun AdjustSlider(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    display: String,
    onChange: (Float) -> Unit
) {
    val tokens = Ink.tokens
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The label has a fixed 84dp width so sliders in consecutive rows start at the same x.
        UiText(label, Modifier.width(84.dp), tokens.textDim, 13.sp)
        // valueRange sets both the track's ends and the values onChange reports, so callers get
        // numbers already within their range.
        Slider(
            value = value,
            onValueChange = onChange,
            valueRange = range,
            modifier = Modifier.weight(1f),
            colors = SliderDefaults.colors(
                thumbColor = Color.White,
                activeTrackColor = InkColors.pink,
                inactiveTrackColor = tokens.accentSoft
            )
        )
        // The readout has a fixed 44dp width, so changing digit counts never resizes the slider.
        UiText(display, Modifier.width(44.dp), tokens.text, 12.sp)
    }
}

/** Stabilizer strength slider with a hint about shape recognition. */
@Composable
fun StabilizerRow(vm: CanvasViewModel) {
    val tokens = Ink.tokens

    // The title-plus-slider row and the recognition hint are stacked 12dp apart.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label column takes weight 1 against the slider's 1.4, giving the slider about
            // 58% of the row.
            Column(Modifier.weight(1f)) {
                // The caption under the title names the current level using the list below.
                UiText("Stabilizer", color = tokens.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // The label list is indexed by the stabilizer level directly, so the level must
                // stay within 0..5; the slider below only produces values in that range.
                UiText(
                    listOf(
                        "Off", "Light stabilization", "Smooth",
                        "Smoother", "Silky", "Ultra"
                    )[vm.stabilizer],
                    color = tokens.textDim, fontSize = 12.sp
                )
            }
            // steps = 4 adds four stops between 0 and 5, giving six positions that match the six
            // labels; rounding turns the slider float back into an exact level.
            Slider(
                value = vm.stabilizer.toFloat(),
                onValueChange = { vm.stabilizer = it.roundToInt() },
                valueRange = 0f..5f,
                steps = 4,
                modifier = Modifier.weight(1.4f),
                colors = SliderDefaults.colors(
                    thumbColor = Color.White,
                    activeTrackColor = InkColors.violet,
                    inactiveTrackColor = tokens.accentSoft
                )
            )
        }
        // The hint depends on recognizeOnLift so it tells the user either how shapes are cleaned
        // or where to switch the feature on.
        UiText(
            if (vm.recognizeOnLift) {
                "Lift the pen to clean a vector shape. Undo restores the previous result."
            } else {
                "Turn on automatic shape recognition in Vector settings."
            },
            color = tokens.textDim, fontSize = 12.sp
        )
    }
}
