// Stand-in for the UI's keeper handler (ui.KeeperHandler), the part of the renderer's keeper that
// holds on to the stage's UI resources; keeps only its controller.
package ui

import rs.lib.mp.pixi.KeeperController

class KeeperHandler(val controller: KeeperController)
