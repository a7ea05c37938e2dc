package s7

class TransactionStateResponse(private val success: Boolean?) {
    fun getSuccess() = success
}
