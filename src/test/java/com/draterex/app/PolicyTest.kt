/*
 * Checks the privacy policy screen that opens when the policy has not been accepted. It covers the
 * offline panel and retry, loading the policy page in a WebView with JavaScript and an android
 * interface, and the page's accept and cancel calls. It also covers the fall back to the main menu
 * when the main frame fails to load, back through the page history, and the image file chooser.
 * Robolectric's ShadowWebView records URLs, history and the clients that were set without loading
 * anything, so the tests call the client callbacks themselves. Acceptance is read back from
 * saved.is.privacy.policy.accepted.
 */
package com.draterex.app

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.draterex.app.activities.MainActivity
import com.draterex.app.fragments.PrivacyPolicyFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class PolicyTest {
    /**
     * The page the screen is expected to load; a submit counts only while the current page is on
     * this address's host.
     */
    private val policyUrl = "https://policy.example/terms"
    private val connectivity get() = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)

    private val MainActivity.webView get() = view<WebView>("privacyPolicyView")
    private val MainActivity.web: ShadowWebView get() = shadowOf(webView)

    /** Calls the page's `android` interface from another thread, as the WebView does. */
    private fun MainActivity.fromPage(call: (PrivacyPolicyFragment) -> Unit) {
        // The fragment itself is registered as the interface named android, so the page's calls
        // reach its methods.
        val page = web.getJavascriptInterface("android") as PrivacyPolicyFragment
        // Runs the call on another thread and waits for it to finish. It then idles the main
        // looper so that any work the call posted to the main thread is done before the asserts.
        Thread { call(page) }.apply { start(); join() }
        idle()
    }

    @Test
    fun offlineShowsThePanelAndTryAgainChecksAgain() {
        // Kept so the network can be brought back later; a null active network is what makes the
        // device look offline.
        val online = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val activity = start(policyAccepted = false)
        assertEquals(View.GONE, activity.view<View>("imgLogotype").visibility)
        assertEquals(View.VISIBLE, activity.view<View>("panelNoInternetConnection").visibility)
        assertNull(activity.webView.url)

        shadowOf(connectivity).setActiveNetworkInfo(online)
        // Try again must check the network again, hide the panel, show the logo and load the page.
        activity.click("buttonTryAgain")
        assertEquals(View.GONE, activity.view<View>("panelNoInternetConnection").visibility)
        assertEquals(View.VISIBLE, activity.view<View>("imgLogotype").visibility)
        assertEquals(policyUrl, activity.webView.url)
    }

    @Test
    fun onlineLoadsThePolicyPageAndShowsItWhenLoaded() {
        val activity = start(policyAccepted = false)
        assertEquals(policyUrl, activity.webView.url)
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertTrue(activity.web.getJavascriptInterface("android") is PrivacyPolicyFragment)
        // The page must stay invisible until onPageFinished is called.
        assertEquals(View.INVISIBLE, activity.webView.visibility)

        // Called by hand, because the shadow WebView never finishes a load on its own.
        activity.web.webViewClient.onPageFinished(activity.webView, policyUrl)
        assertEquals(View.GONE, activity.view<View>("imgLogotype").visibility)
        assertEquals(View.VISIBLE, activity.webView.visibility)
    }

    @Test
    fun submitOnThePolicyHostAcceptsAndOpensTheMainMenu() {
        val activity = start(policyAccepted = false)
        // On another host, a submit must neither accept the policy nor leave the policy screen.
        activity.webView.loadUrl("https://elsewhere.example/terms")
        activity.fromPage { it.onSubmitClicked() }
        assertEquals(R.id.privacyPolicyFragment, activity.destination)
        assertFalse(prefs.getBoolean("saved.is.privacy.policy.accepted", false))

        // Same host as policyUrl, with a fragment added, so the submit should store the acceptance
        // and open the main menu.
        activity.webView.loadUrl("$policyUrl#accept")
        activity.fromPage { it.onSubmitClicked() }
        assertTrue(prefs.getBoolean("saved.is.privacy.policy.accepted", false))
        assertEquals(R.id.mainFragment, activity.destination)
    }

    @Test
    fun cancelOnThePolicyHostDeclinesAndFinishes() {
        val activity = start(policyAccepted = false)
        // Removed so that the false seen at the end can only come from the cancel call writing it.
        prefs.edit().remove("saved.is.privacy.policy.accepted").commit()
        activity.fromPage { it.onCancelClicked() }
        assertTrue(activity.isFinishing)
        // Read through prefs.all so that a missing key fails the check; getBoolean with a default
        // of false would not tell it apart.
        assertEquals(false, prefs.all["saved.is.privacy.policy.accepted"])
    }

    @Test
    fun loadErrorOpensTheMainMenuWithoutAccepting() {
        val activity = start(policyAccepted = false)
        // Minimal requests in which only the URL and the main-frame flag vary.
        fun request(mainFrame: Boolean, url: String) = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // Two errors on a resource that is not the main frame must leave the policy screen in
        // place.
        repeat(2) { activity.web.webViewClient.onReceivedError(activity.webView, request(false, "$policyUrl/logo.png"), error) }
        idle()
        assertEquals(R.id.privacyPolicyFragment, activity.destination)

        // An error on the main frame should open the main menu without storing an acceptance.
        activity.web.webViewClient.onReceivedError(activity.webView, request(true, policyUrl), error)
        idle()
        assertEquals(R.id.mainFragment, activity.destination)
        assertFalse(prefs.getBoolean("saved.is.privacy.policy.accepted", false))
    }

    @Test
    fun acceptedEarlierGoesStraightToTheMainMenu() {
        assertEquals(R.id.mainFragment, start(policyAccepted = true).destination)
    }

    @Test
    fun backGoesBackInThePageHistoryButNotToItsSecondEntry() {
        val activity = start(policyAccepted = false)
        listOf(policyUrl, "$policyUrl/a", "$policyUrl/b").forEach(activity.web::pushEntryToHistory)
        // With three entries the current index is 2, so back must move the page to index 1 and not
        // leave.
        activity.onBackPressed()
        assertEquals(1, activity.webView.copyBackForwardList().currentIndex)
        assertFalse(activity.isFinishing)

        // At index 1, back must not go to the first entry: goBack stays at its one earlier call
        // and the activity finishes instead.
        activity.onBackPressed()
        assertEquals(1, activity.web.goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileChooserResultReachesThePageCallback() {
        val activity = start(policyAccepted = false)
        val received = mutableListOf<Array<Uri>?>()
        activity.web.webChromeClient.onShowFileChooser(activity.webView, { received.add(it) }, null)
        val request = shadowOf(activity).nextStartedActivityForResult
        // The chooser is expected to start for a result with request code 108, wrapping a
        // GET_CONTENT intent for images.
        assertEquals(108, request.requestCode)
        val chooser = request.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        assertEquals("image/*", chooser.type)

        val image = Uri.parse("content://images/1")
        // A cancelled result, even with data, and an OK result without data must each deliver null
        // to the page's callback.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, Intent().setData(image))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(listOf(null, null), received)
        // An OK result with data delivers an array that holds just that URI.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(image))
        assertEquals(listOf(image), received.last()!!.toList())
    }

    @Test
    fun fileChooserResultAfterTheActivityIsRecreatedIsDropped() {
        // launch() returns the controller so the activity can be recreated while the chooser is
        // open. The result then reaches the new activity, which must drop it and stay on the
        // policy screen.
        val controller = launch(policyAccepted = false)
        controller.get().web.webChromeClient.onShowFileChooser(controller.get().webView, {}, null)
        val request = shadowOf(controller.get()).nextStartedActivityForResult
        // recreate() replaces the activity; from here on controller.get() returns the new one.
        controller.recreate()
        idle()
        shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(R.id.privacyPolicyFragment, controller.get().destination)
    }
}
