/*
 * Colour-picking UI for the canvas: ColorWheel turns touches on a hue ring and a saturation/value
 * square into ARGB colours, and ColorPanel combines it with a hex field, recent colours and fixed
 * palettes around a CanvasViewModel. Every control reports a choice through model.selectColor and
 * reads the current colour back from model.color. The wheel keeps only its hue as local state and
 * recomputes saturation and value from the incoming colour on each recomposition, so the caller's
 * colour stays the single source of truth. Swatch is the circular button shared by the recent and
 * palette rows.
 */
package app.altatra.canvas

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.altatra.designsystem.Ink
import app.altatra.designsystem.UiText
import app.altatra.designsystem.pressable
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/** A named row of colours. */
private class Palette(val name: String, val colors: List<Int>)

/**
 * Colours are written as Long literals because 0xFF... exceeds Int's range; toInt keeps the low 32
 * bits, giving the signed ARGB Int that Color(argb) and model.color use.
 */
private val palettes = listOf(
    Palette("Anime Skin", listOf(0xFFFFE4D6, 0xFFF9C9B0, 0xFFE8A88A, 0xFFB97A62, 0xFF7A4B3A).map { it.toInt() }),
    Palette("Pastel Dream", listOf(0xFFB8F0F5, 0xFFD7C8FF, 0xFFFFC3E6, 0xFFFFE1C2, 0xFFFFF6B3).map { it.toInt() }),
    Palette("Neon Night", listOf(0xFF6A2CFF, 0xFF2F6BFF, 0xFF16E0FF, 0xFFFF2E9A, 0xFFFF3B3B).map { it.toInt() }),
    Palette("Sunset", listOf(0xFFFFB37A, 0xFFE0536B, 0xFFFF7A45, 0xFFFFB02E, 0xFFFFE066).map { it.toInt() }),
    Palette("Basics", listOf(0xFF000000, 0xFFFFFFFF, 0xFFFF3B30, 0xFF34C759, 0xFF007AFF).map { it.toInt() }),
)

/**
 * Returns a new array of hue in degrees from 0 to 360 and saturation and value from 0 to 1, as
 * filled in by Android's colorToHSV.
 */
internal fun hsv(argb: Int): FloatArray {
    val out = FloatArray(3)
    android.graphics.Color.colorToHSV(argb, out)
    return out
}

