// Stand-in for the native spine manager factory (u7.SpineManagerFactory).
package u7

import rs.lib.mp.pixi.PixiRenderer

object SpineManagerFactory {
    fun create(renderer: PixiRenderer): SpineManagerHolder = SpineManagerHolder(renderer)
}
