/*
 * Server's verify answer: verified and pending flags and cro_id, each possibly absent in the JSON.
 */
package listener

import com.google.gson.annotations.SerializedName

class VerifyResponse(
    private val verified: Boolean?,
    private val pending: Boolean?,
    @SerializedName("cro_id") private val croId: String?,
) {
    fun getVerified() = verified

    fun getPending() = pending

    fun getCroId() = croId
}
