/*
 * Named canvas sizes in pixels, each pairing a display label with a width and height.
 */
package app.altatra.doc

enum class CanvasPreset(val label: String, val width: Int, val height: Int) {
    Square("Square", 2048, 2048),
    Story("TikTok 9:16", 1440, 2560),    // 9:16
    Wallpaper("Wallpaper", 1440, 3040),
    Landscape("Landscape", 2560, 1600),
    A4("A4", 2480, 3508),                // 300 DPI
}
