package com.lambda.common.utils.utilcode.util

object StringUtils {
    /**
     * True for null, empty or whitespace-only text.
     */
    fun isSpace(s: String?): Boolean = s.isNullOrBlank()
}
