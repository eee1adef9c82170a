/*
 * Builds the built-in lesson catalogue as fixed data. Each step holds guide strokes, which are
 * point lists made by the private helpers at the top. arc (behind circle and ellipse), curve,
 * star, line and poly each sample a shape into Pt values, and the lesson steps only combine their
 * results. Lessons keeps two lists, and all joins them. Achievements reads that joined list for
 * per-lesson badges, so lesson ids also fix badge ids. The FloatArray poly overload has its own
 * JVM name because a Float vararg already compiles to a float array parameter.
 */
package app.altatra.learn

import app.altatra.engine.Pt
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// --- template-point helpers ------------------------------------------------

private fun arc(cx: Float, cy: Float, rx: Float, ry: Float,
                startDeg: Float, endDeg: Float, n: Int = 40): Guide {
    // Samples n segments as n + 1 points, both end angles included. Angles are in degrees,
    // converted to radians, and each radius scales its own axis. With the default n of 40, a 10°
    // to 170° arc steps 4° at a time.
    val pts = (0..n).map { i ->
        val t = startDeg + (endDeg - startDeg) * i / n
        val r = Math.toRadians(t.toDouble())
        // Angle -90° gives (cx, cy - ry), the point with the smallest y. The smile arc from 10° to
        // 170° around cy 0.55 therefore runs through larger y values, reaching 0.60 at 90°.
        Pt(cx + cos(r).toFloat() * rx, cy + sin(r).toFloat() * ry)
    }
    return Guide(pts)
}

/** A full circle guide. */
private fun circle(cx: Float, cy: Float, r: Float) = arc(cx, cy, r, r, -90f, 270f, 56)
/**
 * circle and ellipse both sweep -90° to 270° in 56 steps of about 6.4°, so the first and last of
 * the 57 points coincide and the outline closes.
 */
private fun ellipse(cx: Float, cy: Float, rx: Float, ry: Float) = arc(cx, cy, rx, ry, -90f, 270f, 56)
/**
 * Only the two endpoints; no points are sampled between them.
 */
private fun line(x1: Float, y1: Float, x2: Float, y2: Float) = Guide(listOf(Pt(x1, y1), Pt(x2, y2)))
/**
 * Takes flat x, y values; the lessons reach it through the FloatArray overload below.
 */
private fun poly(vararg xy: Float, close: Boolean = false): Guide {
    // Values are paired as x, y; an odd count leaves a one-item chunk and it[1] throws, so callers
    // must pass whole pairs.
    val pts = xy.toList().chunked(2).map { Pt(it[0], it[1]) }
    // close repeats the first point at the end to close the outline; with no values and close set,
    // first() throws.
    return Guide(if (close) pts + pts.first() else pts)
}
/** The same guide from an array of x, y pairs, as the lessons write them. */
@JvmName("polyOfArray")
private fun poly(xy: FloatArray, close: Boolean = false) = poly(*xy, close = close)
/**
 * Quadratic Bézier from (x0, y0) to (x1, y1), pulled toward the control point (cx, cy) and sampled
 * as n + 1 points with t from 0 to 1.
 */
private fun curve(x0: Float, y0: Float, cx: Float, cy: Float, x1: Float, y1: Float, n: Int = 24): Guide {
    val pts = (0..n).map { i ->
        val t = i.toFloat() / n; val it = 1 - t
        // The local named it is 1 - t, not a lambda parameter. At t = 0.5 the point is 0.25·start
        // + 0.5·control + 0.25·end, so the eye's upper lash (0.20,0.50)-(0.50,0.30)-(0.80,0.46)
        // peaks at (0.50, 0.39), not at the control point.
        Pt(it * it * x0 + 2 * it * t * cx + t * t * x1,
           it * it * y0 + 2 * it * t * cy + t * t * y1)
    }
    return Guide(pts)
}
/**
 * Eleven points, 36° apart, starting straight up at the smallest y. The points alternate between
 * outer radius r and inner radius r * inner. Index 10 is -π/2 + 2π, so it lands on the first point
 * and closes the outline.
 */
