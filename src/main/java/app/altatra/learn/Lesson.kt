/*
 * One guided lesson; badge yields its achievement id, "lesson-" plus id.
 */
package app.altatra.learn

class Lesson(
    val id: String,
    val title: String,
    val subtitle: String,
    val emoji: String,
    val accent: Long,
    val steps: List<LessonStep>,
) {
    val badge: String get() = "lesson-$id"
}
