package app.altatra.canvas

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BlurOn
import androidx.compose.material.icons.rounded.Brush
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.Colorize
import androidx.compose.material.icons.rounded.CropPortrait
import androidx.compose.material.icons.rounded.Draw
import androidx.compose.material.icons.rounded.EmojiEmotions
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material.icons.rounded.Flare
import androidx.compose.material.icons.rounded.FormatColorFill
import androidx.compose.material.icons.rounded.Gesture
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.TextFields
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.altatra.designsystem.GlassPanel
import app.altatra.designsystem.Ink
import app.altatra.designsystem.UiText
import app.altatra.designsystem.inkSpring
import app.altatra.designsystem.tr
import app.altatra.engine.SymmetryMode

// Wide layout: tool rail and sliders, the canvas with its overlays, and the layer and color panels.
@Composable
private fun StudioLayout(
    model: CanvasViewModel,
    dark: Boolean,
    onToggleTheme: () -> Unit,
    share: () -> Unit,
    exit: () -> Unit,
) {
    // Both panel flags use rememberSaveable, so an open panel stays open across configuration
    // changes such as rotation.
    var brushOptionsOpen by rememberSaveable { mutableStateOf(false) }
    var adjustOpen by rememberSaveable { mutableStateOf(false) }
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
            // The weight lets the tool rail and sliders take the height left below the header.
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                GlassPanel(contentPadding = PaddingValues(8.dp)) {
                    // The tool list scrolls so that every entry stays reachable on short screens.
                    Column(
                        Modifier.verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The label is the brush name up to its first space. A name with no space
                        // is shown whole.
                        RailTool(Icons.Rounded.Brush, model.brushSpec.name.substringBefore(' '),
                            model.tool == Tool.Brush,
                            trailing = {
                                BrushPreview(model.brushSpec, model.brushSpec.fixedColor ?: (if (model.tool == Tool.Brush) {
                                    // When the brush is active, the preview swaps the current
                                    // color for a fixed color that depends on the theme. A brush's
                                    // fixedColor always takes priority over both.
                                    if (Ink.tokens.isDark) -15265500 else -1
                                } else model.color), Modifier.width(46.dp).height(24.dp))
                            }) {
                            // Tapping the rail entry while the brush is already active opens or
                            // closes the options panel. From any other tool, it only switches to
                            // the brush and leaves the panel state as it was.
                            if (model.tool == Tool.Brush) brushOptionsOpen = !brushOptionsOpen else model.tool = Tool.Brush
                        }
                        RailTool(InkIcons.eraser, "Eraser", model.tool == Tool.Eraser) {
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
                        RailTool(Icons.Rounded.Tune, "Adjust", adjustOpen) {
                            // Adjust is a panel toggle, not a tool. Opening or closing it also
                            // selects the brush and closes the brush options.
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
                        RailTool(Icons.Rounded.EmojiEmotions, "Stickers", model.showStickers) {
                            // This only opens the sticker sheet. Closing it is handled by whatever
                            // clears showStickers.
                            model.showStickers = true; brushOptionsOpen = false
                        }
                        RailTool(Icons.Rounded.TextFields, "Text", model.tool == Tool.Text) {
                            model.tool = Tool.Text; brushOptionsOpen = false
                        }
                        // The label and the highlight follow the current symmetry mode. Each tap
                        // moves to the next mode rather than toggling it.
                        RailTool(Icons.Rounded.Flare, model.symmetry.label, model.symmetry != SymmetryMode.Off) {
                            model.cycleSymmetry()
                        }
                        RailTool(Icons.Rounded.CropPortrait, "9:16 guide", model.reelGuide) {
                            model.reelGuide = !model.reelGuide
                        }
                        Spacer(Modifier.height(4.dp))
                        // The label names the current input mode, not the mode a tap will switch
                        // to.
                        RailTool(Icons.Rounded.Draw, if (model.stylusMode) "Pen only" else "Touch", model.stylusMode) {
                            model.stylusMode = !model.stylusMode
                        }
                        RailTool(Icons.Rounded.Settings, "Appearance & language", false) {
                            model.workspaceSettingsOpen = true
                        }
                    }
                }
                // The slider column is fixed at 64 dp wide and 82% of the rail height. The
                // weighted sliders share that height.
                GlassPanel(Modifier.width(64.dp).fillMaxHeight(0.82f),
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 12.dp)) {
                    Column(Modifier, horizontalAlignment = Alignment.CenterHorizontally) {
                        // Only the eraser counts here. The size slider then reads and writes
                        // eraserSize instead of size, so the eraser and the drawing tools keep
                        // separate sizes.
                        val drawTool = model.tool == Tool.Eraser
                        val showSize = model.tool in setOf(Tool.Brush, Tool.Shape, Tool.Eraser, Tool.Smudge, Tool.Blur)
                        val showOpacity = model.tool in setOf(Tool.Brush, Tool.Shape, Tool.Fill)
                        // Strength appears for smudge and blur. It also appears for the eraser
                        // only when softEraser is on, and then it sits under the size slider.
                        val showStrength = model.tool in setOf(Tool.Smudge, Tool.Blur) ||
                            (drawTool && model.softEraser)
                        if (showSize) {
                            // The label truncates the float. A size of 12.7 shows as "12".
                            SliderLabel("Size", "${(if (drawTool) model.eraserSize else model.size).toInt()}")
                            // Brush, shape, smudge, blur and eraser all share the 1 to 120 range.
                            VerticalSlider(if (drawTool) model.eraserSize else model.size, 1f..120f,
                                { if (drawTool) model.eraserSize = it else model.size = it },
                                Modifier.weight(1f))
                        }
                        if (showOpacity) {
                            Spacer(Modifier.height(12.dp))
                            SliderLabel("Opacity", "${(model.opacity * 100).toInt()}%")
                            // The lower bound keeps opacity above zero, so a stroke is never fully
                            // invisible. At 0.05 the label reads "5%".
                            VerticalSlider(model.opacity, 0.05f..1f, { model.opacity = it },
                                Modifier.weight(1f), enabled = true)
                        }
                        if (showStrength) {
                            Spacer(Modifier.height(12.dp))
                            SliderLabel("Strength", "${(model.pixelStrength * 100).toInt()}%")
                            // Strength may reach 0. The label truncates toward zero, so 0.999
                            // shows as "99%".
                            VerticalSlider(model.pixelStrength, 0f..1f, { model.pixelStrength = it },
                                Modifier.weight(1f), enabled = true)
                        }
                        // Tools with no size or opacity slider (Eyedropper, Lasso, Text) show
                        // their translated name instead. Fill still shows opacity, so it never
                        // reaches this label.
                        if (!showSize && !showOpacity) {
                            UiText(model.tool.name.tr(), color = Ink.tokens.text, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
        // The canvas column takes all remaining width between the fixed rail and the 320 dp side
        // column.
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            TopBar(model, share, exit, compact = false)
            Spacer(Modifier.height(10.dp))
            Box(
                Modifier.weight(1f).fillMaxWidth().clip(RoundedCornerShape(24.dp)),
            ) {
                DrawingSurface(model, Modifier.fillMaxSize())
                // The timeline slides in from below by its own height and shows only in animation
                // mode.
                AnimatedVisibility(
                    model.animationMode,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(12.dp),
                    enter = fadeIn() + slideInVertically { it },
                    exit = fadeOut() + slideOutVertically { it },
                ) { Timeline(model) }
                // The scale origin is the top-left corner, matching where the panel sits in the
                // canvas box.
                AnimatedVisibility(brushOptionsOpen,
                    enter = fadeIn(inkSpring()) + scaleIn(inkSpring(), 0.85f, TransformOrigin(0f, 0f)),
                    exit = fadeOut() + scaleOut(targetScale = 0.9f, transformOrigin = TransformOrigin(0f, 0f))) {
                    GlassPanel(Modifier.padding(12.dp).width(400.dp), options = true) { BrushOptionsPanel(model) { model.showBrushLibrary = true; brushOptionsOpen = false } }
                }
                // The panel is anchored bottom-left, and its scale origin (0, 1) grows it from
                // that same corner.
                AnimatedVisibility(adjustOpen,
                    modifier = Modifier.align(Alignment.BottomStart),
                    enter = fadeIn(inkSpring()) + scaleIn(inkSpring(), 0.85f, TransformOrigin(0f, 1f)),
                    exit = fadeOut()) {
                    // Closing the panel cancels the pending adjustment first, so hiding it never
                    // leaves a half-applied change.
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
            // The layer and color panels animate their size changes, and the side column scrolls
            // when they outgrow the screen.
            GlassPanel(Modifier.fillMaxWidth().animateContentSize(inkSpring())) { LayersPanel(model) }
            GlassPanel(Modifier.fillMaxWidth().animateContentSize(inkSpring())) { ColorPanel(model) }
        }
    }
}
