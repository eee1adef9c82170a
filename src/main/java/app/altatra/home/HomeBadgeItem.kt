/*
 * Draws one badge cell of a lazy list at index i: it looks up the badge, checks whether its id is
 * in vm.earned, and draws a gradient circle with a glyph, with the badge title below. That one
 * earned flag drives three things at once: the circle's gradient, which glyph is shown, and a
 * graphics layer that fades and shrinks locked badges. The layer lambda comes from badgeLayer and
 * is remembered per earned value.
 */
package app.altatra.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.altatra.designsystem.InkColors
import app.altatra.designsystem.InkTokens
import app.altatra.designsystem.UiText
import app.altatra.learn.Badge

/**
 * Holds the badge list, the view model with the earned set, and the theme tokens used for panel
 * and text colours.
 */
class HomeBadgeItem(
    private val items: List<Badge>,
    private val vm: HomeViewModel,
    private val tokens: InkTokens,
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
            // i must be a valid index into items; an out-of-range index throws
            // IndexOutOfBoundsException.
            val b = items[i]
            val got = b.id in vm.earned
            // Keying remember on got rebuilds the layer lambda only when the earned state flips,
            // not on every recomposition.
            val iconLayer = remember(got) { badgeLayer(got) }
            Column(
                Modifier
                    .width(92.dp)
                    .graphicsLayer(iconLayer),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // When locked, both gradient stops are panelStrong, so the circle reads as a flat
                // fill.
                Box(
                    Modifier
                        .size(64.dp)
                        .clip(CircleShape)
                        .background(
                            Brush.linearGradient(
                                if (got)
                                    listOf(
                                        InkColors.violet,
                                        InkColors.pink,
                                    )
                                else
                                    listOf(
                                        tokens.panelStrong,
                                        tokens.panelStrong,
                                    ),
                            ),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // A locked badge shows a fixed placeholder glyph in place of its emoji.
                    UiText(
                        text = if (got) b.emoji else "\uD83D\uDD12",
                        fontSize = 28.sp,
                    )
                }
                Spacer(Modifier.height(4.dp))
                // The title is centred and capped at two lines within the 92dp column.
                UiText(
                    text = b.title,
                    color = tokens.text,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                )
            }
        }
}

/** Locked badges are drawn faded and a little smaller than earned ones. */
private fun badgeLayer(earned: Boolean): GraphicsLayerScope.() -> Unit = {
    alpha = if (earned) 1f else 0.55f
    scaleX = if (earned) 1f else 0.92f
    scaleY = scaleX
}
