/*
 * Coordinates in-app purchases for a lifecycle owner. It starts a Google Play billing flow or
 * opens a web payment page, sends each completed purchase to the server for verification, polls
 * the server for transaction state, and then consumes or acknowledges the purchase through
 * BillingClientLifecycle. Purchases are held in a map keyed by the caller's extra data string, and
 * that extra data is also saved in SpStore under the product id, so later billing callbacks and
 * queryPurchase can recover it. Every result and every delayed retry goes through one main-thread
 * Handler, whose handleMessage either reruns verify, transactionState or consume, or forwards a
 * result to the listeners. The instance is meant to be registered as a lifecycle observer, because
 * onCreate and onDestroy reset the shared state.
 */
package com.lambda.common.iap.core

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.lambda.common.iap.google.BillingClientLifecycle
import com.lambda.common.utils.utilcode.util.Logger
import com.lambda.common.utils.utilcode.util.StringUtils
import com.lambda.common.utils.utilcode.util.Utils
import com.yibich.vivo.R
import java.io.UnsupportedEncodingException
import java.lang.ref.SoftReference
import java.nio.charset.Charset
import java.util.Collections
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import api.ApiCallback
import api.ApiError
import api.ApiResponse
import billing.BillingLog
import listener.ConsumeListener
import listener.IapListener
import listener.PurchaseListener
import listener.PurchaseQueryListener
import listener.RestoreResponse
import listener.SkuDetailsListener
import listener.TransactionListener
import listener.TransactionStateResponse
import listener.VerifyResponse
import iap.ApiClient
import iap.ApiConfig
import store.SpStore

/**
 * Serves as both the lifecycle observer and the Handler callback, so every message posted to the
 * handler field lands in handleMessage on the main thread.
 */
class IapLifecycle : DefaultLifecycleObserver, Handler.Callback {
    /**
     * Lazily bound to the main looper, so listener callbacks run on the UI thread even when they
     * are triggered from network or billing callbacks on other threads.
     */
    private val handler: Handler by lazy { Handler(Looper.getMainLooper(), this) }
    /**
     * Each listener slot holds only a SoftReference, so the garbage collector may clear it under
     * memory pressure. The caller must keep its own strong reference for as long as it wants
     * results, and a cleared slot makes the `?.get()?.` calls below silently skip delivery.
     */
    private var onIapListenerSoftReference: SoftReference<IapListener>? = null
    private var onTransactionListenerSoftReference: SoftReference<TransactionListener>? = null
    private var onConsumeListenerSoftReference: SoftReference<ConsumeListener>? = null

    /**
     * Both counters are incremented in handleMessage before they are compared with their maximum
     * of 5. After the initial attempt, retries run when the counter reaches 1 through 4, and the
     * give-up branch fires when it reaches 5. They are reset only at the start of a new purchase
     * result and before a transaction state poll.
     */
    var verifyRetryCount = 0
    var transactionStateRetryCount = 0
    private var consumeRetryCount = 0

    /**
     * Keyed by the caller-supplied extra data string rather than by product id or token; verify,
     * consume and clearSpData all look purchases up by that string.
     */
    private val purchases: MutableMap<String, Purchase> = mutableMapOf()

    /**
     * Purchase tokens that have already been sent through a triggering verification; a second
     * result with the same token is verified without user-facing retries.
     */
    internal val verifyingPurchaseToken: MutableList<String> = mutableListOf()

    /**
     * Transaction ids returned by a restore. transactionState treats an id found here as part of a
     * restore and processes the list head-first, one request at a time.
     */
    private val croIds: MutableList<String> = mutableListOf()

    /**
     * Throttle state for restore: restoreTtl is in seconds and comes from the server, and
     * lastRestoreMillis is set when a restore request is actually sent.
     */
    private var lastRestoreMillis = 0L

    private var restoreTtl = 0

