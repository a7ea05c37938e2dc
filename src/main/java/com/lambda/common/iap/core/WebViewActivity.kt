/*
 * Hosts a WebView that loads the page given in the "url" extra and watches its navigations for
 * result pages. When a request targets a host in ApiConfig.options.hosts with path "/transaction"
 * or "/transaction_fail", the activity finishes and reports to ApiConfig.lifecycle: success
 * through transactionState, but only when the "transaction_state" extra is true, and failure
 * through ApiConfig.notifyFailure with a code chosen from the "code" query parameter. Back presses
 * walk the WebView history first and report failure -101 only once that history is used up. On
 * destroy, the page, history, cache, cookies and web storage are cleared before the view is
 * destroyed.
 */
package com.lambda.common.iap.core

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient

import com.yibich.vivo.R

import iap.ApiConfig

class WebViewActivity : Activity() {
    /**
     * Created lazily on first access, which happens at setContentView in onCreate, so
     * onBackPressed and onDestroy use that same instance.
     */
    val webView: WebView by lazy { WebView(this) }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            finish()
            // back <----
            ApiConfig.lifecycle?.let { ApiConfig.notifyFailure(it, -101) }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(webView)
        val url = intent.getStringExtra("url")
        val skuType = intent.getStringExtra("sku_type") ?: ""
        // Defaults to false, so a successful transaction is reported only when the caller sets
        // this extra.
        val sendTransactionState = intent.getBooleanExtra("transaction_state", false)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        webSettings.allowContentAccess = true
        webSettings.setAppCacheEnabled(true)
        webSettings.savePassword = false
        webSettings.saveFormData = false
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        // A secure page may not load plain-HTTP subresources.
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val uri = request.url
                return when {
                    // /transaction
                    uri.host in ApiConfig.options.hosts && uri.path == "/transaction" -> {
                        // May be null; it is sent as "" through orEmpty.
                        val transactionId = uri.getQueryParameter("transaction_id")
                        // close
                        finish()
                        ApiConfig.lifecycle?.apply {
                            if (sendTransactionState) {
                                // The retry count is reset to 0 before the success is reported.
                                transactionStateRetryCount = 0
                                // transaction success ---->
                                transactionState(skuType, transactionId.orEmpty())
                            }
                        }
                        // Returning true stops the WebView from loading the result URL itself.
                        true
                    }

                    uri.host in ApiConfig.options.hosts && uri.path == "/transaction_fail" -> {
                        val errorCode = uri.getQueryParameter("code")
                        // close
                        finish()
                        ApiConfig.lifecycle?.apply {
                            // A missing or empty code reports -101, the same code a back press
                            // reports. "-2054" reports -120 with the duplicated-transaction
                            // string. Any other value, such as "500", reports -120 with the
                            // invalid-transaction string.
                            when (errorCode) {
                                null, "" -> {
                                    ApiConfig.notifyFailure(this, -101)
                                }

                                "-2054" -> {
                                    ApiConfig.notifyFailure(
                                        this,
                                        -120,
                                        R.string.payment_func_fail,
                                        R.string.payment_func_error_transaction_duplicated
                                    )
                                }

                                else -> {
                                    ApiConfig.notifyFailure(
                                        this,
                                        -120,
                                        R.string.payment_func_fail,
                                        R.string.payment_func_error_transaction_invalid
                                    )
                                }
                            }
                        }
                        true
                    }

                    else -> super.shouldOverrideUrlLoading(view, request)
                }
            }
        }
        // Without a URL the activity closes at once and reports nothing.
        if (url != null) {
            webView.loadUrl(url)
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Loading an empty page first replaces whatever content was showing before the cleanup
        // steps.
        webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
        webView.clearHistory()
        webView.clearFormData()
        webView.clearCache(true)
        // The view is detached from its parent before it is destroyed.
        if (webView.parent != null) {
            (webView.parent as ViewGroup).removeView(webView)
        }
        // CookieManager is process-wide, so this removes the cookies of every WebView in the app,
        // not only this one.
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookies(null)
        cookieManager.flush()
        // WebStorage is also shared, so all web storage data in the app is deleted.
        WebStorage.getInstance().deleteAllData()
        // This comes last because the WebView must not be used after destroy.
        webView.destroy()
    }
}
