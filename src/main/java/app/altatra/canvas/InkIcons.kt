/*
 * Builds a black 24 by 24 eraser vector on first access, and lazy caches it so later reads return
 * the same ImageVector.
 */
package app.altatra.canvas

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/** Eraser icon, drawn with ImageVector.Builder. */
object InkIcons {
    val Eraser: ImageVector by lazy {
        ImageVector.Builder(
            name = "Eraser",
            defaultWidth = 24.dp, defaultHeight = 24.dp,
            viewportWidth = 24f, viewportHeight = 24f
        ).addPath(
            pathData = PathBuilder().apply {
                // The first subpath traces the outer body, using curveTo to round three corners,
                // and closes back at 15.1,3.4.
                moveTo(15.1f, 3.4f); lineTo(20.6f, 8.9f)
                curveTo(21.4f, 9.7f, 21.4f, 10.9f, 20.6f, 11.7f)
                // The steps to 20,18.9 and then 20,20.9 add a flat base strip to the right of the
                // body.
                lineTo(13.4f, 18.9f); lineTo(20f, 18.9f); lineTo(20f, 20.9f)
                lineTo(8.6f, 20.9f); lineTo(3.4f, 15.7f)
                curveTo(2.6f, 14.9f, 2.6f, 13.7f, 3.4f, 12.9f)
                lineTo(12.3f, 3.4f); curveTo(13.1f, 2.6f, 14.3f, 2.6f, 15.1f, 3.4f)
                close()
                // A second closed five-point subpath is added to the same path data.
                moveTo(9.4f, 18.9f); lineTo(11.4f, 18.9f); lineTo(13.2f, 17.1f)
                lineTo(7.8f, 11.7f); lineTo(4.8f, 14.3f); close()
            }.nodes,
            fill = SolidColor(Color.Black)
        ).build()
    }
}
