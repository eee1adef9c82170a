package app.altatra.engine

/** A 2-D point in canvas or screen space. */
data class Pt(val x: Float, val y: Float)
