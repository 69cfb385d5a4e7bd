/*
 * Exception that carries the HTTP status code with its message.
 */
package com.briberen.app.data

class BriberenHttpException(
    val statusCode: Int,
    message: String,
) : Exception(message)
