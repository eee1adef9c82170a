/*
 * Declares twelve module-internal enum constants, with Outside listed first.
 */
package app.altatra.canvas

internal enum class Mode {
    Outside,
    Effect,
    Ink,
    Pan,
    Erase,
    Pixel,
    Pick,
    Fill,
    Shape,
    Text,
    Lasso,
    MoveSelection,
}
