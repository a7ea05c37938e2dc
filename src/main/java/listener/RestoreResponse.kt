/*
 * Server's restore answer: a ttl and cro_ids, each possibly absent.
 */
package listener

import com.google.gson.annotations.SerializedName

class RestoreResponse(
    private val ttl: Long?,
    @SerializedName("cro_ids") private val croIds: List<String?>?,
) {
    fun getTtl() = ttl

    fun getCroIds() = croIds
}
