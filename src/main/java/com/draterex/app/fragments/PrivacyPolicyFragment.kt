/*
 * Puts a remote policy page, shown in a WebView, in front of the rest of the app. On start it
 * checks connectivity. Offline shows a retry panel, an earlier acceptance skips straight to the
 * main screen, and otherwise the page loads. Once loading finishes, injected JavaScript wires the
 * page's submit and cancel elements to this fragment's JavaScript interface, which records the
 * choice in shared preferences and then either navigates on or closes the activity. The hosting
 * activity passes back presses and image chooser results here, and the latter go to the callback
 * supplied by the page's file input.
 */
package com.draterex.app.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager
import com.draterex.app.R
import com.draterex.app.application.Application
import com.draterex.app.application.Application.Companion.REQUEST_CODE_IMAGE_CHOOSER

@SuppressLint("SetJavaScriptEnabled")
class PrivacyPolicyFragment : Fragment(R.layout.fragment_privacy_policy) {

    /**
     * Set by onShowFileChooser and answered in activityResult; lateinit because a chooser may
     * never open, which activityResult checks before use.
     */
    private lateinit var valueCallback: ValueCallback<Array<Uri>>

    private val privacyPolicyUrl = "https://policy.example/terms"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Immersive sticky full screen with hidden navigation
        activity?.window?.decorView?.systemUiVisibility = 4870

