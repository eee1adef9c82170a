/*
 * Two paint modes, Vector and Pixel, with no behaviour attached.
 */
package app.altatra.doc

enum class PaintMode {
    Vector,
    Pixel,
}
