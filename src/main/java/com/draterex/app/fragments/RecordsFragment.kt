/*
 * Shows saved scores on a records screen. When the view is created, it reads the last score and
 * one best score per key from the default shared preferences, and writes each into its text view.
 * Both read helpers fall back to 10 when a key has never been stored. Each resume re-applies the
 * portrait lock and the immersive full-screen flags. Two image buttons either pop back or open the
 * info screen.
 */
package com.draterex.app.fragments

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager
import com.draterex.app.R

class RecordsFragment : Fragment(R.layout.fragment_records) {

    /**
     * Runs on every resume, not only creation, so the orientation and hidden system bars are
     * restored after returning from another screen.
     */
    override fun onResume() {
        super.onResume()
        activity?.requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        activity?.window?.decorView?.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    /**
     * Same lookup as the last-score reader but with a caller-supplied key. A missing key yields
     * 10, so a game that was never saved shows 10 rather than 0.
     */
    private fun getSavedBestScore(keyPreferences: String): Int {
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        return preferences.getInt(keyPreferences, 10)
    }

    private fun getSavedLastScore(): Int {
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        return preferences.getInt("saved.last.score", 10)
    }

    /**
     * Values are read once here, so scores saved while this view is alive appear only after it is
     * recreated.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.textLastGameScoreRecordsValue).text =
            getSavedLastScore().toString()
        requireView().findViewById<TextView>(R.id.tvBestScoreFortuneTiger).text =
            getSavedBestScore("saved.best.score.fortune.tiger").toString()
        requireView().findViewById<TextView>(R.id.tvBestScoreBigBassBonanza).text =
            getSavedBestScore("saved.best.score.big.bass.bonanza").toString()
        requireView().findViewById<TextView>(R.id.tvBestScoreMidasFortune).text =
            getSavedBestScore("saved.best.score.midas.fortune").toString()
        requireView().findViewById<TextView>(R.id.tvBestScoreGatesOfOlympus).text =
            getSavedBestScore("saved.best.score.gates.of.olympus").toString()
        requireView().findViewById<TextView>(R.id.tvBestScoreSweetBonanza).text =
            getSavedBestScore("saved.best.score.sweet.bonanza").toString()
        requireView().findViewById<TextView>(R.id.tvBestScoreFortuneGods).text =
            getSavedBestScore("saved.best.score.fortune.gods").toString()
        requireView().findViewById<TextView>(R.id.tvBestScoreDoubleFortune).text =
            getSavedBestScore("saved.best.score.double.fortune").toString()
        // Pops the back stack instead of navigating forward, returning to the previous
        // destination.
        requireView().findViewById<ImageView>(R.id.buttonGamesRecords).setOnClickListener {
            findNavController().popBackStack()
        }
        requireView().findViewById<ImageView>(R.id.buttonInfoRecords).setOnClickListener {
            findNavController().navigate(R.id.infoFragment)
        }
    }

}