    /**
     * Removes the stored extra data, extra data2 and price for a product, then drops the purchase
     * from the map. The price key is built from purchases[extraData], so it must be read before
     * purchases.remove; in the reverse order the key would become "null_price" and the real entry
     * would stay.
     */
    private fun clearSpData(sku: String?) {
        if (sku == null) {
            return
        }
        val extraData = SpStore.getInstance(BillingLog::class.java.simpleName).getString(sku + "_extra_data")
        SpStore.getInstance(BillingLog::class.java.simpleName).remove(sku + "_extra_data")
        SpStore.getInstance(BillingLog::class.java.simpleName).remove(sku + "_extra_data2")
        SpStore.getInstance(BillingLog::class.java.simpleName).remove(purchases[extraData]?.purchaseToken + "_price")
        purchases.remove(extraData)
    }

    /**
     * Consumes an "inapp" purchase or acknowledges any other type, looking the purchase up by
     * extra data and returning silently if none is registered. With isTrigger true, a failed
     * result is retried through MSG_CODE_CONSUME; otherwise the stored data is cleared whatever
     * the code.
     */
    private fun consume(skuType: String, extraData: String, isTrigger: Boolean = true) {
        Logger.log(Log.DEBUG, BillingLog::class.java.simpleName, "consume")
        val purchase = purchases[extraData] ?: return

        val onConsumeListener = object : ConsumeListener {
            override fun onConsumeResult(
                code: Int,
                message: String?,
                purchase: Purchase?
            ) {
                // The outer consume listener hears every attempt, including the failed ones that
                // will be retried.
                onConsumeListenerSoftReference?.get()?.onConsumeResult(code, message, purchase)
                if (code == BillingClient.BillingResponseCode.OK || !isTrigger) {
                    // Clearing is keyed by the first product id of the purchase returned in the
                    // callback; if that purchase is null, nothing is cleared.
                    clearSpData(purchase?.skus?.get(0))
                } else {
                    val msg = Message.obtain()
                    msg.what = MSG_CODE_CONSUME
                    msg.data = bundleOf(
                        "sku_type" to skuType,
                        "extra_data" to extraData
                    )
                    // The retry waits 3 × 1000 = 3000 ms and carries only sku type and extra data,
                    // which handleMessage passes back into consume with isTrigger defaulting to
                    // true.
                    handler.sendMessageDelayed(
                        msg,
                        TRANSACTION_STATE_RETRY_INTERVAL.times(1000L)
                    )
                }
            }
        }
        if ("inapp" == skuType) {
            BillingClientLifecycle.consumePurchase(purchase, onConsumeListener)
        } else {
            BillingClientLifecycle.acknowledgePurchase(purchase, onConsumeListener)
        }
    }

    /**
     * Posts the result instead of calling the listener directly, so IapListener.onIapResult always
     * runs on the main thread. A title or content of 0 means no string resource was supplied. The
     * bundle keys match the ones handleMessage reads.
     */
    fun onIapResult(code: Int, title: Int = 0, content: Int = 0, croId: String? = null) {
        val msg = Message.obtain()
        msg.what = MSG_CODE_RETURN
        msg.data = bundleOf(
            "code" to code,
            "title_res_id" to title,
            "content_res_id" to content,
            "cro_id" to croId,
        )
        handler.sendMessage(msg)
    }

    /**
     * Each add method replaces the single stored listener of its kind rather than adding to a
     * list.
     */
    fun addOnConsumeListener(onConsumeListener: ConsumeListener) {
        onConsumeListenerSoftReference = SoftReference(onConsumeListener)
    }

    fun addOnIapListener(onIapListener: IapListener) {
        onIapListenerSoftReference = SoftReference(onIapListener)
    }

    fun addOnTransactionListener(onTransactionListener: TransactionListener) {
        onTransactionListenerSoftReference = SoftReference(onTransactionListener)
    }

