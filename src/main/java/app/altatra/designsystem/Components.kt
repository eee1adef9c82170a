/*
 * Builds Compose design-system pieces: a glass container surface, a column card built on it, a
 * pill-shaped gradient button and an animated wordmark image. PanelColumn wraps GlassPanel. The
 * panel and the wordmark tagline take theme colours from Ink.tokens, while the button uses fixed
 * InkColors. The wordmark keeps its reveal progress in an Animatable that a LaunchedEffect
 * restarts whenever a tap counter changes. It reads the system animator duration scale on every
 * composition to decide whether any motion runs.
 */
package app.altatra.designsystem

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ═══════════════════════════ PRIMITIVES ═══════════════════════════════════════
// A "panel": the glass container surface; [opaque] adds a shadow and a solid fill.
@Composable
fun GlassPanel(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(22.dp),
    padding: PaddingValues = PaddingValues(10.dp),
    opaque: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    val t = Ink.tokens
    // The shadow comes before the clip so it can draw outside the rounded shape. The background
    // comes after the clip so the solid fill follows the corners. Elevation is 18dp in dark themes
    // and 10dp otherwise.
    val fill = if (opaque) {
        Modifier
            .shadow(
                elevation = if (t.isDark) 18.dp else 10.dp,
                shape = shape,
                spotColor = t.canvasShadow,
                ambientColor = t.canvasShadow
            )
            .clip(shape)
            .background(t.panelStrong)
    } else {
        // A non-opaque panel draws nothing itself: only the caller's modifier and the padding
        // apply.
        Modifier
    }
    // The caller's modifier goes first so its size and placement wrap the fill. The padding goes
    // last so it insets the content inside the fill.
    Box(modifier = modifier.then(fill).padding(padding)) { content() }
}

// A simple glass card holding columns of controls.
@Composable
fun PanelColumn(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    GlassPanel(modifier = modifier) {
        // This uses the panel's defaults, so the card is non-opaque with 10dp padding unless the
        // modifier adds a surface.
        Column(content = content)
    }
}

// The signature wave-gradient button.
@Composable
fun GradientButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    height: Dp = 44.dp,
    fontSize: TextUnit = 15.sp,
) {
    // pressable comes first so the whole pill, padding included, takes the press.
    // RoundedCornerShape(50) means 50 percent corners, which gives a full pill at any height.
    Row(
        modifier = modifier
            .pressable(onClick = onClick)
            .height(height)
            .shadow(
                elevation = 12.dp,
                shape = RoundedCornerShape(50),
                spotColor = InkColors.violet
            )
            .clip(RoundedCornerShape(50))
            .background(InkColors.waveHorizontal)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon and its 8dp spacer appear only when an icon is given. The icon has no content
        // description, so the text labels the button.
        if (icon != null) {
            UiIcon(
                icon, null, Modifier.size(20.dp), Color.White
            )
            Spacer(Modifier.width(8.dp))
        }
        UiText(
            text = text,
            color = Color.White,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold
        )
    }
}

// ═══════════════════════════════ BRANDING ═══════════════════════════════

// The "Cyrink" wordmark image with a left-to-right reveal, a hover scale and tilt,
// and tap-to-replay. [fontSize] scales the presented size; [tagline] adds the
// small "draw your wave" sub-line. Obeys the system animator duration scale.
@Composable
fun Wordmark(
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 30.sp,
    tagline: Boolean = false,
) {
    // An animator duration scale of 0 disables the motion.
    val context = LocalContext.current
    // If the setting is absent, the default 1f keeps motion on. Only a scale of 0 or below turns
    // it off.
    val motionEnabled = Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
    val reduceMotion = !motionEnabled

    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()

    // Reveal progress; tapping the logo bumps coldBoot to replay it.
    // Without motion the reveal starts and stays complete.
    var coldBoot by remember { mutableIntStateOf(0) }
    // The initial value is fixed at first composition. If reduceMotion changes later, the
    // LaunchedEffect below corrects the value.
    val textReveal = remember { Animatable(if (reduceMotion) 1f else 0f) }

    // Hover wiggle target. Reduced motion → snap to the final state.
    val wiggle by animateFloatAsState(
        targetValue = if (hovered && !reduceMotion) 1.045f else 1f,
        animationSpec = tween(if (reduceMotion) 0 else 260),
        label = "Cyrink logo hover"
    )

    // Each tap increments coldBoot, which cancels any running reveal and replays it from 0 over
    // 950 ms. A change in reduceMotion also reruns the effect.
    LaunchedEffect(coldBoot, reduceMotion) {
        if (reduceMotion) {
            textReveal.snapTo(1f)
        } else {
            textReveal.snapTo(0f)
            textReveal.animateTo(1f, tween(950))
        }
    }
    Column(modifier) {
        Image(
            painter = painterResource(R.drawable.cyrink_wordmark),
            contentDescription = "Cyrink",
            modifier = Modifier
                .width((fontSize.value * 4.80f).dp)
                .height((fontSize.value * 2.15f).dp)
                .graphicsLayer {
                    // The scale eases to 1.045 over 260 ms on hover. With reduced motion the 0 ms
                    // tween snaps it instead.
                    scaleX = wiggle; scaleY = wiggle
                    rotationZ = if (hovered && !reduceMotion) -0.7f else 0f
                }
                .hoverable(interactionSource = interaction)
                .clickable(onClickLabel = "Replay logo animation") {
                    // With motion off, the image stays clickable but a tap changes nothing.
                    if (!reduceMotion) coldBoot++
                }
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFFF4EFFF))
                .padding(5.dp)
                .drawWithContent {
                    // This runs after the padding, so size is the inner area and the background
                    // stays whole while the image is revealed. At fontSize 30 the image is
                    // 144×64.5dp and the inner area is 134×54.5dp, so a progress of 0.5 shows
                    // 67dp. Reading the value here redraws the image each frame without
                    // recomposing.
                    val visibleWidth = size.width * textReveal.value
                    withTransform({ clipRect(0f, 0f, visibleWidth, size.height) }) {
                        this@drawWithContent.drawContent()
                    }
                },
            contentScale = ContentScale.Fit,
        )
        if (tagline) {
            // The tagline size is 0.36 times fontSize: 30sp gives 10.8sp.
            UiText(
                "draw your wave",
                color = Ink.tokens.textDim,
                fontSize = (fontSize.value * 0.36f).sp,
                fontWeight = FontWeight.Medium,
                fontFamily = Outfit,
                letterSpacing = 2.sp,
                modifier = Modifier.padding(start = 4.dp)
            )
        }
    }
}
