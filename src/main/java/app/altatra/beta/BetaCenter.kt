/*
 * Provides a button that opens a dialog for writing, listing, reviewing and sharing beta reports
 * kept by BetaAgent. BetaCenter loads reports keyed on a version counter, and every successful
 * save or status change increments it so the list reloads. Setting selected to a report id
 * switches to a review dialog that returns early. From there, sharing exports the report to a file
 * and sends it through a chooser as a FileProvider content URI. Form fields and tab flags use
 * rememberSaveable, while the reload counter and failure message use plain remember.
 */
package app.altatra.beta

import android.content.ClipData
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import app.altatra.designsystem.ActionLabel
import app.altatra.designsystem.ArtButton
import app.altatra.designsystem.Ink
import app.altatra.designsystem.PolishedDialog
import app.altatra.designsystem.UiText
import app.altatra.designsystem.tr
import app.altatra.updates.InstallOutcome
import org.json.JSONObject

@Composable
fun BetaButton() {
    // Saveable so the dialog stays open across configuration changes, not only across
    // recompositions.
    var open by rememberSaveable { mutableStateOf(false) }
    ArtButton(
        icon = Icons.Rounded.BugReport,
        label = "Beta reports",
        onClick = { open = true }
    )
    // The dialog is composed only while open is true. Closing removes it from composition and
    // discards all its remembered state, so reopening starts with an empty form.
    if (open) {
        BetaCenter(close = { open = false })
    }
}

