/*
 * A function that ignores its argument and always returns null.
 */
package app.altatra.canvas

object ColorPanelNullKeyB : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? = null
}
