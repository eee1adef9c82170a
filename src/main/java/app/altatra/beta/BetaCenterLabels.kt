/*
 * Holds the beta report screens' fixed labels as composable lambdas that each wrap one string. The
 * RowScope-typed ones render ActionLabel for button and action-row slots. The plain ones render
 * UiText for titles and field labels.
 */
package app.altatra.beta

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import app.altatra.designsystem.ActionLabel
import app.altatra.designsystem.UiText

/**
 * Each lambda is created once and reused, so Compose sees the same instance on every recomposition
 * instead of allocating a new one.
 */
internal object BetaCenterLabels {
   /**
    * RowScope receiver lets this be passed directly as a button or action-row content slot.
    */
   val shareBetaReportLabel: @Composable RowScope.() -> Unit = {
      ActionLabel("Share beta report")
   }

   /**
    * Without a RowScope receiver, this title and the field labels below can fill any composable
    * slot, not only a row.
    */
   val newReportTitle: @Composable () -> Unit = {
      UiText("New report")
   }

   val whatWentWrongLabel: @Composable () -> Unit = {
      UiText("What went wrong?")
   }

   val stepsToReproduceLabel: @Composable () -> Unit = {
      UiText("Steps to reproduce")
   }

   val expectedResultLabel: @Composable () -> Unit = {
      UiText("Expected result")
   }

   val actualResultLabel: @Composable () -> Unit = {
      UiText("Actual result")
   }

   val saveReportLabel: @Composable RowScope.() -> Unit = {
      ActionLabel("Save report")
   }

   val doneLabel: @Composable RowScope.() -> Unit = {
      ActionLabel("Done")
   }
}
