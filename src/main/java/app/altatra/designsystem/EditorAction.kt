package app.altatra.designsystem

/**
 * Plain value holder; equality compares id, name and art together.
 */
data class EditorAction(val id: String, val name: String, val art: String)

/**
 * The actions the editor dock offers, each with the name of the Material icon it maps to.
 * Lookup is [find].
 *
 * Icons are kept as names instead of `ImageVector`, so this holds no Compose types.
 */
object EditorActions {
    /**
     * Names are matched exactly and case-sensitively by find, which returns the first entry with
     * that name, so a duplicate name would never be reached. Several actions share an icon, such
     * as Layers for both layers and objects, and Brush for draw and brushes. Lookup is a linear
     * scan.
     */
    private val entries: List<EditorAction> = listOf(
        EditorAction("draw", "Draw", "Brush"),
        EditorAction("select", "Select", "MotionSelect"),
        EditorAction("points", "Edit points", "MotionNodes"),
        EditorAction("combine", "Combine shapes", "MotionUnion"),
        EditorAction("colors", "Colors", "Colorize"),
        EditorAction("layers", "Layers", "Layers"),
        EditorAction("objects", "Objects", "Layers"),
        EditorAction("more", "More tools", "MoreHoriz"),
        EditorAction("duplicate", "Duplicate", "ContentCopy"),
        EditorAction("delete", "Delete object", "DeleteOutline"),
        EditorAction("focus", "Focus", "Fullscreen"),
        EditorAction("brushes", "Brush library", "Brush"),
    )

    /** The action named [name], or null when there isn't one. */
    fun find(name: String): EditorAction? = entries.find { it.name == name }
}
