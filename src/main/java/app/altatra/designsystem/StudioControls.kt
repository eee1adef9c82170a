/*
 * Renders a studio toolbar button and chooses the glyph it shows. StudioButton asks studioGlyph
 * for a rounded replacement of the given icon. It stacks that glyph over a caption inside a
 * rounded, clickable column, with colors taken from Ink.tokens and the selected and enabled flags.
 * One remembered interaction source drives both the click handling and the press-shrink animation
 * of the glyph. When studioGlyph returns null, the caption is drawn alone so the button still has
 * visible content.
 */
package app.altatra.designsystem

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.AutoFixNormal
import androidx.compose.material.icons.rounded.Brush
import androidx.compose.material.icons.rounded.CenterFocusStrong
import androidx.compose.material.icons.rounded.CenterFocusWeak
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Colorize
import androidx.compose.material.icons.rounded.CompareArrows
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Diamond
import androidx.compose.material.icons.rounded.FilterNone
import androidx.compose.material.icons.rounded.Gesture
import androidx.compose.material.icons.rounded.GridOn
import androidx.compose.material.icons.rounded.HelpOutline
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.IosShare
import androidx.compose.material.icons.rounded.JoinFull
import androidx.compose.material.icons.rounded.JoinInner
import androidx.compose.material.icons.rounded.JoinLeft
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.NearMe
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.ShowChart
import androidx.compose.material.icons.rounded.Timeline
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * label is used three ways: as the test-tag suffix, as the source of the accessibility text, and
 * as the value passed to ActionNames.show. caption changes only the visible text. size is a
 * minimum width, so a long caption can widen the button.
 */
