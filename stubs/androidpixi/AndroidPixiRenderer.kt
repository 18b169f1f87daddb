// Stand-in for the Android GL renderer of the pixi port (androidpixi.AndroidPixiRenderer): the
// renderer stand-in as a GL view's renderer; draws nothing.
package androidpixi

import rs.lib.mp.pixi.PixiRenderer

class AndroidPixiRenderer : PixiRenderer()
