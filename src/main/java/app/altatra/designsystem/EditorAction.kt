package app.altatra.designsystem

/**
 * Plain value holder; equality compares id, name and art together.
 */
data class EditorAction(val id: String, val name: String, val art: String)
