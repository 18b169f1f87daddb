package device

import android.os.Build
import debug.DebugFlags
import platform.Platform
import util.RsAndroidUtil

/** What kind of device the app runs on. */
object DeviceInfo {
    fun getModel(): String = Build.MODEL ?: ""

    fun getName(): String = Build.DEVICE ?: ""

    fun isTablet(): Boolean = Platform.getContext().resources.configuration.smallestScreenWidthDp >= 600

    fun isPhone(): Boolean = !isTablet() && !RsAndroidUtil.isTv(Platform.getContext())

    /** The TV diagnostics are offered in debug runs only. */
    fun isTvDebugEnabled(): Boolean = DebugFlags.isDebug
}
