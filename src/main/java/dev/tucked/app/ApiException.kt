/*
 * Exception carrying a numeric status alongside its message.
 */
package dev.tucked.app

class ApiException(
    val status: Int,
    message: String,
) : IllegalStateException(message)
