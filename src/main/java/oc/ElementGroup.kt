package oc

import landscape.Part

/** A group of parts sharing one sprite tree and distance. */
class ElementGroup : Part()