/** Color wheel: hue ring + saturation/value square. */
@Composable
fun ColorWheel(color: Int, onColor: (Int) -> Unit, modifier: Modifier = Modifier) {
    // Only hue is remembered, because a grey, white or black colour converts back with no usable
    // hue, and the ring marker and square gradient would otherwise jump to red.
    var h by remember { mutableStateOf(hsv(color)[0]) }
    val cur = hsv(color)
    val s = cur[1]; val v = cur[2]
    // keep the remembered hue while the color is too grey or dark to carry one
    if (cur[1] > 0.02f && cur[2] > 0.02f && abs(cur[0] - h) > 0.5f) h = cur[0]
    // pointerInput(Unit) starts its gesture loop once, so it reads these updated states to see the
    // latest colour and callback rather than the values captured on the first composition.
    val colorState by rememberUpdatedState(color); val onColorState by rememberUpdatedState(onColor)
    Canvas(
        modifier = modifier
            .aspectRatio(1f)
            .pointerInput(Unit) {
                // The geometry matches the drawing block: on a 300 px canvas outer is 150, band
                // 24, inner 111.6, so a touch 126 px or more from the centre hits the ring, 111.6
                // px or less hits the square region, and a touch in the gap between them does
                // nothing.
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = false)
                    val cx = size.width / 2f; val cy = size.height / 2f
                    val outer = min(size.width, size.height) / 2f
                    val band = outer * 0.16f
                    val inner = outer - band * 1.6f
                    val d = hypot(down.position.x - cx, down.position.y - cy)
                    when {
                        // atan2 returns -π to π with y growing downward, so adding 360 and taking
                        // the remainder gives a clockwise hue from 0 to 360; a touch straight
                        // below the centre gives 90. Saturation and value come from the current
                        // colour, and only the first touch of the gesture sets the hue.
                        d >= outer - band -> { val hue = ((atan2(down.position.y - cy, down.position.x - cx) * 180f / PI) + 360).toFloat() % 360f; h = hue; onColorState(hsv(colorState).let { FloatArray(3).also { a -> a[0] = hue; a[1] = it[1]; a[2] = it[2] }.let(android.graphics.Color::HSVToColor) }) }
                        d <= inner -> {
                            fun pick(x: Float, y: Float) {
                                // The square has half-side sq centred on the canvas; x maps to
                                // saturation left to right and y to value top to bottom, clamped
                                // so a drag past the edge pins to it. With inner 111.6, sq is
                                // about 75.9, and the centre point gives 0.5 and 0.5.
                                val sq = inner * 0.68f
                                val left = cx - sq; val top = cy - sq
                                val sat = ((x - left) / (sq * 2)).coerceIn(0f, 1f)
                                val vv = (1f - ((y - top) / (sq * 2))).coerceIn(0f, 1f)
                                onColorState(android.graphics.Color.HSVToColor(floatArrayOf(h, sat, vv)))
                            }
                            pick(down.position.x, down.position.y)
                            // Tracks the pointer that started the gesture, picking on every move
                            // until it lifts or disappears from an event, and consumes each change
                            // it handles.
                            var ptr = down
                            while (true) {
                                val grew = awaitPointerEvent().changes.firstOrNull { it.id == ptr.id } ?: break
                                if (!grew.pressed) break
                                pick(grew.position.x, grew.position.y); grew.consume(); ptr = grew
                            }
                        }
                    }
                }
            },
    ) {
        val cx = size.width / 2f; val cy = size.height / 2f
        val outer = size.minDimension / 2f
        val band = outer * 0.16f
        // hue ring
        val hues = (0..12).map { Color.hsv((it * 30f) % 360f, 1f, 1f) }
        // The stroke is centred band/2 inside outer so its outer edge lands exactly on outer.
        drawCircle(
            brush = Brush.sweepGradient(hues, center = Offset(cx, cy)),
            radius = outer - band / 2f, center = Offset(cx, cy),
            style = androidx.compose.ui.graphics.drawscope.Stroke(band),
        )
        // hue marker
        val hueRad = Math.toRadians(h.toDouble())
        // Places the hue marker on the ring's centre line at angle h, the inverse of the touch
        // mapping.
        val mx = cx + cos(hueRad).toFloat() * (outer - band / 2f)
        val my = cy + sin(hueRad).toFloat() * (outer - band / 2f)
        drawCircle(Color.White, radius = band * 0.62f, center = Offset(mx, my), style = androidx.compose.ui.graphics.drawscope.Stroke(band * 0.2f))

        // SV square
        val inner = outer - band * 1.6f
        val sq = inner * 0.68f
        val left = cx - sq; val top = cy - sq
        // White on the left to full-strength hue on the right sets saturation; the next rectangle
        // lays transparent-to-black over it to darken toward the bottom for value.
        drawRect(
            brush = Brush.horizontalGradient(listOf(Color.White, Color.hsv(h, 1f, 1f)), startX = left, endX = left + sq * 2),
            topLeft = Offset(left, top), size = Size(sq * 2, sq * 2),
        )
        drawRect(
            brush = Brush.verticalGradient(listOf(Color.Transparent, Color.Black), startY = top, endY = top + sq * 2),
            topLeft = Offset(left, top), size = Size(sq * 2, sq * 2),
        )
        // SV marker
        val svx = left + sq * 2 * s
        // Marker position is the inverse of pick, computed from the incoming colour's saturation
        // and value.
        val svy = top + sq * 2 * (1f - v)
        drawCircle(Color.White, radius = band * 0.5f, center = Offset(svx, svy), style = androidx.compose.ui.graphics.drawscope.Stroke(band * 0.18f))
        drawCircle(Color(color), radius = band * 0.38f, center = Offset(svx, svy))
    }
}

