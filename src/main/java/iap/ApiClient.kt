/*
 * Sends each payment-server request as a JSON POST on a pooled worker thread and parses the {code,
 * msg, data} reply into ApiResponse, with data typed by dataClass. onRequest runs first on the
 * caller's thread; onSuccess or onFailure follows on the main looper.
 */
package iap

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lambda.common.http.HttpMethod
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import api.ApiCallback
import api.ApiError
import api.ApiResponse

/**
 * Posts requests to the payment server at ApiConfig.config.server on a worker thread and answers
 * on the main looper.
 */
object ApiClient {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A cached pool starts threads as needed, so concurrent requests run in parallel and their
     * callbacks can arrive in any order.
     */
    private val executor = Executors.newCachedThreadPool()
    private val gson = Gson()

    /**
     * POSTs params as JSON to path and reads the answer {code, msg, data}, data as dataClass.
     */
    fun <T> request(
        path: String,
        params: Map<String, String>,
        dataClass: Class<T>,
        callback: ApiCallback<ApiResponse<T>>,
    ) {
        callback.onRequest()
        executor.execute {
            try {
                // ApiConfig is read per request, so a change applies to the next one. Trimming
                // keeps a single slash: a server ending in / plus path verify gives .../verify.
                val connection = URL(ApiConfig.config.server.trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
                connection.requestMethod = HttpMethod.POST.name
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(gson.toJson(params).toByteArray(Charsets.UTF_8)) }
                // Any status but 200 reaches onFailure, for example as "HTTP 500".
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("HTTP ${connection.responseCode}")
                }
                val type = TypeToken.getParameterized(ApiResponse::class.java, dataClass).type
                val response: ApiResponse<T> = connection.inputStream.reader(Charsets.UTF_8).use { gson.fromJson(it, type) }
                handler.post { callback.onSuccess(response) }
            } catch (e: Exception) {
                // Parse errors land here too; a null message falls back to toString.
                handler.post { callback.onFailure(ApiError(e.message ?: e.toString())) }
            }
        }
    }
}
