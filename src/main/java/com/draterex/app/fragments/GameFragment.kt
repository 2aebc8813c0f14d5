/*
 * Runs one of seven slot-style mini games in a single fragment. The integer argument
 * "selected.game" (1 to 7) picks the layout to inflate, the view IDs to look up, and the five
 * symbol drawables passed to initGameViews. The player sets a bet with plus and minus buttons.
 * Start deducts the bet from the balance and calls initRound, which shuffles all nine cells for
 * 700 ms and then calls initRoundEnd at 1400 ms to compare cells 4, 5 and 6 and pay out. The click
 * listeners and the runnables posted on a main-looper Handler share the fields score, bestScore,
 * scoreRound and coefficient. Balances persist per game in default SharedPreferences: onResume
 * loads them, each round end saves them, and onDestroy cancels pending callbacks and saves the
 * last balance.
 */
package com.draterex.app.fragments

import android.annotation.SuppressLint
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.pm.ActivityInfo
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager
import com.draterex.app.R
import kotlin.random.Random

/**
 * Lifecycle order matters here: onCreateView creates the handler and inflates the layout,
 * onViewCreated wires the listeners to views of that layout, and onResume then uses requireView to
 * show the saved balance. Moving the score loading earlier than onViewCreated would fail, because
 * no view exists yet. All game state lives in this instance's fields, so each variant reads and
 * writes them through the selectedGame branches.
 */
class GameFragment : Fragment() {

    /**
     * Created in onCreateView on the main looper. Every delayed step of a round is posted through
     * this one handler: the shuffle steps, the round end and the highlight reset. That lets
     * onDestroy drop them all with a single call. While it is still null, every handler?. call is
     * skipped, so none of those steps would run.
     */
    private var handler: Handler? = null

    /**
     * Game number from the arguments; only 1 to 7 select a layout and a key set. At 0 or any other
     * value, every when block in this class matches nothing.
     */
    private var selectedGame = 0
    /**
     * Player's balance. The initial 10 is replaced in onResume by the saved value, which also
     * defaults to 10. It is lowered by the bet when Start is pressed and raised by coefficient *
     * bet in initRoundEnd. A balance of 0 at round end is turned back into 10.
     */
    private var score = 10
    /**
     * Highest balance reached for the current game, loaded in onResume. initRoundEnd only ever
     * replaces it with a larger score, so it never decreases within this code.
     */
    private var bestScore = 10
    /**
     * Current bet. The plus and minus listeners keep it between 0 and score, and a value of 0
     * makes Start do nothing. It is cleared to 0 after every round and in onResume.
     */
    private var scoreRound = 0
    /**
     * Payout multiplier set by initRoundEnd: 5 when cells 4–6 all match, 2 for any matching pair,
     * and 0 otherwise. It is reset to 0 in onResume.
     */
    private var coefficient = 0

    /**
     * Preference keys for the balance, one per game, read by initGetScore and written by
     * initSaveScore. Renaming one makes the stored value unreachable, and getSavedScore then
     * returns its default of 10 for that game.
     */
    private var keyPreferencesScoreFortuneTiger = "saved.score.fortune.tiger"
    private var keyPreferencesScoreBigBassBonanza = "saved.score.big.bass.bonanza"
    private var keyPreferencesScoreMidasFortune = "saved.score.midas.fortune"
    private var keyPreferencesScoreGatesOfOlympus = "saved.score.gates.of.olympus"
    private var keyPreferencesScoreSweetBonanza = "saved.score.sweet.bonanza"
    private var keyPreferencesScoreFortuneGods = "saved.score.fortune.gods"
    private var keyPreferencesScoreDoubleFortune = "saved.score.double.fortune"

    /**
     * Preference keys for the best score, one per game, read by initGetBestScore and written by
     * initSaveBestScore. They are kept separate from the balance keys so a refill to 10 never
     * overwrites the best.
     */
    private var keyPreferencesBestScoreFortuneTiger = "saved.best.score.fortune.tiger"
    private var keyPreferencesBestScoreBigBassBonanza = "saved.best.score.big.bass.bonanza"
    private var keyPreferencesBestScoreMidasFortune = "saved.best.score.midas.fortune"
    private var keyPreferencesBestScoreGatesOfOlympus = "saved.best.score.gates.of.olympus"
    private var keyPreferencesBestScoreSweetBonanza = "saved.best.score.sweet.bonanza"
    private var keyPreferencesBestScoreFortuneGods = "saved.best.score.fortune.gods"
    private var keyPreferencesBestScoreDoubleFortune = "saved.best.score.double.fortune"

