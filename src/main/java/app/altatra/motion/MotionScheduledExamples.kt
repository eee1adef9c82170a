/*
 * Builds one of three demo motion scenes chosen by index by filling a list of objects, then
 * renaming each object through tr and wrapping the result in a 960 by 640 scene of 6000 ms with a
 * fresh random id. Objects that ride a route set followPath to the route object's id, and in every
 * example that route is added first under id 1. Object ids are fixed per example and repeat
 * between examples, while cue ids restart at 1 inside each object. The finished scene goes through
 * validate before it is returned.
 */
package app.altatra.motion

import app.altatra.designsystem.tr
import app.altatra.engine.CueRepeat
import app.altatra.engine.Easing
import app.altatra.engine.MotionCue
import app.altatra.engine.MotionObject
import app.altatra.engine.MotionProperty
import app.altatra.engine.MotionScene
import app.altatra.engine.NodeKind
import app.altatra.engine.VectorKind
import app.altatra.engine.VectorNode
import app.altatra.engine.VectorShapes

import java.util.UUID

import kotlin.math.sin

/**
 * Built-in example scenes. Each call builds a fresh scene with a new random id.
 */
public object MotionScheduledExamples {
    /** Titles of the examples, in order. */
    public val names: List<String> = listOf("Comet courier", "Orbital ballet", "Neon signature")

