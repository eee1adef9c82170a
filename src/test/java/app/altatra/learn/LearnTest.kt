package app.altatra.learn

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LearnTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun lessonBadgeIsAwardedOnceAndCountsAsCompleted() {
        val lesson = Lessons.get("cat")
        // The cat's steps trace closed shapes on the page: the nose triangle ends where it began.
        val nose = lesson.steps[4].guides[0].points
        assertEquals(nose.first(), nose.last())
        assertTrue(lesson.steps.flatMap { it.guides }.flatMap { it.points }.all { it.x in 0f..1f && it.y in 0f..1f })
        assertEquals("Kawaii Cat", Achievements.award(context, lesson.badge)?.title)
        assertNull(Achievements.award(context, lesson.badge))
        assertEquals(setOf("cat"), Achievements.completedLessons(context))
        assertEquals(33, Achievements.all.map { it.id }.toSet().size)
    }
}
