package yc

import oc.Element

/** The New-Year tree, placed at x, y next to the anchor symbol. */
class NewYearTree(depth: Float, name: String, val anchorSymbol: String) : Element(name, depth) {
    var x = 0f
    var y = 0f
    var scale = 1f

    override fun doAttach() {
        super.doAttach()
        sprite?.x = x
        sprite?.y = y
        sprite?.scaleX = scale
        sprite?.scaleY = scale
    }
}
