package app.weather.foreca

import yo.lib.mp.model.radar.AuthenticationData

/** A cached source of radar authentication; when set, ForecaWebClient makes no login request. */
fun interface AuthProvider {
    fun provide(): AuthenticationData?
}