private fun star(cx: Float, cy: Float, r: Float, inner: Float = 0.45f): Guide {
    val pts = (0..10).map { i ->
        val a = -PI / 2 + i * PI / 5
        // Even indices are the tips and odd ones the notches; for star(0.5, 0.52, 0.32) the first
        // tip is (0.5, 0.20) and each notch has radius 0.32 × 0.45 = 0.144.
        val rr = if (i % 2 == 0) r else r * inner
        Pt(cx + cos(a).toFloat() * rr, cy + sin(a).toFloat() * rr)
    }
    return Guide(pts)
}

/**
 * Built-in guided lessons, each a list of steps with guide strokes to trace.
 */
object Lessons {
    /**
     * The eight lessons that come first in all. Steps written without guides, such as the closing
     * colour steps, get LessonStep's empty default, and action stays None unless set.
     */
    private val original = listOf(
        Lesson(
            id = "cat",
            title = "Kawaii Cat",
            subtitle = "Your first cute character",
            emoji = "🐱",
            accent = 0xFFFF7BC5,
            steps = listOf(
                LessonStep("Start with a big round head. Go slow, it doesn't have to be perfect!",
                    listOf(ellipse(0.5f, 0.55f, 0.28f, 0.24f)),
                    tip = "Hold your pen still at the end and the circle snaps clean."),
                LessonStep("Add two pointy ears on top.",
                    listOf(
                        poly(floatArrayOf(0.27f, 0.42f, 0.30f, 0.20f, 0.42f, 0.33f)),
                        poly(floatArrayOf(0.58f, 0.33f, 0.70f, 0.20f, 0.73f, 0.42f)),
                    )),
                LessonStep("Big shiny eyes make it kawaii. Draw two ovals…",
                    listOf(ellipse(0.40f, 0.54f, 0.045f, 0.06f), ellipse(0.60f, 0.54f, 0.045f, 0.06f))),
                LessonStep("…and tiny sparkles inside them.",
                    listOf(circle(0.39f, 0.52f, 0.012f), circle(0.59f, 0.52f, 0.012f))),
                LessonStep("A little nose and a 'w' mouth.",
                    listOf(
                        poly(floatArrayOf(0.485f, 0.60f, 0.515f, 0.60f, 0.50f, 0.62f), true),
                        curve(0.46f, 0.64f, 0.48f, 0.68f, 0.50f, 0.64f),
                        curve(0.50f, 0.64f, 0.52f, 0.68f, 0.54f, 0.64f),
                    )),
                LessonStep("Whiskers! Three on each side.",
                    listOf(
                        line(0.30f, 0.60f, 0.40f, 0.61f), line(0.29f, 0.65f, 0.40f, 0.64f), line(0.31f, 0.70f, 0.41f, 0.67f),
                        line(0.60f, 0.61f, 0.70f, 0.60f), line(0.60f, 0.64f, 0.71f, 0.65f), line(0.59f, 0.67f, 0.69f, 0.70f),
                    )),
                LessonStep("Now color it in! Try the Fill bucket, then add pink cheeks.",
                    tip = "Use a new layer under your lines for color."),
            ),
        ),
        Lesson(
            id = "star",
            title = "Star Buddy",
            subtitle = "A sparkly friend",
            emoji = "⭐",
            accent = 0xFFFFC94D,
            steps = listOf(
                LessonStep("Draw a big five-point star.", listOf(star(0.5f, 0.52f, 0.32f))),
                LessonStep("Two happy eyes.",
                    listOf(ellipse(0.43f, 0.50f, 0.025f, 0.04f), ellipse(0.57f, 0.50f, 0.025f, 0.04f))),
                LessonStep("A big smile.",
                    listOf(arc(0.5f, 0.55f, 0.07f, 0.05f, 10f, 170f))),
                LessonStep("Rosy cheeks.",
                    listOf(ellipse(0.38f, 0.58f, 0.03f, 0.018f), ellipse(0.62f, 0.58f, 0.03f, 0.018f))),
                LessonStep("Add sparkles around it.",
                    listOf(
                        line(0.18f, 0.20f, 0.18f, 0.28f), line(0.14f, 0.24f, 0.22f, 0.24f),
                        line(0.84f, 0.75f, 0.84f, 0.83f), line(0.80f, 0.79f, 0.88f, 0.79f),
                    )),
                LessonStep("Color time! Yellow star, pink cheeks. Try the Neon Glow brush for the sparkles."),
            ),
        ),
        Lesson(
            id = "eye",
            title = "Anime Eye",
            subtitle = "The secret of anime style",
            emoji = "\uD83D\uDC41\uFE0F",
            accent = 0xFF8B5CFF,
            steps = listOf(
                LessonStep("The upper lash line is thick and curved.",
                    listOf(curve(0.20f, 0.50f, 0.50f, 0.30f, 0.80f, 0.46f))),
                LessonStep("A thinner lower line.",
                    listOf(curve(0.30f, 0.62f, 0.52f, 0.70f, 0.72f, 0.58f))),
                LessonStep("A tall oval iris that touches the top line.",
                    listOf(ellipse(0.50f, 0.52f, 0.12f, 0.15f))),
                LessonStep("A smaller pupil inside.",
                    listOf(ellipse(0.50f, 0.55f, 0.05f, 0.08f))),
                LessonStep("Two highlights make it shine: one big, one small.",
                    listOf(circle(0.45f, 0.46f, 0.035f), circle(0.55f, 0.60f, 0.015f))),
                LessonStep("A few lashes flicking outward.",
                    listOf(
                        line(0.78f, 0.46f, 0.86f, 0.40f), line(0.74f, 0.42f, 0.80f, 0.34f),
                        line(0.22f, 0.50f, 0.16f, 0.47f),
                    )),
                LessonStep("Color the iris with a gradient: dark on top, light at the bottom."),
            ),
        ),
        Lesson(
            id = "boba",
            title = "Bubble Tea",
            subtitle = "Cozy kawaii drink",
            emoji = "🧋",
            accent = 0xFF3EDCF2,
            steps = listOf(
                LessonStep("The cup: a tall shape, a bit wider at the top.",
                    listOf(poly(floatArrayOf(0.30f, 0.30f, 0.70f, 0.30f, 0.64f, 0.85f, 0.36f, 0.85f), true))),
                LessonStep("A dome lid.", listOf(arc(0.5f, 0.30f, 0.20f, 0.08f, 180f, 360f))),
                LessonStep("A thick straw poking out.",
                    listOf(line(0.54f, 0.08f, 0.56f, 0.30f), line(0.60f, 0.08f, 0.60f, 0.30f))),
                LessonStep("Boba pearls at the bottom.",
                    listOf(
                        circle(0.42f, 0.79f, 0.025f), circle(0.50f, 0.80f, 0.025f), circle(0.58f, 0.79f, 0.025f),
                        circle(0.46f, 0.74f, 0.025f), circle(0.54f, 0.74f, 0.025f),
                    )),
                LessonStep("A cute face on the cup.",
                    listOf(circle(0.44f, 0.52f, 0.015f), circle(0.56f, 0.52f, 0.015f), arc(0.50f, 0.56f, 0.03f, 0.02f, 10f, 170f))),
                LessonStep("Color it! Milk tea brown, dark pearls, a pink straw."),
            ),
        ),
        Lesson(
            id = "flower",
            title = "Dreamy Flower",
            subtitle = "Petals and leaves",
            emoji = "🌸",
            accent = 0xFFFF4FB8,
            steps = buildList {
                // buildList lets the petal loop run between adding steps.
                add(LessonStep("Start with a small circle in the middle.",
                    listOf(circle(0.50f, 0.38f, 0.06f))))
                // six petals evenly spaced on a ring around the center
                val petals = mutableListOf<Guide>()
                // Petal centres sit 60° apart on a ring of radius 0.13 around (0.50, 0.38): i = 0
                // gives (0.63, 0.38) and i = 1 about (0.565, 0.493).
                for (i in 0 until 6) {
                    val a = 2 * PI * i / 6
                    // Neighbouring centres are 0.13 apart, so petals of radius 0.07 overlap by
                    // 0.01, and each petal's inner edge, 0.13 - 0.07 = 0.06 from the centre, meets
                    // the middle circle of radius 0.06.
                    petals += circle(cos(a).toFloat() * 0.13f + 0.50f, sin(a).toFloat() * 0.13f + 0.38f, 0.07f)
                }
                // All six circles are the guides of this one step.
                add(LessonStep("Six round petals around it.", petals))
                // The control point at x 0.44 bows the stem to the left; its midpoint lies at x
                // 0.47.
                add(LessonStep("A curvy stem.",
                    listOf(curve(0.50f, 0.52f, 0.44f, 0.72f, 0.50f, 0.92f))))
                // Each leaf is two curves between the same endpoints, one bulging each way, which
                // closes a lens shape; the four curves make two leaves.
                add(LessonStep("Two leaves.",
                    listOf(
                        curve(0.48f, 0.72f, 0.36f, 0.62f, 0.30f, 0.70f),
                        curve(0.30f, 0.70f, 0.38f, 0.78f, 0.48f, 0.72f),
                        curve(0.50f, 0.80f, 0.62f, 0.70f, 0.70f, 0.76f),
                        curve(0.70f, 0.76f, 0.62f, 0.86f, 0.50f, 0.80f),
                    )))
                // A closing step with text only.
                add(LessonStep("Color it with Watercolor Bloom for a soft look."))
            },
        ),
        Lesson(
            id = "ghost",
            title = "Ghost Buddy",
            subtitle = "Spooky but cute",
            emoji = "👻",
            accent = 0xFFB9A8FF,
            steps = listOf(
                LessonStep("A round top for the head.",
                    listOf(arc(0.5f, 0.42f, 0.20f, 0.20f, 180f, 360f))),
                LessonStep("Sides going down.",
                    listOf(line(0.30f, 0.42f, 0.30f, 0.75f), line(0.70f, 0.42f, 0.70f, 0.75f))),
                // sine wave with three periods across the bottom edge
                LessonStep("A wavy bottom.",
                    listOf(Guide((0..40).map { i ->
                        val x = i.toFloat()
                        // x here is the sample index, not a coordinate: i from 0 to 40 maps to x
                        // from 0.30 to 0.70, and y swings 0.03 around 0.75. Both ends sit at y
                        // 0.75, where the side lines of the previous step stop.
                        Pt(x * 0.40f / 40 + 0.30f, sin(x / 40f * PI * 6).toFloat() * 0.03f + 0.75f)
                    }))),
                LessonStep("Big oval eyes.",
                    listOf(ellipse(0.43f, 0.45f, 0.03f, 0.05f), ellipse(0.57f, 0.45f, 0.03f, 0.05f))),
                LessonStep("A tiny 'o' mouth and blush.",
                    listOf(
                        circle(0.50f, 0.55f, 0.018f),
                        ellipse(0.39f, 0.53f, 0.03f, 0.015f), ellipse(0.61f, 0.53f, 0.03f, 0.015f),
                    )),
                LessonStep("Try Midnight paper and the Neon brush for a glowing ghost!"),
            ),
        ),
        Lesson(
            id = "bounce",
            title = "Bouncing Ball",
            subtitle = "Your first animation!",
            emoji = "🏀",
            accent = 0xFFFF8A4C,
            steps = listOf(
                LessonStep("Animation = drawings shown fast. Frame 1: draw the ball up high.",
                    listOf(circle(0.25f, 0.20f, 0.08f)),
                    tip = "Each step makes a new frame for you.", action = FrameAction.AnimationOn),
                LessonStep("New frame! The faint pink ball is the last one (onion skin). Falling fast makes it stretch tall.",
                    listOf(ellipse(0.38f, 0.50f, 0.065f, 0.10f)), action = FrameAction.NewFrame),
                LessonStep("SQUASH! It hits the ground and goes wide and flat. Draw the ground too.",
                    listOf(ellipse(0.50f, 0.81f, 0.12f, 0.05f), line(0.08f, 0.86f, 0.92f, 0.86f)),
                    tip = "Squash and stretch makes things feel squishy and alive.", action = FrameAction.NewFrame),
                LessonStep("Bouncing back up: stretch again.",
                    listOf(ellipse(0.62f, 0.50f, 0.065f, 0.10f), line(0.08f, 0.86f, 0.92f, 0.86f)), action = FrameAction.NewFrame),
                LessonStep("Round again at the top.",
                    listOf(circle(0.75f, 0.20f, 0.08f), line(0.08f, 0.86f, 0.92f, 0.86f)), action = FrameAction.NewFrame),
                LessonStep("Press ▶ Play! Then try Ping-pong, and put a 🏀 Bounce sound on the squash frame.",
                    tip = "Hold the squash frame ×2 for a heavier ball."),
            ),
        ),
        Lesson(
            id = "rocket",
            title = "Rocket Launch",
            subtitle = "Make it fly with ✨ Animate",
            emoji = "🚀",
            accent = 0xFF6CE8FF,
            steps = listOf(
                LessonStep("Draw the rocket body near the bottom.",
                    listOf(ellipse(0.5f, 0.68f, 0.07f, 0.14f))),
                LessonStep("A pointy nose and a round window.",
                    listOf(
                        poly(floatArrayOf(0.44f, 0.58f, 0.50f, 0.47f, 0.56f, 0.58f)),
                        circle(0.5f, 0.65f, 0.03f),
                    )),
                LessonStep("Two fins and a flame.",
                    listOf(
                        poly(floatArrayOf(0.44f, 0.72f, 0.38f, 0.82f, 0.45f, 0.80f)),
                        poly(floatArrayOf(0.56f, 0.72f, 0.62f, 0.82f, 0.55f, 0.80f)),
                        poly(floatArrayOf(0.47f, 0.82f, 0.50f, 0.92f, 0.53f, 0.82f)),
                    )),
                LessonStep("Animation time! Tap Select (the squiggle), drag a box around the rocket, then drag it up to the top.",
                    tip = "You can also pinch to make it smaller as it flies away.", action = FrameAction.AnimationOn),
                LessonStep("Tap ✨ Animate, pick 'Speed up' and Make frames. Cyrink draws the in-betweens for you!"),
                LessonStep("Press ▶ Play to launch! Add a 💨 Whoosh sound on frame 2."),
            ),
        ),
    )

