/*
 * Hosts activity_main and passes two callbacks on to a PrivacyPolicyFragment when it is the first
 * child of the primary navigation fragment. Back presses go to it first and may be consumed there,
 * and activity results reach it after the base handling.
 */
package com.draterex.app.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.draterex.app.R
import com.draterex.app.fragments.PrivacyPolicyFragment

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val currentFragment = supportFragmentManager
            .primaryNavigationFragment?.childFragmentManager?.fragments?.first()

        if (currentFragment is PrivacyPolicyFragment) {
            // The fragment decides: true means its WebView went back a page, false falls through
            // to the default back behaviour.
            if (!currentFragment.onBackPressed()) {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val currentFragment = supportFragmentManager
            .primaryNavigationFragment?.childFragmentManager?.fragments?.first()

        if (currentFragment is PrivacyPolicyFragment) {
            currentFragment.activityResult(requestCode, resultCode, data)
        }
    }
}
