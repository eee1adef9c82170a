package app.altatra.engine

/** Which properties the editor inspector offers for an object, by its kind and path binding. */
object MotionInspectorRules {
    fun properties(o: MotionObject): List<MotionProperty> {
        val base = listOf(
            MotionProperty.X, MotionProperty.Y, MotionProperty.Rotation,
            MotionProperty.ScaleX, MotionProperty.ScaleY,
        )
        return when {
            // Cameras get transform properties only.
            o.kind == VectorKind.Camera -> base
            // Groups add Opacity, and Progress only when bound to a path.
            o.kind == VectorKind.Group -> base + MotionProperty.Opacity +
                if (o.followPath != null) listOf(MotionProperty.Progress) else emptyList()
            else -> MotionProperty.entries.filter { property ->
                !(property == MotionProperty.Progress && o.followPath == null) &&
                    !(property == MotionProperty.Reveal && o.kind == VectorKind.Text)
            }
        }
    }

    /** Editing X/Y inside a moving parent requires the parent basis used by the renderer. */
    fun basis(scene: MotionScene, o: MotionObject, time: Long): MotionMatrix? =
        MotionEvaluation.local(o, time).inverse()?.let { inverse ->
            MotionEvaluation.world(scene, o.id, time).times(inverse)
        }
}
