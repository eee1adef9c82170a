/*
 * Gives editor labels for motion properties: readable names for position, scale and gradient
 * angle, and the enum name otherwise.
 */
package app.altatra.motion

import app.altatra.engine.MotionProperty

fun motionPropertyLabel(property: MotionProperty): String = when (property) {
    MotionProperty.X -> "Position X"
    MotionProperty.Y -> "Position Y"
    MotionProperty.ScaleX -> "Scale X"
    MotionProperty.ScaleY -> "Scale Y"
    MotionProperty.GradientAngle -> "Gradient angle"
    else -> property.name
}
