package sys

import platform.Platform
import util.RsAndroidUtil

/** Device traits read once and kept; [update] reads them again only when forced or not yet read. */
object DeviceProfile {
    var isTv = false
        private set
    private var isRead = false

    fun update(force: Boolean) {
        if (isRead && !force) {
            return
        }
        isTv = RsAndroidUtil.isTv(Platform.getContext())
        isRead = true
    }
}
