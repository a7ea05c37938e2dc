/*
 * Lists the two HTTP request methods used within this module.
 */
package com.lambda.common.http

internal enum class HttpMethod {
    GET,
    POST,
}
