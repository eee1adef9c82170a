/*
 * Shows an update entry button and an update dialog, both driven by an AppUpdateModel supplied
 * through LocalUpdater together with the shared InstallState object. UpdateButton only sets
 * model.open, and UpdateCenter reads the model's release, ready, busy, progress and error fields
 * to decide what to display and which single primary action to offer. When UpdateCenter first
 * enters composition, it reports a stored install status that was not a success and then starts
 * the model's automatic check. The primary button moves the user through check, download, install,
 * and then the Android confirmation screen held in InstallState.confirmation, with
 * InstallState.committing marking an install still in progress.
 */
package app.altatra.updates

import android.content.Context
import android.content.pm.PackageInstaller
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import app.altatra.beta.BetaButton
import app.altatra.designsystem.ArtButton
import app.altatra.designsystem.Ink
import app.altatra.designsystem.LocalAppearance
import app.altatra.designsystem.PolishedDialog
import app.altatra.designsystem.UiIcon
import app.altatra.designsystem.UiText

/**
 * The default is null, so any screen without a provided model gets no update UI.
 */
val LocalUpdater = staticCompositionLocalOf<AppUpdateModel?> { null }

@Composable
fun UpdateButton() {
  // Returning here renders nothing at all, rather than a disabled button.
  val model = LocalUpdater.current ?: return
  ArtButton(
    icon = Icons.Rounded.SystemUpdate,
    label = if (model.release != null) "Update available" else "Updates",
    onClick = { model.open = true },
    selected = model.release != null,
  )
}

