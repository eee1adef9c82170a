/*
 * Plain holder for one badge's id, emoji, title and description.
 */
package app.altatra.learn

class Badge(
    val id: String,
    val emoji: String,
    val title: String,
    val description: String,
)
