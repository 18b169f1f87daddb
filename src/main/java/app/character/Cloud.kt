package app.character

import landscape.Part

/** A cloud layer of the village sky. */
class Cloud : Part()
