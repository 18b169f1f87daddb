package landscape

/** Screen metrics a landscape lays out with: [scale] = screen pixels per art unit, [uiScale] for UI. */
class LayoutContext(var scale: Float = 1f, var uiScale: Float = 1f)
