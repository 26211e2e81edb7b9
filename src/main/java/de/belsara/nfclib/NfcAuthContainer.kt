package de.belsara.nfclib

/**
 * The credentials an auth tag holds, as JSON in Base64.
 */
data class NfcAuthContainer(
    val user: String,
    val companySuffix: String,
    val password: String,
)
