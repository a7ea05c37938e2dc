package s7

import com.android.billingclient.api.Purchase

interface PurchaseQueryListener {
    fun onPurchaseQueryResult(code: Int, message: String?, purchaseList: List<Purchase?>)
}
