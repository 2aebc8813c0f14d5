/*
 * Prints the screen the app opens on and its visible texts rather than asserting anything. It
 * builds the activity without writing the policy flag.
 */
package com.draterex.app

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.draterex.app.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starts the app in Robolectric and prints the screen shown; run it as the README says. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = activity.screen
        println("Screen: ${screen.javaClass.simpleName}")
        printTexts(screen.requireView())
    }

    private fun printTexts(view: View) {
        if (view is WebView) println("  web page: ${view.url}")
        // A WebView's URL is printed before the visibility check, so a page that is hidden while
        // loading is still reported; hidden views and their children are skipped.
        if (!view.isShown) return
        if (view is TextView) println("  ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
