/*
 * Shows the portrait, full-screen home screen: the last saved score, plus taps that lead to
 * records, info or the game screen. All seven game cards open the same gameFragment destination.
 * They differ only by the integer stored under "selected.game", numbered 1 to 7 in the order their
 * listeners are set up here.
 */
package com.draterex.app.fragments

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager
import com.draterex.app.R

class MainFragment : Fragment(R.layout.fragment_main) {

    override fun onResume() {
        super.onResume()
        activity?.requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
        // Immersive sticky full screen with hidden navigation
        activity?.window?.decorView?.systemUiVisibility = 4870

        // Set in onResume rather than onViewCreated, so the score is read again each time this
        // screen comes back to the foreground, for example when navigated back to.
        requireView().findViewById<TextView>(R.id.textLastGameScoreMainValue).text = getSavedLastScore().toString()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(R.id.buttonRecordsMain).setOnClickListener {
            findNavController().navigate(R.id.recordsFragment)
        }

        requireView().findViewById<ImageView>(R.id.buttonInfoMain).setOnClickListener {
            findNavController().navigate(R.id.infoFragment)
        }

        requireView().findViewById<ImageView>(R.id.imgCardFortuneTiger).setOnClickListener {
            // gameFragment learns which card was tapped only through this argument, so changing a
            // number changes which card it is told was chosen.
            findNavController().navigate(R.id.gameFragment, bundleOf("selected.game" to 1))
        }

        requireView().findViewById<ImageView>(R.id.imgCardBigBassBonanza).setOnClickListener {
            findNavController().navigate(R.id.gameFragment, bundleOf("selected.game" to 2))
        }

        requireView().findViewById<ImageView>(R.id.imgCardMidasFortune).setOnClickListener {
            findNavController().navigate(R.id.gameFragment, bundleOf("selected.game" to 3))
        }

        requireView().findViewById<ImageView>(R.id.imgCardGatesOfOlympus).setOnClickListener {
            findNavController().navigate(R.id.gameFragment, bundleOf("selected.game" to 4))
        }

        requireView().findViewById<ImageView>(R.id.imgCardSweetBonanza).setOnClickListener {
            findNavController().navigate(R.id.gameFragment, bundleOf("selected.game" to 5))
        }

        requireView().findViewById<ImageView>(R.id.imgCardFortuneGods).setOnClickListener {
            findNavController().navigate(R.id.gameFragment, bundleOf("selected.game" to 6))
        }

        requireView().findViewById<ImageView>(R.id.imgCardDoubleFortune).setOnClickListener {
            findNavController().navigate(R.id.gameFragment, bundleOf("selected.game" to 7))
        }
    }

    /**
     * Uses the same key and default of 10 as InfoFragment, so both screens show the same value;
     * changing one without the other would make them disagree.
     */
    private fun getSavedLastScore(): Int {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        return sharedPreferences.getInt("saved.last.score", 10)
    }
}