    /**
     * Handles the retry, result and request messages.
     */
    override fun handleMessage(msg: Message): Boolean {
        // Every message is unpacked with the same keys whatever its type. Missing strings become
        // empty, except extra_data2, which stays null, and missing ints become 0.
        val skuType = msg.data.getString("sku_type") ?: ""
        val extraData = msg.data.getString("extra_data") ?: ""
        val extraData2 = msg.data.getString("extra_data2")
        val croId = msg.data.getString("cro_id") ?: ""
        val code = msg.data.getInt("code")
        val message = msg.data.getString("message") ?: ""
        val title = msg.data.getInt("title_res_id")
        val content = msg.data.getInt("content_res_id")
        when (msg.what) {
            MSG_CODE_VERIFY -> {
                Logger.log(Log.DEBUG, BillingLog::class.java.simpleName, "MSG_CODE_VERIFY")
                // With a maximum of 5, a purchase gets the first verify plus up to four retries.
                // The fifth failure reports -400 to both listeners instead of trying again.
                verifyRetryCount += 1
                if (verifyRetryCount < VERIFY_MAX_RETRY_COUNT) {
                    verify(skuType, extraData, extraData2)
                } else {
                    onTransactionListenerSoftReference?.get()
                        ?.onVerifyResult(-400, message, purchases[extraData], extraData, extraData2)
                    onIapListenerSoftReference?.get()?.onIapResult(
                        -400,
                        R.string.payment_func_error,
                        R.string.payment_func_error_network_error,
                        null,
                    )
                }
            }
            MSG_CODE_TRANSACTION_STATE -> {
                Logger.log(Log.DEBUG, BillingLog::class.java.simpleName, "MSG_CODE_TRANSACTION_STATE")
                transactionStateRetryCount += 1
                if (transactionStateRetryCount < TRANSACTION_STATE_MAX_RETRY_COUNT) {
                    transactionState(skuType, croId)
                } else {
                    // Giving up after repeated polling is reported as -122 with the pending
                    // strings, and the transaction id is passed along.
                    onTransactionListenerSoftReference?.get()
                        ?.onTransactionStateResult(-122, message, croId)
                    onIapListenerSoftReference?.get()?.onIapResult(
                        -122,
                        R.string.payment_func_pending,
                        R.string.payment_func_pending_tips,
                        croId,
                    )
                }
            }
            MSG_CODE_CONSUME -> {
                Logger.log(Log.DEBUG, BillingLog::class.java.simpleName, "MSG_CODE_CONSUME")
                // When the consume retries run out, the purchase stays registered and no listener
                // is told.
                consumeRetryCount += 1
                if (consumeRetryCount < CONSUME_MAX_RETRY_COUNT) {
                    consume(skuType, extraData)
                }
            }
            MSG_CODE_RETURN -> {
                onIapListenerSoftReference?.get()?.onIapResult(code, title, content, croId)
            }
            MSG_CODE_REQUEST -> {
                onIapListenerSoftReference?.get()?.onRequest()
            }
        }
        // Returning true marks every message as handled, so the Handler does not dispatch it any
        // further.
        return true
    }

    /**
     * A new owner starts with no restore ids and no registered purchases.
     */
    override fun onCreate(owner: LifecycleOwner) {
        croIds.clear()
        purchases.clear()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Passing null removes every pending message, so scheduled verify, transaction state and
        // consume retries are dropped along with queued results. Dropping the listener references
        // as well keeps the handler from calling into a destroyed screen.
        handler.removeCallbacksAndMessages(null)
        onIapListenerSoftReference = null
        onTransactionListenerSoftReference = null
        onConsumeListenerSoftReference = null
        croIds.clear()
        purchases.clear()
    }