@Composable
fun UpdateCenter(model: AppUpdateModel) {
  val context = LocalContext.current
  val tokens = Ink.tokens
  // This flag is remembered above the early return below, so it keeps its value while the dialog
  // is closed and reopened.
  var details by remember { mutableStateOf(false) }
  // The Unit key runs this once per entry into composition, and it sits before the open check, so
  // the automatic check runs even while the dialog is hidden.
  LaunchedEffect(Unit) {
    // Report the outcome of an earlier install attempt that did not succeed.
    if (InstallState.message == null) {
      val prefs = context.getSharedPreferences("cyrink-updater", Context.MODE_PRIVATE)
      // The contains check stops a missing key from being read as a failure; only a stored status
      // other than STATUS_SUCCESS produces a message.
      if (prefs.contains("install-status") && prefs.getInt("install-status", -1) != PackageInstaller.STATUS_SUCCESS) {
        InstallState.message = InstallOutcome.message(prefs.getInt("install-status", -1))
      }
    }
    model.automaticCheck()
  }
  if (!model.open) return
  PolishedDialog(
    onDismiss = { model.open = false },
    title = { UiText("Cyrink updates", color = tokens.text) },
    content = {
      Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        UiText("Installed version: ${model.installedName}", color = tokens.textDim)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          // Both chips are disabled while a download or install is active, so the channel cannot
          // change partway through.
          FilterChip(
            selected = model.channel == "beta",
            onClick = { model.chooseChannel("beta") },
            label = { Text("Beta") },
            enabled = !model.busy && !InstallState.committing,
          )
          FilterChip(
            selected = model.channel == "stable",
            onClick = { model.chooseChannel("stable") },
            label = { Text("Stable") },
            enabled = !model.busy && !InstallState.committing,
          )
        }
        model.release?.let { release ->
          UiText(
            "${release.name} · ${String.format("%.1f MB", release.bytes / 1_048_576.0)}",
            color = tokens.accent,
          )
        }
        Row(
          horizontalArrangement = Arrangement.spacedBy(10.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          UiIcon(
            imageVector = when {
              // An error takes precedence over a ready download when choosing the icon.
              model.error -> Icons.Rounded.Info
              model.ready != null -> Icons.Rounded.VerifiedUser
              else -> Icons.Rounded.SystemUpdate
            },
            contentDescription = null,
            modifier = Modifier.size(32.dp),
          )
          // A pending install message replaces the model's ordinary status text until something
          // clears it.
          UiText(
            InstallState.message ?: model.status,
            color = if (model.error) tokens.accent else tokens.text,
            modifier = Modifier.weight(1f),
          )
        }
        if (model.busy) {
          // The bar is indeterminate while verifying or when progress is negative; otherwise
          // progress 45 maps to 0.45 and shows "45%".
          if (model.verifying || model.progress < 0) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
          } else {
            LinearProgressIndicator(
              progress = { model.progress / 100f },
              modifier = Modifier.fillMaxWidth(),
            )
            UiText("${model.progress}%", color = tokens.textDim)
          }
        }
        UiText("Updates keep your drawings. Android asks before installing.", color = tokens.textDim)
        TextButton(onClick = { details = !details }) {
          UiText(if (details) "Hide details" else "Release notes and settings")
        }
        if (details) {
          model.release?.let { release ->
            Text(
              release.notes[LocalAppearance.current.language.code] ?: release.notes.getValue("en"),
              color = tokens.text,
            )
          }
          UiText("Beta receives new features first. Stable receives approved releases.", color = tokens.textDim)
          Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            UiText("Check automatically", color = tokens.text, modifier = Modifier.weight(1f))
            // Changes go through setAutomatic rather than assigning the field, so the model
            // handles persistence and side effects itself.
            Switch(checked = model.autoCheck, onCheckedChange = { model.setAutomatic(it) })
          }
          Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            UiText("Wi-Fi only downloads", color = tokens.text, modifier = Modifier.weight(1f))
            // This toggle goes through setWifi in the same way as the automatic-check switch.
            Switch(checked = model.wifiOnly, onCheckedChange = { model.setWifi(it) })
          }
          UiText(
            "Wi-Fi only also pauses downloads on metered Wi-Fi. Turn it off here if you want to use that connection.",
            color = tokens.textDim,
          )
          UiText(
            "Play Protect warning? Keep Play Protect enabled and follow Android’s review. Do not uninstall Cyrink to update it.",
            color = tokens.textDim,
          )
          // BetaButton is shown only inside the expanded details section.
          BetaButton()
          UiText(
            "Update checks contact downloads.example, which sees your IP address. No artwork or device identifier is sent.",
            color = tokens.textDim,
          )
          UiText("Cyrink by Sample Works", color = tokens.textDim)
        }
      }
    },
    confirmButton = {
      Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The order of these branches decides the single primary button: busy, then pending
        // confirmation, then committing, then ready, then an available release, and otherwise a
        // plain check.
        when {
          model.busy -> OutlinedButton(
            onClick = model::cancel,
            modifier = Modifier.fillMaxWidth(),
          ) { Text("Cancel") }
          InstallState.confirmation != null -> Button(
            onClick = {
              runCatching {
                // The non-null assertion relies on the branch condition that was checked during
                // this same composition.
                context.startActivity(InstallState.confirmation!!)
              }.onFailure {
                InstallState.message = "Android could not install this update. You can try again."
                // Clearing committing after a failed launch lets the branch order fall back to the
                // install or download button.
                InstallState.committing = false
              }.onSuccess {
                // Clearing the confirmation only after a successful launch means the button stays
                // available to try again if the launch throws.
                InstallState.confirmation = null
              }
            },
            modifier = Modifier.fillMaxWidth(),
          ) { Text("Review installation") }
          // While committing without a confirmation, the only action offered is retryInstall.
          InstallState.committing -> OutlinedButton(
            onClick = model::retryInstall,
            modifier = Modifier.fillMaxWidth(),
          ) { Text("Refresh status") }
          model.ready != null -> Button(
            onClick = { model.install(context) },
            modifier = Modifier.fillMaxWidth(),
          ) { Text("Install and reopen") }
          // Reached only when a release exists but nothing is downloaded yet, or when the download
          // failed.
          model.release != null -> Button(
            onClick = model::download,
            modifier = Modifier.fillMaxWidth(),
          ) {
            UiIcon(Icons.Rounded.Download, contentDescription = null, modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(8.dp))
            // An error here means a download failed, so the same download action is labelled as a
            // resume.
            UiText(if (model.error) "Resume download" else "Download update")
          }
          else -> Button(onClick = model::check, modifier = Modifier.fillMaxWidth()) {
            Text("Check for updates")
          }
        }
        // "Check again" appears only when no download or install is active and a release is
        // already known, because otherwise the primary button is itself the check.
        if (!model.busy && !InstallState.committing && InstallState.confirmation == null) {
          if (model.release != null) {
            TextButton(onClick = model::check, modifier = Modifier.fillMaxWidth()) { Text("Check again") }
          }
        }
      }
    },
    containerColor = tokens.panelStrong,
    icon = "SystemUpdate",
  )
}