    /**
     * Also creates the handler, so it exists before any click can post a round step. When
     * selectedGame is outside 1 to 7 this returns null, and the fragment then has no view, so
     * onViewCreated is not called for it.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        handler = Handler(Looper.getMainLooper())

        // If there are no arguments, selectedGame keeps its current value, which is 0 on a fresh
        // instance, so the else branch returns null.
        arguments?.let { bundle ->
            selectedGame = bundle.getInt("selected.game", 0)
        }

        // Each game number maps to its own layout. Those layouts must carry the ID names that
        // onViewCreated and initGetScore look up for the same number.
        return when (selectedGame) {
            1 -> {
                inflater.inflate(R.layout.fragment_fortune_tiger, container, false)
            }

            2 -> {
                inflater.inflate(R.layout.fragment_big_bass_bonanza, container, false)
            }

            3 -> {
                inflater.inflate(R.layout.fragment_midas_fortune, container, false)
            }

            4 -> {
                inflater.inflate(R.layout.fragment_gates_of_olympus, container, false)
            }

            5 -> {
                inflater.inflate(R.layout.fragment_sweet_bonanza, container, false)
            }

            6 -> {
                inflater.inflate(R.layout.fragment_fortune_gods, container, false)
            }

            7 -> {
                inflater.inflate(R.layout.fragment_double_fortune, container, false)
            }

            else -> null
        }
    }

    /**
     * For the chosen game, looks up fifteen views: back, start, minus, plus, the bet and balance
     * texts, and nine symbol cells. It then hands them, with that game's five symbol drawables, to
     * initGameViews. Each layout must define every ID of its branch. A missing ID yields null,
     * which Kotlin rejects when it is passed to the non-null parameters of initGameViews.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reads the same argument key again, with the same default, so this value agrees with the
        // one used for inflation.
        arguments?.let { bundle ->
            selectedGame = bundle.getInt("selected.game", 0)
        }

        // There is no else branch, so for an unknown game number no listener is installed.
        when (selectedGame) {

            // Cells 1 to 9 are passed in order. Only the fourth, fifth and sixth reach
            // initRoundEnd for scoring, so swapping these IDs changes which cells are judged.
            1 -> {
                val buttonBack =
                    requireView().findViewById<ImageView>(R.id.buttonBackFortuneTiger)
                val buttonStart =
                    requireView().findViewById<FrameLayout>(R.id.buttonStartFortuneTiger)
                val buttonMinusScore =
                    requireView().findViewById<TextView>(R.id.buttonMinusScoreFortuneTiger)
                val buttonPlusScore =
                    requireView().findViewById<TextView>(R.id.buttonPlusScoreFortuneTiger)
                val textScoreRoundValue =
                    requireView().findViewById<TextView>(R.id.textScoreRoundFortuneTigerValue)
                val textScoreValue =
                    requireView().findViewById<TextView>(R.id.textScoreFortuneTigerValue)
                val imgItem1 =
                    requireView().findViewById<ImageView>(R.id.imgItemFortuneTiger1)
                val imgItem2 =
                    requireView().findViewById<ImageView>(R.id.imgItemFortuneTiger2)
                val imgItem3 =
                    requireView().findViewById<ImageView>(R.id.imgItemFortuneTiger3)
                val imgItem4 =
                    requireView().findViewById<ImageView>(R.id.imgItemFortuneTiger4)
                val imgItem5 =
                    requireView().findViewById<ImageView>(R.id.imgItemFortuneTiger5)
                val imgItem6 =
                    requireView().findViewById<ImageView>(R.id.imgItemFortuneTiger6)
                val imgItem7 =
                    requireView().findViewById<ImageView>(R.id.imgItemFortuneTiger7)
                val imgItem8 =
                    requireView().findViewById<ImageView>(R.id.imgItemFortuneTiger8)
                val imgItem9 =
                    requireView().findViewById<ImageView>(R.id.imgItemFortuneTiger9)

                // The five drawable IDs form this game's symbol set. setRandomImage picks among
                // them uniformly, so their order has no effect on the odds.
                initGameViews(
                    buttonBack,
                    buttonStart,
                    buttonMinusScore,
                    buttonPlusScore,
                    textScoreRoundValue,
                    textScoreValue,
                    imgItem1,
                    imgItem2,
                    imgItem3,
                    imgItem4,
                    imgItem5,
                    imgItem6,
                    imgItem7,
                    imgItem8,
                    imgItem9,
                    R.drawable.img_item_fortune_tiger_1,
                    R.drawable.img_item_fortune_tiger_2,
                    R.drawable.img_item_fortune_tiger_3,
                    R.drawable.img_item_fortune_tiger_4,
                    R.drawable.img_item_fortune_tiger_5
                )
            }

            // Branches 2 to 7 repeat the wiring of branch 1, differing only in the ID suffix and
            // the drawable set. Adding a game takes a layout in onCreateView, a branch here, two
            // preference keys, and a branch in each of the four selectedGame-based score helpers.
            2 -> {
                val buttonBack =
                    requireView().findViewById<ImageView>(R.id.buttonBackBigBassBonanza)
                val buttonStart =
                    requireView().findViewById<FrameLayout>(R.id.buttonStartBigBassBonanza)
                val buttonMinusScore =
                    requireView().findViewById<TextView>(R.id.buttonMinusScoreBigBassBonanza)
                val buttonPlusScore =
                    requireView().findViewById<TextView>(R.id.buttonPlusScoreBigBassBonanza)
                val textScoreRoundValue =
                    requireView().findViewById<TextView>(R.id.textScoreRoundBigBassBonanzaValue)
                val textScoreValue =
                    requireView().findViewById<TextView>(R.id.textScoreBigBassBonanzaValue)
                val imgItem1 =
                    requireView().findViewById<ImageView>(R.id.imgItemBigBassBonanza1)
                val imgItem2 =
                    requireView().findViewById<ImageView>(R.id.imgItemBigBassBonanza2)
                val imgItem3 =
                    requireView().findViewById<ImageView>(R.id.imgItemBigBassBonanza3)
                val imgItem4 =
                    requireView().findViewById<ImageView>(R.id.imgItemBigBassBonanza4)
                val imgItem5 =
                    requireView().findViewById<ImageView>(R.id.imgItemBigBassBonanza5)
                val imgItem6 =
                    requireView().findViewById<ImageView>(R.id.imgItemBigBassBonanza6)
                val imgItem7 =
                    requireView().findViewById<ImageView>(R.id.imgItemBigBassBonanza7)
                val imgItem8 =
                    requireView().findViewById<ImageView>(R.id.imgItemBigBassBonanza8)
                val imgItem9 =
                    requireView().findViewById<ImageView>(R.id.imgItemBigBassBonanza9)

                initGameViews(
                    buttonBack,
                    buttonStart,
                    buttonMinusScore,
                    buttonPlusScore,
                    textScoreRoundValue,
                    textScoreValue,
                    imgItem1,
                    imgItem2,
                    imgItem3,
                    imgItem4,
                    imgItem5,
                    imgItem6,
                    imgItem7,
                    imgItem8,
                    imgItem9,
                    R.drawable.img_item_big_bass_bonanza_1,
                    R.drawable.img_item_big_bass_bonanza_2,
                    R.drawable.img_item_big_bass_bonanza_3,
                    R.drawable.img_item_big_bass_bonanza_4,
                    R.drawable.img_item_big_bass_bonanza_5
                )
            }

            3 -> {
                val buttonBack =
                    requireView().findViewById<ImageView>(R.id.buttonBackMidasFortune)
                val buttonStart =
                    requireView().findViewById<FrameLayout>(R.id.buttonStartMidasFortune)
                val buttonMinusScore =
                    requireView().findViewById<TextView>(R.id.buttonMinusScoreMidasFortune)
                val buttonPlusScore =
                    requireView().findViewById<TextView>(R.id.buttonPlusScoreMidasFortune)
                val textScoreRoundValue =
                    requireView().findViewById<TextView>(R.id.textScoreRoundMidasFortuneValue)
                val textScoreValue =
                    requireView().findViewById<TextView>(R.id.textScoreMidasFortuneValue)
                val imgItem1 =
                    requireView().findViewById<ImageView>(R.id.imgItemMidasFortune1)
                val imgItem2 =
                    requireView().findViewById<ImageView>(R.id.imgItemMidasFortune2)
                val imgItem3 =
                    requireView().findViewById<ImageView>(R.id.imgItemMidasFortune3)
                val imgItem4 =
                    requireView().findViewById<ImageView>(R.id.imgItemMidasFortune4)
                val imgItem5 =
                    requireView().findViewById<ImageView>(R.id.imgItemMidasFortune5)
                val imgItem6 =
                    requireView().findViewById<ImageView>(R.id.imgItemMidasFortune6)
                val imgItem7 =
                    requireView().findViewById<ImageView>(R.id.imgItemMidasFortune7)
                val imgItem8 =
                    requireView().findViewById<ImageView>(R.id.imgItemMidasFortune8)
                val imgItem9 =
                    requireView().findViewById<ImageView>(R.id.imgItemMidasFortune9)

                initGameViews(
                    buttonBack,
                    buttonStart,
                    buttonMinusScore,
                    buttonPlusScore,
                    textScoreRoundValue,
                    textScoreValue,
                    imgItem1,
                    imgItem2,
                    imgItem3,
                    imgItem4,
                    imgItem5,
                    imgItem6,
                    imgItem7,
                    imgItem8,
                    imgItem9,
                    R.drawable.img_item_midas_fortune_1,
                    R.drawable.img_item_midas_fortune_2,
                    R.drawable.img_item_midas_fortune_3,
                    R.drawable.img_item_midas_fortune_4,
                    R.drawable.img_item_midas_fortune_5
                )
            }

            4 -> {
                val buttonBack =
                    requireView().findViewById<ImageView>(R.id.buttonBackGatesOfOlympus)
                val buttonStart =
                    requireView().findViewById<FrameLayout>(R.id.buttonStartGatesOfOlympus)
                val buttonMinusScore =
                    requireView().findViewById<TextView>(R.id.buttonMinusScoreGatesOfOlympus)
                val buttonPlusScore =
                    requireView().findViewById<TextView>(R.id.buttonPlusScoreGatesOfOlympus)
                val textScoreRoundValue =
                    requireView().findViewById<TextView>(R.id.textScoreRoundGatesOfOlympusValue)
                val textScoreValue =
                    requireView().findViewById<TextView>(R.id.textScoreGatesOfOlympusValue)
                val imgItem1 =
                    requireView().findViewById<ImageView>(R.id.imgItemGatesOfOlympus1)
                val imgItem2 =
                    requireView().findViewById<ImageView>(R.id.imgItemGatesOfOlympus2)
                val imgItem3 =
                    requireView().findViewById<ImageView>(R.id.imgItemGatesOfOlympus3)
                val imgItem4 =
                    requireView().findViewById<ImageView>(R.id.imgItemGatesOfOlympus4)
                val imgItem5 =
                    requireView().findViewById<ImageView>(R.id.imgItemGatesOfOlympus5)
                val imgItem6 =
                    requireView().findViewById<ImageView>(R.id.imgItemGatesOfOlympus6)
                val imgItem7 =
                    requireView().findViewById<ImageView>(R.id.imgItemGatesOfOlympus7)
                val imgItem8 =
                    requireView().findViewById<ImageView>(R.id.imgItemGatesOfOlympus8)
                val imgItem9 =
                    requireView().findViewById<ImageView>(R.id.imgItemGatesOfOlympus9)

                initGameViews(
                    buttonBack,
                    buttonStart,
                    buttonMinusScore,
                    buttonPlusScore,
                    textScoreRoundValue,
                    textScoreValue,
                    imgItem1,
                    imgItem2,
                    imgItem3,
                    imgItem4,
                    imgItem5,
                    imgItem6,
                    imgItem7,
                    imgItem8,
                    imgItem9,
                    R.drawable.img_item_gates_of_olympus_1,
                    R.drawable.img_item_gates_of_olympus_2,
                    R.drawable.img_item_gates_of_olympus_3,
                    R.drawable.img_item_gates_of_olympus_4,
                    R.drawable.img_item_gates_of_olympus_5
                )
            }

            5 -> {
                val buttonBack =
                    requireView().findViewById<ImageView>(R.id.buttonBackSweetBonanza)
                val buttonStart =
                    requireView().findViewById<FrameLayout>(R.id.buttonStartSweetBonanza)
                val buttonMinusScore =
                    requireView().findViewById<TextView>(R.id.buttonMinusScoreSweetBonanza)
                val buttonPlusScore =
                    requireView().findViewById<TextView>(R.id.buttonPlusScoreSweetBonanza)
                val textScoreRoundValue =
                    requireView().findViewById<TextView>(R.id.textScoreRoundSweetBonanzaValue)
                val textScoreValue =
                    requireView().findViewById<TextView>(R.id.textScoreSweetBonanzaValue)
                val imgItem1 =
                    requireView().findViewById<ImageView>(R.id.imgItemSweetBonanza1)
                val imgItem2 =
                    requireView().findViewById<ImageView>(R.id.imgItemSweetBonanza2)
                val imgItem3 =
                    requireView().findViewById<ImageView>(R.id.imgItemSweetBonanza3)
                val imgItem4 =
                    requireView().findViewById<ImageView>(R.id.imgItemSweetBonanza4)
                val imgItem5 =
                    requireView().findViewById<ImageView>(R.id.imgItemSweetBonanza5)
                val imgItem6 =
                    requireView().findViewById<ImageView>(R.id.imgItemSweetBonanza6)
                val imgItem7 =
                    requireView().findViewById<ImageView>(R.id.imgItemSweetBonanza7)
                val imgItem8 =
                    requireView().findViewById<ImageView>(R.id.imgItemSweetBonanza8)
                val imgItem9 =
                    requireView().findViewById<ImageView>(R.id.imgItemSweetBonanza9)

                initGameViews(
                    buttonBack,
                    buttonStart,
                    buttonMinusScore,
                    buttonPlusScore,
                    textScoreRoundValue,
                    textScoreValue,
                    imgItem1,
                    imgItem2,
                    imgItem3,
                    imgItem4,
                    imgItem5,
                    imgItem6,
                    imgItem7,
                    imgItem8,
                    imgItem9,
                    R.drawable.img_item_sweet_bonanza_1,
                    R.drawable.img_item_sweet_bonanza_2,
                    R.drawable.img_item_sweet_bonanza_3,
                    R.drawable.img_item_sweet_bonanza_4,
                    R.drawable.img_item_sweet_bonanza_5
                )
            }

            6 -> {
                val buttonBack =
                    requireView().findViewById<ImageView>(R.id.buttonBackFortuneGods)
                val buttonStart =
                    requireView().findViewById<FrameLayout>(R.id.buttonStartFortuneGods)
                val buttonMinusScore =
                    requireView().findViewById<TextView>(R.id.buttonMinusScoreFortuneGods)
                val buttonPlusScore =
                    requireView().findViewById<TextView>(R.id.buttonPlusScoreFortuneGods)
                val textScoreRoundValue =
                    requireView().findViewById<TextView>(R.id.textScoreRoundFortuneGodsValue)
                val textScoreValue =
                    requireView().findViewById<TextView>(R.id.textScoreFortuneGodsValue)
                val imgItem1 =
                    requireView().findViewById<ImageView>(R.id.imgItemFortuneGods1)
                val imgItem2 =
                    requireView().findViewById<ImageView>(R.id.imgItemFortuneGods2)
                val imgItem3 =
                    requireView().findViewById<ImageView>(R.id.imgItemFortuneGods3)
                val imgItem4 =
                    requireView().findViewById<ImageView>(R.id.imgItemFortuneGods4)
                val imgItem5 =
                    requireView().findViewById<ImageView>(R.id.imgItemFortuneGods5)
                val imgItem6 =
                    requireView().findViewById<ImageView>(R.id.imgItemFortuneGods6)
                val imgItem7 =
                    requireView().findViewById<ImageView>(R.id.imgItemFortuneGods7)
                val imgItem8 =
                    requireView().findViewById<ImageView>(R.id.imgItemFortuneGods8)
                val imgItem9 =
                    requireView().findViewById<ImageView>(R.id.imgItemFortuneGods9)

                initGameViews(
                    buttonBack,
                    buttonStart,
                    buttonMinusScore,
                    buttonPlusScore,
                    textScoreRoundValue,
                    textScoreValue,
                    imgItem1,
                    imgItem2,
                    imgItem3,
                    imgItem4,
                    imgItem5,
                    imgItem6,
                    imgItem7,
                    imgItem8,
                    imgItem9,
                    R.drawable.img_item_fortune_gods_1,
                    R.drawable.img_item_fortune_gods_2,
                    R.drawable.img_item_fortune_gods_3,
                    R.drawable.img_item_fortune_gods_4,
                    R.drawable.img_item_fortune_gods_5
                )
            }

            7 -> {
                val buttonBack =
                    requireView().findViewById<ImageView>(R.id.buttonBackDoubleFortune)
                val buttonStart =
                    requireView().findViewById<FrameLayout>(R.id.buttonStartDoubleFortune)
                val buttonMinusScore =
                    requireView().findViewById<TextView>(R.id.buttonMinusScoreDoubleFortune)
                val buttonPlusScore =
                    requireView().findViewById<TextView>(R.id.buttonPlusScoreDoubleFortune)
                val textScoreRoundValue =
                    requireView().findViewById<TextView>(R.id.textScoreRoundDoubleFortuneValue)
                val textScoreValue =
                    requireView().findViewById<TextView>(R.id.textScoreDoubleFortuneValue)
                val imgItem1 =
                    requireView().findViewById<ImageView>(R.id.imgItemDoubleFortune1)
                val imgItem2 =
                    requireView().findViewById<ImageView>(R.id.imgItemDoubleFortune2)
                val imgItem3 =
                    requireView().findViewById<ImageView>(R.id.imgItemDoubleFortune3)
                val imgItem4 =
                    requireView().findViewById<ImageView>(R.id.imgItemDoubleFortune4)
                val imgItem5 =
                    requireView().findViewById<ImageView>(R.id.imgItemDoubleFortune5)
                val imgItem6 =
                    requireView().findViewById<ImageView>(R.id.imgItemDoubleFortune6)
                val imgItem7 =
                    requireView().findViewById<ImageView>(R.id.imgItemDoubleFortune7)
                val imgItem8 =
                    requireView().findViewById<ImageView>(R.id.imgItemDoubleFortune8)
                val imgItem9 =
                    requireView().findViewById<ImageView>(R.id.imgItemDoubleFortune9)

                initGameViews(
                    buttonBack,
                    buttonStart,
                    buttonMinusScore,
                    buttonPlusScore,
                    textScoreRoundValue,
                    textScoreValue,
                    imgItem1,
                    imgItem2,
                    imgItem3,
                    imgItem4,
                    imgItem5,
                    imgItem6,
                    imgItem7,
                    imgItem8,
                    imgItem9,
                    R.drawable.img_item_double_fortune_1,
                    R.drawable.img_item_double_fortune_2,
                    R.drawable.img_item_double_fortune_3,
                    R.drawable.img_item_double_fortune_4,
                    R.drawable.img_item_double_fortune_5
                )
            }
        }
    }

    /**
     * removeCallbacksAndMessages(null) removes every pending runnable on this handler. That
     * includes unfinished shuffle steps, a scheduled initRoundEnd and the rotation resets. If the
     * fragment is destroyed mid-round, the bet has already been subtracted from score. That
     * lowered value is what saveLastScore stores, while the per-game balance key still holds the
     * value saved at the last round end.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler?.removeCallbacksAndMessages(null)
        // Writes under one key shared by all seven games, so it holds the balance of whichever
        // game was destroyed most recently.
        saveLastScore(score)
    }

    /**
     * Runs each time the fragment returns to the foreground. It locks portrait, clears the bet and
     * the multiplier, and reloads the balance and best score from preferences. Because
     * initRoundEnd saves the balance after every round, the reloaded value matches the last
     * completed round.
     */
    override fun onResume() {
        super.onResume()
        activity?.requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Immersive sticky fullscreen with hidden navigation bar
        activity?.window?.decorView?.systemUiVisibility = 4870
        // Cleared so a bet or multiplier from before the pause cannot carry into the next Start
        // press.
        coefficient = 0
        scoreRound = 0
        // Needs the inflated view, which is why it is called here rather than in onCreateView. For
        // an unknown game number its when block matches nothing, so requireView is never reached.
        initGetScore()
        initGetBestScore()
    }

