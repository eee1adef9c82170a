/*
 * A no-argument callback that opens the given scene through the view model.
 */
package app.altatra.motion

import app.altatra.engine.MotionScene

internal class MotionSceneOpenAction(
    private val vm: MotionViewModel,
    private val scene: MotionScene,
) : () -> Unit {
    override fun invoke() {
        vm.open(scene)
    }
}
