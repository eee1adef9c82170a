/*
 * Three-way classification of vector path nodes, with no behaviour attached.
 */
package app.altatra.engine

enum class NodeKind { Corner, Smooth, Symmetric }
