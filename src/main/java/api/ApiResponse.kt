package api

/**
 * The server's answer, JSON {code, msg, data}; code 0 is success.
 */
class ApiResponse<T>(private val code: Int, private val msg: String?, private val data: T?) {
    fun isSuccess() = code == 0

    fun getCode() = code

    fun getMsg() = msg

    fun getData() = data
}
