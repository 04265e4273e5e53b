/*
 * Activates AppMetrica analytics when the application process starts, with automatic activity
 * tracking, and defines the preference key that marks first-launch reporting.
 */
package com.velrilor.loveapp

import android.app.Application

import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        val config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build()
        YandexMetrica.activate(applicationContext, config)
        YandexMetrica.enableActivityAutoTracking(this)
    }
}

const val APP_FIRST_LAUNCH_KEY = "app_first_launch"
