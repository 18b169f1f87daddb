package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/** The "please wait" message over the scene. */
class ProgressView(context: Context, attrs: AttributeSet?) : TextView(context, attrs)
