package app.altatra.designsystem

/**
 * One button of the editor's dock — a pure descriptor holding the action's name, what it runs,
 * and whether it is selected and enabled.
 */
data class EditorDockAction(
    val name: String,
    val run: () -> Unit,
    val selected: Boolean = false,
    val enabled: Boolean = true,
)
