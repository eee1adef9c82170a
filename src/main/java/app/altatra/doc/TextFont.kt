package app.altatra.doc

/** Font for a text mark. */
enum class TextFont(val label: String) { Bold("Bold"), Script("Script") }
