/*
 * Holds install progress as Compose snapshot state, so composables reading these properties
 * recompose whenever any is assigned.
 */
package app.altatra.updates

import android.content.Intent

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object InstallState {
    var confirmation: Intent? by mutableStateOf(null)
    var message: String? by mutableStateOf(null)
    var committing by mutableStateOf(false)
}
