/*
 * Captures the selection, scene, time and undo/redo counts so that a later delete runs only if all
 * of them still match and nothing is locked.
 */
package app.altatra.motion

import app.altatra.engine.MotionScene

data class MotionDeleteRequest(val id: Long, val snapshot: MotionScene, val time: Long, val undo: Int, val redo: Int) {
    fun valid(vm: MotionViewModel) = vm.selected == id && vm.scene == snapshot && vm.time == time && vm.undoCount == undo && vm.redoCount == redo && !vm.effectiveLocked()

    companion object {
        // Returns null when nothing is selected or the view model has no scene.
        fun capture(vm: MotionViewModel): MotionDeleteRequest? = vm.selected?.let {
            MotionDeleteRequest(it, vm.scene ?: return null, vm.time, vm.undoCount, vm.redoCount)
        }
    }
}
