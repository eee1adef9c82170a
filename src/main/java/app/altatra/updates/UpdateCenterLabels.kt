/*
 * Keeps the update center's fixed label and button contents as stored composable values that
 * callers pass into content slots. They come in two shapes: text labels for plain (Composer, Int)
 * slots, and button contents that also take a RowScope. Icon buttons put a rounded icon and a
 * spacer before their text, and the rest show text alone. Every body has its own group key.
 */
package app.altatra.updates

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.InstallMobile
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.altatra.designsystem.UiIcon
import app.altatra.designsystem.UiText

// Shared, capture-free composable contents for the update center's labels and buttons.
internal object UpdateCenterLabels {
    /**
     * Each value is built once and reused, so every composition of a given label or button gets
     * the same lambda instance. The first argument is the group key that keeps each body's
     * identity stable across recompositions.
     */
    internal val betaLabel: (Composer, Int) -> Unit = composableLambdaInstance(
        -298292321,
        false,
        @Composable {
            // The false flag marks these bodies as not tracked, because they capture nothing from
            // the caller that could change.
            UiText("Beta")
        }
    ) as (Composer, Int) -> Unit
    /**
     * Same shape as betaLabel, with its own group key.
     */
    internal val stableLabel: (Composer, Int) -> Unit = composableLambdaInstance(
        761619158,
        false,
        @Composable {
            UiText("Stable")
        }
    ) as (Composer, Int) -> Unit
    /**
     * The RowScope parameter is accepted and never read, so these bodies fit button content slots
     * that supply a row receiver.
     */
    internal val checkAgainLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        -758395502,
        false,
        @Composable { rowScope: RowScope ->
            UiText("Check again")
        }
    ) as (RowScope, Composer, Int) -> Unit
    /**
     * The icon is 24dp, with an 8dp spacer before the label. Keep the same sizes in the install
     * buttons so the buttons line up.
     */
    internal val checkForUpdatesLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        -1459951977,
        false,
        @Composable { rowScope: RowScope ->
            UiIcon(
                imageVector = Icons.Rounded.SystemUpdate,
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
            // The icon has a null content description, so screen readers announce only the
            // following text.
            Spacer(modifier = Modifier.width(8.dp))
            // The text comes after the spacer, so the row reads icon, gap, text.
            UiText("Check for updates")
        }
    ) as (RowScope, Composer, Int) -> Unit
    /**
     * Same layout as checkForUpdatesLabel, with the install icon instead.
     */
    internal val installUpdateLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        1859305909,
        false,
        @Composable { rowScope: RowScope ->
            UiIcon(
                imageVector = Icons.Rounded.InstallMobile,
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
            // Same 8dp gap as the other icon labels.
            Spacer(modifier = Modifier.width(8.dp))
            UiText("Install update")
        }
    ) as (RowScope, Composer, Int) -> Unit
    /**
     * Text only, like checkAgainLabel.
     */
    internal val returnToInstallationLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        -520130536,
        false,
        @Composable { rowScope: RowScope ->
            UiText("Return to installation")
        }
    ) as (RowScope, Composer, Int) -> Unit
    /**
     * This is used while Android's own confirmation screen is pending. The user finishes the
     * install there, not in this app.
     */
    internal val confirmInAndroidLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        2107274103,
        false,
        @Composable { rowScope: RowScope ->
            UiIcon(
                imageVector = Icons.Rounded.InstallMobile,
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
            // Same icon, size and gap as installUpdateLabel, so both install states line up.
            Spacer(modifier = Modifier.width(8.dp))
            UiText("Confirm installation in Android")
        }
    ) as (RowScope, Composer, Int) -> Unit
    /**
     * Text only, for a row-scoped button slot.
     */
    internal val pauseLabel: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        1485990992,
        false,
        @Composable { rowScope: RowScope ->
            UiText("Pause")
        }
    ) as (RowScope, Composer, Int) -> Unit
}
