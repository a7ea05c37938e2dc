/*
 * Hears each flow's final code, content string resource and croId.
 */
package listener

interface IapListener {
    fun onIapResult(code: Int, title: Int, content: Int, croId: String?)

    fun onRequest()
}
