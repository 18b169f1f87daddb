package yo.radar

import android.app.Activity

/** The radar map, centered on extras "latitude" and "longitude", for extra "locationId". */
class RadarActivity : Activity()
