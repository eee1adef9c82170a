/*
 * Checks lesson data and lesson progress: the cat lesson's nose guide must be a closed shape, and
 * a CanvasViewModel opened on the "export-lab" lesson must add frames step by step, finish after
 * its last step and record its badge and completion in Achievements.
 */
package app.altatra.learn

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.altatra.canvas.CanvasViewModel
import app.altatra.doc.CanvasPreset
import app.altatra.engine.CanvasSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LearnTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun lessonStepsAdvanceAndItsCompletionAwardsItsBadge() {
        // The cat's nose is a closed triangle: its guide ends where it began.
        val nose = Lessons.get("cat").steps[4].guides[0].points
        // A closed guide repeats its first point as its last.
        assertEquals(nose.first(), nose.last())

        val canvas = CanvasViewModel(app).apply {
            // A 200 by 200 custom size keeps the canvas small for the test.
            open(null, CanvasPreset.Square, "Share Your Magic", lessonId = "export-lab", customSize = CanvasSize(200, 200))
        }
        // The first step turns animation on; each NewFrame step adds a frame.
        assertTrue(canvas.animationMode)
        // Three steps reach step 3 with three frames.
        repeat(3) { canvas.nextStep() }
        assertEquals(3, canvas.lessonStep)
        assertEquals(3, canvas.frames.size)
        assertFalse(canvas.lessonDone)
        // The fourth step is the last, which completes the lesson and awards its badge.
        canvas.nextStep()
        assertTrue(canvas.lessonDone)
        assertEquals("Share Your Magic", canvas.newBadge?.title)
        assertEquals(setOf("export-lab"), Achievements.completedLessons(app))
        assertTrue("first-lesson" in Achievements.earned(app))
    }
}
