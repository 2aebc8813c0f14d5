// Drives the app from its start for the tests, as a person would.
package com.draterex.app

import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.PreferenceManager
import com.draterex.app.activities.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

val prefs: SharedPreferences
    get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

fun start(policyAccepted: Boolean = true): MainActivity = launch(policyAccepted).get()

/** Like [start], but hands back the controller, for tests that recreate the activity. */
fun launch(policyAccepted: Boolean): ActivityController<MainActivity> {
    // The flag is committed before the activity is built, so the first screen already sees it.
    // commit returns only once the write is done.
    prefs.edit().putBoolean("saved.is.privacy.policy.accepted", policyAccepted).commit()
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/**
 * Runs the main-looper tasks that fall due within the given time. With 0 it runs only those
 * already due.
 */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

val MainActivity.navHost get() = supportFragmentManager.primaryNavigationFragment as NavHostFragment
val MainActivity.destination get() = navHost.navController.currentDestination?.id
/**
 * Throws if no screen is shown in the nav host yet.
 */
val MainActivity.screen: Fragment get() = navHost.childFragmentManager.primaryNavigationFragment!!

/**
 * getIdentifier returns 0 for an unknown name, so a misspelt view name finds no view.
 */
fun id(name: String) = RuntimeEnvironment.getApplication().resources.getIdentifier(name, "id", "com.draterex.app")

fun <T : View> MainActivity.view(name: String): T = findViewById(id(name))

fun MainActivity.click(name: String) {
    view<View>(name).performClick()
    idle()
}

/** The seven games in `selected.game` order: the part of their view ids and of their keys. */
val games = listOf(
    "FortuneTiger" to "fortune.tiger", "BigBassBonanza" to "big.bass.bonanza",
    "MidasFortune" to "midas.fortune", "GatesOfOlympus" to "gates.of.olympus",
    "SweetBonanza" to "sweet.bonanza", "FortuneGods" to "fortune.gods", "DoubleFortune" to "double.fortune"
)

fun MainActivity.text(name: String) = view<TextView>(name).text.toString()

fun MainActivity.score(game: String) = text("textScore${game}Value").toInt()

/** Stakes `stake`, spins and waits until the controls unlock again; returns the new score. */
fun MainActivity.playRound(game: String, stake: Int): Int {
    // The stake presses need no idling between them. Only the start press waits for the round.
    repeat(stake) { view<View>("buttonPlusScore$game").performClick() }
    click("buttonStart$game")
    // The reels stop and pay after 1400 ms, and the controls unlock 3040 ms after that: 4440 ms in
    // all.
    idle(1400 + 3040)
    return score(game)
}

fun MainActivity.back() {
    onBackPressed()
    idle()
}
