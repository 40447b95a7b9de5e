/*
 * Hosts a WebView whose start URL and display options come from WebPreferences, and reacts to load
 * state, touch gestures and memory pressure. onCreate applies the orientation and keep-screen-on
 * preferences, binds the views, installs AppWebViewClient callbacks that switch between the
 * progress bar and the error layout, wires touch handling, registers for memory callbacks and then
 * loads the URL. setupViews must run before setupWebView and loadUrl, because both use its
 * lateinit views. Touches on the WebView and on an overlay view share one listener, which reloads
 * on a long downward drag and counts rapid taps. Ten taps open SettingsDialogFragment, and its
 * listener callbacks reapply preferences and reload.
 */
package com.alrorix.web

import android.annotation.SuppressLint
import android.content.ComponentCallbacks2
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebStorage
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity(), SettingsDialogFragment.Listener, ComponentCallbacks2 {
    
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var errorLayout: LinearLayout
    private lateinit var errorMessage: TextView
    private lateinit var retryButton: Button
    private lateinit var touchOverlay: View
    
    private val prefs by lazy { WebPreferences(this) }
    /**
     * Each retryLoad increments this, and it returns to zero when a page finishes; it scales the
     * manual retry delay.
     */
    private var retryCount = 0
    private val maxRetries = 5
    private val baseRetryDelay = 2000L // 2 seconds
    /**
     * Holds the pending manual retry, so a later retry or onPause can remove it before it runs.
     */
    private var retryRunnable: Runnable? = null
    private var pullStartY = 0f
    private var pullTriggered = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Stops handleTap from opening a second dialog while one is pending or shown; onSettingsSaved,
     * onSettingsClosed and onResume clear it.
     */
    private var isSettingsLaunched = false
    
    // Multi-tap detection variables
    private var tapCount = 0
    private var lastTapTime = 0L
    /**
     * The first tap's time and position anchor the current sequence: each later tap must land
     * within maxTapRadiusDp of that point and within totalTimeWindow of that time.
     */
    private var firstTapTime = 0L
    private var firstTapX = 0f
    private var firstTapY = 0f
    private val maxTapInterval = 300L // Maximum milliseconds between consecutive taps
    private val totalTimeWindow = 2000L // Total time window for all taps (2 seconds)
    /**
     * Ten taps leave nine gaps, and nine gaps of 300 ms would take 2700 ms, so the 2000 ms window
     * is the tighter limit in practice, about 222 ms per gap on average.
     */
    private val requiredTaps = 10
    private val maxTapRadiusDp = 60f // Max finger drift allowed from the first tap
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        applyLockLandscapeOrientation()
        applyKeepScreenOn()
        
        setupViews()
        setupWebView()
        setupPullToReload()
        // Registering with the application context delivers onTrimMemory and onLowMemory;
        // onDestroy unregisters it.
        applicationContext.registerComponentCallbacks(this)
        
        loadUrl()
    }

    /**
     * Sets or clears the flag from the preference on each call, so a call after saving settings
     * also undoes an earlier choice.
     */
    private fun applyKeepScreenOn() {
        if (prefs.keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun applyLockLandscapeOrientation() {
        // SENSOR_LANDSCAPE allows either landscape direction; FULL_SENSOR lets the sensor choose
        // any of the four orientations.
        requestedOrientation = if (prefs.lockLandscapeEnabled) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        }
    }
    
    private fun setupViews() {
        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        errorLayout = findViewById(R.id.errorLayout)
        errorMessage = findViewById(R.id.errorMessage)
        retryButton = findViewById(R.id.retryButton)
        touchOverlay = findViewById(R.id.touchOverlay)
        
        retryButton.setOnClickListener {
            retryLoad()
        }
    }
    
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            loadWithOverviewMode = true
            useWideViewPort = true
            allowFileAccess = false
            allowContentAccess = false
            // Media may start playing without a user tap.
            mediaPlaybackRequiresUserGesture = false
        }
        
        // onPageStarted hides the error layout and shows progress. onPageFinished hides both and
        // zeroes retryCount, so manual retries start again at the 2 s delay. onReceivedError,
        // which fires only for main-frame failures, shows the error layout and posts a reload 3 s
        // later on the shared handler; onDestroy clears that handler.
        webView.webViewClient = AppWebViewClient(
            onPageStarted = {
                progressBar.visibility = View.VISIBLE
                errorLayout.visibility = View.GONE
            },
            onPageFinished = {
                progressBar.visibility = View.GONE
                errorLayout.visibility = View.GONE
                retryCount = 0 // Reset retry count when a page finishes loading
            },
            onReceivedError = {
                progressBar.visibility = View.GONE
                errorLayout.visibility = View.VISIBLE
                // Auto-retry after 3 seconds
                handler.postDelayed({
                    if (::webView.isInitialized) {
                        webView.reload()
                    }
                }, 3000L)
            }
        )
        
        webView.webChromeClient = AppChromeClient()
    }
    
    @SuppressLint("ClickableViewAccessibility")
    private fun setupPullToReload() {
        // A downward drag of half the screen height, begun with the page at its top, triggers a
        // reload, for example 540 px on a 1080 px tall display.
        val pullThreshold = resources.displayMetrics.heightPixels * 0.5f
        
        // Detect if this is a tap or a swipe
        val touchSlopPx = ViewConfiguration.get(this).scaledTouchSlop
        // An ACTION_UP counts as a tap only if it comes within 200 ms of ACTION_DOWN and within
        // touch slop of its raw position, compared as squared distances. For example, with a 24 px
        // slop, a 10 px by 20 px drift gives 500, which is under 576, so it passes.
        val maxTapDuration = 200L // Maximum duration for a tap in milliseconds
        
        // Returning false leaves the event unconsumed, so the WebView still scrolls, zooms and
        // follows links as usual.
        val touchListener = { _: View, event: MotionEvent ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    pullStartY = event.y
                    pullTriggered = webView.scrollY > 0
                    // Raw screen coordinates are stored because event.x and event.y are relative
                    // to whichever view received the event.
                    lastActionDownTime = System.currentTimeMillis()
                    lastActionDownX = event.rawX
                    lastActionDownY = event.rawY
                }
                MotionEvent.ACTION_MOVE -> {
                    // pullTriggered limits each gesture to one reload until the next ACTION_DOWN
                    // resets it; it starts set when the page is scrolled below its top.
                    if (prefs.pullToReloadEnabled && !pullTriggered) {
                        val deltaY = event.y - pullStartY
                        if (deltaY >= pullThreshold) {
                            pullTriggered = true
                            if (::webView.isInitialized) {
                                webView.reload()
                            }
                        }
                    }
                }
                MotionEvent.ACTION_UP -> {
                    val tapDuration = System.currentTimeMillis() - lastActionDownTime
                    val dx = event.rawX - lastActionDownX
                    val dy = event.rawY - lastActionDownY
                    val tapDistanceSquared = dx * dx + dy * dy
                    val isTap = tapDuration <= maxTapDuration && tapDistanceSquared <= touchSlopPx * touchSlopPx
                    
                    if (isTap) {
                        // Handle multi-tap detection for settings
                        handleTap(event)
                    }
                }
            }
            false
        }
        
        webView.setOnTouchListener(touchListener)
        // The overlay passes its events to the same listener and, like it, reports them as
        // unconsumed.
        touchOverlay.setOnTouchListener { v, event ->
            touchListener(v, event)
            false
        }
    }
    
    /**
     * Written on ACTION_DOWN and read on ACTION_UP to decide whether the gesture is a tap.
     */
    private var lastActionDownTime = 0L
    private var lastActionDownX = 0f
    private var lastActionDownY = 0f
    
    /**
     * A tap counts toward the sequence after three reset checks: more than 300 ms since the
     * previous tap, drift beyond the radius from the first tap, or more than 2000 ms since the
     * first tap. Any reset makes this tap the new first tap.
     */
    private fun handleTap(event: MotionEvent) {
        val currentTime = System.currentTimeMillis()
        val tapX = event.rawX
        val tapY = event.rawY
        // Converts the dp radius to pixels; for example, 60 dp at density 2.75 gives 165 px.
        val maxTapRadiusPx = maxTapRadiusDp * resources.displayMetrics.density
        
        // Check if time since last tap is too long, reset if needed
        if (tapCount > 0 && (currentTime - lastTapTime) > maxTapInterval) {
            tapCount = 0
        }

        // Reset if the tap landed too far from the first tap
        if (tapCount > 0) {
            val dx = tapX - firstTapX
            val dy = tapY - firstTapY
            val distanceSquared = dx * dx + dy * dy
            if (distanceSquared > maxTapRadiusPx * maxTapRadiusPx) {
                tapCount = 0
            }
        }
        
        // Check if total time window has been exceeded, reset if needed
        if (tapCount > 0 && (currentTime - firstTapTime) > totalTimeWindow) {
            tapCount = 0
        }
        
        // If this is the first tap, record its time and position
        if (tapCount == 0) {
            firstTapTime = currentTime
            firstTapX = tapX
            firstTapY = tapY
        }
        
        lastTapTime = currentTime
        tapCount++
        
        // Check if we've reached the required number of taps
        if (tapCount >= requiredTaps && !isSettingsLaunched) {
            tapCount = 0
            isSettingsLaunched = true
            // Posting defers the dialog until the current touch event has finished dispatching.
            handler.post {
                showSettingsDialog()
            }
        }
    }
    
    private fun showSettingsDialog() {
        // Returns early if a fragment with this tag is already attached, so a restored or
        // still-open dialog is not shown twice.
        if (supportFragmentManager.findFragmentByTag(SETTINGS_TAG) != null) return
        val dialog = SettingsDialogFragment()
        dialog.show(supportFragmentManager, SETTINGS_TAG)
    }
    
    /**
     * Reapplies orientation and keep-screen-on, then loads the stored URL; pullToReloadEnabled
     * needs no reapply because the touch listener reads it on every move.
     */
    override fun onSettingsSaved() {
        isSettingsLaunched = false
        applyLockLandscapeOrientation()
        applyKeepScreenOn()
        loadUrl() // Reload with new URL
    }

    override fun onSettingsClosed() {
        isSettingsLaunched = false
    }
    
    private fun loadUrl() {
        // Progress is shown before the load starts, so the indicator appears even before
        // onPageStarted fires.
        progressBar.visibility = View.VISIBLE
        errorLayout.visibility = View.GONE
        webView.loadUrl(prefs.webUrl)
    }

    companion object {
        private const val SETTINGS_TAG = "settings"
    }
    
    /**
     * The delay grows linearly with retryCount: 2 s, 4 s, 6 s, 8 s and 10 s for the first five
     * retries, then a flat 8 s from the sixth on, until a finished page resets the count.
     */
    private fun retryLoad() {
        retryCount++
        val delay = if (retryCount > maxRetries) 
            baseRetryDelay * 4 // Fixed delay after max retries
        else 
            baseRetryDelay * retryCount
        
        progressBar.visibility = View.VISIBLE
        errorLayout.visibility = View.GONE
        
        // Cancels any retry still waiting, so repeated presses leave only one reload pending,
        // timed from the latest press.
        retryRunnable?.let { handler.removeCallbacks(it) }
        retryRunnable = Runnable {
            webView.reload()
        }
        handler.postDelayed(retryRunnable!!, delay)
    }
    
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back steps through the WebView history while there is any; otherwise the default key
        // handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && ::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
    
    override fun onResume() {
        super.onResume()
        // Orientation is reapplied on every resume and the settings guard is cleared, so a tap
        // sequence can open settings again after returning.
        applyLockLandscapeOrientation()
        isSettingsLaunched = false
    }
    
    override fun onPause() {
        super.onPause()
        // Only the manual retry is cancelled; reloads posted by the error callback stay on the
        // handler until they run or onDestroy clears them.
        retryRunnable?.let { handler.removeCallbacks(it) }
    }
    
    override fun onDestroy() {
        applicationContext.unregisterComponentCallbacks(this)
        // Passing null removes every pending callback and message, including the error
        // auto-reloads, so none runs against the WebView after it is destroyed.
        handler.removeCallbacksAndMessages(null)
        // Clears history, cache, form data, stored SSL decisions and find matches, loads a blank
        // page, then detaches and destroys the WebView; super.onDestroy runs last.
        if (::webView.isInitialized) {
            webView.stopLoading()
            webView.clearHistory()
            webView.clearCache(true)
            webView.clearFormData()
            webView.clearSslPreferences()
            webView.clearMatches()
            webView.loadUrl("about:blank")
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.removeAllViews()
            webView.destroy()
        }
        super.onDestroy()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // At TRIM_MEMORY_MODERATE or any more severe level, the HTTP cache and the WebStorage data
        // of every origin are deleted.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            if (::webView.isInitialized) {
                webView.clearCache(true)
                WebStorage.getInstance().deleteAllData()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Does the same clearing as onTrimMemory, without checking a level.
        if (::webView.isInitialized) {
            webView.clearCache(true)
            WebStorage.getInstance().deleteAllData()
        }
    }
}
