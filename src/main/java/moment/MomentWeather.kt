package moment

import weather.ProviderWeather

/** The weather at the moment's place as its provider reports it; null until known. */
class MomentWeather {
    private var providerWeather: ProviderWeather? = null

    fun getProviderWeather(): ProviderWeather? = providerWeather

    fun setProviderWeather(value: ProviderWeather?) {
        providerWeather = value
    }
}
