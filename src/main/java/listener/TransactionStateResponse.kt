/*
 * Server's answer on whether a transaction completed; success may be absent.
 */
package listener

class TransactionStateResponse(private val success: Boolean?) {
    fun getSuccess() = success
}
