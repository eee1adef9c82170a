package app.altatra.engine

/** Sound effects, each with a display label and emoji. */
enum class Sfx(val label: String, val emoji: String) {
    /**
     * Adding or reordering entries changes ordinal values seen by callers.
     */
    Pop("Pop", "🫧"), Bounce("Bounce", "🏀"), Boing("Boing", "🌀"), Whoosh("Whoosh", "💨"),
    Sparkle("Sparkle", "✨"), Click("Click", "👆"), Thud("Thud", "🥁"), Ding("Ding", "🔔");

    /** Render this effect to a PCM buffer. */
    fun render(): ShortArray = Sound.synth(this)
}
