package uc

import oc.Element

/** The house's holiday garland symbol. */
class Garland(symbol: String) : Element(symbol, 0f)
