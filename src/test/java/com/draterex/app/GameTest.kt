/*
 * Checks one game screen through its buttons and the saved preferences: stake limits, what a round
 * takes and pays, how the current and best scores are saved, the locking of controls during the
 * animation, and that each of the seven games uses its own symbols and keys. Each round is timed
 * by moving the main looper's clock: after 1400 ms the tests read the result, and 3040 ms later
 * the controls are expected to unlock. The payout is worked out again here from the middle row's
 * drawables and then compared with the score shown and saved.
 */
package com.draterex.app

import android.view.View
import android.widget.ImageView
import com.draterex.app.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class GameTest {
    private val game = "FortuneTiger"

    /**
     * Clicks the game's card on the main menu and returns the same activity, so the call can
     * follow start().
     */
    private fun MainActivity.open(name: String = game) = apply { click("imgCard$name") }
    private fun MainActivity.stake() = text("textScoreRound${game}Value")
    /**
     * The drawables of cells 1 to 9, in order; comparing them by identity tells whether a spin
     * replaced them.
     */
    private fun MainActivity.cells(name: String = game) = (1..9).map { view<ImageView>("imgItem$name$it").drawable }

    /** The symbol resources shown in the middle row, cells 4 to 6. */
    private fun MainActivity.middleRow(name: String) = cells(name).subList(3, 6).map { shadowOf(it).createdFromResId }

    /**
     * The payout the tests expect for a row of resource ids: three equal symbols pay 5, two kinds
     * (a pair) pay 2, three different pay 0. For example, [a, a, b] has 2 distinct values, so it
     * pays 2.
     */
    private fun payout(row: List<Int>) = when (row.distinct().size) {
        1 -> 5
        2 -> 2
        else -> 0
    }

    @Test
    fun theStakeStaysBetweenZeroAndTheScore() {
        val activity = start().open()
        // Twelve presses on the starting score of 10 must stop at 10, because the stake cannot
        // exceed the score.
        repeat(12) { activity.click("buttonPlusScore$game") }
        assertEquals("10", activity.stake())
        // Eleven presses down from 10 must stop at 0 rather than going negative.
        repeat(11) { activity.click("buttonMinusScore$game") }
        assertEquals("0", activity.stake())

        val cells = activity.cells()
        // With a stake of 0, start must do nothing: the score stays 10, start stays clickable and
        // every cell keeps the same drawable.
        activity.click("buttonStart$game")
        assertEquals(10, activity.score(game))
        assertTrue(activity.view<View>("buttonStart$game").isClickable)
        activity.cells().forEachIndexed { index, cell -> assertSame(cells[index], cell) }
    }

    @Test
    fun aRoundTakesTheStakeAndPaysByTheMiddleRow() {
        val activity = start().open()
        val payouts = mutableSetOf<Int>()
        for (round in 1..60) {
            // Stops once a loss (0) and at least one other payout have been seen, so both the
            // paying path and the losing path are covered.
            if (0 in payouts && payouts.size > 1) break
            val before = activity.score(game)
            val cells = activity.cells()
            activity.click("buttonPlusScore$game")
            activity.click("buttonStart$game")
            // The stake is taken as soon as start is pressed, before any result, and every cell
            // gets a new drawable at once.
            assertEquals(before - 1, activity.score(game))
            activity.cells().forEachIndexed { index, cell -> assertNotSame(cells[index], cell) }

            idle(1400)
            val payout = payout(activity.middleRow(game))
            payouts += payout
            // A score that would land on 0 is expected to become 10. For example, before 1 with
            // payout 0 gives 0, so 10 is expected; with payout 2 the result is 2.
            val expected = (before - 1 + payout).let { if (it == 0) 10 else it }
            assertEquals(expected, activity.score(game))
            assertEquals("0", activity.stake())
            assertEquals(expected, prefs.getInt("saved.score.fortune.tiger", -1))
            // Waits out the rest of the animation so that the next round's presses are not ignored
            // while the controls are locked.
            idle(3040)
        }
        assertTrue(0 in payouts && payouts.size > 1)
    }

    @Test
    fun aNewBestIsSavedAndAScoreOfZeroBecomesTen() {
        val activity = start().open()
        var newBest = false
        var reset = false
        for (round in 1..40) {
            if (newBest && reset) break
            // The default of 10 matches the starting score, so before anything is saved the best
            // counts as 10.
            val best = prefs.getInt("saved.best.score.fortune.tiger", 10)
            // The whole score is staked: a win at least doubles it, a loss leaves 0.
            val score = activity.playRound(game, activity.score(game))
            // The saved best must be the higher of the previous best and the new score.
            assertEquals(maxOf(best, score), prefs.getInt("saved.best.score.fortune.tiger", 10))
            if (score > best) newBest = true
            if (score == 10) reset = true
            assertEquals(score, prefs.getInt("saved.score.fortune.tiger", -1))
        }
        assertTrue(newBest && reset)
    }

    @Test
    fun leavingSavesTheLastScoreAndEachGameKeepsItsOwn() {
        val activity = start().open()
        val score = activity.playRound(game, 1)
        // Leaving the game screen is what should write saved.last.score.
        activity.back()
        assertEquals(score, prefs.getInt("saved.last.score", -1))

        activity.open()
        assertEquals(score, activity.score(game))
        activity.back()
        // A game that has not been played must show the starting 10, not the other game's score,
        // because each game has its own key.
        activity.open("DoubleFortune")
        assertEquals(10, activity.score("DoubleFortune"))
    }

    @Test
    fun controlsStayLockedUntilTheAnimationEndsAndBackReturns() {
        val activity = start().open()
        // Frames, and so the animations, run only as the clock moves; it moves in steps of 10 ms
        // so that each frame and each delayed step runs close to its time.
        ShadowChoreographer.setPaused(true)
        activity.click("buttonPlusScore$game")
        activity.click("buttonStart$game")
        val controls = listOf("buttonMinusScore", "buttonPlusScore", "buttonStart").map { activity.view<View>(it + game) }
        // 440 steps of 10 ms make 4400 ms, which is still short of 1400 + 3040 = 4440 ms.
        repeat(440) { idle(10) }
        assertTrue(controls.none { it.isClickable })
        // Another 100 ms brings the clock to 4500 ms, past 4440 ms.
        repeat(10) { idle(10) }
        assertTrue(controls.all { it.isClickable })

        // The game's own back button, not the system back, must lead to the main menu.
        activity.click("buttonBack$game")
        assertEquals(R.id.mainFragment, activity.destination)
    }

    @Test
    fun everyGamePlaysWithItsOwnSymbolsAndKeys() {
        val activity = start()
        games.forEach { (name, key) ->
            activity.open(name)
            val symbols = (1..5).map {
                // The key's dots become underscores in the drawable name. For example, key a.b
                // gives img_item_a_b_3 for the third symbol.
                activity.resources.getIdentifier("img_item_${key.replace('.', '_')}_$it", "drawable", activity.packageName)
            }
            activity.click("buttonPlusScore$name")
            activity.click("buttonStart$name")
            idle(1400)
            val row = activity.middleRow(name)
            assertTrue(symbols.containsAll(row))
            // 9 is the starting 10 less the one-point stake, because each game starts from its own
            // unplayed score.
            assertEquals(9 + payout(row), prefs.getInt("saved.score.$key", -1))
            idle(3040)
            activity.back()
        }
    }
}
