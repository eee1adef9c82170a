/*
 * Saves a scene by passing it unchanged to the view model's store.
 */
package app.altatra.motion

import app.altatra.engine.MotionScene

internal fun MotionViewModel.saveScene(value: MotionScene) {
    store.save(value)
}
