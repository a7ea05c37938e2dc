/*
 * Wraps one Play Billing client in a single shared object whose life follows a lifecycle owner.
 * onCreate builds the client, starts its connection and creates the two SKU caches, and onDestroy
 * closes the client and clears every field. querySkuDetails fills the product-details cache, and
 * launchBillingFlow must find the SKU there before it can start a purchase; for subscriptions it
 * also stores the chosen offer's pricing phases as JSON in the price cache. Purchase results
 * arrive later through onPurchasesUpdated, which reads the listener saved by the last launch and
 * the price cache. Consume, acknowledge and purchase queries are passed to the client and answered
 * through a softly held listener.
 */
package com.lambda.common.iap.google

import android.app.Activity
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.gson.GsonBuilder
import com.lambda.common.utils.utilcode.util.Logger
import com.lambda.common.utils.utilcode.util.Utils
import billing.BillingLog
import json.GsonCache
import listener.ConsumeListener
import listener.PurchaseListener
import listener.PurchaseQueryListener
import listener.SkuDetailsListener
import java.lang.ref.SoftReference

/**
 * Because this is an object, one client and its caches are shared by every caller. Its fields are
 * only set between onCreate and onDestroy, so it must be registered with a lifecycle before use.
 */
object BillingClientLifecycle : DefaultLifecycleObserver,
    BillingClientStateListener,
    PurchasesUpdatedListener {

    /**
     * Null before onCreate and after onDestroy. The public methods check readiness only when it is
     * non-null; when it is null, their safe calls skip the request.
     */
    private var billingClient: BillingClient? =null

    /**
     * Product details keyed by product id. Each successful query adds to it and nothing removes
     * entries until onDestroy. While it is null, puts and gets are skipped.
     */
    private var skusWithSkuDetails: MutableMap<String, ProductDetails>? = null

    /**
     * Keyed by SKU, holding the JSON of the pricing-phase list of the subscription offer that
     * launchBillingFlow last chose for it. onPurchasesUpdated reports this value for the first SKU
     * of a purchase.
     */
    private var skusWithPrice: MutableMap<String, String>? = null

    /**
     * Holds the listener from the latest launchBillingFlow call softly, so this object does not
     * keep it alive. Each launch replaces it, so only the most recent caller hears
     * onPurchasesUpdated.
     */
    private var onPurchaseListenerSoftReference: SoftReference<PurchaseListener?>? = null

    override fun onCreate(owner: LifecycleOwner) {
        val className = BillingLog::class.java.simpleName
        Logger.log(Log.DEBUG, className, "ON_CREATE")

        // The client reports purchases back to this object through setListener, and pending
        // purchases are enabled on the builder.
        billingClient = BillingClient.newBuilder(Utils.getApp())
            .setListener(this)
            .enablePendingPurchases()
            .build()

        billingClient?.let {
            // startConnection is asynchronous, and onBillingSetupFinished only logs the outcome.
            // Callers therefore get a not-ready answer from each public method until the
            // connection is up.
            if (!it.isReady) {
                Logger.log(Log.DEBUG, className, "BillingClient: Start connection...")
                it.startConnection(this)
            }
        }
        // The caches are recreated here, so details fetched before a destroy and create cycle are
        // gone and must be queried again.
        skusWithSkuDetails = mutableMapOf()
        skusWithPrice = mutableMapOf()
    }


    override fun onDestroy(owner: LifecycleOwner) {
        val className = BillingLog::class.java.simpleName
        Logger.log(Log.DEBUG, className, "ON_DESTROY")

        billingClient?.let {
            // endConnection is only called on a ready client. The instance is then dropped, and
            // the next onCreate builds a new one.
            if (it.isReady) {
                Logger.log(Log.DEBUG, className, "BillingClient can only be used once -- closing connection")
                it.endConnection()
            }
        }
        billingClient = null
        skusWithSkuDetails = null
        skusWithPrice = null
        onPurchaseListenerSoftReference = null
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage

        val className = BillingLog::class.java.simpleName
        Logger.log(Log.DEBUG, className, "onBillingSetupFinished: $responseCode $debugMessage")
    }

    /**
     * No reconnect is attempted here, so later calls give their not-ready answers until a new
     * onCreate.
     */
    override fun onBillingServiceDisconnected() {
        val className = BillingLog::class.java.simpleName
        Logger.log(Log.DEBUG, className, "onBillingServiceDisconnected")
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        val className = BillingLog::class.java.simpleName
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        Logger.log(Log.DEBUG, className, String.format("onPurchasesUpdated: %s %s", responseCode, debugMessage))

        // If no launch set the reference or it was cleared, the listener step is skipped, but the
        // response is still logged below.
        val onPurchaseListener = onPurchaseListenerSoftReference?.get()
        if (onPurchaseListener != null) {
            var purchase: Purchase? = null
            var price: String? = null

            // Only the last purchase in the list is reported, and only when it is not yet
            // acknowledged. Otherwise purchase and price are both null; for example, two purchases
            // whose last one is acknowledged give null and null.
            if (!purchases.isNullOrEmpty() && !purchases.last().isAcknowledged) {
                purchase = purchases.last()
            }
            if (!purchases.isNullOrEmpty() && !purchases.last().isAcknowledged) {
                // This is the JSON stored by launchBillingFlow for the purchase's first SKU, or
                // null when no subscription launch stored one for that SKU.
                price = skusWithPrice?.get(purchases.last().skus[0])
            }

            onPurchaseListener.onPurchaseResult(responseCode, debugMessage, purchase, price)

        }


        // This branch only logs, and codes not listed here pass without a log.
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                Logger.log(Log.DEBUG, className, "purchases: $purchases")
            }

            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Logger.log(Log.DEBUG, className, "onPurchasesUpdated: User canceled the purchase")
            }

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Logger.log(Log.DEBUG, className, "onPurchasesUpdated: The user already owns this item")
            }

            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                Logger.log(
                    Log.ERROR,
                    className,
                    "onPurchasesUpdated: Developer error means that Google Play " +
                            "does not recognize the configuration. If you are just getting started, " +
                            "make sure you have configured the application correctly in the " +
                            "Google Play Console. The SKU product ID must match and the APK you " +
                            "are using must be signed with release keys."
                )
            }
        }

    }

    /**
     * Asks Play for the details of each id in skus, all with the same skuType, and reports the
     * list to the listener. On OK the results also feed the cache that launchBillingFlow reads.
     */
    fun querySkuDetails(skuType: String, skus: List<String>, skuDetailsListener: SkuDetailsListener?) {
        val listenerSoftReference = SoftReference(skuDetailsListener)

        val billingClient = billingClient
        // A client that exists but is not ready answers at once with code -110, a null message and
        // an empty list, and the request is not sent.
        if (billingClient != null && !billingClient.isReady) {
            listenerSoftReference.get()?.onSkuQueryResult(-110, null, emptyList())
            return
        }

        val className = BillingLog::class.java.simpleName
        Logger.log(
            Log.DEBUG,
            className,
            "querySkuDetails: $skus"
        )

        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(
                ArrayList<QueryProductDetailsParams.Product>().apply {
                    // Builds one Product entry per id, so duplicate ids give duplicate entries.
                    skus.forEach { sku ->
                        add(
                            QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(sku)
                                .setProductType(skuType)
                                .build()
                        )
                    }
                }
            ).build()
        // The callback may run after this method returns. If the listener has been collected by
        // then, the result is only logged.
        billingClient?.queryProductDetailsAsync(queryProductDetailsParams) { billingResult: BillingResult, skuDetailsList: MutableList<ProductDetails> ->
            onSkuDetailsResponse(skus, listenerSoftReference, billingResult, skuDetailsList)
        }
    }

    private fun onSkuDetailsResponse(
        skuList: List<String>,
        listenerSoftReference: SoftReference<SkuDetailsListener?>,
        billingResult: BillingResult,
        skuDetailsList: MutableList<ProductDetails>
    ) {
        val className = BillingLog::class.java.simpleName
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage

        Logger.log(Log.DEBUG, className, "onSkuDetailsResponse: $responseCode $debugMessage")
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Details are keyed by productId, so duplicates collapse. For example, a request
                // for [a, a] that returns one result gives expected 2 and actual 1, which takes
                // the error log.
                val expectedSkuDetailsCount = skuList.size
                val newMap: MutableMap<String, ProductDetails> = mutableMapOf()
                for (skuDetails in skuDetailsList) {
                    val sku = skuDetails.productId
                    newMap[sku] = skuDetails
                }
                Logger.log(Log.DEBUG, className, "skuDetails: $skuDetailsList")

                /** 存到本地再一份
                 */
                skusWithSkuDetails?.putAll(newMap)

                val actualSkuDetailsCount = newMap.size
                if (actualSkuDetailsCount == expectedSkuDetailsCount) {
                    Logger.log(Log.DEBUG, className, "onSkuDetailsResponse: Found $actualSkuDetailsCount SkuDetails")
                } else {
                    Logger.log(
                        Log.ERROR,
                        className,
                        "onSkuDetailsResponse: " +
                                "Expected $expectedSkuDetailsCount, Found $actualSkuDetailsCount SkuDetails. " +
                                "Check to see if the SKUs you requested are correctly published " +
                                "in the Google Play Console."
                    )
                }
            }
        }
        // The listener gets the raw list for every response code, while the cache is updated only
        // on OK.
        listenerSoftReference.get()?.onSkuQueryResult(responseCode, debugMessage, skuDetailsList)
    }

    /**
     * Starts a purchase for a SKU whose details querySkuDetails must already have cached. The
     * immediate outcome goes to onPurchaseRequest, and the final one to onPurchaseResult through
     * onPurchasesUpdated.
     */
    fun launchBillingFlow(
        activity: Activity,
        skuType: String,
        sku: String,
        variantTag: String?,
        onPurchaseListener: PurchaseListener?
    ) {
        val className = BillingLog::class.java.simpleName
        // The listener is saved before the checks, so even a failed launch replaces the previous
        // listener.
        onPurchaseListenerSoftReference = SoftReference(onPurchaseListener)
        val billingClient = billingClient
        if (billingClient != null && !billingClient.isReady) {
            Logger.log(Log.ERROR, className, "launchBillingFlow: BillingClient is not ready")
            onPurchaseListenerSoftReference?.get()?.onPurchaseRequest(
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                "BillingClient is not ready."
            )
            return
        }
        // Missing details are answered with ITEM_UNAVAILABLE without contacting Play.
        val skuDetails = skusWithSkuDetails?.get(sku)
        if (skuDetails == null) {
            onPurchaseListenerSoftReference?.get()?.onPurchaseRequest(
                BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                "Could not find SkuDetails to make purchase."
            )
            return
        }

        val listOfSku: List<BillingFlowParams.ProductDetailsParams>

        // In-app products need no offer; any other type is treated as a subscription that needs an
        // offer token.
        if (skuType == BillingClient.ProductType.INAPP) {
            listOfSku = listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(skuDetails)
                    .build()
            )
        } else {
            // Only offers whose tags contain variantTag are candidates. minWithOrNull picks the
            // cheapest with a comparator that orders offers by price, and its token is used. The
            // empty string is used when the details have no offers or the chain gives null.
            val offerToken =
                skuDetails.subscriptionOfferDetails?.filter { subscriptionOfferDetails ->
                    subscriptionOfferDetails.offerTags.contains(variantTag)
                }
                    ?.let {
                        it.minWithOrNull { a: ProductDetails.SubscriptionOfferDetails?, b: ProductDetails.SubscriptionOfferDetails? ->
                            compareOfferPrices(a, b)
                        }
                    }?.offerToken ?: ""

            // Remember the pricing phases of the chosen offer as JSON for this SKU
            skusWithPrice?.run {
                // The chosen offer is found again by its token. With an empty token that matches
                // no offer, the JSON of a null list is stored.
                val pricingPhaseList = skuDetails.subscriptionOfferDetails?.find { it.offerToken == offerToken }?.pricingPhases?.pricingPhaseList
                val gsons = GsonCache.gsonMap
                val gson = gsons["delegateGson"]
                    ?: gsons["defaultGson"]
                    ?: GsonBuilder().serializeNulls().disableHtmlEscaping().create().also { gsons["defaultGson"] = it }
                put(sku, gson.toJson(pricingPhaseList))
            }

            listOfSku = listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(skuDetails)
                    .setOfferToken(offerToken)
                    .build()
            )
        }
        // The offer is marked as personalized on every launch, for both product types.
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setIsOfferPersonalized(true)
            .setProductDetailsParamsList(listOfSku)
            .build()

        val billingResult = billingClient?.launchBillingFlow(activity, billingFlowParams)
        // A null result, which happens when there is no client, is reported as OK with an empty
        // message.
        val responseCode = billingResult?.responseCode?:BillingClient.BillingResponseCode.OK
        val msg = billingResult?.debugMessage?:""
        Logger.log(Log.DEBUG, className, "launchBillingFlow: $responseCode $msg")
        // This reports only the launch; the purchase itself arrives later in onPurchasesUpdated.
        onPurchaseListenerSoftReference?.get()?.onPurchaseRequest(responseCode, msg)
    }

    /**
     * Consumes the purchase by its token and reports back through onConsumeResult with the same
     * purchase object.
     */
    fun consumePurchase(purchase: Purchase, consumeListener: ConsumeListener?) {
        val className = BillingLog::class.java.simpleName
        billingClient?.run {
            // The not-ready reply goes to the listener directly, before it is wrapped in a soft
            // reference.
            if (!isReady) {
                Logger.log(Log.ERROR, className, "consumePurchase: BillingClient is not ready")
                consumeListener?.onConsumeResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "BillingClient is not ready.", purchase)
                return
            }
        }

        val listenerSoftReference = SoftReference(consumeListener)
        Logger.log(Log.DEBUG, className, "consumePurchase")

        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        // The result arrives later on the client's callback; if the listener has been collected,
        // it is only logged.
        billingClient?.consumeAsync(consumeParams) { billingResult, purchaseToken ->
            onConsumeFinished(listenerSoftReference, purchase, billingResult, purchaseToken)
        }
    }

    private fun onConsumeFinished(
        listenerSoftReference: SoftReference<ConsumeListener?>,
        purchase: Purchase,
        billingResult: BillingResult,
        purchaseToken: String
    ) {
        val className = BillingLog::class.java.simpleName
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        Logger.log(Log.DEBUG, className, "consumePurchase: $responseCode $debugMessage")
        listenerSoftReference.get()?.onConsumeResult(responseCode, debugMessage, purchase)
    }

    /**
     * Acknowledges the purchase instead of consuming it, but reports through the same
     * onConsumeResult callback as consumePurchase.
     */
    fun acknowledgePurchase(purchase: Purchase, consumeListener: ConsumeListener?) {
        val className = BillingLog::class.java.simpleName
        billingClient?.run {
            if (!isReady) {
                Logger.log(Log.ERROR, className, "acknowledgePurchase: BillingClient is not ready")
                consumeListener?.onConsumeResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "BillingClient is not ready.", purchase)
                return
            }
        }

        val listenerSoftReference = SoftReference(consumeListener)
        Logger.log(Log.DEBUG, className, "acknowledgePurchase")

        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        billingClient?.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
            onAcknowledgeResponse(listenerSoftReference, purchase, billingResult)
        }
    }

    private fun onAcknowledgeResponse(listenerSoftReference: SoftReference<ConsumeListener?>, purchase: Purchase, billingResult: BillingResult) {
        val className = BillingLog::class.java.simpleName
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        Logger.log(Log.DEBUG, className, "acknowledgePurchase: $responseCode $debugMessage")
        listenerSoftReference.get()?.onConsumeResult(responseCode, debugMessage, purchase)
    }

    /**
     * Lists the purchases Play holds for skuType. Like querySkuDetails, a client that exists but
     * is not ready answers -110 with a null message and an empty list.
     */
    fun queryPurchases(skuType: String, purchaseQueryListener: PurchaseQueryListener?) {
        val listenerSoftReference = SoftReference(purchaseQueryListener)

        billingClient?.run {
            if (!isReady) {
                listenerSoftReference.get()?.onPurchaseQueryResult(
                    -110,
                    null,
                    emptyList()
                )
                return
            }
        }

        val className = BillingLog::class.java.simpleName
        Logger.log(Log.DEBUG, className, "queryPurchases")

        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(skuType)
            .build()

        billingClient?.queryPurchasesAsync(queryPurchasesParams) { billingResult, purchaseList ->
            listenerSoftReference.onPurchaseQueryResponse(billingResult, purchaseList)
        }
    }

    /**
     * Written as an extension on the soft reference, so this is the listener holder; a cleared
     * reference means the result is only logged.
     */
    private fun SoftReference<PurchaseQueryListener?>.onPurchaseQueryResponse(
        billingResult: BillingResult,
        purchaseList: List<Purchase>
    ) {
        val className = BillingLog::class.java.simpleName
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage

        Logger.log(Log.DEBUG, className, "onQueryPurchasesResponse: $responseCode $debugMessage")

        Logger.log(Log.DEBUG, className, "purchases: $purchaseList")
        this.get()?.onPurchaseQueryResult(responseCode, debugMessage, purchaseList)
    }

    /**
     * Orders two offers by price. Each offer's phase list goes through minWithOrNull with the
     * phase comparator below, and the micros of the cheapest phases are compared. A missing offer,
     * list or phase counts as 0, so, for example, a null offer ties with one whose cheapest phase
     * costs 0.
     */
    private fun compareOfferPrices(a: ProductDetails.SubscriptionOfferDetails?, b: ProductDetails.SubscriptionOfferDetails?): Int {
        val aPrice =
            a?.pricingPhases?.pricingPhaseList?.let {
                it.minWithOrNull { a1: ProductDetails.PricingPhase?, b1: ProductDetails.PricingPhase? ->
                    comparePricingPhasesByAmount(a1, b1)
                }
            }?.priceAmountMicros
        val bPrice =
            b?.pricingPhases?.pricingPhaseList?.let {
                it.minWithOrNull { a1: ProductDetails.PricingPhase?, b1: ProductDetails.PricingPhase? ->
                    comparePricingPhasesByAmount(
                        a1,
                        b1
                    )
                }
            }?.priceAmountMicros

        return (aPrice ?: 0L).compareTo(bPrice ?: 0L)
    }

    /**
     * Compares two phases by priceAmountMicros, with a null phase counted as 0. For example,
     * 990000 against 1990000 gives a negative result.
     */
    private fun comparePricingPhasesByAmount(
        a: ProductDetails.PricingPhase?,
        b: ProductDetails.PricingPhase?
    ): Int {
        return (a?.priceAmountMicros ?: 0L).compareTo(b?.priceAmountMicros ?: 0L)
    }

}
