/*
 * Drives IapLifecycle end to end against the PaymentServer on loopback and the BillingClient
 * catalogue, and checks what each listener hears. setUp fills ApiConfig, connects the billing
 * client and registers the listeners, then idles so the connection post runs. tearDown resets the
 * static paidState and products, which would otherwise carry into the next test. Server answers
 * arrive on ApiClient's threads and are posted to the main looper, so await sleeps and idles until
 * its condition holds.
 */
package com.lambda.common.iap.core

import android.app.Activity
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.ProductType.INAPP
import com.android.billingclient.api.BillingClient.ProductType.SUBS
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.lambda.common.iap.google.BillingClientLifecycle
import com.yibich.vivo.R
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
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

@RunWith(RobolectricTestRunner::class)
class IapLifecycleTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh server, IapLifecycle
     * and lists.
     */
    private val server = PaymentServer(KEY)
    private val iap = IapLifecycle()
    private lateinit var activity: Activity

    /** code, content string, croId as the IapListener hears them. */
    private val results = mutableListOf<Triple<Int, Int, String?>>()
    /**
     * One entry per onVerifyResult, so verify retries show up as repeats.
     */
    private val verifyCodes = mutableListOf<Int>()
    /**
     * Code and croId of each transaction-state check, polls included.
     */
    private val states = mutableListOf<Pair<Int, String>>()
    private val consumeCodes = mutableListOf<Int>()
    /**
     * Stays null until a SkuDetailsListener answer arrives; lifecycleReleasesAndReconnectsClient
     * relies on this to show that no answer came.
     */
    private var skuResult: Pair<Int, List<String>>? = null

    private val iapListener = object : IapListener {
        override fun onIapResult(code: Int, title: Int, content: Int, croId: String?) {
            results.add(Triple(code, content, croId))
        }

        override fun onRequest() = Unit
    }
    private val transactionListener = object : TransactionListener {
        override fun onVerifyResult(code: Int, message: String?, purchase: Purchase?, extraData: String, extraData2: String?) {
            verifyCodes.add(code)
        }

        override fun onTransactionStateResult(code: Int, message: String?, croId: String) {
            states.add(code to croId)
        }
    }
    private val consumeListener = object : ConsumeListener {
        override fun onConsumeResult(code: Int, message: String?, purchase: Purchase?) {
            consumeCodes.add(code)
        }
    }
    private val skuListener = object : SkuDetailsListener {
        override fun onSkuQueryResult(code: Int, message: String?, skuDetailsList: List<ProductDetails>) {
            skuResult = code to skuDetailsList.map { it.productId }
        }
    }
    private val owner = object : LifecycleOwner {
        override val lifecycle: Lifecycle get() = throw UnsupportedOperationException()
    }

    @Before
    fun setUp() {
        server.start()
        BillingClient.products.add(ProductDetails("coins", INAPP))
        BillingClient.products.add(
            ProductDetails(
                "vip", SUBS, listOf(
                    offer("vip-b", "vip", 2_990_000),
                    offer("vip-a", "vip", 5_990_000, 1_990_000),
                    offer("trial", "trial", 0),
                )
            )
        )
        ApiConfig.config = ApiConfig.Config(KEY, server.address)
        ApiConfig.options = ApiConfig.Options(listOf(server.host))
        ApiConfig.lifecycle = iap
        BillingClientLifecycle.onCreate(owner)
        iap.onCreate(owner)
        iap.addOnIapListener(iapListener)
        iap.addOnTransactionListener(transactionListener)
        iap.addOnConsumeListener(consumeListener)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun tearDown() {
        iap.onDestroy(owner)
        BillingClientLifecycle.onDestroy(owner)
        server.stop()
        // paidState and products live in BillingClient's companion, so they outlast the test
        // unless reset here.
        BillingClient.paidState = 0
        BillingClient.products.clear()
    }

    // The calls an app makes

    @Test
    fun querySkuListsProductDetails() {
        iap.querySku(INAPP, listOf("coins"), skuListener)
        // Not awaited: BillingClient calls the product listener before querySku returns.
        assertEquals(0 to listOf("coins"), skuResult)
    }

    @Test
    fun inAppPurchaseIsVerifiedAndConsumed() {
        // 1 makes a launched flow yield a purchased Purchase.
        BillingClient.paidState = 1
        buy("coins", INAPP)
        await { results.isNotEmpty() && consumeCodes.isNotEmpty() }
        // A Play purchase that was verified and consumed ends in -123 on the IapListener.
        assertEquals(-123, results.single().first)
        assertEquals(listOf(0), verifyCodes)
        assertEquals(listOf(0), consumeCodes)
        // The server read the bought productId from plat_data, which is encrypted with KEY.
        assertEquals("coins", server.transactions.single().platData!!.get("productId").asString)
    }

    @Test
    fun subscriptionSendsCheapestTaggedOfferAndIsAcknowledged() {
        BillingClient.paidState = 1
        buy("vip", SUBS, variantTag = "vip")
        await { results.isNotEmpty() && consumeCodes.isNotEmpty() }
        assertEquals(-123, results.single().first)
        // Subscriptions are acknowledged rather than consumed, yet the ConsumeListener still hears
        // 0.
        assertEquals(listOf(0), consumeCodes)
        assertEquals(
            """[{"priceAmountMicros":5990000},{"priceAmountMicros":1990000}]""",
            server.transactions.single().platData!!.get("price").toString()
        )
    }

    @Test
    fun webPaymentPollsTransactionToSuccess() {
        iap.purchase(activity, server.address + "/pay", "order-1", null, 2, INAPP, null, true, null)
        // Robolectric records the started intent instead of launching it, so the activity is built
        // from that intent.
        val web = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val redirect = paymentRedirect(shadowOf(web.webView).lastLoadedUrl)
        navigate(web, redirect)
        await { results.isNotEmpty() }
        assertTrue(web.isFinishing)
        // code 0, payment_func_success_tips, and the redirect's transaction_id as croId.
        assertEquals(Triple(0, R.string.payment_func_success_tips, redirect.getQueryParameter("transaction_id")), results.single())
    }

    @Test
    fun queryPurchaseVerifiesAndConsumesWhatPlayHolds() {
        BillingClient.paidState = 1
        iap.querySku(INAPP, listOf("coins"), null)
        // Bought while no one listened, as when the app stopped before verifying.
        BillingClientLifecycle.launchBillingFlow(activity, INAPP, "coins", null, null)
        // Delivers the purchase update that BillingClient posted, before the query starts.
        shadowOf(Looper.getMainLooper()).idle()
        var listed = -1
        iap.queryPurchase(INAPP, object : PurchaseQueryListener {
            override fun onPurchaseQueryResult(code: Int, message: String?, purchaseList: List<Purchase?>) {
                listed = purchaseList.size
            }
        })
        // queryPurchase both lists the held purchase and sends it through verify and consume.
        await { results.isNotEmpty() && consumeCodes.isNotEmpty() }
        assertEquals(1, listed)
        assertEquals(-123, results.single().first)
        assertEquals(listOf(0), consumeCodes)
    }

    @Test
    fun transactionStateReportsCompletedTransaction() {
        // Fetching /pay with no browser already makes the server create a transaction, which
        // transactionState reports as completed.
        val id = paymentRedirect(server.address + "/pay").getQueryParameter("transaction_id")!!
        iap.transactionState(INAPP, id)
        await { results.isNotEmpty() }
        assertEquals(Triple(0, R.string.payment_func_success_tips, id), results.single())
    }

    @Test
    fun restoreChecksTransactionsThenOnlyToastsWithinTtl() {
        val id = paymentRedirect(server.address + "/pay").getQueryParameter("transaction_id")!!
        // The restore leads to a state check of id, heard as 0, and then to -123.
        iap.restore(INAPP)
        await { results.isNotEmpty() }
        assertEquals(listOf(0 to id), states)
        assertEquals(-123, results.single().first)

        iap.restore(INAPP)
        // The sleep gives any server answer time to arrive, so results staying at 1 shows that the
        // second restore produced no result.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        val app = RuntimeEnvironment.getApplication()
        assertEquals(app.getText(R.string.payment_func_request_frequent_tips), ShadowToast.getTextOfLatestToast())
        assertEquals(1, results.size)
    }

    @Test
    fun lifecycleReleasesAndReconnectsClient() {
        // Once both observers are destroyed, purchase and querySku answer nothing.
        iap.onDestroy(owner)
        BillingClientLifecycle.onDestroy(owner)
        iap.purchase(activity, "coins", "order-1", null, 3, INAPP, null, null, null)
        iap.querySku(INAPP, listOf("coins"), skuListener)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Any>(), results)
        assertEquals(null, skuResult)

        // Reconnects; the idle runs the connection post.
        BillingClientLifecycle.onCreate(owner)
        shadowOf(Looper.getMainLooper()).idle()
        iap.querySku(INAPP, listOf("coins"), skuListener)
        assertEquals(0 to listOf("coins"), skuResult)
    }

    // Branches and failures

    @Test
    fun verifyAnswersDuplicatedAndInvalid() {
        // 2 makes a launched flow yield a pending purchase.
        BillingClient.paidState = 2
        buy("coins", INAPP)
        await { verifyCodes.isNotEmpty() }
        iap.verify(INAPP, "order-1", null)
        await { results.isNotEmpty() }
        // The next request reads the new key at once, and the server answers invalid.
        ApiConfig.config = ApiConfig.Config("fedcba9876543210", server.address)
        iap.verify(INAPP, "order-1", null)
        await { results.size == 2 }
        assertEquals(
            listOf(
                -120 to R.string.payment_func_error_transaction_duplicated,
                -120 to R.string.payment_func_error_transaction_invalid,
            ),
            results.map { it.first to it.second }
        )
    }

    @Test
    fun verifyRetriesUntilNetworkError() {
        BillingClient.paidState = 1
        server.stop()
        buy("coins", INAPP)
        await(advance = true) { results.isNotEmpty() }
        assertEquals(-400, results.single().first)
        // With the server stopped, each of six verify attempts is heard as -400 before one -400
        // reaches the IapListener.
        assertEquals(List(6) { -400 }, verifyCodes)
    }

    @Test
    fun transactionStateFailsOrStaysPending() {
        iap.transactionState(INAPP, "T999")
        await { results.isNotEmpty() }
        assertEquals(Triple(-121, R.string.payment_func_error_transaction_failed, "T999"), results.single())

        BillingClient.paidState = 2
        // A pending subscription with isTransactionState polls its transaction: five checks heard
        // as 0, then -122 with pending tips.
        buy("vip", SUBS, variantTag = "vip", isTransactionState = true)
        await(advance = true) { results.size == 2 }
        val croId = server.transactions.single().id
        assertEquals(Triple(-122, R.string.payment_func_pending_tips, croId), results[1])
        // drop(1) skips the T999 check from the first half.
        assertEquals(List(5) { 0 to croId } + (-122 to croId), states.drop(1))
    }

    @Test
    fun webPaymentFailuresAndBackPress() {
        // Each pair is the code query parameter given to /transaction_fail and the expected
        // content: an empty code gives -101 with no text, -2054 gives duplicated, and 500 gives
        // invalid.
        for ((code, content) in listOf("" to 0, "-2054" to R.string.payment_func_error_transaction_duplicated, "500" to R.string.payment_func_error_transaction_invalid)) {
            iap.purchase(activity, server.address + "/pay", "order-1", null, 4, INAPP, null, true, null)
            val web = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
            navigate(web, Uri.parse(server.address + "/transaction_fail?code=" + code))
            assertTrue(web.isFinishing)
        }
        iap.purchase(activity, server.address + "/pay", "order-1", null, 6, INAPP, null, true, null)
        // Leaving through back ends as -101, like a cancel.
        Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get().onBackPressed()
        iap.purchase(activity, "coins", "order-1", null, 3, INAPP, null, null, null)
        await { results.size == 5 }
        assertEquals(
            listOf(
                -101 to 0,
                -120 to R.string.payment_func_error_transaction_duplicated,
                -120 to R.string.payment_func_error_transaction_invalid,
                -101 to 0,
                -100 to R.string.payment_method_not_support_yet,
            ),
            results.map { it.first to it.second }
        )
        // Robolectric's WebView never fetched /pay, so the server holds no transaction.
        assertTrue(server.transactions.isEmpty())
    }

    @Test
    fun clientNotReadyAnswers110() {
        // A second onCreate without an idle leaves the client not ready, so both calls answer
        // -110.
        BillingClientLifecycle.onCreate(owner)
        iap.querySku(INAPP, listOf("coins"), skuListener)
        iap.purchase(activity, "coins", "order-1", null, 1, INAPP, null, null, null)
        await { results.isNotEmpty() }
        assertEquals(-110 to emptyList<String>(), skuResult)
        assertEquals(-110, results.single().first)
    }

    @Test
    fun canceledAndAlreadyOwned() {
        buy("coins", INAPP)
        await { results.isNotEmpty() }
        BillingClient.paidState = 2
        // A pending purchase is made and held; the test waits for its verify.
        buy("coins", INAPP)
        await { verifyCodes.isNotEmpty() }
        // The product is still held, so BillingClient answers ITEM_ALREADY_OWNED, heard as -111.
        buy("coins", INAPP)
        await { results.size == 2 }
        assertEquals(listOf(-101, -111), results.map { it.first })
    }

    /**
     * Queries the product with no listener, then buys it as plat 1 under order-1.
     */
    private fun buy(sku: String, skuType: String, variantTag: String? = null, isTransactionState: Boolean? = null) {
        iap.querySku(skuType, listOf(sku), null)
        iap.purchase(activity, sku, "order-1", null, 1, skuType, variantTag, isTransactionState, null)
    }

    /** Runs the main looper, and with advance its clock too, until done; the server answers in real time. */
    private fun await(advance: Boolean = false, done: () -> Boolean) {
        // At most 1000 passes of at least 10 ms each, so 10 s or more pass before the test fails.
        repeat(1000) {
            if (done()) return
            Thread.sleep(10)
            if (advance) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) else shadowOf(Looper.getMainLooper()).idle()
        }
        fail("no result")
    }

    /**
     * One tag, and one pricing phase per micros value, in the order given.
     */
    private fun offer(token: String, tag: String, vararg micros: Long) = ProductDetails.SubscriptionOfferDetails(
        token, listOf(tag), ProductDetails.PricingPhases(micros.map { ProductDetails.PricingPhase(it) })
    )

    companion object {
        // Shared by the server and ApiConfig as the plat_data key.
        private const val KEY = "0123456789abcdef"
    }
}
