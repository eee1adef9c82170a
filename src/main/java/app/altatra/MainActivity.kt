/*
 * Hosts the app's whole Compose UI in one activity and chooses the screen from a few saveable
 * state values instead of a navigation graph. Theme, language and the onboarding flag are read
 * from the private "altatra" preferences and written back whenever they change. Gallery callbacks
 * fill in the canvas parameters and then set openPreset or openDrawingId, which switches the view
 * to the canvas. Back actions clear those values to return to the gallery. A separate flag
 * overrides everything to show Motion Studio.
 */
package app.altatra

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.ViewModelProvider
import app.altatra.beta.BetaAgent
import app.altatra.canvas.CanvasScreen
import app.altatra.designsystem.ActionNames
import app.altatra.designsystem.AppLanguage
import app.altatra.designsystem.AppStrings
import app.altatra.designsystem.Appearance
import app.altatra.designsystem.InkTheme
import app.altatra.designsystem.AltatraTheme
import app.altatra.designsystem.LocalAppearance
import app.altatra.designsystem.tokensFor
import app.altatra.designsystem.tr
import app.altatra.doc.CanvasPreset
import app.altatra.doc.ProjectKind
import app.altatra.engine.CanvasSize
import app.altatra.home.HomeScreen
import app.altatra.learn.FrameAction
import app.altatra.motion.MotionExportFiles
import app.altatra.motion.MotionStudioScreen
import app.altatra.onboarding.OnboardingScreen
import app.altatra.updates.AppUpdateModel
import app.altatra.updates.LocalUpdater
import app.altatra.updates.UpdateCenter
import java.util.Locale
import java.util.UUID

