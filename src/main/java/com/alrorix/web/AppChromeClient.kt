package com.alrorix.web

import android.webkit.WebChromeClient

/**
 * The WebView's chrome client; the default handling of dialogs, titles and progress serves as is.
 */
class AppChromeClient : WebChromeClient()
