// Stand-in for AppMetrica's YandexMetricaConfig (com.yandex.metrica): the analytics service's servers
// can't be reached from here, and the served client refuses the app's placeholder API key.
package com.yandex.metrica

class YandexMetricaConfig private constructor(val apiKey: String) {

    class Builder internal constructor(private val apiKey: String) {
        fun build() = YandexMetricaConfig(apiKey)
    }

    companion object {
        @JvmStatic
        fun newConfigBuilder(apiKey: String) = Builder(apiKey)
    }
}