    /**
     * Purchase a product.
     *
     * @param platData Product id for Google Play, payment URL for the web payment methods.
     * @param skuType SKU type.
     */
    fun purchase(
        activity: Activity,
        platData: String,
        extraData: String,
        extraData2: String?,
        plat: Int,
        skuType: String,
        offerToken: String?,
        isTransactionState: Boolean? = null,
        onPurchaseListener: PurchaseListener?,
    ) {
        // The extra data is stored under the product id or URL before the flow starts. When the
        // billing result arrives, it is looked up again by the purchase's first product id, which
        // lets the right extra data reach verify even if the result belongs to a different
        // request.
        SpStore.getInstance(BillingLog::class.java.simpleName).put(
            platData + "_extra_data",
            extraData
        )
        SpStore.getInstance(BillingLog::class.java.simpleName).put(
            platData + "_extra_data2",
            extraData2
        )

        // Only plat 1 uses Google Play billing. Plats 2, 4, 5 and 6 open WebViewActivity with
        // platData as the URL, and any other value reports -100 at once.
        when (plat) {
            1 -> {
                BillingClientLifecycle.launchBillingFlow(
                    activity,
                    skuType,
                    platData,
                    offerToken,
                    object : PurchaseListener {
                        override fun onPurchaseRequest(code: Int, message: String?) {
                            onPurchaseListener?.onPurchaseRequest(code, message)
                            // A billing flow that fails to launch is reported as -110 with the
                            // Google Play billing error text. The PurchaseListener passed in is
                            // told first in every case.
                            if (code != BillingClient.BillingResponseCode.OK) {
                                onIapResult(
                                    -110,
                                    R.string.payment_func_fail,
                                    R.string.payment_func_error_google_play_billing_error,
                                )
                            }
                        }

                        override fun onPurchaseResult(
                            code: Int,
                            message: String?,
                            purchase: Purchase?,
                            price: String?,
                        ) {
                            onPurchaseListener?.onPurchaseResult(code, message, purchase, price)
                            when (code) {
                                BillingClient.BillingResponseCode.OK -> {
                                    // The extra data is recovered through SpStore using the first
                                    // product id. Only when the purchase is null or has no
                                    // products do the values passed to this call act as the
                                    // fallback.
                                    val extData =
                                        if (purchase != null && purchase.skus.isNotEmpty()) {
                                            SpStore.getInstance(BillingLog::class.java.simpleName).getString(purchase.skus[0] + "_extra_data")
                                        } else {
                                            extraData
                                        }
                                    val extData2 =
                                        if (purchase != null && purchase.skus.isNotEmpty()) {
                                            SpStore.getInstance(BillingLog::class.java.simpleName).getString(purchase.skus[0] + "_extra_data2")
                                        } else {
                                            extraData2
                                        }

                                    purchase?.let {
                                        purchases[extData] = it
                                        SpStore.getInstance(BillingLog::class.java.simpleName).put(purchases[extraData]?.purchaseToken + "_price", price)
                                    }
                                    // Each new purchase result starts the verify retry budget from
                                    // zero.
                                    verifyRetryCount = 0
                                    if (purchase == null) {
                                        verify(skuType, extData, extData2, isTransactionState)
                                    } else {
                                        // The first result for a token runs a full triggering
                                        // verify, with a request notification, retries and a
                                        // completion message. A repeated token is verified with
                                        // isTrigger false, so no retries are scheduled and consume
                                        // runs after the server replies.
                                        if (!verifyingPurchaseToken.contains(purchase.purchaseToken)) {
                                            verifyingPurchaseToken.add(purchase.purchaseToken)
                                            verify(skuType, extData, extData2, isTransactionState)
                                        } else if (verifyingPurchaseToken.contains(purchase.purchaseToken)) {
                                            verify(skuType, extData, extData2, isTransactionState, false)
                                        }
                                    }
                                }
                                BillingClient.BillingResponseCode.USER_CANCELED -> {
                                    // Cancellation maps to -101 and an already owned item to -111;
                                    // both are sent without title or content resources.
                                    onIapResult(-101)
                                }
                                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                                    onIapResult(-111)
                                }
                                else -> {
                                    onIapResult(
                                        -110,
                                        R.string.payment_func_fail,
                                        R.string.payment_func_error_google_play_billing_error,
                                    )
                                }
                            }
                        }
                    }
                )
            }
            // The web flow reports back through WebViewActivity rather than through this class;
            // the SKU type and transaction state flag travel with the intent.
            6, 4, 5, 2 -> {
                activity.startActivity(
                    Intent(activity, WebViewActivity::class.java).apply {
                        putExtra("url", platData)
                        putExtra("sku_type", skuType)
                        putExtra("transaction_state", isTransactionState)
                    }
                )
            }
            else -> {
                onIapResult(-100, R.string.payment_func_fail, R.string.payment_method_not_support_yet)
            }
        }
    }

    /**
     * Query the purchases of a SKU type and verify those not yet handled.
     *
     * @param skuType SKU type.
     * @param onPurchaseQueryListener Receives the query result.
     */
    fun queryPurchase(skuType: String, onPurchaseQueryListener: PurchaseQueryListener?) {
        // Used to pick up purchases left unfinished. Each returned purchase is registered under
        // the extra data stored for its first product id and verified with isTrigger false, which
        // ends in a consume call without user-facing retries.
        BillingClientLifecycle.queryPurchases(
            skuType,
            object : PurchaseQueryListener {
                override fun onPurchaseQueryResult(
                    code: Int,
                    message: String?,
                    purchaseList: List<Purchase?>
                ) {
                    // The caller receives the full list before any verification starts.
                    onPurchaseQueryListener?.onPurchaseQueryResult(code, message, purchaseList)
                    for (purchase in purchaseList) {
                        purchase ?: continue
                        // Non-"inapp" purchases that are already acknowledged are skipped. Every
                        // "inapp" purchase in the list is verified again.
                        if ("inapp" != skuType && purchase.isAcknowledged) {
                            continue
                        }
                        // The code reads skus[0] without a check, so each purchase is expected to
                        // list at least one product id.
                        val platData = purchase.skus[0] + "_extra_data"
                        val extraData = SpStore.getInstance(BillingLog::class.java.simpleName).getString(platData)
                        val platData2 = purchase.skus[0] + "_extra_data2"
                        val extraData2 = SpStore.getInstance(BillingLog::class.java.simpleName).getString(platData2)
                        purchases[extraData] = purchase
                        verify(skuType, extraData, extraData2, null, false)
                    }
                }
            }
        )
    }

    /**
     * Query the details of a list of SKUs.
     *
     * @param skuType SKU type.
     * @param skuIds List the products to query the details for.
     * @param onSkuDetailsListener Receives the SKU details.
     */
    fun querySku(skuType: String, skuIds: List<String>, onSkuDetailsListener: SkuDetailsListener?) {
        BillingClientLifecycle.querySkuDetails(skuType, skuIds, onSkuDetailsListener)
    }

    /**
     * Restore data.
     */
    fun restore(skuType: String) {
        // The pending restore ids are cleared before the throttle check, so even a throttled call
        // discards the previous queue.
        croIds.clear()
        // While restoreTtl is 0 the limit is 0 ms and never blocks. For example, with a server ttl
        // of 30, a second call within 30000 ms of the last sent request only shows the toast.
        if (System.currentTimeMillis() - lastRestoreMillis < restoreTtl.times(1000L)) {
            Toast.makeText(
                Utils.getApp(),
                Utils.getApp().getText(R.string.payment_func_request_frequent_tips),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        lastRestoreMillis = System.currentTimeMillis()
        ApiClient.request(
            "api/v1/restore",
            emptyMap<String, String>(),
            RestoreResponse::class.java,
            object : ApiCallback<ApiResponse<RestoreResponse>>() {
                override fun onRequest() {
                    handler.sendEmptyMessage(MSG_CODE_REQUEST)
                }

                override fun onSuccess(response: ApiResponse<RestoreResponse>) {
                    if (response.isSuccess()) {
                        // A ttl the server omits keeps the previous value. The ttl is read as
                        // seconds and multiplied by 1000 in the check above.
                        restoreTtl = response.getData()?.getTtl()?.toInt() ?: restoreTtl
                        // An empty list means there is nothing to restore and reports -123
                        // completed. A null list or null data matches neither branch and reports
                        // nothing.
                        if (response.getData()?.getCroIds()?.isEmpty() == true) {
                            onIapResult(
                                -123,
                                R.string.payment_func_completed,
                                R.string.payment_func_completed_tips
                            )
                        } else {
                            // Null ids are skipped. Only the first id is polled here; the others
                            // are taken in turn as transactionState removes each finished one.
                            response.getData()?.getCroIds()?.forEach {
                                it ?: return@forEach
                                croIds.add(it)
                            }
                            if (croIds.isNotEmpty()) {
                                transactionState(skuType, croIds[0])
                            }
                        }
                    } else {
                        onIapResult(-401, R.string.payment_func_error, R.string.payment_func_error_network_error)
                    }
                }

                override fun onFailure(error: ApiError) {
                    onIapResult(-401, R.string.payment_func_error, R.string.payment_func_error_network_error)
                }
            }
        )
    }

    /**
     * Check iap transaction state.
     *
     * @param skuType SKU type.
     * @param croId Transaction id.
     */
    fun transactionState(skuType: String, croId: String) {
        // Whether this is a restore is decided before the id is removed from croIds below, because
        // the success branches behave differently for restores and for single purchases.
        val isRestore = croIds.contains(croId)
        val data = Collections.singletonMap("croid", croId)
        ApiClient.request(
            "api/v1/transaction_state",
            data,
            TransactionStateResponse::class.java,
            object : ApiCallback<ApiResponse<TransactionStateResponse>>() {
                override fun onRequest() {
                    handler.sendEmptyMessage(MSG_CODE_REQUEST)
                }

                override fun onSuccess(response: ApiResponse<TransactionStateResponse>) {
                    // The transaction listener gets 0 or -121 for every server reply, before any
                    // retry or result is decided.
                    onTransactionListenerSoftReference?.get()?.onTransactionStateResult(
                        if (response.isSuccess()) 0 else -121,
                        response.getMsg(),
                        croId
                    )
                    croIds.remove(croId)
                    if (response.isSuccess()) {
                        // A confirmed restore id moves on to the next queued id and reports -123
                        // completed only once the queue is empty. A confirmed single purchase
                        // reports 0 with its id.
                        if (isRestore && response.getData()?.getSuccess() == true) {
                            if (croIds.isEmpty()) {
                                onIapResult(
                                    -123,
                                    R.string.payment_func_completed,
                                    R.string.payment_func_completed_tips
                                )
                            } else {
                                transactionState(skuType, croIds[0])
                            }
                        } else if (!isRestore && response.getData()?.getSuccess() == true) {
                            onIapResult(
                                0,
                                R.string.payment_func_success,
                                R.string.payment_func_success_tips,
                                croId
                            )
                        } else {
                            // A reply that succeeds but does not confirm the transaction is polled
                            // again after 3000 ms, subject to the five-attempt limit in
                            // handleMessage.
                            val msg = Message.obtain()
                            msg.what = MSG_CODE_TRANSACTION_STATE
                            msg.data = bundleOf(
                                "sku_type" to skuType,
                                "cro_id" to croId,
                                "message" to (response.getMsg() ?: "")
                            )
                            handler.sendMessageDelayed(
                                msg,
                                TRANSACTION_STATE_RETRY_INTERVAL.times(1000L)
                            )
                        }
                    } else {
                        // A failed server reply is final: it reports -121 as a failed transaction
                        // and is not retried.
                        onIapResult(
                            -121,
                            R.string.payment_func_fail,
                            R.string.payment_func_error_transaction_failed,
                            croId,
                        )
                    }
                }

                // Network failures are reported to the transaction listener as -400 and then
                // retried on the same 3000 ms schedule as unconfirmed replies.
                override fun onFailure(error: ApiError) {
                    onTransactionListenerSoftReference?.get()
                        ?.onTransactionStateResult(-400, error.getMsg(), croId)
                    val msg = Message.obtain()
                    msg.what = MSG_CODE_TRANSACTION_STATE
                    msg.data = bundleOf(
                        "sku_type" to skuType,
                        "cro_id" to croId,
                        "message" to (error.getMsg() ?: "")
                    )
                    handler.sendMessageDelayed(
                        msg,
                        TRANSACTION_STATE_RETRY_INTERVAL.times(1000L)
                    )
                }
            }
        )
    }

    /**
     * Verify a purchase with the server.
     */
    fun verify(
        skuType: String,
        extraData: String,
        extraData2: String?,
        isTransactionState: Boolean? = null,
        isTrigger: Boolean = true,
    ) {
        // The purchase is looked up by extra data and may be null, for example when a billing
        // result came without a purchase. The request is still sent, and the listener then
        // receives a null purchase.
        val purchase = purchases[extraData]
        val dataMap = mutableMapOf(
            "plat" to "1",
            "extra_data" to extraData
        )
        if (!extraData2.isNullOrEmpty()) {
            dataMap["extra_data2"] = extraData2
        }
        val key = ApiConfig.config.key.toByteArray(Charset.defaultCharset())
        // For "inapp" the plain purchase JSON is sent. Other types wrap it with the stored price,
        // which is inserted unquoted: a stored price of 4.99 gives {"info":<json>,"price":4.99},
        // and a null purchase gives {"info":null}.
        val platData = if ("inapp" == skuType) {
            purchase?.originalJson
        } else {
            val price = SpStore.getInstance(BillingLog::class.java.simpleName)
                .getStringOrDefault(purchases[extraData]?.purchaseToken + "_price", null)
            val platData = "{" +
                    "\"info\":" + purchase?.originalJson +
                    (if (price != null) ",\"price\":$price" else "") +
                    "}"
            Logger.log(6, BillingLog::class.java.name, "plat_data: $platData")
            platData
        }
        // AES/CBC encryption with the key doubling as IV, then Base64 without line wraps
        val platDataBytes = platData?.toByteArray(Charset.defaultCharset())
        // A missing or empty payload or an empty key yields null here, and any cipher error is
        // caught and also yields null. In those cases plat_data is sent as an empty string instead
        // of failing the call.
        val encrypted = if (platDataBytes != null && platDataBytes.isNotEmpty() && key.isNotEmpty()) {
            try {
                val keySpec = SecretKeySpec(key, "AES")
                val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                if (key.isEmpty()) {
                    cipher.init(Cipher.ENCRYPT_MODE, keySpec)
                } else {
                    cipher.init(Cipher.ENCRYPT_MODE, keySpec, IvParameterSpec(key))
                }
                cipher.doFinal(platDataBytes)
            } catch (e: Throwable) {
                e.printStackTrace()
                null
            }
        } else {
            null
        }
        val encoded = if (encrypted != null && encrypted.isNotEmpty()) {
            Base64.encode(encrypted, Base64.NO_WRAP)
        } else {
            ByteArray(0)
        }
        val encodedText = try {
            String(
                encoded,
                Charset.forName(if (StringUtils.isSpace("") || !Charset.isSupported("")) "UTF-8" else "")
            )
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            String(encoded)
        }
        dataMap["plat_data"] = encodedText
        // "inapp" purchases go to the v1 verify endpoint and every other SKU type to the v2
        // subscription endpoint; the response type is the same for both.
        ApiClient.request(
            if ("inapp" == skuType) "api/v1/verify" else "api/v2/verify_sub",
            dataMap,
            VerifyResponse::class.java,
            object : ApiCallback<ApiResponse<VerifyResponse>>() {
                override fun onRequest() {
                    // Non-triggering verifies run quietly and do not notify the listener that a
                    // request started.
                    if (isTrigger) {
                        handler.sendEmptyMessage(MSG_CODE_REQUEST)
                    }
                }

                override fun onSuccess(response: ApiResponse<VerifyResponse>) {
                    // The transaction listener always gets 0 or -120 together with the purchase
                    // and both extra values, whichever branch follows.
                    onTransactionListenerSoftReference?.get()?.onVerifyResult(
                        if (response.isSuccess()) 0 else -120,
                        response.getMsg(),
                        purchase,
                        extraData,
                        extraData2
                    )
                    // The non-triggering path, used for duplicate tokens and queried purchases,
                    // shows completion only for a verified purchase that is not waiting on
                    // transaction state. It then calls consume even if verification failed, and
                    // consume retries on its own if needed.
                    if (!isTrigger) {
                        if (isTransactionState != true && response.isSuccess()) {
                            if (response.getData()?.getVerified() == true) {
                                onIapResult(
                                    -123,
                                    R.string.payment_func_completed,
                                    R.string.payment_func_completed_tips
                                )
                            }
                        }
                        consume(skuType, extraData)
                    } else {
                        if (response.isSuccess()) {
                            // A pending reply counts like a verified one only for starting the
                            // transaction state poll. In that case the poll budget is reset and
                            // the server's cro id is used, falling back to an empty id.
                            if (response.getData()?.getVerified() == true || response.getData()?.getPending() == true) {
                                if (isTransactionState == true) {
                                    transactionStateRetryCount = 0
                                    transactionState(
                                        skuType,
                                        response.getData()?.getCroId() ?: ""
                                    )
                                } else {
                                    if (response.getData()?.getVerified() == true) {
                                        onIapResult(
                                            -123,
                                            R.string.payment_func_completed,
                                            R.string.payment_func_completed_tips
                                        )
                                    }
                                }
                            }
                            // Only a verified purchase is consumed; a pending one stays registered
                            // until a later verify or query confirms it.
                            if (response.getData()?.getVerified() == true) {
                                consumeRetryCount = 0
                                consume(skuType, extraData, isTrigger)
                            }
                        } else {
                            // A server code of -205 is shown as a duplicated transaction, and any
                            // other failure as an invalid one; both report -120.
                            when (response.getCode()) {
                                -205 -> {
                                    onIapResult(
                                        -120,
                                        R.string.payment_func_fail,
                                        R.string.payment_func_error_transaction_duplicated
                                    )
                                }
                                else -> {
                                    onIapResult(
                                        -120,
                                        R.string.payment_func_fail,
                                        R.string.payment_func_error_transaction_invalid
                                    )
                                }
                            }
                        }
                    }
                }

                override fun onFailure(error: ApiError) {
                    onTransactionListenerSoftReference?.get()
                        ?.onVerifyResult(-400, error.getMsg(), purchase, extraData, extraData2)
                    // Non-triggering verifies stop after reporting -400; they are not retried and
                    // do not reach consume.
                    if (!isTrigger) {
                        return
                    }
                    // The retry carries the original extra values and the error text, so when the
                    // retries run out, handleMessage can report the last message.
                    val msg = Message.obtain()
                    msg.what = MSG_CODE_VERIFY
                    msg.data = bundleOf(
                        "sku_type" to skuType,
                        "extra_data" to extraData,
                        "extra_data2" to extraData2,
                        "message" to (error.getMsg() ?: ""),
                    )
                    handler.sendMessageDelayed(
                        msg,
                        VERIFY_RETRY_INTERVAL.times(1000L)
                    )
                }
            }
        )
    }

    /**
     * Retry intervals are in seconds and are multiplied by 1000 where they are scheduled. The five
     * MSG_CODE values must stay distinct, because handleMessage dispatches on them alone.
     */
    companion object {
        private const val VERIFY_MAX_RETRY_COUNT = 5
        private const val VERIFY_RETRY_INTERVAL = 3

        private const val TRANSACTION_STATE_MAX_RETRY_COUNT = 5
        private const val TRANSACTION_STATE_RETRY_INTERVAL = 3

        private const val CONSUME_MAX_RETRY_COUNT = 5
        private const val CONSUME_RETRY_INTERVAL = 3

        private const val MSG_CODE_VERIFY = 110
        private const val MSG_CODE_TRANSACTION_STATE = 120
        private const val MSG_CODE_CONSUME = 100
        private const val MSG_CODE_RETURN = 130
        private const val MSG_CODE_REQUEST = 140
    }

}
