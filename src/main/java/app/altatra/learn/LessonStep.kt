package app.altatra.learn

class LessonStep(
    /** Instruction text for this step. */
    val text: String,
    /** Optional template guides for this step. */
    val guides: List<Guide> = emptyList(),
    /** Optional hint. */
    val tip: String? = null,
    /** Frame action for this step. */
    val action: FrameAction = FrameAction.None,
)
