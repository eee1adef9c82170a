/*
 * Robolectric tests that drive the motion editor's view model, exporters and Compose screens
 * against real files in the app's storage. Most tests start from keyedProject, which creates a
 * project, keys X twice and then waits in settle until the save reports done. settle alternates
 * draining the main looper with short sleeps, so coroutine work on both the main and IO threads
 * can finish. A static FileProvider cache is cleared before each test, so that content uris
 * resolve against that test's own folders.
 */
package app.altatra.motion

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import app.altatra.engine.MotionEvaluation
import app.altatra.engine.MotionProperty
import app.altatra.engine.Pt
import app.altatra.engine.VectorKind
import app.altatra.withComponentActivity
import java.io.File
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// Instrumenting androidx.graphics.path turns its load of the Android-only native library into a
// no-op; on SDK 35 its PathIterator runs on the platform's.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = ["androidx.graphics.path"])
class MotionTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val compose = createComposeRule()

    /**
     * JUnit applies only this chain, so the compose rule runs inside whatever
     * withComponentActivity wraps around it.
     */
    @get:Rule val rules: RuleChain = withComponentActivity(compose)

    // FileProvider keeps each authority's roots for the whole JVM, and every test has its own
    // cache folder.
    @Before
    fun forgetFileProviderRoots() {
        // sCache is static, so get takes null. Without the clear, a later test's uris would map to
        // an earlier test's cache folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /** Runs the view model's main-thread work until [done], while its IO work finishes. */
    private fun settle(done: () -> Boolean) {
        // 500 rounds of 10 ms sleep allow roughly five seconds before failing.
        repeat(500) {
            // idle runs every task already queued on the main looper; the sleep then gives
            // background IO time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("view model did not settle")
    }

    /** A new project with one rectangle keyed on X at 0 ms (100) and 1000 ms (300). */
    private fun keyedProject(): MotionViewModel {
        val vm = MotionViewModel(app)
        vm.create()
        // The 4 here is what yields the four GIF images and four PNG frames that the export tests
        // check.
        vm.settings("Slide", 1_000, 4, width = 200, height = 120)
        vm.add(VectorKind.Rectangle)
        vm.property = MotionProperty.X
        // Keys are written at whatever time is current, so time must be set before each key call.
        vm.time = 0; vm.key(100f)
        vm.time = 1_000; vm.key(300f)
        // Waiting for the save means the project JSON exists on disk for the tests that read it.
        settle { vm.saved }
        return vm
    }

    @Test
    fun twoKeyframesMoveTheShapeBetweenThemAtMidTime() {
        val vm = keyedProject()
        val scene = vm.scene!!
        val x = MotionEvaluation.world(scene, vm.selected!!, 500).tx
        // Only a value strictly between the keys is required, so the interpolation curve is not
        // pinned.
        assertTrue("x at mid-time is $x", x > 100f && x < 300f)
        assertEquals(100f, MotionEvaluation.world(scene, vm.selected!!, 0).tx, 0.001f)
    }

    @Test
    fun savedProjectReopensEqualInFormatVersion4() {
        val scene = keyedProject().scene!!
        assertTrue(File(app.filesDir, "motion-projects/${scene.id}.json").readText().contains("\"version\":4"))
        val reopened = MotionViewModel(app)
        // A new view model lists projects asynchronously, so the list must be filled before open.
        settle { reopened.projects.isNotEmpty() }
        reopened.open(reopened.projects.single { it.id == scene.id })
        // Scene equality across save and load shows the JSON round trip loses nothing.
        assertEquals(scene, reopened.scene)
    }

    @Test
    fun unionOfTwoOverlappingShapesGivesOneShape() {
        val vm = MotionViewModel(app)
        vm.create()
        vm.add(VectorKind.Ellipse)
        val a = vm.objectNow()!!
        vm.add(VectorKind.Ellipse)
        // The second ellipse moves 80 units right of the first, so they overlap and the union must
        // be wider than one ellipse.
        vm.update(vm.objectNow()!!.copy(x = a.x + 80f))
        val scene = vm.scene!!
        val result = createBooleanResult(scene, 0, mutableStateOf(a.id), mutableStateOf<Long?>(vm.selected), mutableStateOf(BooleanOperation.Union))
        assertTrue(vm.applyBoolean(scene, 0, result))
        val shown = vm.scene!!.objects.filter { it.visible }
        assertEquals(1, shown.size)
        // Exactly one distinct contour value among the nodes means the result is one outline, not
        // two.
        assertEquals(1, shown.single().nodes.map { it.contour }.distinct().size)
        // The union is wider than either ellipse.
        assertTrue(MotionEditorGeometry.bounds(vm.scene!!, shown.single(), 0).width() > a.width + 60f)
    }

    @Test
    fun aTapInsideAnIsolatedGroupPicksItsChild() {
        val vm = MotionViewModel(app)
        vm.create()
        vm.add(VectorKind.Group)
        val group = vm.selected!!
        vm.add(VectorKind.Rectangle)
        // Parenting the rectangle to the group at the origin places it inside the group that will
        // be isolated.
        vm.update(vm.objectNow()!!.copy(x = 0f, y = 0f, parent = group))
        val child = vm.selected!!
        vm.select(group)
        vm.isolate()
        // With nothing selected, a tap picks grouped: the outermost group inside the isolated one.
        vm.select(null)
        val world = MotionEvaluation.world(vm.scene!!, child, 0)
        // The tap lands on the child's world origin at time 0, with a 4-unit tolerance.
        assertEquals(child, vm.selectAt(Pt(world.tx, world.ty), 4f))
    }

    @Test
    fun gifExportDecodesWithTheScenesFrameCount() {
        val vm = keyedProject()
        val scene = vm.scene!!
        // The exporter writes the produced file into this reference, which is how the test reaches
        // it.
        val file = Ref.ObjectRef<File?>()
        val uri = runBlocking { MotionExportUri(app, true, file, scene, vm, this, mutableFloatStateOf(0f))() }
        assertTrue(uri.toString().startsWith("content://app.altatra.files/"))
        val reader = ImageIO.getImageReadersByFormatName("gif").next()
        // Passing true makes the reader scan the whole stream, so the count reflects every frame
        // actually written.
        ImageIO.createImageInputStream(file.element!!).use { reader.input = it; assertEquals(4, reader.getNumImages(true)) }
        assertEquals(File(app.cacheDir, "exports"), file.element!!.parentFile)
    }

    @Test
    fun pngSequenceZipHoldsNumberedFramesAndTheProject() {
        val vm = keyedProject()
        val scene = vm.scene!!
        val file = Ref.ObjectRef<File?>()
        val progress = mutableFloatStateOf(0f)
        runBlocking { exportSequenceUri(app, file, scene, this, progress) }
        ZipFile(file.element!!).use { zip ->
            val names = zip.entries().toList().map { it.name }
            // Entry order is fixed: the project first, then frames numbered from zero with
            // five-digit padding.
            assertEquals(listOf("project.json", "frame-00000.png", "frame-00001.png", "frame-00002.png", "frame-00003.png"), names)
            assertEquals(scene, MotionStore.decode(zip.getInputStream(zip.getEntry("project.json")).reader().readText()))
        }
        // Progress must end at exactly 1 once the sequence is done.
        assertEquals(1f, progress.floatValue)
    }

    @Test
    fun recoverDeletesAnUnfinishedExportAndKeepsFinishedOnes() {
        val partial = MotionExportFiles.start(app, "mp4").apply { writeText("half") }
        val finished = MotionExportFiles.finish(MotionExportFiles.start(app, "gif").apply { writeText("whole") })
        // Only files passed through finish survive recover; a started but unfinished export is
        // deleted.
        MotionExportFiles.recover(app)
        assertFalse(partial.exists())
        assertTrue(finished.exists())
    }

    @Test
    fun aDisabledCanvasIgnoresTapsAndKeepsTheAppResponsive() {
        val vm = keyedProject()
        val selected = vm.selected
        compose.setContent { MotionEditorCanvas(vm, Modifier.size(300.dp), enabled = false) }
        // Two clicks check that neither tap changes the selection while the canvas is disabled.
        repeat(2) { compose.onNodeWithContentDescription("Motion editing canvas").performClick() }
        assertEquals(selected, vm.selected)
    }

    @Test
    fun studioListsTheExamplesAndOpensOne() {
        compose.setContent { MotionStudioScreen(onBack = {}) }
        compose.onNodeWithText("Kawaii character studio").assertExists()
        compose.onNodeWithText("Comet courier").performClick()
        // assertExists throws when the node is missing, so runCatching turns it into the boolean
        // that waitUntil polls for up to five seconds.
        compose.waitUntil(5_000) { runCatching { compose.onNodeWithContentDescription("Motion editing canvas").assertExists() }.isSuccess }
        compose.onNodeWithText("Comet courier").assertExists()
        // Opening an example leaves it saved, shown by the Saved label beside its title.
        compose.onNodeWithText("Saved").assertExists()
    }
}
