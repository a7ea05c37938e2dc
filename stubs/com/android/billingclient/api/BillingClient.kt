/*
 * Stand-in for the Google Play Billing client, which no registry here serves: only the members
 * this module calls. It connects on the main looper, answers product queries from the catalogue
 * in `products` that its caller fills, and keeps the purchases it makes in memory for consume,
 * acknowledge and purchase queries. It answers unpaid: a launched flow ends in USER_CANCELED with
 * no purchase. Only test code sets `paidState` (1 purchased, 2 pending) to have it make purchases.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID
import org.json.JSONObject

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    private val handler = Handler(Looper.getMainLooper())

    /** The purchases Play holds for this app, with their product types. */
    private val held = mutableListOf<Pair<String, Purchase>>()

    var isReady = false
        private set

    /**
     * Here setup only ever reports OK and onBillingServiceDisconnected is never called, whereas
     * the real client can report setup errors and disconnects.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        handler.post {
            isReady = true
            stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK, ""))
        }
    }

    fun endConnection() {
        isReady = false
    }

    /**
     * Here the listener runs before the call returns, as it does in the other callback methods
     * below, whereas the real client answers asynchronously.
     */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val found = params.productList.mapNotNull { product ->
            products.find { it.productId == product.productId && it.productType == product.productType }
        }
        listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK, ""), found.toMutableList())
    }

    /**
     * Here the activity is ignored and no purchase screen is shown, unlike the real client; the
     * outcome depends only on paidState and what is held.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val details = params.productDetailsParamsList[0].productDetails
        val (code, purchases) = when {
            paidState == 0 -> BillingResponseCode.USER_CANCELED to null
            held.any { it.second.skus[0] == details.productId } -> BillingResponseCode.ITEM_ALREADY_OWNED to null
            else -> {
                val json = JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("productId", details.productId)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseState", paidState)
                    .put("acknowledged", false)
                val purchase = Purchase(json.toString())
                held.add(details.productType to purchase)
                BillingResponseCode.OK to listOf(purchase)
            }
        }
        handler.post { listener?.onPurchasesUpdated(BillingResult(code, ""), purchases) }
        return BillingResult(BillingResponseCode.OK, "")
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val removed = held.removeAll { it.second.purchaseToken == params.purchaseToken }
        val code = if (removed) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        listener.onConsumeResponse(BillingResult(code, ""), params.purchaseToken)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val index = held.indexOfFirst { it.second.purchaseToken == params.purchaseToken }
        if (index < 0) {
            listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.ITEM_NOT_OWNED, ""))
            return
        }
        val (type, purchase) = held[index]
        held[index] = type to Purchase(JSONObject(purchase.originalJson).put("acknowledged", true).toString())
        listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK, ""))
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val purchases = held.filter { it.first == params.productType }.map { it.second }
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK, ""), purchases)
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun enablePendingPurchases() = this

        fun build() = BillingClient(listener)
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    companion object {
        /** The product catalogue, filled by the caller. */
        val products = mutableListOf<ProductDetails>()

        /** 0 (unpaid) unless a test sets it. */
        var paidState = 0

        /**
         * Here the context is ignored, whereas the real builder uses it to bind to Play.
         */
        fun newBuilder(context: Context) = Builder()
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String)

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: MutableList<ProductDetails>)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}
