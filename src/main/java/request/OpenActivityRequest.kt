package request

/** A panel asks the host to open an activity: 9 location properties, 12 location settings, 13 speech. */
class OpenActivityRequest(val activityId: Int, val params: Map<String, Any?>?)
