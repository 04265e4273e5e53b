// Stand-in for AppMetrica's YandexMetrica (com.yandex.metrica): the analytics service's servers
// can't be reached from here. It reports each event to the app's log, under the tag "AppMetrica",
// in the order that the app reports them.
package com.yandex.metrica

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log

object YandexMetrica {

    const val LOG_TAG = "AppMetrica"

    @JvmStatic
    fun activate(context: Context, config: YandexMetricaConfig) {
        Log.i(LOG_TAG, "activated for ${context.packageName}")
    }

    /** Reports each activity that the user comes to, as the service's session tracking does. */
    @JvmStatic
    fun enableActivityAutoTracking(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                Log.i(LOG_TAG, "activity resumed: ${activity.javaClass.simpleName}")
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    @JvmStatic
    fun reportEvent(eventName: String) {
        Log.i(LOG_TAG, "event: $eventName")
    }
}
