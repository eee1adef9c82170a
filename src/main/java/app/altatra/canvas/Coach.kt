/*
 * Compose overlays for lesson mode and canvas events, all reading and writing state on one
 * CanvasViewModel. CoachCard shows the current lesson step and forwards navigation to previousStep
 * and nextStep. LessonComplete plays a one-shot confetti animation over a dimmed backdrop beneath
 * a summary panel, and every way out of it calls exitLessonMode. BadgeToast and FrameUndoToast
 * slide in while their view-model field is non-null and start their own timers to clear that
 * field, so callers can place them unconditionally.
 */
package app.altatra.canvas

import android.animation.ValueAnimator
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.altatra.R
import app.altatra.designsystem.ArtButton
import app.altatra.designsystem.GlassPanel
import app.altatra.designsystem.Ink
import app.altatra.designsystem.InkColors
import app.altatra.designsystem.UiText
import app.altatra.designsystem.contextIcon
import app.altatra.designsystem.pressable
import app.altatra.designsystem.tr
import kotlinx.coroutines.delay
import kotlin.random.Random

/** Cyra coaches the current lesson step. */
@Composable
fun CoachCard(vm: CanvasViewModel, modifier: Modifier = Modifier) {
    val tk = Ink.tokens
    // Emits nothing when no lesson is active; lessonStep must be a valid index into steps, or this
    // lookup throws.
    val lesson = vm.lesson ?: return
    val step = lesson.steps[vm.lessonStep]
    // On the last step the forward button reads Done, but it still calls nextStep, so what
    // finishing does is left to the view model.
    val last = vm.lessonStep == lesson.steps.lastIndex
    GlassPanel(
        modifier.widthIn(max = 640.dp),
        RoundedCornerShape(22.dp),
        PaddingValues(8.dp),
        opaque = true,
    ) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(R.drawable.mascot),
                    contentDescription = "Cyra",
                    modifier = Modifier.size(36.dp).clip(CircleShape).background(Color.White),
                )
                Spacer(Modifier.width(10.dp))
                // Shows a 1-based counter, so lessonStep 2 of a 5-step lesson reads as the emoji
                // followed by 3/5.
                UiText(
                    lesson.emoji + " " + (vm.lessonStep + 1) + "/" + lesson.steps.size,
                    Modifier.weight(1f),
                    color = tk.textDim,
                    fontSize = 12.sp,
                )
                // The toggle writes showGuides directly on the view model; the icon and selected
                // state follow it on recomposition.
                ArtButton(
                    if (vm.showGuides) Icons.Rounded.Visibility else Icons.Rounded.VisibilityOff,
                    "Show guide",
                    { vm.showGuides = !vm.showGuides },
                    selected = vm.showGuides,
                )
                // Disabled on the first step, so previousStep is never triggered at index 0.
                ArtButton(contextIcon("ChevronLeft"), "Previous", { vm.previousStep() }, enabled = vm.lessonStep > 0)
                ArtButton(
                    contextIcon(if (last) "Check" else "ChevronRight"),
                    if (last) "Done" else "Next",
                    { vm.nextStep() },
                )
            }
            // Caps the instruction area at 140dp and scrolls inside it, so a long step text or tip
            // cannot push the progress bar off the card.
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 140.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                UiText(
                    step.text,
                    color = tk.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 19.sp,
                )
                // The tip line is added only when the step has one.
                step.tip?.let { tip ->
                    UiText(
                        "💡 $tip",
                        color = tk.textDim,
                        fontSize = 12.sp,
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            // Progress counts the current step as reached: index 2 of 5 gives 3 / 5 = 0.6, and the
            // last step fills the bar to 1.0. The toFloat on the size avoids integer division.
            LinearProgressIndicator(
                progress = {
                    (vm.lessonStep + 1) / lesson.steps.size.toFloat()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(CircleShape),
                color = InkColors.pink,
                trackColor = tk.accentSoft,
            )
        }
    }
}

