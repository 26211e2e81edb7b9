package de.belsara.androidlib

/**
 * A failed backend call: status is the HTTP status (0 when no answer came), apiMessage the
 * server's error text.
 */
class BackendException(val status: Int, val apiMessage: String, cause: Throwable?) :
    Exception("$status: $apiMessage", cause)
