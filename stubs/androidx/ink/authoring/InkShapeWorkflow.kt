// Stand-in for androidx.ink.authoring.InkShapeWorkflow (Jetpack Ink), which no registry here
// serves: what an InProgressShapes surface draws its live strokes with.
package androidx.ink.authoring

import androidx.ink.rendering.android.canvas.CanvasStrokeRenderer

class InkShapeWorkflow(val rendererFactory: () -> CanvasStrokeRenderer)