@Composable
fun StudioButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true,
    showLabel: Boolean = true,
    caption: String = label,
    size: Dp = 48.dp,
    compact: Boolean = false
) {
    val tokens = Ink.tokens
    // A null result means no Icon is emitted and the caption is shown even when showLabel is
    // false.
    val glyph = studioGlyph(icon)
    val context = LocalContext.current
    // It is remembered so the same source survives recomposition. The clickable and
    // collectIsPressedAsState must share this one instance, or the pressed state would never reach
    // the scale animation.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // The scale eases to 0.92 while a press is held and back to 1 on release. It is applied only
    // to the glyph, through graphicsLayer, so the layout does not shift during the press.
    val scale by animateFloatAsState(if (pressed) 0.92f else 1f, label = "studio-press")
    // Only the four exact English captions listed are shortened or replaced, and only for the
    // language codes checked. For example, caption "Tools" with code "es" shows "Herr.", while
    // "Tools" under any other code, or any other caption, passes through unchanged.
    val shownCaption = when (caption) {
        "Select" -> if (AppStrings.language.code == "fr") "Sélect." else if (AppStrings.language.code == "es") "Selec." else caption
        "Vector" -> if (AppStrings.language.code == "fr") "Vecteur" else caption
        "Combine" -> if (AppStrings.language.code == "fr" || AppStrings.language.code == "es") "Comb." else caption
        "Tools" -> if (AppStrings.language.code == "fr") "Outils" else if (AppStrings.language.code == "es") "Herr." else caption
        else -> caption
    }
    // The order of the branches matters: disabled wins over selected. A button that is selected
    // but disabled is drawn in dimmed textDim at 45% alpha, not in the accent color.
    val content = when {
        !enabled -> tokens.textDim.copy(alpha = 0.45f)
        selected -> tokens.accent
        else -> tokens.text
    }
    // The clip comes before background and clickable, so both the accent fill and the ripple
    // follow the 12dp rounded corners. The padding comes after clickable, so the padded margin is
    // still part of the touch target. The minimum height is 58dp with a label and 48dp without
    // one.
    Column(
        modifier = modifier
            .testTag("studio-action-$label")
            .widthIn(min = size)
            .heightIn(min = if (showLabel) 58.dp else 48.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) tokens.accentSoft else Color.Transparent)
            .semantics(mergeDescendants = true) {
                // The spoken description is built from label.tr(), not from shownCaption. An
                // abbreviated caption therefore does not change what accessibility services read.
                contentDescription = label.tr()
                // this.selected is needed because the bare name selected would refer to the
                // function parameter rather than the semantics property.
                this.selected = selected
                role = Role.Button
            }
            .clickable(
                interactionSource = interaction,
                indication = ripple(),
                enabled = enabled
            ) {
                // ActionNames.show runs with the raw label before onClick on every enabled click.
                // A disabled button reaches neither call.
                ActionNames.show(context, label)
                onClick()
            }
            .padding(horizontal = 6.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (glyph != null) {
            // contentDescription is null here because mergeDescendants on the parent already
            // supplies the description for the whole button. A description on the icon as well
            // would be announced twice.
            Icon(
                glyph,
                contentDescription = null,
                modifier = Modifier
                    .size(22.dp)
                    .graphicsLayer { scaleX = scale; scaleY = scale },
                tint = content
            )
        }
        // The caption is forced on when there is no glyph, which prevents an empty button. The
        // minimum height still follows showLabel alone, so such a button may be 48dp tall. A
        // compact caption is limited to one line at 10sp; otherwise it may wrap to two lines at
        // 11sp.
        if (showLabel || glyph == null) {
            UiText(
                shownCaption,
                modifier = Modifier.padding(top = if (glyph != null) 3.dp else 0.dp),
                color = content,
                fontSize = if (compact) 10.sp else 11.sp,
                lineHeight = 14.sp,
                maxLines = if (compact) 1 else 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

// Maps an icon to its rounded studio glyph by the last segment of its name; unmapped Context./Action. icons get none.
fun studioGlyph(icon: ImageVector): ImageVector? = when (icon.name.substringAfterLast('.')) {
    "Import", "Image" -> Icons.Rounded.Image
    "Layers", "Objects" -> Icons.Rounded.Layers
    "MotionSelect", "NearMe", "Select" -> Icons.Rounded.NearMe
    "Draw", "Brush" -> Icons.Rounded.Brush
    "MusicNote" -> Icons.Rounded.MusicNote
    "BrushSize", "Settings", "Tune", "Properties", "PaintOpacity" -> Icons.Rounded.Tune
    "Colors", "Colorize" -> Icons.Rounded.Colorize
    "Eraser", "EraseSoft", "EraseStroke" -> Icons.Rounded.AutoFixNormal
    "ModeVector" -> Icons.Rounded.Timeline
    "ModePixel" -> Icons.Rounded.GridOn
    "NewCanvas", "NoteAdd" -> Icons.Rounded.Add
    "ContentCopy" -> Icons.Rounded.ContentCopy
    "MotionHidden" -> Icons.Rounded.VisibilityOff
    "Close", "Clear" -> Icons.Rounded.Close
    "FilterNone" -> Icons.Rounded.FilterNone
    "Delete", "DeleteOutline" -> Icons.Rounded.DeleteOutline
    "Info", "Help" -> Icons.Rounded.HelpOutline
    "Export", "IosShare", "Share" -> Icons.Rounded.IosShare
    "Save" -> Icons.Rounded.Save
    "Home" -> Icons.Rounded.Home
    "Check", "Done" -> Icons.Rounded.Check
    "MotionShapeAssist" -> Icons.Rounded.AutoAwesome
    "MotionCorner" -> Icons.Rounded.ShowChart
    "MotionNodes", "MotionPath" -> Icons.Rounded.Timeline
    "MotionInsertNode", "MotionAddObject" -> Icons.Rounded.Add
    "MotionRemoveNode" -> Icons.Rounded.DeleteOutline
    "MotionKeyAdd", "MotionKeyCopy", "MotionKeyPaste", "MotionKeyDelete" -> Icons.Rounded.Diamond
    "MotionStraight" -> Icons.Rounded.Remove
    "MotionSubtract" -> Icons.Rounded.JoinLeft
    "MotionSmooth" -> Icons.Rounded.Gesture
    "MotionSymmetric" -> Icons.Rounded.CompareArrows
    "MotionPivot" -> Icons.Rounded.CenterFocusStrong
    "MotionIsolate" -> Icons.Rounded.CenterFocusWeak
    "MotionLock", "MotionUnlock" -> if (icon.name.endsWith("Lock")) Icons.Rounded.Lock else Icons.Rounded.LockOpen
    "MotionIntersect" -> Icons.Rounded.JoinInner
    "MotionUnion" -> Icons.Rounded.JoinFull
    "MotionOriginal", "MotionRestore" -> Icons.Rounded.Restore
    "Pause", "Movie", "PlayArrow" -> when {
        // The when branch has already matched on the final segment of the name, so each endsWith
        // test here checks that same segment. Pause gets the pause glyph, Movie gets the film
        // glyph, and PlayArrow falls through to the else branch.
        icon.name.endsWith("Pause") -> Icons.Rounded.Pause
        icon.name.endsWith("Movie") -> Icons.Rounded.Movie
        else -> Icons.Rounded.PlayArrow
    }
    else -> if (icon.name.startsWith("Context.") || icon.name.startsWith("Action.")) null else icon
}
