package xml

import android.content.Context
import org.xmlpull.v1.XmlPullParser

/** An XML document among the app's res/xml resources. */
class XmlResourceLocator(private val context: Context, private val resId: Int) : XmlLocator {
    override fun openParser(): XmlPullParser = context.resources.getXml(resId)
}
