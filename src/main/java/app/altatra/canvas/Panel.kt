/*
 * Declares a file-private enum of four panels, including None.
 */
package app.altatra.canvas

private enum class Panel {
    None,
    Brushes,
    Colors,
    Layers,
}