    /**
     * Loads the balance for selectedGame into score and shows it in that game's balance text. The
     * ID is looked up again here rather than reusing the one captured in initGameViews. For an
     * unknown game number, score keeps its previous value.
     */
    @SuppressLint("SetTextI18n")
    private fun initGetScore() {
        when (selectedGame) {
            1 -> {
                score = getSavedScore(keyPreferencesScoreFortuneTiger)
                requireView().findViewById<TextView>(R.id.textScoreFortuneTigerValue).text =
                    score.toString()
            }

            2 -> {
                score = getSavedScore(keyPreferencesScoreBigBassBonanza)
                requireView().findViewById<TextView>(R.id.textScoreBigBassBonanzaValue).text =
                    score.toString()
            }

            3 -> {
                score = getSavedScore(keyPreferencesScoreMidasFortune)
                requireView().findViewById<TextView>(R.id.textScoreMidasFortuneValue).text =
                    score.toString()
            }

            4 -> {
                score = getSavedScore(keyPreferencesScoreGatesOfOlympus)
                requireView().findViewById<TextView>(R.id.textScoreGatesOfOlympusValue).text =
                    score.toString()
            }

            5 -> {
                score = getSavedScore(keyPreferencesScoreSweetBonanza)
                requireView().findViewById<TextView>(R.id.textScoreSweetBonanzaValue).text =
                    score.toString()
            }

            6 -> {
                score = getSavedScore(keyPreferencesScoreFortuneGods)
                requireView().findViewById<TextView>(R.id.textScoreFortuneGodsValue).text =
                    score.toString()
            }

            7 -> {
                score = getSavedScore(keyPreferencesScoreDoubleFortune)
                requireView().findViewById<TextView>(R.id.textScoreDoubleFortuneValue).text =
                    score.toString()
            }
        }
    }

