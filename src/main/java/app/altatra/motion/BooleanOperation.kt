package app.altatra.motion

/** Boolean path combination operations. */
enum class BooleanOperation { Union, Subtract, Intersect }
