/*
 * Receives a code and the ProductDetails found; -110 and none when not ready.
 */
package listener

import com.android.billingclient.api.ProductDetails

interface SkuDetailsListener {
    fun onSkuQueryResult(code: Int, message: String?, skuDetailsList: List<ProductDetails>)
}
