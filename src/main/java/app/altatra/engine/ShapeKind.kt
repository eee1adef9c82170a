package app.altatra.engine

/** Stamp a perfect geometric shape in one tap. */
enum class ShapeKind(val label: String) { Line("Line"), Rect("Rectangle"), Ellipse("Ellipse"), Star("Star"), Heart("Heart") }
