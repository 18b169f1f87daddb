/*
 * Checks with Robolectric that YoModelHelper.initNetworking installs a fresh shared HttpClients
 * client on each call. It also checks that openStoreRatePage starts a view of the store rate link,
 * and opens the store's web page instead when no app resolves that link.
 */
package yo.lib.mp.model

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import network.HttpClients
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import platform.Platform
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class YoModelHelperTest {
    /**
     * The web address the fallback must open, with its referrer query already URL-encoded.
     */
    private val web = "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"

    @Before
    fun setUp() = Platform.init(RuntimeEnvironment.getApplication())

    @Test
    fun initNetworkingSharesANewClient() {
        YoModelHelper.initNetworking()
        val first = HttpClients.getClient()
        YoModelHelper.initNetworking()
        assertNotNull(first)
        // A second call replaces the client, so the one read after it is a different object.
        assertNotSame(first, HttpClients.getClient())
    }

    @Test
    fun ratePageOpensStoreLink() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        YoModelHelper.openStoreRatePage(activity)
        // Without checkActivities, the shadow application records a started intent whether or not
        // anything resolves it, so the store link itself is seen here.
        assertEquals(StoreUtil.getProductRatePageUrl(), shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun ratePageFallsBackToWebPageWhenNoAppTakesStoreLink() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // With checkActivities on, starting an intent that no registered activity resolves fails.
        // Only the web address is registered, to a browser, so the store link fails and
        // openStoreRatePage must fall back to that address.
        shadowOf(activity.application).checkActivities(true)
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser)
        YoModelHelper.openStoreRatePage(activity)
        assertEquals(web, shadowOf(activity).nextStartedActivity.dataString)
    }
}
