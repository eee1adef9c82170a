/*
 * Blend modes for a layer, each paired with its display label.
 */
package app.altatra.doc

enum class LayerBlend(val label: String) {
    Normal("Normal"), Multiply("Multiply"), Screen("Screen"), Overlay("Overlay"),
    Add("Add"), Darken("Darken"), Lighten("Lighten"), ColorDodge("Color Dodge"),
}
