/*
 * Hears every verify attempt's code, and every transaction-state check's code with its croId.
 */
package listener

import com.android.billingclient.api.Purchase

interface TransactionListener {
    fun onVerifyResult(code: Int, message: String?, purchase: Purchase?, extraData: String, extraData2: String?)

    fun onTransactionStateResult(code: Int, message: String?, croId: String)
}