@Composable
private fun BetaCenter(close: () -> Unit) {
    val context = LocalContext.current
    val tokens = Ink.tokens
    // Reload counter: items is recomputed only when this value changes, for example from 0 to 1
    // after the first save.
    var version by remember { mutableIntStateOf(0) }
    // BetaAgent.reports runs once per version value rather than on every recomposition. Stored
    // reports changed elsewhere appear only after version changes.
    val items = remember(version) { BetaAgent.reports(context) }
    var title by rememberSaveable { mutableStateOf("") }
    var steps by rememberSaveable { mutableStateOf("") }
    var expected by rememberSaveable { mutableStateOf("") }
    var actual by rememberSaveable { mutableStateOf("") }
    // Id of the report under review. While it matches an entry in items, the review dialog
    // replaces the main one. Null or an unmatched id shows the main dialog.
    var selected by rememberSaveable { mutableStateOf<String?>(null) }
    // One failure message shared by both views. Because it uses plain remember, it does not
    // survive recreation.
    var failure by remember { mutableStateOf<String?>(null) }
    var recent by rememberSaveable { mutableStateOf(false) }
    // Toggles the raw JSON view in the review dialog.
    var details by rememberSaveable { mutableStateOf(false) }

    // Saves the typed form as a report. On success it clears the four fields, increments version
    // so the list reloads, and selects the new report's id, which opens its review dialog at once.
    fun saveManual() {
        val result = runCatching { BetaAgent.manual(context, title, steps, expected, actual) }
        result.onSuccess {
            title = ""
            steps = ""
            expected = ""
            actual = ""
            version += 1
            selected = it.getString("id")
        }
        // Set only on failure, so a successful save leaves any earlier message in place.
        if (result.isFailure) failure = "Could not save report"
    }

    fun exportReport(report: JSONObject) {
        val result = runCatching {
            val export = BetaAgent.export(context, report)
            // The authority must match a FileProvider registered as the package name plus
            // ".files". getUriForFile throws otherwise, and runCatching turns that into the
            // failure message.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", export)
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "application/json"
                putExtra(Intent.EXTRA_STREAM, uri)
                // The ClipData carrying the URI, together with the read-grant flag, lets the app
                // picked in the chooser read the content URI.
                clipData = ClipData.newRawUri("Cyrink report", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(shareIntent, tr("Share beta report")))
        }
        if (result.isFailure) failure = "Could not share report"
    }

    // Matches by optString, so a report with no id never equals a non-null selected.
    val selectedReport = items.firstOrNull { it.optString("id") == selected }
    if (selectedReport != null) {
        PolishedDialog(
            onDismiss = { selected = null },
            confirmButton = {
                TextButton(onClick = { exportReport(selectedReport) }) {
                    ActionLabel("Share")
                }
            },
            title = { UiText("Review report", color = tokens.text) },
            content = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    UiText(
                        "Only the information below will be shared. Check your typed notes for private details.",
                        color = tokens.textDim
                    )
                    val kind = selectedReport.optString("type")
                    val status = selectedReport.optString("status")
                    // kind and status are translated here with tr; translate = false stops UiText
                    // from translating them a second time.
                    UiText("${tr(kind)} \u00b7 ${tr(status)}", color = tokens.accent, translate = false)
                    val reportTitle = selectedReport.optString("title")
                    // Only titles of reports whose type is "Feedback" are shown untranslated.
                    // Titles of every other type pass through tr.
                    UiText(
                        if (kind == "Feedback") reportTitle else tr(reportTitle),
                        color = tokens.text,
                        translate = false
                    )
                    UiText(
                        "Cyrink ${selectedReport.optString("version")} \u00b7 Android API ${selectedReport.optInt("androidApi")}",
                        color = tokens.textDim,
                        translate = false
                    )
                    // Shows only the non-blank fields among the three. The labels go through
                    // UiText's translation, while the values are shown as stored.
                    listOf(
                        "steps" to "Steps to reproduce",
                        "expected" to "Expected result",
                        "actual" to "Actual result"
                    ).forEach { (key, label) ->
                        selectedReport.optString(key).takeIf { it.isNotBlank() }?.let { value ->
                            UiText(label, color = tokens.accent)
                            UiText(value, color = tokens.text, translate = false)
                        }
                    }
                    // Checked with has() so a missing key is hidden instead of showing optInt's
                    // default of 0.
                    if (selectedReport.has("occurrences")) {
                        UiText(
                            "${tr("Occurrences")}: ${selectedReport.optInt("occurrences")}",
                            color = tokens.textDim,
                            translate = false
                        )
                    }
                    // The stored install status code is turned into readable text by
                    // InstallOutcome.message.
                    if (selectedReport.has("installStatus")) {
                        UiText(
                            InstallOutcome.message(selectedReport.optInt("installStatus")),
                            color = tokens.text
                        )
                    }
                    TextButton(onClick = { details = !details }) {
                        ActionLabel(if (details) "Hide technical details" else "Review technical details")
                    }
                    if (details) {
                        // Prints the whole JSONObject with two-space indentation.
                        Text(
                            selectedReport.toString(2),
                            color = tokens.textDim,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Each button writes its status for the selected id. selected is non-null here
                    // because selectedReport matched it. On success, version increments, so items
                    // reloads and this dialog shows the new status.
                    Row {
                        listOf("Open", "Retest", "Resolved").forEach { next ->
                            TextButton(
                                onClick = {
                                    val result = runCatching { BetaAgent.status(context, selected!!, next) }
                                    if (result.isSuccess) version += 1
                                    if (result.isFailure) failure = "Could not save report"
                                }
                            ) { ActionLabel(next) }
                        }
                    }
                    failure?.let { UiText(it, color = tokens.textDim) }
                }
            },
            containerColor = tokens.panelStrong,
            icon = "Info"
        )
        // The early return ensures only one PolishedDialog is composed at a time.
        return
    }

    PolishedDialog(
        onDismiss = close,
        confirmButton = {
            Row {
                // Save appears only on the New report tab and is enabled only once the title is
                // not blank.
                if (!recent) {
                    TextButton(
                        onClick = { saveManual() },
                        enabled = title.isNotBlank()
                    ) { Text("Save") }
                }
                TextButton(onClick = close) { Text("Close") }
            }
        },
        title = { UiText("Beta reports", color = tokens.text) },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(
                        selected = !recent,
                        onClick = { recent = false },
                        label = { Text("New report") }
                    )
                    FilterChip(
                        selected = recent,
                        onClick = { recent = true },
                        label = { UiText("${tr("Recent reports")} (${items.size})", translate = false) }
                    )
                }
                UiText(
                    "Reports stay on this device until you choose to share them. No artwork, screenshots or device identifiers are collected.",
                    color = tokens.textDim
                )
                if (!recent) {
                    // Each field truncates its input with take: title 120, steps 2000, expected
                    // and actual 1000 characters each. For example, pasting 150 characters into
                    // the title keeps only the first 120.
                    OutlinedTextField(title, { title = it.take(120) }, modifier = Modifier.fillMaxWidth(), label = { Text("Title") }, singleLine = true)
                    OutlinedTextField(steps, { steps = it.take(2000) }, modifier = Modifier.fillMaxWidth(), label = { Text("Steps to reproduce") }, maxLines = 4)
                    OutlinedTextField(expected, { expected = it.take(1000) }, modifier = Modifier.fillMaxWidth(), label = { Text("Expected result") }, maxLines = 3)
                    OutlinedTextField(actual, { actual = it.take(1000) }, modifier = Modifier.fillMaxWidth(), label = { Text("Actual result") }, maxLines = 3)
                    failure?.let { UiText(it, color = tokens.textDim) }
                } else {
                    // This text states the limit; this screen itself does not trim items.
                    UiText("Keeps the 20 most recent reports on this device.", color = tokens.textDim)
                    if (items.isEmpty()) UiText("No reports yet", color = tokens.textDim)
                    // Tapping a row sets selected to the report's id and switches to the review
                    // dialog. getString requires each listed report to have an "id".
                    items.forEach { report ->
                        TextButton(
                            onClick = { selected = report.getString("id") },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Column(modifier = Modifier.fillMaxWidth()) {
                                UiText(
                                    "${tr(report.optString("type"))} \u00b7 ${tr(report.optString("status"))}",
                                    color = tokens.accent,
                                    translate = false
                                )
                                val reportTitle = report.optString("title")
                                // Plain Text with maxLines = 2, so long titles are cut short in
                                // the list. The review dialog shows the full title.
                                Text(
                                    if (report.optString("type") == "Feedback") reportTitle else tr(reportTitle),
                                    color = tokens.text,
                                    maxLines = 2
                                )
                            }
                        }
                    }
                }
            }
        },
        containerColor = tokens.panelStrong,
        icon = "Info"
    )
}
