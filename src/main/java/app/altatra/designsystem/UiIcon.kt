/*
 * Draws icons from an ImageVector's name alone. UiIcon takes the segment after the last dot and
 * tries renderers in a fixed order: arrow polygons, Motion* canvas glyphs, Ease* curve plots,
 * Language* badges, sprite-sheet cells found through PanelArt, SubtoolArt, ActionArt and then
 * ToolArt, a text label for four name prefixes, and finally the Material Icon. Each canvas branch
 * returns once it has drawn, so a name matched by an earlier test never reaches a later one.
 * contextIcon builds empty vectors that have no paths, so only their `Context.` name matters when
 * they are passed to UiIcon.
 */
package app.altatra.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/** Empty placeholder vector named `Context.<key>`; [UiIcon] renders such names as their label. */
@Composable
fun contextIcon(key: String): ImageVector = remember(key) {
    // The vector is built inside remember(key), so each key keeps the same instance across
    // recompositions and a new one is built only when the key changes. Its 40-unit size and
    // viewport carry no paths.
    ImageVector.Builder(
        name = "Context.$key",
        defaultWidth = 40.dp,
        defaultHeight = 40.dp,
        viewportWidth = 40f,
        viewportHeight = 40f,
    ).build()
}

/**
 * App-drawn glyph for a named vector: canvas art for arrows, motion, easing and language
 * names, sprite-sheet art for known tools, a text label for `Context.`, `Action.`,
 * `Popup.` and `Export.` names, and the Material [androidx.compose.material3.Icon] otherwise.
 */
