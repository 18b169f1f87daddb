package yo.activity

/** The launch intent carries a value the app can't read. */
class YoActivityInputException(message: String) : Exception(message)
