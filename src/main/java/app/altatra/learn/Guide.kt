package app.altatra.learn

import app.altatra.engine.Pt

/** A template path made of points. */
class Guide(val points: List<Pt>)
