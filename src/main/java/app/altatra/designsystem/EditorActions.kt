package app.altatra.designsystem

/** One dock action; [icon] is a Material icon name resolved in the action bar. */
data class EditorAction(
    val name: String,
    val description: String,
    val icon: String,
)
