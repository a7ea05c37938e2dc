/*
 * Receives the purchases held for the queried product type, with the result code.
 */
package listener

import com.android.billingclient.api.Purchase

interface PurchaseQueryListener {
    fun onPurchaseQueryResult(code: Int, message: String?, purchaseList: List<Purchase?>)
}
