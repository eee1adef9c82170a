package app.altatra.designsystem

/**
 * The form a canvas editor renders into.
 *
 * Pure Kotlin (no Compose types).
 */
enum class EditorPosture {
    /** A narrow phone screen. */
    Phone,

    /** A foldable. */
    Fold,

    /** A wide window, e.g. a tablet. */
    Tablet,
}
