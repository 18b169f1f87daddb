package startup

import network.HttpClients
import yo.lib.mp.model.YoModelHelper

/** One-time app start work, whichever part of the boot gets there first: the shared HTTP client. */
object Startup {
    fun init() {
        if (HttpClients.getClient() == null) {
            YoModelHelper.initNetworking()
        }
    }
}
