/*
 * Holds the failure text that ApiClient hands to ApiCallback.onFailure.
 */
package api

class ApiError(private val msg: String?) {
    fun getMsg() = msg
}
