/*
 * Shows a portrait, full-screen info screen with the last saved score, plus buttons that open the
 * records screen or return to the previous destination.
 */
package com.draterex.app.fragments

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager
import com.draterex.app.R

class InfoFragment : Fragment(R.layout.fragment_info) {

    override fun onResume() {
        super.onResume()
        activity?.requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
        // Immersive sticky full screen with hidden navigation
        activity?.window?.decorView?.systemUiVisibility = 4870
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The score is read once, when the view is created, so unlike MainFragment it is not
        // refreshed on resume.
        requireView().findViewById<TextView>(R.id.textLastGameScoreInfoValue).text = getSavedLastScore().toString()

        requireView().findViewById<ImageView>(R.id.buttonRecordsInfo).setOnClickListener {
            findNavController().navigate(R.id.recordsFragment)
        }

        requireView().findViewById<ImageView>(R.id.buttonGamesInfo).setOnClickListener {
            // Pops the back stack instead of navigating, so it returns to whichever screen opened
            // this one without adding a new destination.
            findNavController().popBackStack()
        }
    }

    /**
     * Reads the score from default shared preferences; when nothing is stored under the key, the
     * screen shows 10.
     */
    private fun getSavedLastScore(): Int {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        return sharedPreferences.getInt("saved.last.score", 10)
    }
}
