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
}
