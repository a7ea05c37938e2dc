package q7

class ApiError(private val msg: String?) {
    fun getMsg() = msg
}
