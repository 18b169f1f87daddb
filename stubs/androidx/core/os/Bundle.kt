// Stand-in for androidx.core.os.bundleOf (androidx.core is not served): a Bundle from string keys.
package androidx.core.os

import android.os.Bundle
import platform.BundleConverter

fun bundleOf(vararg pairs: Pair<String, Any?>): Bundle = BundleConverter.toBundle(mapOf(*pairs))