@Composable
fun ColorPanel(model: CanvasViewModel, modifier: Modifier = Modifier) {
    val t = Ink.tokens
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // header: Colors (collapse) · hex · current swatch
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionHeader("Colors", model.colorsCollapsed, Modifier.weight(1f)) { model.colorsCollapsed = !model.colorsCollapsed }
            // Keyed on model.color so the text resets whenever the colour changes elsewhere; the
            // mask drops alpha, so 0xFF3366CC shows as 3366CC.
            var hex by remember(model.color) { mutableStateOf("%06X".format(model.color and 0xFFFFFF)) }
            // Input is cut to letters and digits, uppercased and capped at six characters; a
            // colour is chosen only at six characters that parse as hex, and alpha is always
            // forced to opaque.
            BasicTextField(
                value = hex,
                onValueChange = { raw ->
                    val clean = raw.filter { it.isLetterOrDigit() }.uppercase().take(6); hex = clean
                    if (hex.length == 6) hex.toLongOrNull(16)?.let { model.selectColor(0xFF000000.toInt() or it.toInt()) }
                },
                modifier = Modifier.width(92.dp).clip(RoundedCornerShape(10.dp)).background(t.panelStrong).padding(horizontal = 10.dp, vertical = 6.dp),
                textStyle = TextStyle(color = t.text, fontSize = 13.sp, fontFamily = FontFamily.Monospace),
                singleLine = true, cursorBrush = SolidColor(t.accent),
                decorationBox = { inner -> Row(verticalAlignment = Alignment.Top) { UiText("#", color = t.textDim, fontSize = 13.sp, fontFamily = FontFamily.Monospace); inner() } },
            )
            Spacer(Modifier.width(8.dp))
            Box(Modifier.size(30.dp).clip(CircleShape).background(Color(model.color)).border(2.dp, Color.White.copy(alpha = 0.7f), CircleShape))
        }

        // Collapsed shows only the recent row with smaller swatches; expanded shows the wheel, the
        // recent row and the palettes.
        if (model.colorsCollapsed) {
            Spacer(Modifier.height(8.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // toList hands LazyRow a snapshot of the model's recent colours.
                items(model.recentColors.toList()) { argb -> Swatch(argb, model.color == argb, 24) { model.selectColor(argb) } }
            }
        } else {
            Spacer(Modifier.height(10.dp))
            // color wheel
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Wheel picks call selectColor with false as the second argument, while the hex
                // field and swatches use its default.
                ColorWheel(
                    color = model.color, onColor = { model.selectColor(it, false) },
                    modifier = Modifier.widthIn(max = 250.dp).fillMaxWidth().padding(horizontal = 8.dp),
                )
            }
            Spacer(Modifier.height(10.dp))
            UiText("Recent", color = t.textDim, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(model.recentColors.toList()) { argb -> Swatch(argb, model.color == argb) { model.selectColor(argb) } }
            }
            Spacer(Modifier.height(10.dp))
            // palettes
            palettes.forEach { p ->
                Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    UiText(p.name, color = t.text, fontSize = 13.sp, modifier = Modifier.width(96.dp))
                    // A swatch counts as selected only on an exact ARGB match with the model's
                    // colour, alpha included.
                    p.colors.forEach { argb -> Swatch(argb, model.color == argb, 24) { model.selectColor(argb) }; Spacer(Modifier.width(6.dp)) }
                }
            }
        }
    }
}

/**
 * Circular colour button sized in dp; selection swaps the thin translucent white border for a
 * thicker accent one, and pressing scales it to 0.85.
 */
@Composable
fun Swatch(argb: Int, selected: Boolean, size: Int = 28, onClick: () -> Unit) {
    val t = Ink.tokens
    Box(
        Modifier.size(size.dp).clip(CircleShape).background(Color(argb))
            .border(if (selected) 3.dp else 1.dp, if (selected) t.accent else Color.White.copy(.25f), CircleShape)
            .pressable(onClick = onClick, scaleDown = 0.85f),
    )
}
