package app.altatra.canvas

/** The canvas tools; the gestures route a touch by the one selected. */
enum class Tool { Brush, Eraser, Smudge, Blur, Lasso, Eyedropper, Fill, Shape, Text }
