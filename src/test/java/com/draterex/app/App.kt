package com.draterex.app

import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.PreferenceManager
import com.draterex.app.activities.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Drives the app from its start for the tests, as a person would. */
val prefs: SharedPreferences
    get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

fun start(policyAccepted: Boolean = true): MainActivity {
    prefs.edit().putBoolean("saved.is.privacy.policy.accepted", policyAccepted).commit()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

val MainActivity.navHost get() = supportFragmentManager.primaryNavigationFragment as NavHostFragment
val MainActivity.destination get() = navHost.navController.currentDestination?.id
val MainActivity.screen: Fragment get() = navHost.childFragmentManager.primaryNavigationFragment!!

fun id(name: String) = RuntimeEnvironment.getApplication().resources.getIdentifier(name, "id", "com.draterex.app")

fun <T : View> MainActivity.view(name: String): T = findViewById(id(name))

fun MainActivity.click(name: String) {
    view<View>(name).performClick()
    idle()
}