    /**
     * These lessons pass arguments by position in Lesson's order: id, title, subtitle, emoji,
     * accent, steps. Each brush lesson gives a guide only to its first step, always the same
     * curve. The animation lessons start with AnimationOn and add a frame on each of the next two
     * steps. sound-lab and export-lab have no guides at all.
     */
    private val extra = listOf(
        Lesson(
            "brush-basics", "Brush Explorer", "Brush and drawing practice", "🎨", 0xFF8B5CFF,
            listOf(
                LessonStep("Open Brushes and choose Pressure Ink. Draw three slow curves.", listOf(curve(0.2f,0.6f,0.5f,0.2f,0.8f,0.6f)), action = FrameAction.None),
                LessonStep("Change the size. Draw a thin line, then a thick one.", emptyList(), action = FrameAction.None),
                LessonStep("Lower opacity and cross two strokes. Notice the overlap.", emptyList(), action = FrameAction.None),
                LessonStep("Open Brushes and star your favourite. Your first brush study is complete!", emptyList(), action = FrameAction.None),
            ),
        ),
        Lesson(
            "watercolor-study", "Watercolour Garden", "Brush and drawing practice", "🎨", 0xFF8B5CFF,
            listOf(
                LessonStep("Choose Watercolor Bloom. Make three soft petals around the guide.", listOf(curve(0.2f,0.6f,0.5f,0.2f,0.8f,0.6f)), action = FrameAction.None),
                LessonStep("Use a second colour and low opacity for overlapping petals.", emptyList(), action = FrameAction.None),
                LessonStep("Add a new layer. Choose a fine brush for the stem and leaves.", emptyList(), action = FrameAction.None),
                LessonStep("Hide the guide and admire your garden. Save it to your gallery.", emptyList(), action = FrameAction.None),
            ),
        ),
        Lesson(
            "rainbow-lab", "Rainbow Ribbons", "Brush and drawing practice", "🎨", 0xFF8B5CFF,
            listOf(
                LessonStep("Choose Rainbow in Brushes. Draw one long flowing ribbon.", listOf(curve(0.2f,0.6f,0.5f,0.2f,0.8f,0.6f)), action = FrameAction.None),
                LessonStep("Compare a slow stroke with a fast stroke. Keep your hand relaxed.", emptyList(), action = FrameAction.None),
                LessonStep("Choose a Live Rainbow brush in Vector mode and watch its colours move.", emptyList(), action = FrameAction.None),
                LessonStep("Try Undo and Redo. Your ribbon returns with its animation intact.", emptyList(), action = FrameAction.None),
            ),
        ),
        Lesson(
            "snake-trails", "Snake Playground", "Brush and drawing practice", "🎨", 0xFF8B5CFF,
            listOf(
                LessonStep("In Vector mode, choose a Live Snake brush. Draw a wide S-curve.", listOf(curve(0.2f,0.6f,0.5f,0.2f,0.8f,0.6f)), action = FrameAction.None),
                LessonStep("Leave space between bends so the head and body stay readable.", emptyList(), action = FrameAction.None),
                LessonStep("Draw a smaller snake nearby. Compare their movement.", emptyList(), action = FrameAction.None),
                LessonStep("Open Share and choose an animated format to keep the motion. PNG is still.", emptyList(), action = FrameAction.None),
            ),
        ),
        Lesson(
            "funny-live", "Funny Live Party", "Brush and drawing practice", "🎨", 0xFF8B5CFF,
            listOf(
                LessonStep("Open the Funny Live family and choose a character brush.", listOf(curve(0.2f,0.6f,0.5f,0.2f,0.8f,0.6f)), action = FrameAction.None),
                LessonStep("Draw a short trail, then a large loop. Watch the characters react.", emptyList(), action = FrameAction.None),
                LessonStep("Try a second character on a new layer. Hide and show that layer.", emptyList(), action = FrameAction.None),
                LessonStep("Make your own funny scene. No perfect drawing required!", emptyList(), action = FrameAction.None),
            ),
        ),
        Lesson(
            "school-live", "School Live Lab", "Brush and drawing practice", "🎨", 0xFF8B5CFF,
            listOf(
                LessonStep("Choose a School Live brush with letters or numbers.", listOf(curve(0.2f,0.6f,0.5f,0.2f,0.8f,0.6f)), action = FrameAction.None),
                LessonStep("Draw a wide path and leave room for each symbol.", emptyList(), action = FrameAction.None),
                LessonStep("Try a science or geometry brush on a second layer.", emptyList(), action = FrameAction.None),
                LessonStep("Create a colourful study poster and save your experiment.", emptyList(), action = FrameAction.None),
            ),
        ),
        Lesson(
            "shape-lab", "Shape Detective", "Brush and drawing practice", "🎨", 0xFF8B5CFF,
            listOf(
                LessonStep("In Vector mode draw a line, then hold the pen still before lifting.", listOf(curve(0.2f,0.6f,0.5f,0.2f,0.8f,0.6f)), action = FrameAction.None),
                LessonStep("Draw a circle or ellipse and hold at the end to clean its outline.", emptyList(), action = FrameAction.None),
                LessonStep("Try a closed square, triangle or star. Use clear corners and one continuous stroke.", emptyList(), action = FrameAction.None),
                LessonStep("Try an open circular arc. Undo always brings back the previous drawing state.", emptyList(), action = FrameAction.None),
            ),
        ),

        Lesson(
            "flipbook-basics", "Flipbook Starter", "Animation practice", "🎬", 0xFF8B5CFF,
            listOf(
                LessonStep("Frame one: draw a star on the left. Animation is now enabled.", listOf(star(0.28f,0.50f,0.08f)), action = FrameAction.AnimationOn),
                LessonStep("Frame two: draw the star a little farther right.", listOf(star(0.48f,0.50f,0.08f)), action = FrameAction.NewFrame),
                LessonStep("Frame three: draw the star near the right edge.", listOf(star(0.68f,0.50f,0.08f)), action = FrameAction.NewFrame),
                LessonStep("Open the timeline and press Play. You made a three-frame animation!", emptyList(), action = FrameAction.None),
            ),
        ),
        Lesson(
            "onion-skin-lab", "Onion Skin Secrets", "Animation practice", "🎬", 0xFF8B5CFF,
            listOf(
                LessonStep("Draw a ball high on the page in the first frame.", listOf(circle(0.28f,0.50f,0.08f)), action = FrameAction.AnimationOn),
                LessonStep("The pale guide is your last frame. Draw the ball slightly lower.", listOf(circle(0.48f,0.50f,0.08f)), action = FrameAction.NewFrame),
                LessonStep("Draw a lower ball again. Small gaps make slower motion.", listOf(circle(0.68f,0.50f,0.08f)), action = FrameAction.NewFrame),
                LessonStep("Toggle onion skin in the timeline and play your animation.", emptyList(), action = FrameAction.None),
            ),
        ),
        Lesson(
            "timing-lab", "Timing Magician", "Animation practice", "🎬", 0xFF8B5CFF,
            listOf(
                LessonStep("Draw a smiling face in the first frame.", listOf(circle(0.50f,0.50f,0.18f)), action = FrameAction.AnimationOn),
                LessonStep("Draw the same face with closed eyes on this new frame.", listOf(circle(0.50f,0.50f,0.18f)), action = FrameAction.NewFrame),
                LessonStep("Draw open eyes again. Your blink now has three frames.", listOf(circle(0.50f,0.50f,0.18f)), action = FrameAction.NewFrame),
                LessonStep("In the timeline, change frame hold and FPS. Compare slow and fast blinks.", emptyList(), action = FrameAction.None),
            ),
        ),
        Lesson(
            "sound-lab", "Sound Designer", "Animation practice", "🎬", 0xFF8B5CFF,
            listOf(
                LessonStep("Draw a small rocket in your first animation frame.", emptyList(), action = FrameAction.AnimationOn),
                LessonStep("Draw the rocket higher on this second frame.", emptyList(), action = FrameAction.NewFrame),
                LessonStep("Draw it near the top on this third frame.", emptyList(), action = FrameAction.NewFrame),
                LessonStep("Open Sound in the timeline. Add Whoosh, then preview. Use MP4 to keep audio.", emptyList(), action = FrameAction.None),
            ),
        ),
        Lesson(
            "export-lab", "Share Your Magic", "Animation practice", "🎬", 0xFF8B5CFF,
            listOf(
                LessonStep("Draw a little star for your animation.", emptyList(), action = FrameAction.AnimationOn),
                LessonStep("On this second frame, draw the star slightly bigger.", emptyList(), action = FrameAction.NewFrame),
                LessonStep("On this third frame, add a glow around the star.", emptyList(), action = FrameAction.NewFrame),
                LessonStep("Open Share: PNG is a still image, GIF moves, and MP4 supports sound. Choose what fits!", emptyList(), action = FrameAction.None),
            ),
        ),
    )

    /**
     * Builds a new list on each read, with the original lessons first; Achievements reads it once,
     * when its badge list is built.
     */
    val all: List<Lesson>
        get() = original + extra

    /**
     * Returns the first lesson with that id; an unknown id throws NoSuchElementException, and a
     * repeated id would only ever return its first entry.
     */
    fun get(id: String) = all.first { it.id == id }
}