    /**
     * The parameter shadows the score field, so callers decide which value is stored. initRoundEnd
     * passes the post-round balance after any refill to 10.
     */
    private fun initSaveScore(score: Int) {
        when (selectedGame) {
            1 -> {
                saveScore(keyPreferencesScoreFortuneTiger, score)
            }

            2 -> {
                saveScore(keyPreferencesScoreBigBassBonanza, score)
            }

            3 -> {
                saveScore(keyPreferencesScoreMidasFortune, score)
            }

            4 -> {
                saveScore(keyPreferencesScoreGatesOfOlympus, score)
            }

            5 -> {
                saveScore(keyPreferencesScoreSweetBonanza, score)
            }

            6 -> {
                saveScore(keyPreferencesScoreFortuneGods, score)
            }

            7 -> {
                saveScore(keyPreferencesScoreDoubleFortune, score)
            }
        }
    }

    /**
     * Only sets the field; no text on screen is updated here. For an unknown game number,
     * bestScore keeps its previous value.
     */
    private fun initGetBestScore() {
        when (selectedGame) {
            1 -> {
                bestScore = getSavedBestScore(keyPreferencesBestScoreFortuneTiger)
            }

            2 -> {
                bestScore = getSavedBestScore(keyPreferencesBestScoreBigBassBonanza)
            }

            3 -> {
                bestScore = getSavedBestScore(keyPreferencesBestScoreMidasFortune)
            }

            4 -> {
                bestScore = getSavedBestScore(keyPreferencesBestScoreGatesOfOlympus)
            }

            5 -> {
                bestScore = getSavedBestScore(keyPreferencesBestScoreSweetBonanza)
            }

            6 -> {
                bestScore = getSavedBestScore(keyPreferencesBestScoreFortuneGods)
            }

            7 -> {
                bestScore = getSavedBestScore(keyPreferencesBestScoreDoubleFortune)
            }
        }
    }