        // Retry hides the offline panel and restores the logo before rerunning the same
        // connectivity check, so a second failure shows the panel again.
        requireView().findViewById<TextView>(R.id.buttonTryAgain).setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.panelNoInternetConnection).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.imgLogotype).visibility = View.VISIBLE
            initPrivacyPolicy()
        }

        initPrivacyPolicy()
    }

    /**
     * The connectivity check comes first, so even a user who already accepted sees the offline
     * panel when there is no network.
     */
    private fun initPrivacyPolicy() {
        if (isOkConnection()) {
            if (!isPrivacyPolicyAccepted()) {
                showWebPageLayout()
            } else {
                findNavController().navigate(R.id.mainFragment)
            }
        } else {
            showNoInternetPanel()
        }
    }

    private fun showNoInternetPanel() {
        requireView().findViewById<ImageView>(R.id.imgLogotype).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.panelNoInternetConnection).visibility = View.VISIBLE
    }

    private fun showWebPageLayout() {
        // Clears the immersive flags set in onViewCreated so the page shows with normal system
        // bars; FLAG_SECURE blocks screenshots and screen recording of it.
        activity?.window?.decorView?.systemUiVisibility = 0
        activity?.window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        CookieManager.getInstance().setAcceptThirdPartyCookies(requireView().findViewById(R.id.privacyPolicyView), true)
        // Registers this fragment as window.android, the name the script injected in
        // onPageFinished calls; done before loadUrl so the object exists on the loaded page.
        requireView().findViewById<WebView>(R.id.privacyPolicyView).addJavascriptInterface(this, "android")
        initPrivacyPolicyWebView()
        requireView().findViewById<WebView>(R.id.privacyPolicyView).loadUrl(privacyPolicyUrl)
    }

    private fun isPrivacyPolicyAccepted(): Boolean {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        return sharedPreferences.getBoolean("saved.is.privacy.policy.accepted", false)
    }

    private fun savePrivacyPolicyAccepted(isPrivacyPolicyAccepted: Boolean) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        sharedPreferences.edit().putBoolean("saved.is.privacy.policy.accepted", isPrivacyPolicyAccepted).apply()
    }

    private fun initPrivacyPolicyWebView() {
        val webView = requireView().findViewById<WebView>(R.id.privacyPolicyView)

        webView.apply {
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            webViewClient = object : WebViewClient() {
                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    super.onReceivedError(view, request, error)
                    // A failed page load leaves the policy screen without recording acceptance;
                    // errors of subresources such as images are ignored.
                    if (request?.isForMainFrame == true) {
                        findNavController().navigate(R.id.mainFragment)
                    }
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)

                    // The logo serves as a loading screen until a page finishes, and then the
                    // WebView is revealed.
                    requireView().findViewById<ImageView>(R.id.imgLogotype)?.visibility = View.GONE
                    val webViewElem = requireView().findViewById<WebView>(R.id.privacyPolicyView)
                    webViewElem?.visibility = View.VISIBLE
                    // The page must contain elements with ids submit and cancel; if submit is
                    // missing, getElementById returns null, the script throws on that statement
                    // and the cancel listener is never attached.
                    webViewElem?.evaluateJavascript(
                        "document.getElementById('submit').addEventListener('click', function() {\n    window.android.onSubmitClicked();\n});\n\ndocument.getElementById('cancel').addEventListener('click', function() {\n    window.android.onCancelClicked();\n});",
                        null
                    )
                }

                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                    // Keeps link navigation inside this WebView rather than handing links to
                    // another app.
                    view?.loadUrl(url)
                    return false
                }
            }


            webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    // Only the latest callback is kept; activityResult delivers to it, and a result
                    // that reaches a fragment where no chooser opened is dropped.
                    valueCallback = filePathCallback
                    // Returning true tells the WebView the callback will be answered, which
                    // activityResult does.
                    startFileChooser()
                    return true
                }
            }

            setJSSettings()
        }
    }

    private fun isPolicyPageShown(): Boolean {
        // Passes only when the WebView shows a page whose scheme and host match the policy URL;
        // the path is not compared, so another path on the same host also passes, while a
        // different host, a missing host or no loaded page fails.
        val currentUrl = view?.findViewById<WebView>(R.id.privacyPolicyView)?.url ?: return false
        val current = Uri.parse(currentUrl)
        val policy = Uri.parse(privacyPolicyUrl)
        return current.scheme == policy.scheme && current.host != null && current.host == policy.host
    }

    @JavascriptInterface
    fun onSubmitClicked() {
        // JavaScript interface methods run on a WebView background thread, so the page check and
        // navigation are posted to the UI thread.
        requireActivity().runOnUiThread {
            if (!isPolicyPageShown()) return@runOnUiThread
            savePrivacyPolicyAccepted(true)
            findNavController().navigate(R.id.mainFragment)
        }
    }

    @JavascriptInterface
    fun onCancelClicked() {
        requireActivity().runOnUiThread {
            if (!isPolicyPageShown()) return@runOnUiThread
            savePrivacyPolicyAccepted(false)
            // Declining stores false and closes the activity, so the policy appears again on the
            // next launch.
            activity?.finish()
        }
    }

    /**
     * Lets the page run scripts, open windows from script, use DOM storage and honour its viewport
     * meta tag; focus is requested so the page receives key input.
     */
    fun WebView.setJSSettings() {
        settings.apply {
            javaScriptCanOpenWindowsAutomatically = true
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
        }
        requestFocus(View.FOCUS_DOWN)
    }

    private fun startFileChooser() {
        val fileChooserIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
        }
        // Started on the activity, so the result arrives in MainActivity.onActivityResult, which
        // passes it to activityResult below.
        activity?.startActivityForResult(Intent.createChooser(fileChooserIntent, "Image Chooser"), REQUEST_CODE_IMAGE_CHOOSER)
    }

    fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with another request code, or results arriving before any chooser opened, are
        // ignored.
        if (requestCode == REQUEST_CODE_IMAGE_CHOOSER && ::valueCallback.isInitialized) {
            // A cancelled chooser or missing data answers the callback with null, so the page can
            // open the chooser again.
            val fileUri = if (data == null || resultCode != Activity.RESULT_OK) {
                null
            } else {
                data.data
            }

            if (fileUri != null) {
                valueCallback.onReceiveValue(arrayOf(fileUri))
            } else {
                valueCallback.onReceiveValue(null)
            }
        }
    }

    fun onBackPressed(): Boolean {
        // Back is consumed only when the WebView has history and its current index is not 1. For
        // example, at index 2 it goes back to index 1 and returns true, while at index 1 the back
        // press falls to the activity's default behaviour.
        if (requireView().findViewById<WebView>(R.id.privacyPolicyView)?.canGoBack() == true) {
            if (requireView().findViewById<WebView>(R.id.privacyPolicyView)
                    ?.copyBackForwardList()?.currentIndex != 1
            ) {
                requireView().findViewById<WebView>(R.id.privacyPolicyView)?.goBack()
                return true
            }
        }
        return false
    }

    private fun isOkConnection(): Boolean {
        // Returns false when the fragment is detached. Otherwise it reads activeNetworkInfo
        // through the application context, and isConnectedOrConnecting counts a network that is
        // still being set up as connected.
        if (activity != null) {
            val connectivityManager = ContextCompat.getSystemService(
                Application.appContext,
                ConnectivityManager::class.java
            )!!

            var isConnected = false
            if (connectivityManager.activeNetworkInfo != null) {
                isConnected = connectivityManager
                    .activeNetworkInfo!!.isConnectedOrConnecting
            }

            return isConnected
        }

        return false
    }
}
