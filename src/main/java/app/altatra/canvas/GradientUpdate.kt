/*
 * Maps an Adjust to a copy whose gradient index is i.
 */
package app.altatra.canvas

internal class GradientUpdate(private val i: Int) : (Adjust) -> Adjust { override fun invoke(it: Adjust) = it.copy(gradient = i) }
