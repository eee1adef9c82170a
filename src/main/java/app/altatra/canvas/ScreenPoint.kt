package app.altatra.canvas

import app.altatra.engine.Pt

/** A screen point handed from the gestures to the view model: the engine's [Pt] under the name they use. */
typealias ScreenPoint = Pt
