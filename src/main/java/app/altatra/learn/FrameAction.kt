/*
 * Frame action a LessonStep can carry; defaults to None there.
 */
package app.altatra.learn

enum class FrameAction { None, AnimationOn, NewFrame }