    /**
     * The parameter shadows the field. initRoundEnd calls this only after it has raised bestScore,
     * passing the same value.
     */
    private fun initSaveBestScore(bestScore: Int) {
        when (selectedGame) {
            1 -> {
                saveBestScore(keyPreferencesBestScoreFortuneTiger, bestScore)
            }

            2 -> {
                saveBestScore(keyPreferencesBestScoreBigBassBonanza, bestScore)
            }

            3 -> {
                saveBestScore(keyPreferencesBestScoreMidasFortune, bestScore)
            }

            4 -> {
                saveBestScore(keyPreferencesBestScoreGatesOfOlympus, bestScore)
            }

            5 -> {
                saveBestScore(keyPreferencesBestScoreSweetBonanza, bestScore)
            }

            6 -> {
                saveBestScore(keyPreferencesBestScoreFortuneGods, bestScore)
            }

            7 -> {
                saveBestScore(keyPreferencesBestScoreDoubleFortune, bestScore)
            }
        }
    }

    /**
     * Installs the four click listeners. Each closure captures the view references and the
     * drawable IDs, while the bet and balance live in the shared fields. Because those fields are
     * reloaded in onResume, the listeners always act on the current game's saved state.
     */
    private fun initGameViews(
        buttonBack: ImageView,
        buttonStart: FrameLayout,
        buttonMinusScore: TextView,
        buttonPlusScore: TextView,
        textScoreRoundValue: TextView,
        textScoreValue: TextView,
        imgItem1: ImageView,
        imgItem2: ImageView,
        imgItem3: ImageView,
        imgItem4: ImageView,
        imgItem5: ImageView,
        imgItem6: ImageView,
        imgItem7: ImageView,
        imgItem8: ImageView,
        imgItem9: ImageView,
        imgForItem1: Int,
        imgForItem2: Int,
        imgForItem3: Int,
        imgForItem4: Int,
        imgForItem5: Int
    ) {

        // Start acts only with a non-zero bet. The plus listener never lets the bet exceed score,
        // so the subtraction below cannot push the balance under 0.
        buttonStart.setOnClickListener {
            if (scoreRound != 0) {
                // Locks the bet controls and Start for the whole round. They are unlocked only by
                // the runnable that initRoundEnd posts 3040 ms after it runs, which is 4440 ms
                // after this click. The back button stays active throughout.
                buttonMinusScore.isClickable = false
                buttonPlusScore.isClickable = false
                buttonStart.isClickable = false

                // The bet is taken up front. For example, a balance of 10 with a bet of 3 shows 7
                // during the spin, and any payout is added to that 7.
                score -= scoreRound
                textScoreValue.text = score.toString()

                initRound(
                    buttonStart,
                    buttonMinusScore,
                    buttonPlusScore,
                    textScoreRoundValue,
                    textScoreValue,
                    imgItem1,
                    imgItem2,
                    imgItem3,
                    imgItem4,
                    imgItem5,
                    imgItem6,
                    imgItem7,
                    imgItem8,
                    imgItem9,
                    imgForItem1,
                    imgForItem2,
                    imgForItem3,
                    imgForItem4,
                    imgForItem5
                )
            }
        }

        // Lowers the bet by one but not below 0. Since Start ignores a bet of 0, pressing minus
        // down to 0 leaves Start inert.
        buttonMinusScore.setOnClickListener {
            if (scoreRound != 0) {
                scoreRound -= 1
                textScoreRoundValue.text = scoreRound.toString()
            }
        }

        // Raises the bet by one up to the balance. With a balance of 2 and a bet of 2, the else
        // branch keeps it at 2. Since the bet is 0 after every round, it never starts above score.
        buttonPlusScore.setOnClickListener {
            if (scoreRound < score)
                scoreRound += 1
            else scoreRound = score

            textScoreRoundValue.text = scoreRound.toString()
        }

        // Leaves the game through the navigation back stack. If this fragment is then destroyed,
        // onDestroy cancels any pending round steps and saves the balance.
        buttonBack.setOnClickListener {
            findNavController().popBackStack()
        }
    }

