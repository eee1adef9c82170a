/*
 * Lays out the home gallery as one LazyColumn whose sections are separate items, some holding
 * horizontal LazyRows. HomeViewModel supplies the saved drawings, the streak and earned badges,
 * and it refreshes and deletes drawings. Opening, creating and navigating are passed up through
 * the host callbacks. Local state tracks the project kind for new canvases, the custom-size dialog
 * and the drawing awaiting delete confirmation; both dialogs are drawn after the list, so they
 * appear over it.
 */
package app.altatra.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Animation
import androidx.compose.material.icons.rounded.AspectRatio
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material3.FilterChip
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.altatra.canvas.SampleAnimations
import app.altatra.designsystem.AppearanceButton
import app.altatra.designsystem.ArtButton
import app.altatra.designsystem.GlassPanel
import app.altatra.designsystem.Ink
import app.altatra.designsystem.PolishedDialog
import app.altatra.designsystem.UiText
import app.altatra.designsystem.Wordmark
import app.altatra.designsystem.pressable
import app.altatra.doc.CanvasPreset
import app.altatra.doc.DrawingMeta
import app.altatra.doc.ProjectKind
import app.altatra.learn.Achievements
import app.altatra.learn.Badge
import app.altatra.learn.Lesson
import app.altatra.learn.Lessons
import app.altatra.updates.UpdateButton

/** Ready-made starts, the sample clips: (kind, title, preset), as the gallery's onNew takes them. */
private val templates = SampleAnimations.kinds.map { Triple(ProjectKind.Animation, "__template_$it", CanvasPreset.Square) }

/**
 * The gallery: saved drawings, new canvases (presets, templates, a custom size, Motion Studio),
 * lessons, the daily prompt, the day streak and badges.
 */
