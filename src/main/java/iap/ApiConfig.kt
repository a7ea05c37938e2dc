package iap

import com.lambda.common.iap.core.IapLifecycle

/**
 * What the app fills before it starts a purchase, query or restore.
 */
object ApiConfig {
    /** key: the AES key of plat_data; server: the payment server's base address. */
    class Config(var key: String = "", var server: String = "")

    /** hosts: the hosts whose /transaction and /transaction_fail pages end a web payment. */
    class Options(var hosts: List<String> = emptyList())

    var config = Config()

    var options = Options()

    /** The IapLifecycle that web payments report to. */
    var lifecycle: IapLifecycle? = null

    fun notifyFailure(lifecycle: IapLifecycle, code: Int, title: Int = 0, content: Int = 0) {
        lifecycle.onIapResult(code, title, content)
    }
}
