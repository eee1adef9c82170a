package app.altatra.engine

/**
 * A MotionObject's render/edit kind. The shape primitives (Ellipse / Rectangle / Star) can be
 * converted into real bezier nodes by [VectorShapes], after which the object is a [Path].
 */
enum class VectorKind { Path, Ellipse, Rectangle, Star, Text, Group, Camera }
