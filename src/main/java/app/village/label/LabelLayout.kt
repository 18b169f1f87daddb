/*
 * Shows the village name as a text label in a landscape layer. onInit creates and scales the
 * label, adds it to the container and lays it out. A full update or changed village info sets the
 * text and position again, while a refresh-only delta calls onLayoutDone alone.
 */
package app.village.label

import yo.lib.mp.model.landscape.LandscapeInfoDelta
import landscape.LandscapeLayer
import rs.lib.mp.pixi.TextLabel
import rs.lib.mp.pixi.TextLabelFactory

class LabelLayout : LandscapeLayer() {
    private lateinit var label: TextLabel

    override fun onInit() {
        val layoutContext = checkNotNull(landscape.layoutContext)
        label = TextLabelFactory.createTextLabel(layoutContext)
        label.setName("label_mc")
        val screenScale = layoutContext.scale
        // The screen scale is divided out so the label keeps a size of 18 * uiScale. For example,
        // uiScale 1 and layout scale 2 give a label scale of 9.
        val size = 18 * uiScale / screenScale
        label.setAlignment(2)
        label.setScaleX(size)
        label.setScaleY(size)
        container.addChild(label)
        updateLabelLayout()
    }

    override fun onLandscapeDelta(delta: LandscapeInfoDelta) {
        if (delta.fullUpdate || (delta.info?.village != null)) {
            updateLabelLayout()
            return
        }

        if (delta.refresh) {
            onLayoutDone()
        }
    }

    private fun updateLabelLayout() {
        // Does nothing before the layer has started, so label text and position are set only after
        // start.
        if (!isStarted) return
        val name = landscape.info.village.name
        label.setText(name)
        // Centers the scaled label on x = 403 * uiScale. For example, uiScale 1, width 100 and
        // scale 0.5 give x = 378.
        label.setX(403 * uiScale - label.getWidth() * label.getScaleX() / 2F)
        // Puts the label's bottom edge at y = 70 * uiScale.
        label.setY(70 * uiScale - label.getHeight() * label.getScaleY())
        onLayoutDone()
    }

    private fun onLayoutDone() {
    }

    override fun onDispose() {
    }
}
