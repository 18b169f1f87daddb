package xml

import org.xmlpull.v1.XmlPullParser

/** Where an XML document (the remote-config defaults) is read from. */
interface XmlLocator {
    fun openParser(): XmlPullParser
}
