/*
 * Keeps the badge catalogue and the set of earned badge ids, stored as one string set in a private
 * preferences file. award adds an id and earned reads the set back. completedLessons derives
 * lesson ids from that same set.
 */
package app.altatra.learn

import android.content.Context

/** Badge definitions + persistence. */
object Achievements {
    val all: List<Badge> = buildList {
        add(Badge("motion-keys", "💎", "Keyframe Creator", "Create editable motion keyframes"))
        add(Badge("motion-path", "🚀", "Path Pilot", "Make an object follow a path"))
        add(Badge("motion-morph", "✨", "Shape Shifter", "Create two path poses"))
        add(Badge("motion-export", "🎞️", "Motion Director", "Export a motion project"))
        add(Badge("first-drawing", "🎨", "First Masterpiece", "Save your first drawing"))
        add(Badge("first-lesson", "🎓", "Cyra's Student", "Finish your first lesson"))
        // One badge per lesson, with the id from Lesson.badge, so each lesson id maps to a
        // lesson-prefixed badge id.
        Lessons.all.forEach {
            add(Badge(it.badge, it.emoji, it.title, "Finish the ${it.title} lesson"))
        }
        add(Badge("lessons-3", "🌱", "Creative Starter", "Finish 3 different lessons"))
        add(Badge("lessons-8", "🧭", "Creative Explorer", "Finish 8 different lessons"))
        add(Badge("lessons-all", "👑", "Creative Champion", "Finish every lesson"))
        add(Badge("streak-3", "🔥", "On Fire", "Draw 3 days in a row"))
        add(Badge("animator", "🎬", "Animator", "Export an animation"))
        add(Badge("show-off", "📣", "Show-off", "Share a video of your art"))
        add(Badge("sticker", "🌟", "Sticker Fan", "Add your first sticker"))
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences("achievements", Context.MODE_PRIVATE)

    fun earned(context: Context): Set<String> =
        prefs(context).getStringSet("earned", emptySet()) ?: emptySet()

    /** Awards [id] if not already earned. Returns the Badge if newly awarded, else null. */
    fun award(context: Context, id: String): Badge? {
        val current = earned(context)
        if (id in current) return null
        // current + id builds a new set rather than changing the one preferences returned; apply
        // saves to disk in the background, while later earned calls already see the id.
        prefs(context).edit().putStringSet("earned", current + id).apply()
        // An id missing from all is still stored, and the result is then null.
        return all.firstOrNull { it.id == id }
    }

    /**
     * The milestone ids start with "lessons-", not "lesson-", so {lesson-cat, lessons-3} yields
     * {cat}.
     */
    fun completedLessons(context: Context): Set<String> =
        earned(context).filter { it.startsWith("lesson-") }
            .map { it.removePrefix("lesson-") }.toSet()
}
