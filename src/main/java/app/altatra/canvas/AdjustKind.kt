package app.altatra.canvas

// Kinds of adjustment, with their display labels.
enum class AdjustKind(val label: String) {
    /**
     * The label is for display; nothing here depends on it.
     */
    HueSat("Hue & Color"), Blur("Blur"), GradientMap("Gradient Map"), Contrast("Contrast")
}
