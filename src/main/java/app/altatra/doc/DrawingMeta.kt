package app.altatra.doc

/** Identity and canvas size for a drawing. */
data class DrawingMeta(
    val id: String,
    val title: String,
    val width: Int,
    val height: Int,
    val modifiedMs: Long,
    val paper: Int = 0xFFFFFFFF.toInt(),
    val kind: ProjectKind = ProjectKind.Drawing,
    val paintMode: PaintMode = PaintMode.Vector,
)
