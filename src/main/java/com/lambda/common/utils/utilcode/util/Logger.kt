/*
 * Writes one message to logcat at the given priority and tag.
 */
package com.lambda.common.utils.utilcode.util

import android.util.Log

object Logger {
    fun log(priority: Int, tag: String, msg: String) {
        Log.println(priority, tag, msg)
    }
}
