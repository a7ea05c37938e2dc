/*
 * Hears the code of consuming, or acknowledging, a Play purchase.
 */
package listener

import com.android.billingclient.api.Purchase

interface ConsumeListener {
    fun onConsumeResult(code: Int, message: String?, purchase: Purchase?)
}
