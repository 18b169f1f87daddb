// Stand-in for the app UI's atlas and font load (ui.UiLoadTask): an atlas load that reads no
// textures; its fonts are the renderer's default font at the given scale.
package ui

import rs.lib.mp.pixi.AtlasLoadTask
import rs.lib.mp.pixi.Font
import rs.lib.mp.pixi.Fonts
import rs.lib.mp.pixi.PixiRenderer

class UiLoadTask(renderer: PixiRenderer, val atlasScale: Float, val fontScale: Float) : AtlasLoadTask(renderer) {
    val fonts: List<Font> = listOf(Fonts.defaultFont())
}
