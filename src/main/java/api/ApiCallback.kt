package api

abstract class ApiCallback<T> {
    /** Called when the request is sent. */
    abstract fun onRequest()

    /** Called on the main thread with the server's answer. */
    abstract fun onSuccess(response: T)

    /** Called on the main thread when the request fails on I/O or HTTP. */
    abstract fun onFailure(error: ApiError)
}
