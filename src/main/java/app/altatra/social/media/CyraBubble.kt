/*
 * Overlays a circular mascot badge on the caller's content inside one Box. The caller's content is
 * composed first and the badge after it, so the badge draws on top, pinned to the bottom-start
 * corner.
 */
package app.altatra.social.media

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.altatra.R

/** A picture with Cyra, the mascot, in a round bubble at its lower corner; [behind] fills it. */
@Composable
fun CyraBubble(modifier: Modifier = Modifier, behind: @Composable BoxScope.() -> Unit) {
    Box(modifier) {
        behind()
        // Padding comes before size, so the badge sits 12 dp in from the corner. Clip comes before
        // background, so the white fill is circular and shows through any transparent parts of the
        // drawable.
        Image(
            painter = painterResource(R.drawable.mascot),
            contentDescription = "Cyra",
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(12.dp)
                .size(56.dp)
                .clip(CircleShape)
                .background(Color.White),
        )
    }
}
