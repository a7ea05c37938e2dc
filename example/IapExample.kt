/*
 * The app's part, run on Robolectric: `mvn -B test -Dtest=IapExample`. It starts the payment
 * server replacement on a free loopback port, fills ApiConfig, registers both lifecycle observers,
 * adds the three listeners and makes each call once, printing what the listeners receive.
 */
import android.app.Activity
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.lambda.common.iap.core.IapLifecycle
import com.lambda.common.iap.core.WebViewActivity
import com.lambda.common.iap.core.navigate
import com.lambda.common.iap.core.paymentRedirect
import com.lambda.common.iap.google.BillingClientLifecycle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import paymentserver.PaymentServer
import listener.ConsumeListener
import listener.IapListener
import listener.PurchaseQueryListener
import listener.SkuDetailsListener
import listener.TransactionListener
import iap.ApiConfig

/**
 * Robolectric supplies the main looper, activities and toasts. run is one scenario whose steps
 * share the server, the BillingClient catalogue and results, so the order of the steps matters.
 */
@RunWith(RobolectricTestRunner::class)
class IapExample {
    /**
     * Holds only the IapListener's codes. awaitResult watches its size alone and has no limit, so
     * every call followed by awaitResult must produce at least one onIapResult.
     */
    private val results = mutableListOf<Int>()

    private val iapListener = object : IapListener {
        override fun onIapResult(code: Int, title: Int, content: Int, croId: String?) {
            results.add(code)
            // content is a string resource id, looked up through the Application; 0 stands for no
            // text and prints nothing.
            println("  IapListener.onIapResult: $code ${if (content != 0) "\"${RuntimeEnvironment.getApplication().getText(content)}\"" else ""} croId=$croId")
        }

        override fun onRequest() = Unit
    }

    private val transactionListener = object : TransactionListener {
        override fun onVerifyResult(code: Int, message: String?, purchase: Purchase?, extraData: String, extraData2: String?) =
            println("  TransactionListener.onVerifyResult: $code $message $extraData")

        override fun onTransactionStateResult(code: Int, message: String?, croId: String) =
            println("  TransactionListener.onTransactionStateResult: $code $message $croId")
    }

    private val consumeListener = object : ConsumeListener {
        override fun onConsumeResult(code: Int, message: String?, purchase: Purchase?) =
            println("  ConsumeListener.onConsumeResult: $code $purchase")
    }

    /** The observers only hear onCreate and onDestroy; they do not read the owner. */
    private val owner = object : LifecycleOwner {
        override val lifecycle: Lifecycle get() = throw UnsupportedOperationException()
    }

