/*
 * Replacement for the payment server behind ApiClient, which is not here: a JDK HttpServer on
 * loopback. It decrypts plat_data with the shared key (AES/CBC, the key doubling as IV, then
 * Base64), records a transaction for each purchase it verifies, and answers transaction_state and
 * restore from those records. GET /pay is the page of the web payments: it records a completed
 * transaction and sends the browser to /transaction?transaction_id=ID on this host.
 * Answers are JSON {code, msg, data}; code 0 is success.
 */
package paymentserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * @param key The AES key shared with ApiConfig.config.key.
 * @param port The port to listen on; 0 takes a free one.
 * @param ttl Seconds within which the app should not ask to restore again.
 */
class PaymentServer(private val key: String, port: Int = 0, private val ttl: Long = 60) {
    /** A transaction; platData is the decrypted purchase, null for a web payment. */
    class Transaction(val id: String, val completed: Boolean, val platData: JsonObject?)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val gson = Gson()
    private val nextId = AtomicInteger(1)
    private val seenTokens = mutableSetOf<String>()

    val transactions = mutableListOf<Transaction>()

    val host: String get() = server.address.address.hostAddress

    val address: String get() = "http://$host:${server.address.port}"

    init {
        server.createContext("/api/v1/verify") { answer(it) { body -> verify(body, false) } }
        server.createContext("/api/v2/verify_sub") { answer(it) { body -> verify(body, true) } }
        server.createContext("/api/v1/transaction_state") { answer(it) { body -> transactionState(body) } }
        server.createContext("/api/v1/restore") { answer(it) { restore() } }
        server.createContext("/pay") { pay(it) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun verify(body: JsonObject, isSub: Boolean): Triple<Int, String, Any?> {
        val (platData, token, state) = try {
            val platData = decrypt(body.get("plat_data").asString)
            val purchase = if (isSub) platData.getAsJsonObject("info") else platData
            Triple(platData, purchase.get("purchaseToken").asString, purchase.get("purchaseState").asInt)
        } catch (e: Exception) {
            return Triple(-201, "invalid plat_data", null)
        }
        val transaction = synchronized(this) {
            if (!seenTokens.add(token)) {
                return Triple(-205, "transaction duplicated", null)
            }
            Transaction("T" + nextId.getAndIncrement(), state == 1, platData).also { transactions.add(it) }
        }
        return Triple(0, "", mapOf("verified" to (state == 1), "pending" to (state == 2), "cro_id" to transaction.id))
    }

    private fun transactionState(body: JsonObject): Triple<Int, String, Any?> {
        val id = body.get("croid")?.asString
        val transaction = synchronized(this) { transactions.find { it.id == id } }
            ?: return Triple(-404, "unknown transaction", null)
        return Triple(0, "", mapOf("success" to transaction.completed))
    }

    private fun restore(): Triple<Int, String, Any?> {
        val ids = synchronized(this) { transactions.filter { it.completed }.map { it.id } }
        return Triple(0, "", mapOf("ttl" to ttl, "cro_ids" to ids))
    }

    private fun pay(exchange: HttpExchange) {
        val transaction = synchronized(this) {
            Transaction("T" + nextId.getAndIncrement(), true, null).also { transactions.add(it) }
        }
        exchange.responseHeaders.add("Location", "$address/transaction?transaction_id=${transaction.id}")
        exchange.sendResponseHeaders(302, -1)
        exchange.close()
    }

    private fun decrypt(platData: String): JsonObject {
        val keyBytes = key.toByteArray(Charsets.UTF_8)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), IvParameterSpec(keyBytes))
        val plain = cipher.doFinal(Base64.getDecoder().decode(platData)).toString(Charsets.UTF_8)
        return JsonParser.parseString(plain).asJsonObject
    }

    private fun answer(exchange: HttpExchange, handle: (JsonObject) -> Triple<Int, String, Any?>) {
        val (code, msg, data) = try {
            handle(JsonParser.parseString(exchange.requestBody.reader(Charsets.UTF_8).readText()).asJsonObject)
        } catch (e: Exception) {
            Triple(-400, "bad request", null)
        }
        val bytes = gson.toJson(mapOf("code" to code, "msg" to msg, "data" to data)).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
