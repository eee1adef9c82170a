/*
 * Lists the properties that tracks, cues and presets are keyed by.
 */
package app.altatra.engine

enum class MotionProperty { X, Y, Rotation, ScaleX, ScaleY, Opacity, Reveal, Progress, Hue, GradientAngle, Glow, Blur, Shadow }