@Composable
fun UiIcon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    // The match is made on the last dot-separated segment, so any prefix before the dot, such as
    // `Filled.` or `Rounded.`, selects the same arrow. A name like `ArrowUpwardAlt` does not
    // match, because the whole segment must be equal.
    if (imageVector.name.substringAfterLast('.') in listOf("ArrowUpward", "ArrowDownward")) {
        // Only the suffix tells the direction. Both names draw the same upward polygon, and the
        // downward one is only rotated.
        val down = imageVector.name.endsWith("ArrowDownward")
        Canvas(modifier) {
            // Seven-point arrow outline in fractions of the canvas: a triangular head from y .12
            // to .42 and a shaft from x .38 to .62 that reaches y .88. Because the fractions scale
            // with width and height separately, a non-square modifier stretches the arrow.
            val path = Path().apply {
                moveTo(size.width * 0.2f, size.height * 0.42f)
                lineTo(size.width * 0.5f, size.height * 0.12f)
                lineTo(size.width * 0.8f, size.height * 0.42f)
                lineTo(size.width * 0.62f, size.height * 0.42f)
                lineTo(size.width * 0.62f, size.height * 0.88f)
                lineTo(size.width * 0.38f, size.height * 0.88f)
                lineTo(size.width * 0.38f, size.height * 0.42f)
                close()
            }
            val brush = Brush.linearGradient(listOf(Color(0xFF22D3EE), Color(0xFF8B5CF6), Color(0xFFEC4899)))
            // rotate() turns the scope about its centre by default, so 180 degrees flips the arrow
            // in place without moving it. For the upward case the transform block is empty and the
            // scope is left as it is.
            withTransform({
                if (down) rotate(
                    180f,
                )
            }) {
                drawPath(path, brush)
                // A thin translucent white outline is drawn over the gradient fill, so the edge
                // stays visible even where the gradient is close to the background colour.
                drawPath(path, Color.White.copy(alpha = .35f), style = Stroke(1.dp.toPx()))
            }
        }
        return
    }
    // From here on, the segment after the last dot is the only key for the Motion and Ease
    // branches. The full name matters only in the later prefix tests.
    val iconName = imageVector.name.substringAfterLast('.')
    if (iconName.startsWith("Motion")) {
        val motionName = iconName
        Canvas(modifier) {
            // c and g are the two accent colours used by most of the glyphs below, and gr is the
            // gradient between them through a middle stop.
            val c = Color(0xFF45E5FF); val g = Color(0xFFFF7ED0)
            val gr = Brush.linearGradient(listOf(c, Color(0xFFA98AFF), g))
            // pt turns fractional coordinates into pixels. For example, on a 40 by 40 px canvas,
            // pt(.25f, .74f) is (10, 29.6).
            fun pt(x: Float, y: Float) = Offset(size.width * x, size.height * y)
            // Draws a rhombus centred at (cx, cy) whose half-diagonals are r times the width and r
            // times the height. With r = .13 on a 40 px square, the diamond spans 10.4 px each
            // way. It always fills with the gr gradient.
            fun diamond(cx: Float, cy: Float, r: Float) {
                val p = Path().apply { moveTo(size.width * cx, size.height * (cy - r)); lineTo(size.width * (cx + r), size.height * cy); lineTo(size.width * cx, size.height * (cy + r)); lineTo(size.width * (cx - r), size.height * cy); close() }; drawPath(p, gr)
            }
            // Each branch draws a fixed composition in fractional coordinates. Names that share a
            // branch, such as Union, Subtract and Intersect, differ only by the conditional
            // strokes inside it. Any other Motion* name falls to the generic curve at the end.
            when (motionName) {
                "MotionTangent" -> {
                    val p = Path().apply { moveTo(size.width * .1f, size.height * .85f); cubicTo(size.width * .25f, size.height * .3f, size.width * .6f, size.height * .1f, size.width * .9f, size.height * .3f) }; drawPath(p, gr, style = Stroke(3.dp.toPx())); drawLine(
                        Color.White, pt(.37f, .7f), pt(.7f, .1f), 2.dp.toPx(),
                    ); diamond(.7f, .1f, .10f)
                }

                "MotionDesign" -> {
                    drawRoundRect(
                        gr, pt(.12f, .12f), Size(size.width * .76f, size.height * .76f), CornerRadius(4.dp.toPx()), style = Stroke(
                            2.dp.toPx(),
                        ),
                    ); drawLine(c, pt(.25f, .74f), pt(.72f, .25f), 4.dp.toPx()); drawCircle(
                        g, 4.dp.toPx(),
                        pt(.25f, .74f),
                    )
                }

                "MotionRecord" -> {
                    drawCircle(Color(0xFFFF537C), size.minDimension * .24f, pt(.5f, .5f)); drawCircle(
                        g,
                        size.minDimension * .40f,
                        pt(.5f, .5f),
                        style = Stroke(2.dp.toPx()),
                    ); diamond(.82f, .82f, .12f)
                }

                "MotionIsolate" -> {
                    drawCircle(gr, size.minDimension * .22f, pt(.5f, .55f)); drawCircle(
                        Color.White, size.minDimension * .35f, pt(.5f, .55f), style = Stroke(2.dp.toPx()),
                    ); listOf(.08f, .92f).forEach { drawCircle(Color(0xFF8A91A5), 3.dp.toPx(), pt(it, .18f)) }
                }

                "MotionSelect" -> {
                    val p = Path().apply { moveTo(size.width * .22f, size.height * .1f); lineTo(size.width * .86f, size.height * .52f); lineTo(size.width * .57f, size.height * .56f); lineTo(size.width * .47f, size.height * .9f); close() }; drawPath(p, gr)
                }

                "MotionOriginal" -> {
                    val p = Path().apply { moveTo(size.width * .1f, size.height * .7f); cubicTo(size.width * .28f, size.height * .1f, size.width * .57f, size.height * .98f, size.width * .9f, size.height * .45f) }; drawPath(p, gr, style = Stroke(3.dp.toPx())); drawLine(
                        Color.White, pt(.7f, .15f), pt(.4f, .15f), 2.dp.toPx(),
                    ); drawLine(Color.White, pt(.4f, .15f), pt(.52f, .04f), 2.dp.toPx()); drawLine(
                        Color.White, pt(.4f, .15f), pt(.52f, .28f), 2.dp.toPx(),
                    )
                }

                "MotionCamera" -> {
                    val p = Path().apply { moveTo(size.width * .14f, size.height * .28f); lineTo(size.width * .66f, size.height * .28f); lineTo(size.width * .66f, size.height * .72f); lineTo(size.width * .14f, size.height * .72f); close(); moveTo(size.width * .68f, size.height * .42f); lineTo(size.width * .95f, size.height * .26f); lineTo(size.width * .95f, size.height * .74f); lineTo(size.width * .68f, size.height * .58f); close() }; drawPath(p, gr); drawCircle(
                        Color.White, 6.dp.toPx(), pt(.4f, .5f), style = Stroke(2.dp.toPx()),
                    )
                }

                "MotionShapeAssist" -> {
                    val p = Path().apply { moveTo(size.width * .15f, size.height * .75f); lineTo(size.width * .15f, size.height * .3f); lineTo(size.width * .65f, size.height * .3f); lineTo(size.width * .65f, size.height * .75f) }; drawPath(p, gr, style = Stroke(3.dp.toPx())); drawCircle(
                        c, 3.dp.toPx(), pt(.15f, .3f),
                    ); drawCircle(g, 3.dp.toPx(), pt(.65f, .3f)); drawLine(Color.White, pt(.75f, .08f), pt(.75f, .35f), 2.dp.toPx()); drawLine(
                        Color.White, pt(.62f, .21f), pt(.88f, .21f), 2.dp.toPx(),
                    )
                }

                "MotionHidden" -> {
                    val p = Path().apply { moveTo(size.width * .06f, size.height * .5f); cubicTo(size.width * .3f, size.height * .14f, size.width * .7f, size.height * .14f, size.width * .94f, size.height * .5f); cubicTo(size.width * .7f, size.height * .86f, size.width * .3f, size.height * .86f, size.width * .06f, size.height * .5f) }; drawPath(p, gr, style = Stroke(2.dp.toPx())); drawCircle(
                        c, size.minDimension * .14f, pt(.5f, .5f),
                    ); drawLine(Color(0xFF21183D), pt(.13f, .13f), pt(.87f, .87f), 6.dp.toPx()); drawLine(g, pt(.13f, .13f), pt(.87f, .87f), 2.5.dp.toPx(), cap = StrokeCap.Round)
                }

                "MotionStraight", "MotionCorner", "MotionSmooth", "MotionSymmetric" -> {
                    // MotionStraight and MotionCorner draw line segments. MotionSmooth and
                    // MotionSymmetric share the S-curve below, and only Symmetric adds the two
                    // short ticks under the handles.
                    if (motionName == "MotionStraight") {
                        drawLine(c, pt(.1f, .5f), pt(.9f, .5f), 3.dp.toPx()); diamond(.5f, .5f, .13f)
                    } else if (motionName == "MotionCorner") {
                        drawLine(c, pt(.1f, .8f), pt(.5f, .25f), 3.dp.toPx()); drawLine(g, pt(.5f, .25f), pt(.9f, .8f), 3.dp.toPx()); diamond(.5f, .25f, .13f)
                    } else {
                        // The control points at y -.05 and 1.05 lie just outside the canvas so
                        // that the S-curve bends strongly. The white line with end dots from x .22
                        // to .78 stands for a pair of handles through the midpoint.
                        val p = Path().apply { moveTo(size.width * .08f, size.height * .78f); cubicTo(size.width * .2f, -size.height * .05f, size.width * .8f, size.height * 1.05f, size.width * .92f, size.height * .22f) }; drawPath(p, gr, style = Stroke(3.dp.toPx())); drawLine(
                            Color.White, pt(.22f, .5f), pt(.78f, .5f), 1.dp.toPx(),
                        ); drawCircle(c, 3.dp.toPx(), pt(.22f, .5f)); drawCircle(g, 3.dp.toPx(), pt(.78f, .5f)); drawCircle(
                            Color.White, 5.dp.toPx(), pt(.5f, .5f),
                        ); if (motionName == "MotionSymmetric") { drawLine(c, pt(.32f, .85f), pt(.32f, .96f), 2.dp.toPx()); drawLine(g, pt(.68f, .85f), pt(.68f, .96f), 2.dp.toPx()) }
                    }
                }

                "MotionDetach" -> {
                    drawLine(c, pt(.12f, .75f), pt(.4f, .45f), 3.dp.toPx()); drawLine(
                        g, pt(.64f, .30f), pt(.88f, .10f), 3.dp.toPx(),
                    ); drawLine(Color.White, pt(.30f, .15f), pt(.80f, .85f), 3.dp.toPx()); drawCircle(g, 5.dp.toPx(), pt(.75f, .75f))
                }

                "MotionUnion", "MotionSubtract", "MotionIntersect" -> {
                    // Both ovals are drawn faintly first, at 24% alpha, so that the parts removed
                    // by the operation stay visible. Path.combine then fills the result with the
                    // gradient: Difference keeps a minus b, which is the left oval without its
                    // overlap with the right. Thin outlines of both ovals are drawn last.
                    val a = Path().apply { addOval(Rect(size.width * .06f, size.height * .18f, size.width * .65f, size.height * .82f)) }; val b = Path().apply { addOval(Rect(size.width * .35f, size.height * .18f, size.width * .94f, size.height * .82f)) }; drawPath(a, c.copy(.24f)); drawPath(b, g.copy(.24f)); drawPath(
                        Path.combine(
                            when (motionName) { "MotionUnion" -> PathOperation.Union; "MotionSubtract" -> PathOperation.Difference; else -> PathOperation.Intersect }, a, b,
                        ), gr,
                    ); drawPath(a, c, style = Stroke(1.dp.toPx())); drawPath(b, g, style = Stroke(1.dp.toPx()))
                }

                "MotionLock", "MotionUnlock" -> {
                    // The body is the same for lock and unlock. Only the arc changes: it covers
                    // the top half of its box, from 180 degrees through 180 more, and for unlock
                    // it moves right by .12 of the width and uses c instead of g, so it no longer
                    // sits centred over the body.
                    drawRoundRect(gr, pt(.2f, .43f), Size(size.width * .6f, size.height * .49f), CornerRadius(5.dp.toPx())); drawArc(
                        if (motionName == "MotionUnlock") c else g,
                        180f,
                        180f,
                        false,
                        pt(if (motionName == "MotionUnlock") .42f else .30f, .07f),
                        Size(size.width * .4f, size.height * .5f),
                        style = Stroke(3.dp.toPx()),
                    ); drawCircle(Color.White, 3.dp.toPx(), pt(.5f, .66f)); drawLine(
                        Color.White, pt(.5f, .66f), pt(.5f, .8f), 2.dp.toPx(),
                    )
                }

                "MotionNodes", "MotionInsertNode", "MotionRemoveNode" -> {
                    // Two segments meet at a hollow central node. The Insert and Remove variants
                    // add a dark badge at (.8, .8) with a horizontal bar, and Insert alone adds
                    // the vertical bar that makes a plus sign.
                    drawLine(c, pt(.12f, .75f), pt(.5f, .3f), 2.dp.toPx()); drawLine(
                        g, pt(.5f, .3f), pt(.88f, .75f), 2.dp.toPx(),
                    ); drawCircle(c, 4.dp.toPx(), pt(.12f, .75f)); drawCircle(g, 4.dp.toPx(), pt(.88f, .75f)); drawCircle(
                        Color.White, 6.dp.toPx(), pt(.5f, .3f), style = Stroke(2.dp.toPx()),
                    ); if (motionName == "MotionInsertNode" || motionName == "MotionRemoveNode") { drawCircle(Color(0xFF35264F), size.minDimension * .18f, pt(.8f, .8f)); drawLine(Color.White, pt(.67f, .8f), pt(.93f, .8f), 2.dp.toPx()); if (motionName == "MotionInsertNode") drawLine(Color.White, pt(.8f, .67f), pt(.8f, .93f), 2.dp.toPx()) }
                }

                "MotionKeyAdd", "MotionKeyDelete", "MotionKeyPaste", "MotionKeyCopy" -> {
                    // MotionKeyCopy draws an extra smaller diamond behind the main one, because it
                    // is drawn first. Add and Delete share the minus bar and Add adds the vertical
                    // stroke. Paste draws a downward chevron above the diamond.
                    if (motionName == "MotionKeyCopy") diamond(.35f, .38f, .25f); diamond(
                        .52f, .53f, .31f,
                    ); if (motionName == "MotionKeyAdd" || motionName == "MotionKeyDelete") { drawLine(Color.White, pt(.67f, .8f), pt(.97f, .8f), 3.dp.toPx(), cap = StrokeCap.Round); if (motionName == "MotionKeyAdd") drawLine(Color.White, pt(.82f, .65f), pt(.82f, .95f), 3.dp.toPx(), cap = StrokeCap.Round) }; if (motionName == "MotionKeyPaste") { drawLine(Color.White, pt(.5f, .08f), pt(.5f, .38f), 3.dp.toPx()); drawLine(Color.White, pt(.36f, .25f), pt(.5f, .4f), 3.dp.toPx()); drawLine(Color.White, pt(.64f, .25f), pt(.5f, .4f), 3.dp.toPx()) }
                }

                "MotionOnce", "MotionPingPong", "MotionSeek" -> {
                    // Every variant shares the rightward arrow on the upper row. PingPong adds a
                    // leftward arrow below, Seek adds a vertical bar at x .9, and Once, the
                    // remaining case, adds a single dot at the lower left.
                    drawLine(c, pt(.1f, .35f), pt(.85f, .35f), 3.dp.toPx()); drawLine(
                        c, pt(.65f, .15f), pt(.85f, .35f), 3.dp.toPx(),
                    ); drawLine(c, pt(.65f, .55f), pt(.85f, .35f), 3.dp.toPx()); if (motionName == "MotionPingPong") { drawLine(g, pt(.85f, .78f), pt(.15f, .78f), 3.dp.toPx()); drawLine(g, pt(.35f, .58f), pt(.15f, .78f), 3.dp.toPx()); drawLine(g, pt(.35f, .96f), pt(.15f, .78f), 3.dp.toPx()) } else if (motionName == "MotionSeek") { drawLine(g, pt(.9f, .12f), pt(.9f, .9f), 3.dp.toPx()) } else drawCircle(g, 4.dp.toPx(), pt(.12f, .75f))
                }

                "MotionAddObject" -> {
                    drawCircle(c, size.minDimension * .19f, pt(.3f, .32f)); drawRect(g, pt(.52f, .15f), Size(size.width * .3f, size.height * .3f)); diamond(.5f, .72f, .22f)
                }

                "MotionGroup" -> {
                    drawCircle(gr, size.minDimension * .22f, pt(.3f, .34f)); drawCircle(gr, size.minDimension * .22f, pt(.7f, .34f)); diamond(.5f, .7f, .25f)
                }

                "MotionMorph" -> {
                    drawCircle(c, size.minDimension * .2f, pt(.25f, .3f), style = Stroke(2.dp.toPx()))
                    // Five-pointed star alternating outer and inner radii.
                    val p = Path().apply {
                        // Ten vertices spaced π/5 (36°) apart and starting at -π/2, so the first
                        // point lies straight above the centre. Even indices use radius .25 and
                        // odd ones .12, which gives the five tips and the five notches.
                        for (i in 0 until 10) {
                            val a = i * Math.PI / 5 - Math.PI / 2
                            val r = if (i % 2 == 0) .25f else .12f
                            // The radius is a fraction that pt scales by width and height, centred
                            // at (.73, .7). For i = 0, cos is 0 and sin is -1, so the tip is at
                            // pt(.73, .45).
                            val o = pt(cos(a).toFloat() * r + .73f, sin(a).toFloat() * r + .7f)
                            if (i == 0) moveTo(o.x, o.y) else lineTo(o.x, o.y)
                        }
                        close()
                    }; drawPath(p, gr); drawLine(Color.White, pt(.35f, .48f), pt(.58f, .63f), 2.dp.toPx())
                }

                "MotionPivot" -> {
                    drawCircle(gr, size.minDimension * .29f, pt(.5f, .5f), style = Stroke(3.dp.toPx())); drawLine(c, pt(.5f, .04f), pt(.5f, .96f), 2.dp.toPx()); drawLine(
                        g, pt(.04f, .5f), pt(.96f, .5f), 2.dp.toPx(),
                    ); drawCircle(Color.White, 3.dp.toPx(), pt(.5f, .5f))
                }

                "MotionLoop" -> {
                    // The arc starts at 35 degrees and sweeps 285, leaving a 75-degree gap. The
                    // diamond at (.87, .45) sits at the open end.
                    drawArc(c, 35f, 285f, false, pt(.12f, .12f), Size(size.width * .76f, size.height * .76f), style = Stroke(3.dp.toPx())); diamond(.87f, .45f, .13f)
                }

                "MotionSwap" -> {
                    drawLine(c, pt(.12f, .3f), pt(.88f, .3f), 3.dp.toPx()); drawLine(c, pt(.7f, .1f), pt(.88f, .3f), 3.dp.toPx()); drawLine(
                        g, pt(.88f, .7f), pt(.12f, .7f), 3.dp.toPx(),
                    ); drawLine(g, pt(.3f, .9f), pt(.12f, .7f), 3.dp.toPx())
                }

                "MotionRestore" -> {
                    drawCircle(c, size.minDimension * .23f, pt(.28f, .62f), style = Stroke(2.dp.toPx())); drawCircle(g, size.minDimension * .23f, pt(.72f, .62f), style = Stroke(2.dp.toPx())); drawArc(
                        Color.White, 180f, 210f, false, pt(.27f, .02f), Size(size.width * .45f, size.height * .45f), style = Stroke(2.dp.toPx()),
                    ); diamond(.28f, .17f, .09f)
                }

                "MotionSchedule" -> {
                    drawCircle(gr, size.minDimension * .32f, pt(.43f, .43f), style = Stroke(3.dp.toPx())); drawLine(Color.White, pt(.43f, .43f), pt(.43f, .21f), 2.dp.toPx()); drawLine(
                        Color.White, pt(.43f, .43f), pt(.62f, .51f), 2.dp.toPx(),
                    ); diamond(.78f, .8f, .19f)
                }

                else -> {
                    // The generic curve for Motion* names with no branch of their own. Its control
                    // points at y -.2 and 1.2 give an S shape between dots at the two ends.
                    val p = Path().apply { moveTo(size.width * .1f, size.height * .8f); cubicTo(size.width * .3f, -size.height * .2f, size.width * .7f, size.height * 1.2f, size.width * .9f, size.height * .2f) }; drawPath(p, gr, style = Stroke(3.dp.toPx())); drawCircle(
                        c, 4.dp.toPx(), pt(.1f, .8f),
                    ); drawCircle(g, 4.dp.toPx(), pt(.9f, .2f)); if (motionName == "MotionMorph") diamond(.5f, .5f, .15f) else drawCircle(Color.White, 4.dp.toPx(), pt(.5f, .5f))
                }
            }
        }
        return
    }
    if (iconName.startsWith("Ease")) {
        // Each Ease* name picks a y = f(x) formula on [0, 1]. The curve is plotted by sampling it
        // rather than drawing bezier segments.
        val easeName = iconName
        Canvas(modifier) {
            val path = Path()
            // 41 samples give 40 straight segments at x steps of 0.025, with both endpoints
            // included: i = 40 gives x = 1.
            repeat(41) { i ->
                val x = i / 40f
                val y = when (easeName) {
                    "EaseIn" -> x * x * x
                    "EaseOut" -> 1f - (1f - x).let { it * it * it }
                    "EaseSmooth" -> 0.5f - 0.5f * kotlin.math.cos(x * Math.PI).toFloat()
                    "EaseBack" -> ((x - 1f).let { it * it * it } * 2.7f + 1f + (x - 1f) * (x - 1f) * 1.7f)
                    "EaseBounce" -> when {
                        // The bounce is four parabolas with the same curvature, 7.5625, whose
                        // vertices lie at heights 0, .75, .9375 and .984375. Each piece reaches 1
                        // at its boundary: at x = 1/2.75, both the first and second pieces give 1.
                        // At x = 1, t = 0.125/2.75 and y = 1.
                        x < 1f / 2.75f -> 7.5625f * x * x
                        x < 2f / 2.75f -> { val t = x - 1.5f / 2.75f; 7.5625f * t * t + 0.75f }
                        x < 2.5f / 2.75f -> { val t = x - 2.25f / 2.75f; 7.5625f * t * t + 0.9375f }
                        else -> { val t = x - 2.625f / 2.75f; 7.5625f * t * t + 0.984375f }
                    }
                    else -> x
                }
                // x in [0, 1] maps to 10%–90% of the width, and y in [0, 1] maps from 85% of the
                // height up to 20% (y grows upward). So EaseSmooth at x = .5, with y = .5, lands
                // at (.5w, .525h).
                val screenX = size.width * (0.1f + x * 0.8f)
                val screenY = size.height * (0.85f - y * 0.65f)
                if (i == 0) path.moveTo(screenX, screenY) else path.lineTo(screenX, screenY)
            }
            drawPath(
                path,
                Brush.linearGradient(listOf(Color(0xFF22D3EE), Color(0xFFEC4899))),
                style = Stroke(3.dp.toPx(), cap = StrokeCap.Round),
            )
        }
        return
    }
    // The globe badge is always drawn at 40 dp inside the Box, whatever size the modifier gives
    // the Box. Only the Box takes the caller's modifier and centres the label over the globe.
    if (imageVector.name.substringAfterLast('.').startsWith("Language")) {
        Box(modifier, contentAlignment = Alignment.Center) {
            Canvas(Modifier.size(40.dp)) {
                drawCircle(
                    Color(0xFF22D3EE), size.minDimension * .44f, style = Stroke(2.dp.toPx()),
                ); drawOval(
                    Color(0xFFA78BFA), Offset(
                        size.width * .27f, size.height * .06f,
                    ), Size(size.width * .46f, size.height * .88f), style = Stroke(2.dp.toPx()),
                ); drawLine(
                    Color(0xFFA78BFA), Offset(
                        size.width * .06f, size.height * .5f,
                    ), Offset(size.width * .94f, size.height * .5f), 2.dp.toPx(),
                )
            }; UiText(
                imageVector.name.substringAfterLast('.').removePrefix("Language").uppercase(),
                color = Ink.tokens.text,
                style = MaterialTheme.typography.labelSmall,
            )
        }; return
    }
    val context = LocalContext.current
    // All three lookups run on the full name, not on the suffix. ToolArt is asked only when the
    // first three give null, because of the elvis chain below.
    val panelIconIndex = PanelArt.index(imageVector.name)
    val subtoolIconIndex = SubtoolArt.index(imageVector.name)
    val actionIconIndex = ActionArt.index(imageVector.name)
    // The priority is panel, then subtool, then action, then tool. If a name has an index in more
    // than one sheet, the first one wins here, and the cols choice and the sheet loaded below
    // follow the same order, so the index always matches its own sheet.
    val iconIndex = panelIconIndex ?: subtoolIconIndex ?: actionIconIndex ?: ToolArt.index(
        imageVector.name,
    )
    // Cells per row (and per column) of the sprite sheet the index belongs to.
    val cols = if (panelIconIndex != null) 4 else if (subtoolIconIndex != null) 5 else if (actionIconIndex != null) 4 else 6
    // The sheet bitmap is loaded with the application context, and the result is kept until one of
    // the indices changes, so recompositions with the same name do not load it again. With no
    // index at all, docked stays null and no sheet is loaded.
    val docked: ImageBitmap? = remember(iconIndex, actionIconIndex, subtoolIconIndex, panelIconIndex) { when { panelIconIndex != null -> PanelArt.load(context.applicationContext); subtoolIconIndex != null -> SubtoolArt.load(context.applicationContext); actionIconIndex != null -> ActionArt.load(context.applicationContext); iconIndex != null -> ToolArt.load(context.applicationContext); else -> null } }
    // The sheet path needs both an index and a loaded bitmap. Otherwise control falls to the text
    // label for `Context.`, `Action.`, `Popup.` and `Export.` names, which shows the translated
    // description or else the last name segment, and after that to the Material Icon with the
    // caller's tint.
    if (iconIndex != null && docked != null) {
        val painter = remember(docked, iconIndex, cols) {
            // Multiplying before dividing keeps the integer pixel edges exact, and each right edge
            // equals the next cell's left edge, so no pixel is lost to rounding. For example,
            // index 7 with 4 columns on a 256-px sheet is column 3, x from 192 to 256.
            val left = iconIndex % cols * docked.width / cols
            // Rows are also divided by cols, because the sheet has the same number of cells down
            // as across. Index 7 with 4 columns is row 1, so on a 256-px-tall sheet it covers y 64
            // to 128.
            val top = iconIndex / cols * docked.height / cols
            val right = (iconIndex % cols + 1) * docked.width / cols
            val bottom = (iconIndex / cols + 1) * docked.height / cols
            BitmapPainter(docked, IntOffset(left, top), IntSize(right - left, bottom - top))
        }
        // Sprite cells are always shown at 32 dp, even when the modifier sets another size earlier
        // in the chain. Only the tint's alpha is applied, and its colour is ignored, so the
        // sheet's own colours show unchanged.
        Image(
            painter,
            contentDescription?.let { contentDescription.tr() },
            modifier.size(32.dp),
            alpha = tint.alpha,
        )
    }
    else if (imageVector.name.startsWith("Context.") || imageVector.name.startsWith("Action.") || imageVector.name.startsWith("Popup.") || imageVector.name.startsWith("Export.")) UiText(
        contentDescription?.let { contentDescription.tr() } ?: imageVector.name.substringAfterLast(
            '.',
        ), modifier
    )
    else androidx.compose.material3.Icon(
        imageVector, contentDescription?.let { contentDescription.tr() }, modifier, tint,
    )
}
