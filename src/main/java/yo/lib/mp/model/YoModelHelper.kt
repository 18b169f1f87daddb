/*
 * Holds app-wide helpers: one opens the store rating page from an activity, falling back to a
 * fixed web address if no app handles the first link, and another builds an HTTP client and hands
 * it to HttpClients. It also offers a locator for an XML resource.
 */
package yo.lib.mp.model

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import platform.Platform

import okhttp3.OkHttpClient

import network.HttpClients

import xml.XmlLocator
import xml.XmlResourceLocator

import yo.lib.mp.model.mp.R

object YoModelHelper {

    private fun buildOkHttpClient(): OkHttpClient {
        val builder = HttpClients.createBuilder(false)
        return builder.build()
    }

    /**
     * Created once, when YoModelHelper is first used, so Platform.getContext() is called at that
     * moment.
     */
    val remoteConfigDefaultsXmlLocator: XmlLocator =
        XmlResourceLocator(Platform.getContext(), R.xml.remote_config_defaults)

    @JvmStatic
    fun openStoreRatePage(activity: Activity) {
        val url = StoreUtil.getProductRatePageUrl()
        val playIntent = Intent(Intent.ACTION_VIEW)
        // Setting the parsed URL as the intent's data lets the system choose which app handles it.
        playIntent.setData(Uri.parse(url))
        try {
            activity.startActivity(playIntent)
        } catch (t: ActivityNotFoundException) {
            // No app can handle the store link, open the web page instead
            val browserIntent = Intent(Intent.ACTION_VIEW)
            browserIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"))
            activity.startActivity(browserIntent)
        }
    }

    /**
     * Each call builds a new client and passes it to HttpClients.
     */
    fun initNetworking() {
        val okHttpClient = buildOkHttpClient()
        HttpClients.setOkHttpClient(okHttpClient)
    }
}
