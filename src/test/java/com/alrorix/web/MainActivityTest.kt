/*
 * Drives MainActivity under Robolectric and checks how its WebView client, touch handling,
 * settings dialog and lifecycle respond. Each test starts from an activity built from the
 * package's launch intent and already set up. It then either calls the WebView client's callbacks
 * directly or dispatches synthetic touch and key events. Results are read from the WebView shadow,
 * view visibility, WebPreferences and the window flags. Delayed work runs only when the main
 * looper is advanced with idle, so checks on reloads and dialogs come after an idle call.
 */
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
    /**
     * setup() moves the activity through create, start and resume, so the first page load has
     * already happened before any test body runs. JUnit builds a new instance of this class for
     * each test, so each test gets its own activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java, launchIntent).setup()
    private val activity = controller.get()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    private val shadowWebView = shadowOf(webView)
    /**
     * Tests invoke this client's callbacks themselves instead of going through real network loads.
     */
    private val client = shadowWebView.webViewClient
    private val progressBar = activity.findViewById<View>(R.id.progressBar)
    private val errorLayout = activity.findViewById<View>(R.id.errorLayout)

    /**
     * A minimal request whose URL may be null, so tests can reach the client's null-URL branch.
     * Setting mainFrame to false models a subresource such as an image.
     */
    private fun request(url: String?, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = url?.let { Uri.parse(it) }
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Only the host-lookup error code and a description are supplied to onReceivedError.
     */
    private val hostLookupError = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "host lookup failed"
    }

    /**
     * Dispatches straight to the WebView, so any touch listener the activity sets on it sees the
     * event. Down and event times are both 0.
     */
    private fun touch(action: Int, x: Float, y: Float) =
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /**
     * With farApart, every odd tap lands at x=300 instead of 100, so taps 0, 2, 4 are at 100 and
     * taps 1, 3, 5 are at 300, each 200 px from the previous one. The final idle lets a dialog
     * shown through the fragment manager commit before the test looks for it.
     */
    private fun tapTenTimes(farApart: Boolean = false) {
        repeat(10) {
            val x = if (farApart && it % 2 == 1) 300f else 100f
            touch(MotionEvent.ACTION_DOWN, x, 100f)
            touch(MotionEvent.ACTION_UP, x, 100f)
        }
        idle()
    }

    /**
     * Advances the main looper's clock by millis and runs whatever comes due. With 0 it runs only
     * tasks that are already due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Returns null when no fragment with the tag settings is attached, meaning the dialog is not
     * showing.
     */
    private fun settingsDialog() = activity.supportFragmentManager.findFragmentByTag("settings") as DialogFragment?

    @Test
    fun launcherStartsMainActivityLoadingTheSavedAddress() {
        println("${launchIntent.component?.className} loaded ${shadowWebView.lastLoadedUrl}")
        assertEquals(MainActivity::class.java.name, launchIntent.component?.className)
        assertEquals("https://portal.example", shadowWebView.lastLoadedUrl)
        webView.settings.run {
            assertTrue(javaScriptEnabled && domStorageEnabled)
            assertFalse(allowFileAccess || allowContentAccess)
        }
        // With nothing saved, the orientation follows the sensor freely and the keep-screen-on
        // flag bit is 0.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.requestedOrientation)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun httpLinksStayInTheWebViewOtherSchemesAreLeftToTheDefault() {
        // True means the client handled the https link itself by loading it in this WebView, so
        // lastLoadedUrl changes. The mailto link and the null URL return false and leave
        // lastLoadedUrl unchanged.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://portal.example/next")))
        assertEquals("https://portal.example/next", shadowWebView.lastLoadedUrl)
        assertFalse(client.shouldOverrideUrlLoading(webView, request("mailto:desk@portal.example")))
        assertFalse(client.shouldOverrideUrlLoading(webView, request(null)))
        assertEquals("https://portal.example/next", shadowWebView.lastLoadedUrl)
    }

    @Test
    fun progressBarFollowsThePageAndACertificateErrorCancels() {
        // onPageFinished hides the bar and onPageStarted shows it again.
        client.onPageFinished(webView, "https://portal.example")
        assertEquals(View.GONE, progressBar.visibility)
        client.onPageStarted(webView, "https://portal.example", null)
        assertEquals(View.VISIBLE, progressBar.visibility)

        var cancelled = false
        // The handler's cancel only records the call, and the SslError passed is null, so the
        // client is expected to cancel without reading the error.
        client.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, null as SslError?)
        assertTrue(cancelled)
    }

    @Test
    fun loadErrorShowsRetryWhichReloadsAfterItsDelay() {
        // A subresource failure leaves the error layout hidden and the progress bar as the initial
        // load left it.
        client.onReceivedError(webView, request("https://portal.example/logo.png", mainFrame = false), hostLookupError)
        assertEquals(View.GONE, errorLayout.visibility)
        assertEquals(View.VISIBLE, progressBar.visibility)

        // A main-frame failure swaps the progress bar for the error layout and schedules an
        // automatic reload, which has run once by 3000 ms.
        client.onReceivedError(webView, request("https://portal.example"), hostLookupError)
        assertEquals(View.VISIBLE, errorLayout.visibility)
        assertEquals(View.GONE, progressBar.visibility)
        idle(3000)
        assertEquals(1, shadowWebView.reloadInvocations)

        val retry = activity.findViewById<Button>(R.id.retryButton)
        retry.performClick()
        // Retry schedules the next reload 2000 ms later: at 1999 ms nothing has run, and one more
        // millisecond brings the second reload.
        idle(1999)
        assertEquals(1, shadowWebView.reloadInvocations)
        idle(1)
        assertEquals(2, shadowWebView.reloadInvocations)

        // Attempts 2 to 6 each replace the pending reload; past five attempts the delay is 8 s.
        repeat(5) { retry.performClick() }
        // Five quick clicks give a single reload at 8000 ms, not five: none at 7999 ms, then the
        // third at 8000 ms.
        idle(7999)
        assertEquals(2, shadowWebView.reloadInvocations)
        idle(1)
        assertEquals(3, shadowWebView.reloadInvocations)

        retry.performClick()
        // Pausing after a retry click must drop the pending reload, so the count stays at 3 ten
        // seconds later.
        controller.pause()
        idle(10_000)
        assertEquals(3, shadowWebView.reloadInvocations)
    }

    @Test
    fun dragOfHalfTheScreenReloadsOnceWhilePullToReloadIsOn() {
        // The threshold is half the display height in pixels. For example, a height of 1600 gives
        // 800, so a move to 799 does nothing and a move to 800 reaches the threshold.
        val half = activity.resources.displayMetrics.heightPixels * 0.5f
        touch(MotionEvent.ACTION_DOWN, 10f, 0f)
        touch(MotionEvent.ACTION_MOVE, 10f, half - 1)
        assertEquals(0, shadowWebView.reloadInvocations)
        touch(MotionEvent.ACTION_MOVE, 10f, half)
        touch(MotionEvent.ACTION_MOVE, 10f, half + 20)
        // One reload after passing the threshold and moving on within the same gesture, not two.
        assertEquals(1, shadowWebView.reloadInvocations)

        // A drag that starts below the page's top scrolls the page back up and does not reload.
        webView.scrollTo(0, 500)
        touch(MotionEvent.ACTION_DOWN, 10f, 0f)
        touch(MotionEvent.ACTION_MOVE, 10f, half + 20)
        assertEquals(1, shadowWebView.reloadInvocations)
        // Resetting the scroll means the last check can only fail because the preference is off.
        webView.scrollTo(0, 0)

        // Written through a new WebPreferences on the same context; the activity is expected to
        // see the change without being recreated.
        WebPreferences(activity).pullToReloadEnabled = false
        touch(MotionEvent.ACTION_DOWN, 10f, 0f)
        touch(MotionEvent.ACTION_MOVE, 10f, half + 20)
        assertEquals(1, shadowWebView.reloadInvocations)
    }

    @Test
    fun tenQuickTapsOpenTheSettingsDialogButScatteredTapsDoNot() {
        // The scattered taps come first and must not count, then ten taps at one spot open the
        // dialog.
        tapTenTimes(farApart = true)
        assertNull(settingsDialog())
        tapTenTimes()
        assertNotNull(settingsDialog())
    }

    @Test
    fun settingsDialogSavesNormalisedAddressAndSwitchesOrClosesStoringNothing() {
        tapTenTimes()
        var view = settingsDialog()!!.requireView()
        assertEquals("https://portal.example", view.findViewById<EditText>(R.id.editWebUrl).text.toString())
        view.findViewById<EditText>(R.id.editWebUrl).setText(" intranet.example/app ")
        view.findViewById<SwitchCompat>(R.id.switchKeepScreenOn).isChecked = true
        view.findViewById<SwitchCompat>(R.id.switchLockLandscape).isChecked = true
        view.findViewById<Button>(R.id.btnSave).performClick()
        idle()
        val prefs = WebPreferences(activity)
        assertEquals("https://intranet.example/app", prefs.webUrl)
        // Saving stores the address, shows a toast, loads the new address, locks landscape, sets
        // keep-screen-on and dismisses the dialog.
        assertEquals(activity.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast())
        assertEquals("https://intranet.example/app", shadowWebView.lastLoadedUrl)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertNull(settingsDialog())

        tapTenTimes()
        view = settingsDialog()!!.requireView()
        // Close discards the edits, so the address and keep-screen-on keep their saved values.
        view.findViewById<EditText>(R.id.editWebUrl).setText("other.example")
        view.findViewById<SwitchCompat>(R.id.switchKeepScreenOn).isChecked = false
        view.findViewById<Button>(R.id.btnClose).performClick()
        idle()
        assertEquals("https://intranet.example/app", prefs.webUrl)
        assertTrue(prefs.keepScreenOn)

        tapTenTimes()
        view = settingsDialog()!!.requireView()
        // Whitespace only: saving is expected to store the default address rather than the blank
        // text.
        view.findViewById<EditText>(R.id.editWebUrl).setText("  ")
        view.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("https://portal.example", prefs.webUrl)
    }

    @Test
    fun backKeyGoesBackInThePageHistory() {
        // With history available, the back key goes back in the WebView instead of finishing the
        // activity.
        shadowWebView.setCanGoBack(true)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(1, shadowWebView.goBackInvocations)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun moderateTrimClearsTheCacheAndDestroyDestroysTheWebView() {
        // The trim is sent to the Application, which passes it to registered component callbacks.
        // BACKGROUND is a lower level than MODERATE and must leave the cache alone, while MODERATE
        // clears it.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND)
        assertFalse(shadowWebView.wasClearCacheCalled())
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE)
        assertTrue(shadowWebView.wasClearCacheCalled())
        // Running the full pause, stop and destroy order must destroy the WebView.
        controller.pause().stop().destroy()
        assertTrue(shadowWebView.wasDestroyCalled())
    }
}
