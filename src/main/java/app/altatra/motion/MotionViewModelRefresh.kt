/*
 * Returns whatever list the view model's store gives back.
 */
package app.altatra.motion

import app.altatra.engine.MotionScene

internal fun MotionViewModel.listScenes(): List<MotionScene> = store.list()