    /**
     * Starts an independent shuffle chain on each of the nine cells. All chains are posted at the
     * same moment, so the cells change in step every 100 ms. The final image change happens at 700
     * ms, and initRoundEnd runs at 1400 ms, after all cells have settled. Only cells 4, 5 and 6
     * are forwarded for scoring; the other cells are shuffled but not judged.
     */
    private fun initRound(
        buttonStart: FrameLayout,
        buttonMinusScore: TextView,
        buttonPlusScore: TextView,
        textScoreRoundValue: TextView,
        textScoreValue: TextView,
        imgItem1: ImageView,
        imgItem2: ImageView,
        imgItem3: ImageView,
        imgItem4: ImageView,
        imgItem5: ImageView,
        imgItem6: ImageView,
        imgItem7: ImageView,
        imgItem8: ImageView,
        imgItem9: ImageView,
        imgForItem1: Int,
        imgForItem2: Int,
        imgForItem3: Int,
        imgForItem4: Int,
        imgForItem5: Int
    ) {
        initRoundAnimation(
            imgItem1,
            imgForItem1,
            imgForItem2,
            imgForItem3,
            imgForItem4,
            imgForItem5
        )
        initRoundAnimation(
            imgItem2,
            imgForItem1,
            imgForItem2,
            imgForItem3,
            imgForItem4,
            imgForItem5
        )
        initRoundAnimation(
            imgItem3,
            imgForItem1,
            imgForItem2,
            imgForItem3,
            imgForItem4,
            imgForItem5
        )
        initRoundAnimation(
            imgItem4,
            imgForItem1,
            imgForItem2,
            imgForItem3,
            imgForItem4,
            imgForItem5
        )
        initRoundAnimation(
            imgItem5,
            imgForItem1,
            imgForItem2,
            imgForItem3,
            imgForItem4,
            imgForItem5
        )
        initRoundAnimation(
            imgItem6,
            imgForItem1,
            imgForItem2,
            imgForItem3,
            imgForItem4,
            imgForItem5
        )
        initRoundAnimation(
            imgItem7,
            imgForItem1,
            imgForItem2,
            imgForItem3,
            imgForItem4,
            imgForItem5
        )
        initRoundAnimation(
            imgItem8,
            imgForItem1,
            imgForItem2,
            imgForItem3,
            imgForItem4,
            imgForItem5
        )
        initRoundAnimation(
            imgItem9,
            imgForItem1,
            imgForItem2,
            imgForItem3,
            imgForItem4,
            imgForItem5
        )

        // The 1400 ms delay must stay above the last shuffle step at 700 ms plus its 100 ms slide.
        // Otherwise initRoundEnd could read a drawable that is about to change.
        handler?.postDelayed({
            initRoundEnd(
                imgItem4,
                imgItem5,
                imgItem6,
                buttonStart,
                buttonMinusScore,
                buttonPlusScore,
                textScoreRoundValue,
                textScoreValue
            )
        }, 1400)
    }

