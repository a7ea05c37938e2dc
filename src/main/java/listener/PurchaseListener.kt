/*
 * Hears a purchase being requested, then its result with price text.
 */
package listener

import com.android.billingclient.api.Purchase

interface PurchaseListener {
    fun onPurchaseRequest(code: Int, message: String?)

    fun onPurchaseResult(code: Int, message: String?, purchase: Purchase?, price: String?)
}
