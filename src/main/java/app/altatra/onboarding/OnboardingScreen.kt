/*
 * Shows a full-screen onboarding flow: a Skip button at the top, a swipeable pager with one slide
 * per entry in pages, and a row of indicator dots below it. One pager state is created in
 * OnboardingScreen and read by both the pager and the dots, so the dot for the current page
 * updates as the user swipes. Skip only calls the caller's onSkip; the screen keeps no navigation
 * state of its own.
 */
package app.altatra.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.altatra.R
import app.altatra.designsystem.ActionLabel
import app.altatra.designsystem.InkColors
import app.altatra.designsystem.UiText

/** One onboarding slide: its art, headline and body text. */
private data class Page(val art: Int, val title: String, val body: String)

/**
 * The length of pages sets both the pager's page count and the number of dots, so adding a Page
 * adds a slide and a dot together.
 */
private val pages = listOf(
  Page(R.drawable.location_pin, "Onboarding Screen...", "Every step is guided"),
  Page(R.drawable.schedules, "Your Family Calendar",             "Shows your family calendar, everyone's bookings in one place"),
)

@Composable
fun OnboardingScreen(
    onSkip: () -> Unit,
    modifier: Modifier = Modifier,
) {
    /**
     * The pageCount lambda reads pages.size, which is 2 here. The state is remembered, so the
     * current page survives recomposition.
     */
    val pager = rememberPagerState(pageCount = { pages.size })
    Column(modifier = modifier.fillMaxSize()) {
        // align(Alignment.End) is available because the button sits in a Column; it puts the
        // button at the trailing edge.
        TextButton(
            onClick = onSkip,
            modifier = Modifier.align(Alignment.End),
            content = { ActionLabel("Skip") },
        )
        // weight(1f) gives the pager all height left over after the button and the dots row, which
        // keeps the dots at the bottom.
        HorizontalPager(
            state = pager,
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) { i ->
            val p = pages[i]
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Within the slide column, weight(1f) lets the image fill whatever height the
                // spacers and the two texts leave. ContentScale.Fit keeps its aspect ratio.
                Image(
                    painter = painterResource(p.art),
                    contentDescription = null,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentScale = ContentScale.Fit,
                )
                Spacer(Modifier.height(16.dp))
                UiText(
                    text = p.title,
                    color = InkColors.indigo,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                UiText(
                    text = p.body,
                    color = Color(0xFF5B5675),
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // Dots
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.Center,
        ) {
            // Each dot compares its index with currentPage. On page 1 of 2, dot 1 is 10.dp in the
            // primary color and dot 0 is 8.dp.
            repeat(pages.size) { i ->
                val active = pager.currentPage == i
                // Padding comes before clip, so each dot has 4.dp of unclipped space on each side.
                // Adjacent dots therefore sit 8.dp apart, and clip makes the background circular.
                Box(
                    modifier = Modifier
                        .padding(horizontal = 4.dp)
                        .size(if (active) 10.dp else 8.dp)
                        .clip(CircleShape)
                        .background(if (active) MaterialTheme.colorScheme.primary else Color(0xFFCFD5DA)),
                )
            }
        }
    }
}