@Composable
fun HomeScreen(
    dark: Boolean,
    onToggleTheme: () -> Unit,
    onOpenDrawing: (DrawingMeta) -> Unit,
    onNewDrawing: (preset: CanvasPreset, title: String, kind: ProjectKind) -> Unit,
    onNewCanvas: (width: Int, height: Int, kind: ProjectKind) -> Unit,
    onOpenLesson: (Lesson) -> Unit,
    onOpenMotion: () -> Unit,
    vm: HomeViewModel = viewModel(),
) {
    // Theme tokens are also a key for the badge item builder below, so a theme change rebuilds it.
    val tokens = Ink.tokens
    // Runs each time the gallery comes back, so a drawing saved on the canvas shows at once.
    LaunchedEffect(vm) { vm.refresh() }
    // Saved across configuration changes. It sets the kind for presets and custom sizes, while
    // templates always pass Animation.
    var kind by rememberSaveable { mutableStateOf(ProjectKind.Drawing) }
    // True while the custom size dialog is shown; both its dismiss and its create paths set it
    // back to false.
    var customSize by rememberSaveable { mutableStateOf(false) }
    // Holds the drawing awaiting confirmation, or null when no dialog is shown. Plain remember
    // means a pending confirmation is dropped when the activity is recreated.
    val confirmDelete = remember { mutableStateOf<DrawingMeta?>(null) }
    // Presets and templates pass (kind, title, preset); the host takes (preset, title, kind). A
    // preset gives no title, so its drawing starts untitled.
    val onNew: (ProjectKind?, String?, CanvasPreset?) -> Unit = { k, title, preset ->
        onNewDrawing(preset ?: CanvasPreset.Square, title ?: "Untitled", k ?: kind)
    }
    // Read each composition, so a refresh or a delete in the view model redraws the gallery row.
    val drawings = vm.drawings
    val presets = CanvasPreset.entries
    // Rebuilt only when kind changes, so preset cards create the kind chosen in the chips.
    val presetItem = remember(kind) { PresetItem(presets, onNew, kind) }
    val badges = Achievements.all
    // Keyed on vm and tokens, so the badge builder keeps the current view model and theme colors.
    val badgeItem = remember(vm, tokens) { HomeBadgeItem(badges, vm, tokens) }
    LazyColumn(
        Modifier.fillMaxSize().background(tokens.background).systemBarsPadding(),
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Header row. The theme icon shows the mode it switches to, so LightMode appears while
        // dark is on.
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Wordmark(fontSize = 22.sp)
                // The streak takes the room left, so every button keeps its size on a narrow phone.
                UiText("🔥 ${vm.streak} day streak", Modifier.weight(1f), tokens.text, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End, maxLines = 1, overflow = TextOverflow.Ellipsis)
                ArtButton(if (dark) Icons.Rounded.LightMode else Icons.Rounded.DarkMode, "Theme", onToggleTheme)
                AppearanceButton()
                UpdateButton()
            }
        }
        // The prompt comes from a companion function, so it does not depend on this view model's
        // state.
        item {
            GlassPanel(Modifier.fillMaxWidth().padding(horizontal = 16.dp), padding = PaddingValues(14.dp), opaque = true) {
                Column {
                    UiText("Today's prompt", color = tokens.textDim, fontSize = 12.sp)
                    UiText(HomeViewModel.promptOfTheDay(), color = tokens.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        item { SectionTitle("Gallery") }
        item {
            // An empty list shows a hint instead of an empty LazyRow, so the section never
            // collapses to zero height.
            if (drawings.isEmpty()) {
                UiText("Your drawings will appear here.", Modifier.padding(horizontal = 16.dp), tokens.textDim)
            } else {
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    val content = DrawingItemContent(drawings, vm, onOpenDrawing, confirmDelete)
                    // Items are keyed by drawing id, so a card keeps its state when drawings are
                    // added or removed. The cast is needed because the key lambda receives Any?.
                    items(drawings.size, DrawingItemKey({ _, d -> (d as DrawingMeta).id }, drawings), DrawingItemContentType(drawings)) {
                        content(this, it)
                    }
                }
            }
        }
        // The chips set the shared kind state, which changes the kind of the next preset or custom
        // canvas.
        item {
            Row(Modifier.padding(end = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                SectionTitle("New drawing")
                Spacer(Modifier.weight(1f))
                ProjectKind.entries.forEach { k ->
                    FilterChip(selected = kind == k, onClick = { kind = k }, label = { UiText(k.name) }, modifier = Modifier.padding(start = 6.dp))
                }
            }
        }
        // The custom-size and Motion Studio cards always come first, with entrance indexes 0 and
        // 1, and the presets follow.
        item {
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Only opens the dialog; the canvas is created in the dialog's onCreate below.
                item { Entrance(0) { ChoiceCard(Icons.Rounded.AspectRatio, "Custom size", "64 – 4096 px", { customSize = true }) } }
                item { Entrance(1) { ChoiceCard(Icons.Rounded.Animation, "Motion Studio", "Keyframes and paths", onOpenMotion) } }
                // Presets are keyed by enum name, which is unique within CanvasPreset.
                items(presets.size, PresetItemKey({ _, p -> (p as CanvasPreset).name }, presets), PresetItemType(presets)) {
                    with(presetItem) { invoke(it) }
                }
            }
        }
        item { SectionTitle("Templates") }
        // Templates are keyed by their title, which includes the sample kind, so keys stay unique
        // as long as SampleAnimations.kinds has no repeats.
        item {
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                val content = TemplateItemContent(templates, onNew, tokens)
                items(templates.size, ListItemKey({ _, t -> (t as Triple<*, *, *>).second!! }, templates), ListItemType(templates)) {
                    content(this, it)
                }
            }
        }
        item { SectionTitle("Lessons") }
        item {
            val lessons = Lessons.all
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Lessons are keyed by id, so each card keeps its identity if the lesson list
                // changes.
                items(lessons.size, ListItemKey({ _, l -> (l as Lesson).id }, lessons), ListItemType(lessons)) { i ->
                    val lesson = lessons[i]
                    GlassPanel(
                        Modifier.width(150.dp).pressable { onOpenLesson(lesson) },
                        RoundedCornerShape(18.dp),
                        PaddingValues(14.dp),
                        opaque = true,
                    ) {
                        Column {
                            // The emoji is passed with translate = false, so it is shown exactly
                            // as stored.
                            UiText(lesson.emoji, fontSize = 30.sp, translate = false)
                            // The lesson's accent value is turned into a Color and tints only the
                            // title.
                            UiText(lesson.title, color = Color(lesson.accent), fontWeight = FontWeight.Bold, maxLines = 1)
                            UiText(lesson.subtitle, color = tokens.textDim, fontSize = 12.sp, maxLines = 2)
                            // A lesson counts as done when its badge is in the earned set, so
                            // finishing a lesson and earning its badge are the same event here.
                            if (lesson.badge in vm.earned) UiText("✓ Done", color = tokens.accent, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
        item { SectionTitle("Badges") }
        item {
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Badges are keyed by id; the shared badgeItem draws each one by its index.
                items(badges.size, ListItemKey({ _, b -> (b as Badge).id }, badges), ListItemType(badges)) {
                    with(badgeItem) { invoke(it) }
                }
            }
        }
    }
    // onCreate closes the dialog first and then reports the size with the kind selected at that
    // moment.
    if (customSize) {
        CustomCanvasDialog(
            kind = kind,
            onDismiss = { customSize = false },
            onCreate = { width, height -> customSize = false; onNewCanvas(width, height, kind) },
        )
    }
    // The dialog shows while a drawing is pending. Both buttons clear the state, and only Delete
    // calls vm.delete with the stored drawing's id.
    confirmDelete.value?.let { drawing ->
        PolishedDialog(
            onDismiss = { confirmDelete.value = null },
            title = { UiText("Delete this drawing?", color = tokens.text) },
            confirmButton = {
                TextButton(onClick = { confirmDelete.value = null; vm.delete(drawing.id) }) { UiText("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = null }) { UiText("Cancel") } },
        ) { UiText(drawing.title, color = tokens.textDim, translate = false) }
    }
}

/**
 * The 16dp horizontal padding matches the LazyRows' content padding, so titles line up with the
 * first card of each row.
 */
@Composable
private fun SectionTitle(text: String) {
    UiText(
        text,
        Modifier.padding(horizontal = 16.dp),
        Ink.tokens.text,
        18.sp,
        fontWeight = FontWeight.ExtraBold,
    )
}
