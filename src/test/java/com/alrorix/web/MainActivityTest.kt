package com.alrorix.web

import android.content.ComponentCallbacks2
import android.content.pm.ActivityInfo
import android.net.Uri
import android.net.http.SslError
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val launchIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    private val controller = Robolectric.buildActivity(MainActivity::class.java, launchIntent).setup()
    private val activity = controller.get()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    private val shadowWebView = shadowOf(webView)
    private val client = shadowWebView.webViewClient
    private val progressBar = activity.findViewById<View>(R.id.progressBar)
    private val errorLayout = activity.findViewById<View>(R.id.errorLayout)

    private fun request(url: String?, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = url?.let { Uri.parse(it) }
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val hostLookupError = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "host lookup failed"
    }

    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))


    @Test
    fun launcherStartsMainActivityLoadingTheSavedAddress() {
        println("${launchIntent.component?.className} loaded ${shadowWebView.lastLoadedUrl}")
        assertEquals(MainActivity::class.java.name, launchIntent.component?.className)
        assertEquals("https://portal.example", shadowWebView.lastLoadedUrl)
        webView.settings.run {
            assertTrue(javaScriptEnabled && domStorageEnabled)
            assertFalse(allowFileAccess || allowContentAccess)
        }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.requestedOrientation)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun loadErrorShowsRetryWhichReloadsAfterItsDelay() {
        client.onReceivedError(webView, request("https://portal.example/logo.png", mainFrame = false), hostLookupError)
        assertEquals(View.GONE, errorLayout.visibility)
        assertEquals(View.VISIBLE, progressBar.visibility)

        client.onReceivedError(webView, request("https://portal.example"), hostLookupError)
        assertEquals(View.VISIBLE, errorLayout.visibility)
        assertEquals(View.GONE, progressBar.visibility)
        idle(3000)
        assertEquals(1, shadowWebView.reloadInvocations)

        val retry = activity.findViewById<Button>(R.id.retryButton)
        retry.performClick()
        idle(1999)
        assertEquals(1, shadowWebView.reloadInvocations)
        idle(1)
        assertEquals(2, shadowWebView.reloadInvocations)

        // Attempts 2 to 6 each replace the pending reload; past five attempts the delay is 8 s.
        repeat(5) { retry.performClick() }
        idle(7999)
        assertEquals(2, shadowWebView.reloadInvocations)
        idle(1)
        assertEquals(3, shadowWebView.reloadInvocations)

        retry.performClick()
        controller.pause()
        idle(10_000)
        assertEquals(3, shadowWebView.reloadInvocations)
    }
}
