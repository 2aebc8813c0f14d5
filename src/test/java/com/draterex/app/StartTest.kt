/*
 * Checks a first launch with no saved flag: the application must be exposed as
 * Application.appContext, and the policy screen must be the first destination.
 */
package com.draterex.app

import androidx.navigation.fragment.NavHostFragment
import com.draterex.app.activities.MainActivity
import com.draterex.app.application.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun appStartsOnThePolicyScreen() {
        // Built directly rather than with start(), so no policy flag is written.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertSame(RuntimeEnvironment.getApplication(), Application.appContext)
        val navHost = activity.supportFragmentManager.primaryNavigationFragment as NavHostFragment
        assertEquals(R.id.privacyPolicyFragment, navHost.navController.currentDestination?.id)
    }
}