    /**
     * Reads the drawables now shown in cells 4, 5 and 6 and compares their bitmaps. It chooses the
     * multiplier, spins the matching cells as a highlight, applies the payout, updates the best
     * score and saves the balance. Controls are unlocked later by the posted reset runnable, not
     * here.
     */
    @SuppressLint("SetTextI18n")
    private fun initRoundEnd(
        imgItem4: ImageView,
        imgItem5: ImageView,
        imgItem6: ImageView,
        buttonStart: FrameLayout,
        buttonMinusScore: TextView,
        buttonPlusScore: TextView,
        textScoreRoundValue: TextView,
        textScoreValue: TextView
    ) {
        // Each symbol drawable must be a BitmapDrawable. If a symbol resource is another drawable
        // type, such as a vector, the lines below throw IllegalStateException on the main thread.
        val drawable1 = imgItem4.drawable
        val drawable2 = imgItem5.drawable
        val drawable3 = imgItem6.drawable

        // Преобразуем Drawable в Bitmap
        val bitmap1 = (drawable1 as? BitmapDrawable)?.bitmap
            ?: throw IllegalStateException("drawable1 is not a BitmapDrawable")
        val bitmap2 = (drawable2 as? BitmapDrawable)?.bitmap
            ?: throw IllegalStateException("drawable2 is not a BitmapDrawable")
        val bitmap3 = (drawable3 as? BitmapDrawable)?.bitmap
            ?: throw IllegalStateException("drawable3 is not a BitmapDrawable")

        // The triple check comes first, so three equal symbols pay 5 rather than falling into a
        // pair branch. For example, with a balance of 10 and a bet of 3: 7 + 5 * 3 = 22.
        if (bitmap1 == bitmap2 && bitmap1 == bitmap3) {

            // A rotation of 2160 degrees is six full turns spread over 3040 ms.
            imgItem4.animate().rotation(2160f).setDuration(3040).start()
            imgItem5.animate().rotation(2160f).setDuration(3040).start()
            imgItem6.animate().rotation(2160f).setDuration(3040).start()

            coefficient = 5
            // The delay equals the spin duration, so the reset fires as the spin ends. The
            // zero-duration rotation snaps the cells back to 0 degrees before the controls are
            // unlocked for the next round.
            handler?.postDelayed({
                imgItem4.animate().rotation(0f).setDuration(0).start()
                imgItem5.animate().rotation(0f).setDuration(0).start()
                imgItem6.animate().rotation(0f).setDuration(0).start()
                buttonMinusScore.isClickable = true
                buttonPlusScore.isClickable = true
                buttonStart.isClickable = true
            }, 3040)

        } else if (bitmap1 == bitmap2) {

            // Cells 4 and 5 match. Every pair pays 2; for example, a bet of 3 from a balance of 10
            // ends at 7 + 2 * 3 = 13.
            imgItem4.animate().rotation(2160f).setDuration(3040).start()
            imgItem5.animate().rotation(2160f).setDuration(3040).start()

            coefficient = 2
            handler?.postDelayed({
                imgItem4.animate().rotation(0f).setDuration(0).start()
                imgItem5.animate().rotation(0f).setDuration(0).start()
                buttonMinusScore.isClickable = true
                buttonPlusScore.isClickable = true
                buttonStart.isClickable = true
            }, 3040)

        } else if (bitmap1 == bitmap3) {

            // Cells 4 and 6 match while cell 5 differs; only those two cells are spun and later
            // reset.
            imgItem4.animate().rotation(2160f).setDuration(3040).start()
            imgItem6.animate().rotation(2160f).setDuration(3040).start()

            coefficient = 2
            handler?.postDelayed({
                imgItem4.animate().rotation(0f).setDuration(0).start()
                imgItem6.animate().rotation(0f).setDuration(0).start()
                buttonMinusScore.isClickable = true
                buttonPlusScore.isClickable = true
                buttonStart.isClickable = true
            }, 3040)

        } else if (bitmap2 == bitmap3) {

            // Cells 5 and 6 match while cell 4 differs; only those two spin.
            imgItem5.animate().rotation(2160f).setDuration(3040).start()
            imgItem6.animate().rotation(2160f).setDuration(3040).start()

            coefficient = 2
            handler?.postDelayed({
                imgItem5.animate().rotation(0f).setDuration(0).start()
                imgItem6.animate().rotation(0f).setDuration(0).start()
                buttonMinusScore.isClickable = true
                buttonPlusScore.isClickable = true
                buttonStart.isClickable = true
            }, 3040)

        } else {

            // No match: only cell 4 spins. The multiplier is 0, so the balance stays at its
            // after-bet value, for example 7 from 10 with a bet of 3.
            imgItem4.animate().rotation(2160f).setDuration(3040).start()

            coefficient = 0
            handler?.postDelayed({
                imgItem4.animate().rotation(0f).setDuration(0).start()
                buttonMinusScore.isClickable = true
                buttonPlusScore.isClickable = true
                buttonStart.isClickable = true
            }, 3040)
        }

        // Applied immediately, while the highlight runnable is still pending, so the new balance
        // shows before the controls unlock.
        score += coefficient * scoreRound

        // This comparison happens before the refill below, so a balance refilled to 10 never
        // counts as a new best. For example, a best of 10 and a new balance of 22 makes 22 the
        // saved best.
        if (score > bestScore) {
            bestScore = score
            initSaveBestScore(score)
        }

        // A balance of exactly 0 is refilled to 10 so the game can continue. For example, a
        // balance of 3 and a bet of 3 reaches 0 at Start; with no match it stays 0 and becomes 10
        // here.
        if (score == 0) score = 10
        // Saved after every round, so onResume and later visits reload this value.
        initSaveScore(score)
        textScoreValue.text = score.toString()
        // The bet is cleared and must be chosen again for the next round.
        scoreRound = 0
        textScoreRoundValue.text = scoreRound.toString()
    }

