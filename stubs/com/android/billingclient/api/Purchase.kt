/*
 * Stand-in for the Google Play Billing purchase: read from its JSON.
 */
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(val originalJson: String) {
    private val json = JSONObject(originalJson)

    val skus: List<String> get() = listOf(json.getString("productId"))

    val purchaseToken: String get() = json.getString("purchaseToken")

    val isAcknowledged: Boolean get() = json.optBoolean("acknowledged")

    override fun toString() = "Purchase. Json: $originalJson"
}
