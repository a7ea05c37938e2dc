/*
 * What a browser engine does for WebViewActivity, which Robolectric's WebView does not: fetch the
 * payment page and report the navigation to the WebViewClient. Used by the tests and the example.
 */
package com.lambda.common.iap.core

import android.net.Uri
import android.webkit.WebResourceRequest
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Shadows.shadowOf

/** What a browser gets from the payment page: where it is sent next. */
fun paymentRedirect(url: String): Uri {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.instanceFollowRedirects = false
    return Uri.parse(connection.getHeaderField("Location"))
}

/** A navigation of the activity's WebView, as the browser engine reports it. */
fun navigate(web: WebViewActivity, uri: Uri) {
    val request = object : WebResourceRequest {
        override fun getUrl() = uri
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    shadowOf(web.webView).webViewClient.shouldOverrideUrlLoading(web.webView, request)
}
