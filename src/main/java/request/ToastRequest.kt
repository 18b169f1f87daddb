package request

/** A panel asks the host to show [text] for [length] milliseconds. */
class ToastRequest(val text: String, val length: Int)
