package app.altatra.designsystem

/**
 * Interface languages with their language code and native name.
 */
enum class AppLanguage(val code: String, val nativeName: String) {
    /**
     * The code is a two-letter language code.
     */
    English("en", "English"),
    French("fr", "Français"),
    Spanish("es", "Español"),
}
