package yo.weather.ui.mp

import android.app.Activity

/** One weather alert: extras "alertId" and "abstractId" (the location). */
class WeatherAlertActivity : Activity()
