/*
 * Groups brushes into categories; label holds each category's display name, such as Funny Live.
 */
package app.altatra.brushes

enum class BrushCategory(val label: String) {
    Sketch("Sketch"),
    Ink("Ink"),
    Paint("Paint"),
    Airbrush("Airbrush"),
    Glow("Glow"),
    Texture("Texture"),
    Pixel("Pixel"),
    Natural("Natural"),
    Decor("Decor"),
    Live("Live"),
    FunnyLive("Funny Live"),
    SchoolLive("School Live"),
}
