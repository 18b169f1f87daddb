package yo.weather.ui.mp

import android.app.Activity

/** The weather alerts of the location in extra "abstractId". */
class WeatherAlertListActivity : Activity()