class MainActivity : ComponentActivity() {
    /**
     * Runs on every trip to the background, and dismisses action names before the superclass stops
     * the activity.
     */
    override fun onStop() {
        ActionNames.dismiss()
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, as the splash screen library requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // Recovery runs only on a fresh launch. It is skipped when the activity is recreated after
        // a configuration change or process restore, because savedInstanceState is then non-null.
        if (savedInstanceState == null) MotionExportFiles.recover(this)
        // Only debuggable builds install debug faults, using the optional "fault" intent extra,
        // which may be null.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) DebugFaults.install(intent.getStringExtra("fault"))
        // Default edge-to-edge setup; the LaunchedEffect below re-applies it with bar styles that
        // match the theme.
        enableEdgeToEdge()
        AppStrings.load(this)
        val store = getSharedPreferences("altatra", Context.MODE_PRIVATE)
        // An activity-scoped ViewModel, so update state survives configuration changes.
        val updateModel = ViewModelProvider(this)[AppUpdateModel::class.java]
        setContent {
            var theme by rememberSaveable {
                // A stored name that matches no InkTheme entry makes valueOf throw, and
                // runCatching then falls back to Studio.
                mutableStateOf(runCatching {
                    InkTheme.valueOf(store.getString("theme", "Studio")!!)
                }.getOrDefault(InkTheme.Studio))
            }
            var language by rememberSaveable {
                mutableStateOf(
                    AppLanguage.entries.firstOrNull { it.code == store.getString("language", Locale.getDefault().language) }
                        ?: AppLanguage.English,
                )
            }
            // Runs on every recomposition here, so AppStrings always follows the current language.
            AppStrings.setLanguage(language)
            // Keeps the gallery's saved UI state while another screen is shown.
            val saveable = rememberSaveableStateHolder()
            var onboarded by rememberSaveable { mutableStateOf(store.getBoolean("onboarded", false)) }
            // When openDrawingId and openPreset are both null, the gallery is shown; if either is
            // set, the canvas is shown.
            var openDrawingId by rememberSaveable { mutableStateOf<String?>(null) }
            var openPreset by rememberSaveable { mutableStateOf<String?>(null) }
            // A fresh key is generated for each new canvas.
            var canvasKey by rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
            // 0 means no custom size; a CanvasSize is built only when both canvasW and canvasH are
            // positive.
            var canvasW by rememberSaveable { mutableStateOf(0) }
            var canvasH by rememberSaveable { mutableStateOf(0) }
            // Kept as the enum name so it fits in saved state; ProjectKind.valueOf converts it
            // back for the canvas.
            var canvasKind by rememberSaveable { mutableStateOf(ProjectKind.Drawing.name) }
            var openTitle by rememberSaveable { mutableStateOf("Untitled") }
            var motionStudioOpen by rememberSaveable { mutableStateOf(false) }
            var learnLessonId by rememberSaveable { mutableStateOf<String?>(null) }
            val isDark = tokensFor(theme).isDark
            // Re-runs when isDark or onboarded changes; the bars go dark only after onboarding and
            // with a dark theme.
            LaunchedEffect(isDark, onboarded) {
                val bar = if (isDark && onboarded) SystemBarStyle.dark(Color.TRANSPARENT) else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                enableEdgeToEdge(statusBarStyle = bar, navigationBarStyle = bar)
            }
            // Cycles through the themes by ordinal and wraps around: with 3 entries, ordinal 2
            // gives (2+1)%3 = 0. The new name is persisted.
            fun toggleTheme() { theme = InkTheme.entries[(theme.ordinal + 1) % InkTheme.entries.size]; store.edit { putString("theme", theme.name) } }
            // Each Appearance setter updates the state and persists the new value at once.
            CompositionLocalProvider(LocalAppearance provides Appearance(theme, language, { next -> theme = next; store.edit { putString("theme", next.name) } }, { next -> language = next; store.edit { putString("language", next.code) } })) {
                CompositionLocalProvider(LocalUpdater provides updateModel) {
                    AltatraTheme(theme) {
                        SideEffect {
                            // Runs after each successful composition, so galleryReady is true only
                            // while the gallery itself is on screen.
                            BetaAgent.screen(if (motionStudioOpen) "Motion Studio" else if (openDrawingId == null && openPreset == null) "Gallery" else "Canvas")
                            updateModel.galleryReady = onboarded && openDrawingId == null && openPreset == null && !motionStudioOpen
                        }
                        // Composed for every destination, ahead of the current screen.
                        UpdateCenter(updateModel)
                        // Order decides priority: Motion Studio wins even before onboarding, then
                        // onboarding, then the gallery. In the else branch the preset falls back
                        // to Square when only a drawing id is set, and onBack clears the ids to
                        // return to the gallery.
                        when {
                            motionStudioOpen -> MotionStudioScreen(onBack = { motionStudioOpen = false })
                            !onboarded -> OnboardingScreen(onFinish = { store.edit { putBoolean("onboarded", true) }; onboarded = true })
                            // Keyed holder, so the gallery's remembered state comes back after a
                            // canvas or Motion Studio session.
                            openDrawingId == null && openPreset == null -> saveable.SaveableStateProvider("gallery") {
                                // Every new-canvas path sets a fresh canvasKey and clears
                                // openDrawingId. A preset drawing zeroes the custom size. A custom
                                // canvas keeps its width and height under the Square preset. A
                                // lesson becomes an Animation if any step has an action other than
                                // FrameAction.None.
                                HomeScreen(
                                    dark = isDark,
                                    onToggleTheme = ::toggleTheme,
                                    onOpenDrawing = { drawing -> openDrawingId = drawing.id; openPreset = null },
                                    onNewDrawing = { preset, title, kind -> canvasW = 0; canvasH = 0; canvasKind = kind.name; canvasKey = UUID.randomUUID().toString(); openDrawingId = null; openPreset = preset.name; openTitle = tr(title); learnLessonId = null },
                                    onNewCanvas = { width, height, kind -> canvasW = width; canvasH = height; canvasKind = kind.name; canvasKey = UUID.randomUUID().toString(); openDrawingId = null; openPreset = "Square"; openTitle = tr("Untitled"); learnLessonId = null },
                                    onOpenLesson = { lesson -> canvasW = 0; canvasH = 0; canvasKind = (if (lesson.steps.any { it.action != FrameAction.None }) ProjectKind.Animation else ProjectKind.Drawing).name; canvasKey = UUID.randomUUID().toString(); openDrawingId = null; openPreset = "Square"; openTitle = tr(lesson.title); learnLessonId = lesson.id },
                                    onOpenMotion = { motionStudioOpen = true },
                                )
                            }
                            else -> CanvasScreen(
                                drawingId = openDrawingId,
                                preset = CanvasPreset.valueOf(openPreset ?: CanvasPreset.Square.name),
                                title = openTitle,
                                canvasKey = canvasKey,
                                learnLessonId = learnLessonId,
                                customSize = if (canvasW > 0 && canvasH > 0) CanvasSize(canvasW, canvasH) else null,
                                kind = ProjectKind.valueOf(canvasKind),
                                dark = isDark,
                                onToggleTheme = ::toggleTheme,
                                onBack = { openDrawingId = null; openPreset = null; learnLessonId = null },
                                onOpenMotionStudio = { openDrawingId = null; openPreset = null; learnLessonId = null; motionStudioOpen = true },
                            )
                        }
                    }
                }
            }
        }
    }
}