    /** `index` selects one of [names]. */
    public fun create(index: Int): MotionScene {
        // The chosen branch fills this list, and its insertion order is the order of objects
        // handed to the scene.
        val objects = mutableListOf<MotionObject>()
        when (index) {
            // Comet courier: object 1 is a route path, object 2 is a star whose Progress cue runs
            // 0 to 1 from 500 ms over 2500 ms with PingPong, so it travels out and back along
            // route 1 and turns on return; eleven fading dots follow.
            0 -> {
                // The route is an open path of three nodes with no cues set here; its stroke and
                // glow are what make it visible.
                objects +=
                    MotionObject(
                        id = 1L,
                        name = "Flight route",
                        nodes =
                            listOf(
                                VectorNode(1L, 0f, 0f, outX = 130f, outY = -230f, nodeKind = NodeKind.Smooth),
                                VectorNode(2L, 340f, 0f, 200f, 230f, 500f, -230f, NodeKind.Smooth),
                                VectorNode(3L, 700f, 0f, 560f, 230f),
                            ),
                        stroke = 0x995CE8FF.toInt(),
                        strokeWidth = 3f,
                        x = 120f,
                        y = 340f,
                        glow = 10f,
                    )
                // The comet follows the route (object 1).
                objects +=
                    MotionObject(
                        id = 2L,
                        name = "Comet",
                        kind = VectorKind.Star,
                        fill = 0xFFFFD47D.toInt(),
                        stroke = 0,
                        strokeWidth = 0f,
                        width = 62f,
                        height = 62f,
                        followPath = 1L,
                        glow = 20f,
                        cues =
                            listOf(
                                MotionCue(
                                    property = MotionProperty.Progress,
                                    startMs = 500,
                                    durationMs = 2500,
                                    from = 0f,
                                    to = 1f,
                                    easing = Easing.EaseInOut,
                                    repeat = CueRepeat.PingPong,
                                    id = 1L,
                                ),
                            ),
                        turnOnReturn = true,
                    )
                // The eleven dots get ids 10 through 20, sizes cycling 6, 9 and 12 via i % 3, and
                // x stepping by 70 from 100 to 800. Their y swings up to 65 either side of 150 on
                // sin(1.7 i). Their opacity cues start 90 ms apart, from 0 to 900 ms, so the
                // twinkle moves from left to right.
                repeat(11) { i ->
                    objects +=
                        MotionObject(
                            id = 10L + i,
                            name = "Stardust ${i + 1}",
                            kind = VectorKind.Ellipse,
                            fill = 0xFFD8CEFF.toInt(),
                            strokeWidth = 0f,
                            width = 6f + (i % 3) * 3,
                            height = 6f + (i % 3) * 3,
                            x = 100f + i * 70,
                            y = 150f + sin(i * 1.7f) * 65,
                            cues =
                                listOf(
                                    MotionCue(
                                        property = MotionProperty.Opacity,
                                        startMs = i * 90L,
                                        durationMs = 900,
                                        from = 0.15f,
                                        to = 1f,
                                        easing = Easing.EaseInOut,
                                        repeat = CueRepeat.PingPong,
                                        id = 1L,
                                    ),
                                ),
                        )
                }
            }
            // Orbital ballet: the orbit uses the same x and y of 480 and 320 as the Core below,
            // and the satellites refer to it by id 1.
            1 -> {
                // The orbit ellipse is converted to a path the satellites can follow.
                objects +=
                    VectorShapes.toPath(
                        MotionObject(
                            id = 1L,
                            name = "Orbit route",
                            kind = VectorKind.Ellipse,
                            fill = 0,
                            stroke = 0x556E8BFF,
                            strokeWidth = 2f,
                            width = 560f,
                            height = 360f,
                            x = 480f,
                            y = 320f,
                        ),
                    )
                // The Core turns from 0 to 360 linearly every 4000 ms on Loop, which is one and a
                // half turns within the 6000 ms scene.
                objects +=
                    MotionObject(
                        id = 2L,
                        name = "Core",
                        kind = VectorKind.Star,
                        fill = 0xFFFFCB70.toInt(),
                        strokeWidth = 0f,
                        width = 130f,
                        height = 130f,
                        x = 480f,
                        y = 320f,
                        glow = 18f,
                        cues =
                            listOf(
                                MotionCue(
                                    property = MotionProperty.Rotation,
                                    startMs = 0,
                                    durationMs = 4_000,
                                    from = 0f,
                                    to = 360f,
                                    easing = Easing.Linear,
                                    repeat = CueRepeat.Loop,
                                    id = 1L,
                                ),
                            ),
                    )
                // The six satellites take ids 10 through 15, sizes 24 to 44 in steps of 4, and
                // colours repeating every three. Their Progress loops last 3000 ms and start 300
                // ms apart, from 0 to 1500 ms, so once all are running each sits a tenth of a lap
                // from the next. Unlike the comet, tangent is false for them.
                repeat(6) { i ->
                    objects +=
                        MotionObject(
                            id = 10L + i,
                            name = "Satellite ${i + 1}",
                            kind = VectorKind.Ellipse,
                            // Satellites cycle through three colours.
                            fill =
                                listOf(
                                    0xFF8DF7EE,
                                    0xFFFF82C6,
                                    0xFFB098FF,
                                )[i % 3].toInt(),
                            strokeWidth = 0f,
                            width = 24f + i * 4,
                            height = 24f + i * 4,
                            followPath = 1L,
                            tangent = false,
                            glow = 12f,
                            cues =
                                listOf(
                                    MotionCue(
                                        property = MotionProperty.Progress,
                                        startMs = i * 300L,
                                        durationMs = 3_000,
                                        from = 0f,
                                        to = 1f,
                                        easing = Easing.Linear,
                                        repeat = CueRepeat.Loop,
                                        id = 1L,
                                    ),
                                ),
                        )
                }
            }
            else -> {
                // Every index other than 0 and 1 reaches this branch, Neon signature. The route's
                // Reveal cue and the light's Progress cue share the window from 600 to 4400 ms, so
                // the drawn portion and the light's position advance over the same span.
                objects +=
                    MotionObject(
                        id = 1L,
                        name = "Signature route",
                        nodes =
                            listOf(
                                VectorNode(1L, 0f, 0f, outX = 140f, outY = -250f),
                                VectorNode(2L, 260f, 0f, 130f, 220f, 390f, -220f),
                                VectorNode(3L, 520f, 0f, 390f, 220f, 620f, -130f),
                                VectorNode(4L, 760f, -40f, 650f, 100f),
                            ),
                        stroke = 0xFF6DF9E1.toInt(),
                        strokeWidth = 7f,
                        x = 100f,
                        y = 340f,
                        glow = 14f,
                        cues =
                            listOf(
                                MotionCue(
                                    property = MotionProperty.Reveal,
                                    startMs = 600,
                                    durationMs = 3800,
                                    from = 0f,
                                    to = 1f,
                                    id = 1L,
                                ),
                            ),
                    )
                // The light rides along the route while it is revealed.
                objects +=
                    MotionObject(
                        id = 2L,
                        name = "Drawing light",
                        kind = VectorKind.Ellipse,
                        fill = 0xFFFFA9D9.toInt(),
                        strokeWidth = 0f,
                        width = 25f,
                        height = 25f,
                        followPath = 1L,
                        glow = 22f,
                        cues =
                            listOf(
                                MotionCue(
                                    property = MotionProperty.Progress,
                                    startMs = 600,
                                    durationMs = 3800,
                                    from = 0f,
                                    to = 1f,
                                    id = 1L,
                                ),
                            ),
                    )
                // The title fades in from 200 to 1100 ms and out from 4800 to 5800 ms. Its two
                // Opacity cues on the same object are told apart by ids 1 and 2, and it reaches
                // opacity 0 200 ms before the scene ends.
                objects +=
                    MotionObject(
                        id = 3L,
                        name = "Title",
                        kind = VectorKind.Text,
                        fill = 0xFFF3E7FF.toInt(),
                        height = 52f,
                        text = "VELTORA",
                        x = 480f,
                        y = 150f,
                        cues =
                            listOf(
                                MotionCue(
                                    property = MotionProperty.Opacity,
                                    startMs = 200,
                                    durationMs = 900,
                                    from = 0f,
                                    to = 1f,
                                    id = 1L,
                                ),
                                MotionCue(
                                    property = MotionProperty.Opacity,
                                    startMs = 4800,
                                    durationMs = 1000,
                                    from = 1f,
                                    to = 0f,
                                    id = 2L,
                                ),
                            ),
                    )
            }
        }
        // A new random UUID on each call means that two calls with the same index give scenes with
        // different ids but identical object ids.
        val sceneId = UUID.randomUUID().toString()
        // Translate each object name; a trailing number is kept as is and only
        // the label before it is translated.
        val named =
            objects.map { o ->
                val number = o.name.substringAfterLast(' ')
                // substringAfterLast returns the whole name when there is no space, so "Comet"
                // gives the number "Comet", fails the digit check and takes the else branch, while
                // "Stardust 3" gives "3".
                val label =
                    if (number.all(Char::isDigit)) {
                        // Only the text before the last space goes through tr, and the digits are
                        // appended after one space, so "Satellite 4" becomes tr("Satellite") + "
                        // 4".
                        tr(o.name.substringBeforeLast(' ')) + " $number"
                    } else {
                        // Names whose last word is not all digits, such as "Flight route", go to
                        // tr whole.
                        tr(o.name)
                    }
                // copy replaces only the name and leaves the nodes, cues, ids and styling as built
                // above.
                o.copy(name = label)
            }
        // The title is read from names[index], which requires index within 0..2. validate runs on
        // the built scene inside also, which then returns that same scene.
        return MotionScene(
            id = sceneId,
            title = tr(names[index]),
            width = 960,
            height = 640,
            durationMs = 6_000,
            background = 0xFF100C28.toInt(),
            objects = named,
        ).also { scene -> scene.validate() }
    }
}
