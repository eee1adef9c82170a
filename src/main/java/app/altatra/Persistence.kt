/*
 * Shared IO coroutine scope; SupervisorJob keeps one failing job from cancelling the rest.
 */
package app.altatra

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal object Persistence {
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