    /**
     * Runs eight steps on one cell, each a slide animation plus a new random symbol. The first
     * step runs at once, and each later one is posted 100 ms after the previous, at 0, 100, up to
     * 700 ms. The image set at 700 ms is the one initRoundEnd judges. If the handler is null, only
     * the first step runs.
     */
    private fun initRoundAnimation(
        imageView: ImageView,
        imgForItem1: Int,
        imgForItem2: Int,
        imgForItem3: Int,
        imgForItem4: Int,
        imgForItem5: Int
    ) {
        rotateAnimation(imageView)
        setRandomImage(imageView, imgForItem1, imgForItem2, imgForItem3, imgForItem4, imgForItem5)
        // Each step schedules the next one 100 ms later
        handler?.postDelayed({
            rotateAnimation(imageView)
            setRandomImage(imageView, imgForItem1, imgForItem2, imgForItem3, imgForItem4, imgForItem5)
            handler?.postDelayed({
                rotateAnimation(imageView)
                setRandomImage(imageView, imgForItem1, imgForItem2, imgForItem3, imgForItem4, imgForItem5)
                handler?.postDelayed({
                    rotateAnimation(imageView)
                    setRandomImage(imageView, imgForItem1, imgForItem2, imgForItem3, imgForItem4, imgForItem5)
                    handler?.postDelayed({
                        rotateAnimation(imageView)
                        setRandomImage(imageView, imgForItem1, imgForItem2, imgForItem3, imgForItem4, imgForItem5)
                        handler?.postDelayed({
                            rotateAnimation(imageView)
                            setRandomImage(imageView, imgForItem1, imgForItem2, imgForItem3, imgForItem4, imgForItem5)
                            handler?.postDelayed({
                                rotateAnimation(imageView)
                                setRandomImage(imageView, imgForItem1, imgForItem2, imgForItem3, imgForItem4, imgForItem5)
                                handler?.postDelayed({
                                    rotateAnimation(imageView)
                                    setRandomImage(imageView, imgForItem1, imgForItem2, imgForItem3, imgForItem4, imgForItem5)
                                }, 100)
                            }, 100)
                        }, 100)
                    }, 100)
                }, 100)
            }, 100)
        }, 100)
    }

    /**
     * Slides the cell down by its own height, then in from one height above back to its place.
     * height is read when this is called, so a cell that has not been laid out yet (height 0) does
     * not move.
     */
    private fun rotateAnimation(imageView: ImageView) {
        val translateDown =
            ObjectAnimator.ofFloat(
                imageView,
                "translationY",
                0.5f,
                imageView.height.toFloat()
            )
        val translateUp =
            ObjectAnimator.ofFloat(
                imageView,
                "translationY",
                -imageView.height.toFloat(),
                0.5f
            )

        // AnimatorSet's duration applies to each child animation. With the two parts played in
        // sequence, one step takes 100 ms, matching the spacing of the shuffle steps.
        AnimatorSet().apply {
            playSequentially(translateDown, translateUp)
            duration = 50
        }.start()
    }

    /**
     * Picks one of the five symbol resources uniformly and shows it in the given cell. The choice
     * is independent per call, so the cells do not influence each other.
     */
    private fun setRandomImage(
        imageView: ImageView,
        imgForItem1: Int,
        imgForItem2: Int,
        imgForItem3: Int,
        imgForItem4: Int,
        imgForItem5: Int
    ) {
        val images = arrayOf(
            imgForItem1,
            imgForItem2,
            imgForItem3,
            imgForItem4,
            imgForItem5
        )
        // Random.nextInt(5) returns 0 to 4. For the final picks of cells 4–6, all three share an
        // ID with probability 5/125, exactly two share one with 60/125, and all differ with
        // 60/125.
        imageView.setImageResource(images[Random.nextInt(images.size)])
    }

    /**
     * Writes into the app's default SharedPreferences. apply commits in memory at once and writes
     * to disk in the background, so the value is already visible to the next getInt.
     * requireActivity needs the fragment to be attached.
     */
    private fun saveScore(keyPreferences: String, score: Int) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        val editor = preferences.edit()
        editor.putInt(keyPreferences, score)
        editor.apply()
    }

    /**
     * Returns 10 when the key has never been written, so a first visit to any game starts with a
     * balance of 10.
     */
    private fun getSavedScore(keyPreferences: String): Int {
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        return preferences.getInt(keyPreferences, 10)
    }

    /**
     * Same write path as saveScore, used only for the per-game best-score keys.
     */
    private fun saveBestScore(keyPreferences: String, bestScore: Int) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        val editor = preferences.edit()
        editor.putInt(keyPreferences, bestScore)
        editor.apply()
    }

    /**
     * Defaults to 10, matching the starting balance, so a first round only counts as a new best
     * when the balance rises above 10.
     */
    private fun getSavedBestScore(keyPreferences: String): Int {
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        return preferences.getInt(keyPreferences, 10)
    }

    /**
     * Stores the balance under a single key shared by all games, written only from onDestroy.
     */
    private fun saveLastScore(lastScore: Int) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        val editor = preferences.edit()
        editor.putInt("saved.last.score", lastScore)
        editor.apply()
    }
}
