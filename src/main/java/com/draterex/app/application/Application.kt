/*
 * Stores the application context in a static field when the process starts, and holds the request
 * code used by the policy screen's image chooser.
 */
package com.draterex.app.application

import android.content.Context

class Application : android.app.Application() {

    companion object {
        lateinit var appContext: Context
        const val REQUEST_CODE_IMAGE_CHOOSER = 108
    }

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
    }
}