/** Confetti celebration with the unlocked badge for a finished lesson. */
@Composable
fun LessonComplete(vm: CanvasViewModel) {
    val tk = Ink.tokens
    val lesson = vm.lesson ?: return
    // A single 0-to-1 clock drives every confetti piece; remember keeps it, and its progress,
    // across recompositions.
    val t = remember { Animatable(0f) }
    // System back leaves lesson mode, as do Close and Keep drawing.
    BackHandler { vm.exitLessonMode() }
    LaunchedEffect(Unit) {
        // When system animations are turned off, the clock snaps straight to 1 and the canvas
        // draws only the final frame instead of a 2.6 second fall.
        if (ValueAnimator.areAnimatorsEnabled()) {
            t.animateTo(1f, tween(2600, easing = LinearEasing))
        } else {
            t.snapTo(1f)
        }
    }
    // Ninety pieces, each holding a horizontal position fraction in 0..1, a speed in 0.4..1.0, a
    // color from the list and a start angle in 0..360 degrees. They are built once, so pieces do
    // not reshuffle on recomposition.
    val bits = remember {
        val colors = listOf(
            0xFFFF4FB8, 0xFF8B5CFF, 0xFF3EDCF2, 0xFFFFC94D, 0xFF34C759,
        )
        List(90) { Triple(Random.nextFloat(), Random.nextFloat() * 0.6f + 0.4f, Color(colors.random(Random))) to Random.nextFloat() * 360f }
    }
    Box(
        Modifier.fillMaxSize().background(Color(0x66000000)),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val k = t.value
            bits.forEachIndexed { i, b ->
                val (basis, rot) = b
                val (pos, speed, col) = basis
                // Pieces fall from above the top edge, staggered by index.
                val y = (size.height + 80f) * (k * speed * 1.4f) - 40f - (i % 7) * 30f
                // Pieces more than 40px above or below the canvas are skipped rather than drawn.
                if (y > -40f && y < size.height + 40f) {
                    // Spin grows with progress and speed: a piece with speed 0.5 has turned 360
                    // degrees past its start angle at k = 1.
                    val deg = rot + 720f * k * speed
                    // The pivot is the rectangle's own centre (pos × width, y), so each 14×8 piece
                    // spins in place instead of swinging around a corner.
                    rotate(deg, Offset(size.width * pos, y)) {
                        drawRect(col, Offset(pos * size.width - 7f, y - 4f), Size(14f, 8f))
                    }
                }
            }
        }
        // The panel comes after the Canvas in the Box, so it draws on top of the confetti.
        GlassPanel(
            Modifier.widthIn(max = 420.dp).shadow(24.dp, RoundedCornerShape(28.dp)),
            RoundedCornerShape(28.dp),
            PaddingValues(24.dp),
            opaque = true,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    ArtButton(contextIcon("Close"), "Close", { vm.exitLessonMode() })
                }
                UiText(lesson.emoji, fontSize = 64.sp)
                UiText("Lesson complete!", fontSize = 26.sp, fontWeight = FontWeight.Black, color = tk.text)
                UiText(
                    "Lesson complete: " + tr(lesson.title),
                    fontSize = 15.sp,
                    color = tk.textDim,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(14.dp))
                UiText(
                    "🏅 ${tr("Badge unlocked")}: ${tr(lesson.title)}",
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(InkColors.waveHorizontal)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(18.dp))
                // A full-width pill that leaves lesson mode, the same as Close and system back.
                UiText(
                    "Keep drawing",
                    Modifier
                        .fillMaxWidth()
                        .pressable(onClick = { vm.exitLessonMode() })
                        .clip(CircleShape)
                        .background(tk.accentSoft)
                        .padding(vertical = 12.dp),
                    color = tk.text,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/** Slide-down toast when a badge unlocks. */
@Composable
fun BadgeToast(vm: CanvasViewModel, modifier: Modifier = Modifier) {
    val badge = vm.newBadge
    // Keyed on the badge, so a new badge cancels the pending timer and starts a fresh 2.8 s one.
    // Clearing newBadge is what hides the toast.
    LaunchedEffect(badge) {
        if (badge != null) {
            delay(2800)
            vm.newBadge = null
        }
    }
    // The toast stays hidden while lessonDone is set. The timer above still runs in that case and
    // clears the badge, so it will not appear afterwards.
    AnimatedVisibility(
        visible = badge != null && !vm.lessonDone,
        modifier = modifier,
        enter = slideInVertically { -it } + fadeIn(),
        exit = slideOutVertically { -it } + fadeOut(),
    ) {
        // badge is a local val, so this return gives the content a non-null badge. Once the badge
        // is cleared, the content emits nothing.
        badge ?: return@AnimatedVisibility
        GlassPanel(
            shape = CircleShape,
            padding = PaddingValues(horizontal = 18.dp, vertical = 10.dp),
            opaque = true,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                UiText(badge.emoji, fontSize = 24.sp)
                Spacer(Modifier.width(10.dp))
                Column {
                    UiText(
                        "Badge unlocked!",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        color = InkColors.pink,
                    )
                    UiText(badge.title, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Ink.tokens.text)
                }
            }
        }
    }
}

/** Frame-delete undo toast. */
@Composable
fun FrameUndoToast(vm: CanvasViewModel, modifier: Modifier = Modifier) {
    val gone = vm.deletedFrame
    // After 5 s the toast dismisses only if the very same frame object is still pending. The ===
    // identity check keeps this timer from dismissing a later deletion.
    LaunchedEffect(gone) {
        if (gone != null) {
            delay(5000)
            if (vm.deletedFrame === gone) vm.dismissDeletedFrame()
        }
    }
    // The content does not read gone, so the panel keeps rendering through the exit slide.
    AnimatedVisibility(
        visible = gone != null,
        modifier = modifier,
        enter = slideInVertically { -it } + fadeIn(),
        exit = slideOutVertically { -it } + fadeOut(),
    ) {
        GlassPanel(shape = CircleShape, padding = PaddingValues(start = 18.dp, end = 6.dp, top = 6.dp, bottom = 6.dp), opaque = true) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                UiText("Frame deleted", color = Ink.tokens.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(12.dp))
                // Undo hands restoration to undoDeleteFrame; the toast stays visible until
                // deletedFrame becomes null.
                UiText(
                    "Undo",
                    Modifier.clip(CircleShape).background(InkColors.pink).clickable { vm.undoDeleteFrame() }.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