    @Test
    fun run() {
        // The same 16-character key goes to the PaymentServer and to ApiConfig.config as the
        // plat_data AES key. If the two keys differ, the server answers invalid, as
        // verifyAnswersDuplicatedAndInvalid shows.
        val key = "0123456789abcdef"
        // start returns the server, whose address and host fill ApiConfig below.
        val server = PaymentServer(key).start()
        // BillingClient answers product queries only from this static list, so it is filled before
        // any querySku.
        BillingClient.products.add(ProductDetails("coins_100", BillingClient.ProductType.INAPP))
        // One subscription offer tagged vip with a single pricing phase of 4_990_000 micros, that
        // is 4.99 in the product's currency.
        BillingClient.products.add(
            ProductDetails(
                "vip_month", BillingClient.ProductType.SUBS, listOf(
                    ProductDetails.SubscriptionOfferDetails(
                        "vip-month-offer", listOf("vip"),
                        ProductDetails.PricingPhases(listOf(ProductDetails.PricingPhase(4_990_000)))
                    )
                )
            )
        )

        val iap = IapLifecycle()
        // Filled before any call, because ApiClient reads config.server on each request and web
        // payments report to ApiConfig.lifecycle.
        ApiConfig.config = ApiConfig.Config(key, server.address)
        ApiConfig.options = ApiConfig.Options(listOf(server.host))
        ApiConfig.lifecycle = iap
        BillingClientLifecycle.onCreate(owner)
        iap.onCreate(owner)
        iap.addOnIapListener(iapListener)
        iap.addOnTransactionListener(transactionListener)
        iap.addOnConsumeListener(consumeListener)
        // Runs the connection post queued by BillingClientLifecycle.onCreate, so the billing
        // client is ready. Without it, Play calls answer -110, as clientNotReadyAnswers110 shows.
        shadowOf(Looper.getMainLooper()).idle()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        val skuListener = object : SkuDetailsListener {
            override fun onSkuQueryResult(code: Int, message: String?, skuDetailsList: List<ProductDetails>) =
                println("  SkuDetailsListener.onSkuQueryResult: $code $skuDetailsList")
        }
        println("querySku inapp [coins_100] and subs [vip_month]")
        // The product listener has already printed when querySku returns. The IapListener hears
        // nothing from a query, so neither query is awaited.
        iap.querySku(BillingClient.ProductType.INAPP, listOf("coins_100"), skuListener)
        iap.querySku(BillingClient.ProductType.SUBS, listOf("vip_month"), skuListener)

        println("Google Play purchase of coins_100 (plat 1)")
        // paidState is never set here, so BillingClient ends the flow USER_CANCELED with no
        // purchase and the IapListener hears -101, as in canceledAndAlreadyOwned.
        iap.purchase(activity, "coins_100", "order-1", null, 1, BillingClient.ProductType.INAPP, null, null, null)
        awaitResult()

        println("web payment (plat 2) at ${server.address}/pay")
        // For plat 2 the sku argument is the payment page URL. The call starts WebViewActivity,
        // which the next line builds from the recorded intent because Robolectric does not launch
        // it.
        iap.purchase(activity, "${server.address}/pay", "order-2", null, 2, BillingClient.ProductType.INAPP, null, true, null)
        val web = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // The redirect carries a transaction_id, and the IapListener then hears 0 with that id as
        // croId, as in webPaymentPollsTransactionToSuccess.
        navigate(web, paymentRedirect(shadowOf(web.webView).lastLoadedUrl))
        awaitResult()

        println("unsupported plat 3")
        // plat 3 has no payment path and answers -100 with payment_method_not_support_yet.
        iap.purchase(activity, "coins_100", "order-3", null, 3, BillingClient.ProductType.INAPP, null, null, null)
        awaitResult()

        println("queryPurchase inapp")
        // The canceled purchase left nothing held, so this lists no purchase and nothing is
        // verified; hence no awaitResult.
        iap.queryPurchase(BillingClient.ProductType.INAPP, object : PurchaseQueryListener {
            override fun onPurchaseQueryResult(code: Int, message: String?, purchaseList: List<Purchase?>) =
                println("  PurchaseQueryListener.onPurchaseQueryResult: $code $purchaseList")
        })

        println("restore inapp")
        // The first restore checks the server's transactions, here the one paid on the web, and
        // ends in -123 on the IapListener.
        iap.restore(BillingClient.ProductType.INAPP)
        awaitResult()
        println("restore again within ttl")
        // Within the ttl that the first restore returned, another restore only shows the
        // frequent-request toast and gives no IapListener result, so it is not awaited.
        iap.restore(BillingClient.ProductType.INAPP)
        println("  toast: ${ShadowToast.getTextOfLatestToast()}")

        println("transactionState of unknown id T999")
        // An id the server never issued ends in -121 with payment_func_error_transaction_failed.
        iap.transactionState(BillingClient.ProductType.INAPP, "T999")
        awaitResult()

        println("onDestroy")
        // Released in the reverse order of setup.
        iap.onDestroy(owner)
        BillingClientLifecycle.onDestroy(owner)
        server.stop()
    }

    /** Runs the main looper until the IapListener hears the next result. */
    private fun awaitResult() {
        val count = results.size
        while (results.size == count) {
            // The sleep lets ApiClient's worker thread receive the server's answer; idle then runs
            // the callbacks it posted to the main looper.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
