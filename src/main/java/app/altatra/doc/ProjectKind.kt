/*
 * Two project kinds, Drawing and Animation, named here with no behaviour.
 */
package app.altatra.doc

enum class ProjectKind { Drawing, Animation }
