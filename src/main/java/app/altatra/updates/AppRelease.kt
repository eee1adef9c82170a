package app.altatra.updates

/**
 * A published release of the app: its version [code] and [name], the download
 * [url] with its size in [bytes], the [sha] digest and signing [certificate],
 * the release [notes], an [expires] time, a [sequence] number and the lowest
 * Android SDK level ([minSdk]) it installs on.
 */
data class AppRelease(
    val code: Long,
    val name: String,
    val url: String,
    val bytes: Long,
    val sha: String,
    val certificate: String,
    val notes: Map<String, String>,
    val expires: Long,
    val sequence: Long,
    val minSdk: Int,
)
