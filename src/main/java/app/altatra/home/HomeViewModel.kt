/*
 * Holds the home screen's state: the visible drawings, the earned badge ids and the drawing
 * streak. Only refresh assigns all three. It reads the store off the main thread, then writes the
 * state and grants the three-day streak badge. delete ends by calling refresh, so the state is
 * rebuilt after each removal. The companion serves a prompt chosen by day without needing an
 * instance.
 */
package app.altatra.home

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.altatra.doc.DrawingMeta
import app.altatra.doc.DrawingStore
import app.altatra.learn.Achievements
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeViewModel(application: Application) : AndroidViewModel(application) {
    private val store = DrawingStore(application)

    /**
     * Compose snapshot state: composables that read these fields recompose when refresh assigns
     * them, and private set keeps writes inside this class.
     */
    var drawings by mutableStateOf<List<DrawingMeta>>(emptyList()); private set
    var earned by mutableStateOf<Set<String>>(emptySet()); private set
    var streak by mutableStateOf(0); private set

    fun refresh() {
        viewModelScope.launch {
            // Only store.list runs on the IO dispatcher; the coroutine then resumes on
            // viewModelScope's main dispatcher, where the state writes below happen.
            val all = withContext(Dispatchers.IO) { store.list() }
            // Titles starting with two underscores are kept out of the list, but the streak still
            // counts them because it is given all.
            drawings = all.filter { !it.title.startsWith("__") }
            streak = computeStreak(all)
            // award does nothing once streak-3 is stored, so repeating this on every refresh
            // writes the badge only once.
            if (streak >= 3) Achievements.award(getApplication(), "streak-3")
            // Read after the award so a badge granted just above appears in this same refresh.
            earned = Achievements.earned(getApplication())
        }
    }

    fun thumbnail(id: String): File = store.thumbnail(id)
    /**
     * Deletes through the store on the caller's thread, then refresh re-reads the list in a
     * coroutine.
     */
    fun delete(id: String) { store.delete(id); refresh() }

    /** Consecutive days ending today (or yesterday) on which a drawing was touched. */
    private fun computeStreak(all: List<DrawingMeta>): Int {
        val zone = ZoneId.systemDefault()
        // Only modifiedMs is used, so each drawing counts just the day of its latest change; the
        // set merges drawings touched on the same day.
        val days = all.map {
            Instant.ofEpochMilli(it.modifiedMs).atZone(zone).toLocalDate()
        }.toSet()
        var day = LocalDate.now(zone)
        if (day !in days) day = day.minusDays(1)   // allow "no draw yet today"
        var count = 0
        // Example: {today, yesterday, 2 days ago} gives 3; {yesterday, 2 days ago} still gives 2;
        // if the newest day is 2 days ago the loop never runs and the result is 0, as for an empty
        // list.
        while (day in days) { count++; day = day.minusDays(1) }
        return count
    }

    companion object {
        /** Daily drawing prompts, picked by day of year. */
        val prompts: List<String> = listOf(
            "A dragon sipping tea",
            "Your dream bedroom",
            "A cat astronaut",
            "Neon city at night",
            "A cozy rainy window",
            "Your favorite snack as a character",
            "A magical forest door",
            "A robot who loves flowers",
            "Self-portrait as an anime hero",
            "An underwater castle",
            "A fox in a hoodie",
            "The sky on another planet",
            "A tiny house in a teacup",
            "Your pet as a superhero",
            "A sunset on the beach",
            "A mushroom village",
            "A floating island",
            "A monster who is shy",
            "Your favorite song as a picture",
            "A bubble tea shop",
            "A whale in the clouds",
            "A witch's cozy kitchen",
            "A skateboarding penguin",
            "A crystal cave",
            "Winter cabin glowing at night",
            "A butterfly made of stained glass",
            "A street food stall in Tokyo",
            "A sleepy moon",
            "Your initials in graffiti style",
            "A unicorn in sneakers",
            "A treehouse in the stars"
        )
        /**
         * dayOfYear starts at 1, so with 31 prompts day 1 shows the second prompt and days 31 and
         * 62 show the first; day 365 gives index 24, and the next year's day 1 jumps to index 1.
         */
        fun promptOfTheDay(): String =
            prompts[LocalDate.now().dayOfYear % prompts.size]
    }
}
