/*
 * Checks the main, records and info screens against the saved preferences, and the buttons that
 * move between them. Scores are written before start() or while a screen is shown, to find which
 * screens read them and when. For example, the main menu is expected to read saved.last.score
 * again each time it is shown. The last test makes a new score by playing and checks that it shows
 * in all three places.
 */
package com.draterex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    @Test
    fun mainMenuShowsTheLastScoreAndOpensEachScreen() {
        val activity = start()
        // With nothing saved, the last score shows as 10.
        assertEquals("10", activity.text("textLastGameScoreMainValue"))
        // Written while the menu is already shown, so it should appear only after coming back to
        // the menu.
        prefs.edit().putInt("saved.last.score", 37).commit()

        activity.click("buttonRecordsMain")
        assertEquals(R.id.recordsFragment, activity.destination)
        activity.back()
        assertEquals("37", activity.text("textLastGameScoreMainValue"))
        activity.click("buttonInfoMain")
        assertEquals(R.id.infoFragment, activity.destination)
        activity.back()

        games.forEachIndexed { index, (game, _) ->
            activity.click("imgCard$game")
            assertEquals(R.id.gameFragment, activity.destination)
            // The selected.game argument starts at 1 and follows the order of games, so the first
            // card passes 1.
            assertEquals(index + 1, activity.screen.requireArguments().getInt("selected.game"))
            assertNotNull(activity.view("buttonStart$game"))
            activity.back()
        }
        assertEquals(R.id.mainFragment, activity.destination)
    }

    @Test
    fun recordsShowTheLastAndEachBestScore() {
        // Saves a best only for the games at even positions (0, 2, 4, 6), with the values 20 to 23
        // in that order. The other three games must show the default of 10.
        val written = games.filterIndexed { index, _ -> index % 2 == 0 }.mapIndexed { index, (game, key) ->
            prefs.edit().putInt("saved.best.score.$key", 20 + index).commit()
            game to 20 + index
        }.toMap()
        prefs.edit().putInt("saved.last.score", 42).commit()
        val activity = start()
        activity.click("buttonRecordsMain")
        assertEquals("42", activity.text("textLastGameScoreRecordsValue"))
        games.forEach { (game, _) ->
            assertEquals("${written[game] ?: 10}", activity.text("tvBestScore$game"))
        }

        activity.click("buttonInfoRecords")
        assertEquals(R.id.infoFragment, activity.destination)
        activity.back()
        activity.click("buttonGamesRecords")
        assertEquals(R.id.mainFragment, activity.destination)
    }

    @Test
    fun infoShowsTheLastScoreAndOpensRecords() {
        // Written before start(), so the info screen must read it when it opens.
        prefs.edit().putInt("saved.last.score", 25).commit()
        val activity = start()
        activity.click("buttonInfoMain")
        assertEquals("25", activity.text("textLastGameScoreInfoValue"))

        activity.click("buttonRecordsInfo")
        assertEquals(R.id.recordsFragment, activity.destination)
        activity.back()
        activity.click("buttonGamesInfo")
        assertEquals(R.id.mainFragment, activity.destination)
    }

    @Test
    fun aScoreMadeInAGameShowsInTheMenuAndRecords() {
        val activity = start()
        activity.click("imgCardBigBassBonanza")
        // Staking the whole score either wins above the best of 10 or falls back to 10.
        var score = 10
        // Stakes the whole score for up to 40 rounds and stops at the first score above 10, which
        // is also a new best over the default 10.
        for (round in 1..40) {
            score = activity.playRound("BigBassBonanza", score)
            if (score > 10) break
        }
        assertTrue(score > 10)
        // Leaving the game saves the last score, which the main menu and records should then show.
        activity.back()
        assertEquals("$score", activity.text("textLastGameScoreMainValue"))
        activity.click("buttonRecordsMain")
        assertEquals("$score", activity.text("textLastGameScoreRecordsValue"))
        assertEquals("$score", activity.text("tvBestScoreBigBassBonanza"))
    }
}
