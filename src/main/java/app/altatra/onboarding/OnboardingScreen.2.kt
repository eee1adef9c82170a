/*
 * Shows a swipeable onboarding flow built from the pages list, with a Skip button, a row of page
 * dots and a gradient primary button. The pager state is the only state the screen keeps, and it
 * drives every part: currentPage picks which dot is widened and tells the primary button whether
 * to scroll on or finish. Skip on any page, and the primary button on the last page, both call
 * onFinish. What happens after that is left to the host.
 */
package app.altatra.onboarding

import androidx.annotation.DrawableRes
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.altatra.R
import app.altatra.designsystem.InkColors
import app.altatra.designsystem.UiText
import app.altatra.designsystem.pressable

import kotlinx.coroutines.launch

/** One onboarding page: its picture (none shows the brand backdrop), headline and body text. */
private class Page(@DrawableRes val image: Int?, val title: String, val body: String)

/**
 * List order is pager order, and its size sets the page count, the number of dots and lastIndex.
 * Adding an entry therefore adds a page and a dot, and moves the "Let's draw!" label to the new
 * last page.
 */
private val pages = listOf(
    Page(R.drawable.onboarding_1, "Hi, I'm Cyra!", "Welcome to Cyrink. Our brushes feel like real ink: pressure, tilt, all of it."),
    Page(R.drawable.onboarding_2, "Show off your art", "Share drawings, timelapse videos and animations with sound."),
    Page(R.drawable.onboarding_3, "Level up daily", "A new drawing prompt every day, and a streak that grows each day you create."),
    Page(R.drawable.onboarding_4, "Your style, your way", "Layers, expressive brushes, animation and four workspace themes. Let's go!"),
)

/**
 * Fluxo de 4 passos: pager, dots, botão em degradê e um botão discreto para pular.
 * O host decide o que fazer ao terminar via [onFinish].
 */
@Composable
fun OnboardingScreen(onFinish: () -> Unit) {
    /**
     * The pageCount lambda reads pages.size, so the pager and the dot row always agree on the
     * count.
     */
    val pagerState = rememberPagerState(pageCount = { pages.size })
    /**
     * animateScrollToPage is a suspend call, but the click handler is not, so the handler launches
     * it in this composition-bound scope. Leaving the composition cancels a scroll that is still
     * running.
     */
    val scope = rememberCoroutineScope()
    /**
     * This is recomputed on each recomposition. With four pages, lastIndex is 3, so it is true
     * only while currentPage is 3.
     */
    val isLast = pagerState.currentPage == pages.lastIndex

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .systemBarsPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // This is the same callback the primary button uses on the last page, so skipping and
            // finishing look identical to the host.
            TextButton(onClick = onFinish) {
                UiText("Skip", color = InkColors.GreyDark, fontWeight = FontWeight.SemiBold)
            }
        }

        // weight(1f) gives the pager whatever height is left after the Skip row, the spacers, the
        // dots and the 60dp button. Each page's content is centred within that space.
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { index ->
            val page = pages[index]
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Ilustração quadrada com sombra suave.
                Box(contentAlignment = Alignment.Center) {
                    // The picture is sized from the column width, not the screen. On a 360dp-wide
                    // screen, the 24dp padding on each side leaves 312dp, and 0.78 of that gives a
                    // square of about 243dp.
                    if (page.image != null) {
                        // The page picture is passed through the behind slot. Its content
                        // description reuses the page title.
                        app.altatra.social.media.CyraBubble(
                            modifier = Modifier
                                .fillMaxWidth(0.78f)
                                .aspectRatio(1f)
                                .shadow(16.dp, RoundedCornerShape(28.dp), spotColor = InkColors.ShadowBrand)
                                .clip(RoundedCornerShape(28.dp)),
                            behind = {
                                Image(
                                    painter = painterResource(page.image),
                                    contentDescription = page.title,
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier.fillMaxSize(),
                                )
                            },
                        )
                    } else {
                        // This box has a fixed 280dp height instead of aspectRatio, so its height
                        // does not follow the width the way the picture does.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(0.78f)
                                .height(280.dp)
                                .shadow(16.dp, RoundedCornerShape(28.dp), spotColor = InkColors.ShadowBrand)
                                .clip(RoundedCornerShape(28.dp)),
                        ) { app.altatra.brand.InkBackdrop() }
                    }
                }
                Spacer(Modifier.height(32.dp))
                // The title text is painted with the same horizontal gradient brush that fills the
                // primary button.
                UiText(page.title, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                    brush = InkColors.waveHorizontal)
                Spacer(Modifier.height(12.dp))
                UiText(page.body, color = InkColors.GreyDark, fontSize = 16.sp,
                    textAlign = TextAlign.Center, lineHeight = 22.sp,
                    modifier = Modifier.padding(horizontal = 8.dp))
            }
        }

        Spacer(Modifier.height(24.dp))

        // Indicadores de página.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One dot is drawn per page. Each dot compares its own index with currentPage, so
            // exactly one dot is selected at a time.
            repeat(pages.size) { i ->
                val current = pagerState.currentPage
                val selected = i == current
                // The selected dot animates from 8dp to 28dp wide and back. A damping ratio of 0.6
                // is below 1, so the width overshoots a little before it settles.
                val w by animateDpAsState(
                    if (selected) 28.dp else 8.dp,
                    spring(dampingRatio = 0.6f), label = "dot",
                )
                // CircleShape on a box 8dp tall rounds the ends fully. At 8dp wide the dot is a
                // circle; at 28dp wide it is a pill.
                Box(
                    Modifier
                        .height(8.dp)
                        .width(w)
                        .clip(CircleShape)
                        .background(if (selected) InkColors.violet else Color(0xFFDCD6F5)),
                )
            }
        }

        Spacer(Modifier.height(24.dp))

        // Botão primário em degradê + sombra glow.
        Box(
            Modifier
                .fillMaxWidth()
                .height(60.dp)
                .pressable {
                    // isLast comes from the latest recomposition. The handler only ever targets
                    // currentPage + 1 while the current page is not the last, so the scroll target
                    // never goes past lastIndex.
                    if (isLast) onFinish() else scope.launch {
                        pagerState.animateScrollToPage(pagerState.currentPage + 1)
                    }
                }
                .shadow(16.dp, RoundedCornerShape(22.dp), spotColor = InkColors.violet)
                .clip(RoundedCornerShape(22.dp))
                .background(InkColors.waveHorizontal),
            contentAlignment = Alignment.Center,
        ) {
            // The label follows the same isLast value as the click handler, so "Let's draw!" shows
            // exactly when a tap will call onFinish.
            UiText(
                text = if (isLast) "Let's draw!" else "Next",
                color = Color.White,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
