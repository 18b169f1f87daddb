package layout

import rs.lib.mp.pixi.TextStyle

/** Sizes of the stage UI from the text size the user reads. */
object StageLayout {
    private const val BASE_TEXT_PX = 14f

    fun fontScale(style: TextStyle): Float = style.size / BASE_TEXT_PX

    /** Big text needs the double-size atlas. */
    fun atlasScale(style: TextStyle): Float = if (fontScale(style) > 1.5f) 2f else 1f
}
